package com.cydatix.query.response;

import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.ToString;

/**
 * Reply of queryGeneric; result holds the rows that QueryResultRow.rows reads.
 */
@Data
@ToString(callSuper = true)
public class QueryStatus extends CommonStatus {

	private List<Map<String, Object>> result;

}
