/*
 * Builds an UpdateParams that carries a batch of update entries in five parallel lists: ids,
 * types, values, parameter maps and parameter type hints. Each addUpdateStatement call appends one
 * element to every list, so index i in each list describes the same statement. The lists are
 * created on the first add. main posts a built batch with ClienteIntegrador.updateOnline and
 * raises any error the status reports.
 */
package com.cydatix.query.builder;

import com.cydatix.query.request.UpdateParams;
import com.cydatix.query.response.UpdateStatus;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class UpdateBuilder extends CommonBuilder<UpdateParams, UpdateBuilder> {

    public UpdateBuilder() {
        super(new UpdateParams());
    }

    public static void main(String[] args) {
        UpdateBuilder updateBuilder = buildParamsStatement();
        String IP_INTEGRADOR = "localhost:8002";
        ClienteIntegrador clienteIntegrador = new ClienteIntegrador(IP_INTEGRADOR);
        UpdateStatus status = clienteIntegrador.updateOnline(updateBuilder.getParams());

        status.exceptionOnError();

        System.out.println(status);
    }

    /**
     * Uses #{numero} placeholder syntax, while buildParamsStatementProcedure writes :name
     * placeholders directly.
     */
    private static UpdateBuilder buildParamsStatement() {

        Map<String, Object> updParams = new HashMap<>();
        updParams.put("numero", 200);
        
        return new UpdateBuilder()
                .codLocalOrg("778")
                .codLocalDst("matriz")
                .requestId("test")
        .addUpdateStatement("DECLARE\n  num NUMBER(3); \nBEGIN \n   num:= #{numero};   NULL; \nEND;", updParams, "TESTSTMT")
                ;
    }

    public static UpdateBuilder buildParamsStatementProcedure() {

        Map<String, Object> updParams = new HashMap<>();
        updParams.put("a_cod_cia", "001");
        updParams.put("a_cod_local", "005");
        updParams.put("a_num_venta", "465465465");

        return new UpdateBuilder()
                .codLocalOrg("778")
                .codLocalDst("matriz")
                .requestId("test")
                .addUpdateStatement("call PACK_TEST.PROC_TEST( :a_cod_cia , :a_cod_local, :a_num_venta)", updParams)
                ;
    }

    public UpdateBuilder addUpdateStatement(String statement) {
        return addUpdateStatement(statement, null, null);
    }

    /**
     * Copies into a new map with each key converted through toString, so non-String keys of a raw
     * Map become strings. A null map stays null.
     */
    private Map<String, Object> parseParams(Map params) {
        if (params == null) return null;
        Map<String, Object> map = new HashMap<>();
        Object next;
        for (Iterator iterator = params.keySet().iterator(); iterator.hasNext();) {
        	next = iterator.next();
            map.put(next.toString(), params.get(next));
        }
        return map;
    }

    /**
     * Records a type hint only for Date values, as "Date". Other params get no entry, so a map
     * without dates yields an empty map.
     */
    private Map<String, String> parseParamsTypes(Map params) {
        if (params == null) return null;
        Map<String, String> map = new HashMap<>();

        for (Iterator iterator = params.keySet().iterator(); iterator.hasNext();) {
        	Object paramName = iterator.next();
        	Object paramVal = params.get(paramName);
        	if(paramVal instanceof Date) {
                map.put(paramName.toString(), Date.class.getSimpleName());
        	}
        }
        return map;
    }

    public UpdateBuilder addUpdateStatement(String statement, Map params) {
        return addUpdateStatement(statement, params, null);
    }

    /**
     * The statement travels as a single-row values list whose one row has a STAT key. The id may
     * be null.
     */
    public UpdateBuilder addUpdateStatement(String statement, Map params, String id) {
        ArrayList<Map<String, Object>> values = new ArrayList<>();
        HashMap<String, Object> row = new HashMap<>();
        values.add(row);
        row.put("STAT", statement);

        addUpdateIntern(id, values, QueryServiceConstantes.UpdateType.STATEMENT.name(), params);
        return this;
    }

    private void addUpdateIntern(String id, ArrayList<Map<String, Object>> values, String updType, Map params) {
        initLists();
        // This check runs after initLists, so the lists already exist even when it throws.
        if (values == null) throw new IllegalArgumentException("Parametro UpdValues es requerido");

        // All five appends happen together, including null entries for a null params map, which
        // keeps the lists aligned by index.
        getParams().getUpdIds().add(id);
        getParams().getUpdTypes().add(updType);
        getParams().getUpdValues().add(values);
        getParams().getUpdParams().add(parseParams(params));
        getParams().getUpdParamsTypes().add(parseParamsTypes(params));
    }

    /**
     * Only null lists are replaced, so entries from earlier adds are kept.
     */
    private void initLists() {
        if (getParams().getUpdIds() == null) getParams().setUpdIds(new ArrayList<>());
        if (getParams().getUpdTypes() == null) getParams().setUpdTypes(new ArrayList<>());
        if (getParams().getUpdValues() == null) getParams().setUpdValues(new ArrayList<>());
        if (getParams().getUpdParams() == null) getParams().setUpdParams(new ArrayList<>());
        if (getParams().getUpdParamsTypes() == null) getParams().setUpdParamsTypes(new ArrayList<>());
    }
}
