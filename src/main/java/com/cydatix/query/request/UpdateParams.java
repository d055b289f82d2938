/*
 * Adds update ids, update types, per-entry lists of row maps, and parameter maps with
 * string-to-string type maps to the shared request fields.
 */
package com.cydatix.query.request;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class UpdateParams extends CommonParams {

	private List<String> updIds;
	private List<String> updTypes;
	private List<List<Map<String, Object>>> updValues;
	
	private List<Map<String, Object>> updParams;
	private List<Map<String, String>> updParamsTypes;
	
}
