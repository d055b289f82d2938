/*
 * Adds a query type, query text and named parameter values to the shared request fields.
 */
package com.cydatix.query.request;

import java.util.Map;

import lombok.Data;

@Data
public class QueryParams extends CommonParams {
	
	private String qryType;
	private String qryText;
	private Map<String, Object> qryParams;
	
}
