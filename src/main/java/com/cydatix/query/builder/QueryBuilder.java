/*
 * Fluent builder for QueryParams, set up either with raw query text or with a stored-function call
 * of type SpCursor or SpVarchar.
 */
package com.cydatix.query.builder;

import com.cydatix.query.request.QueryParams;
import com.cydatix.query.request.QueryType;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

public class QueryBuilder extends CommonBuilder<QueryParams, QueryBuilder> {

    public QueryBuilder() {
        super(new QueryParams());
    }

    public QueryBuilder qryText(String qryText) {
        getParams().setQryText(qryText);
        return this;
    }

    public QueryBuilder qrySpCursor(String functionName, Object... params) {
        return qrySpIntern(QueryType.SpCursor, functionName, params);
    }

    public QueryBuilder qrySpVarchar(String functionName, Object... params) {
        return qrySpIntern(QueryType.SpVarchar, functionName, params);
    }

    /**
     * Positional args become map entries named by index, padded to two digits: three args give
     * p00, p01 and p02, and index 100 gives p100. The new map replaces any earlier one, and a call
     * with no args gives an empty map.
     */
    private QueryBuilder qrySpIntern(QueryType queryType, String functionName, Object[] params) {
        getParams().setQryText(functionName);
        getParams().setQryType(queryType.name());
        HashMap<String, Object> qryParams = new HashMap<>();
        for (int i = 0; i < params.length; i++) {
            qryParams.put("p"+new DecimalFormat("00").format(i), params[i]);
        }
        getParams().setQryParams(qryParams);
        return this;
    }

    /**
     * Replaces any map set earlier rather than merging with it, including one set by qrySpCursor
     * or qrySpVarchar.
     */
    public QueryBuilder qryParams(Map<String, Object> qryParams) {
        getParams().setQryParams(qryParams);
        return this;
    }
}
