/*
 * Lombok-generated accessors hold request fields shared by the query and update parameter classes.
 */
package com.cydatix.query.request;

import java.util.List;

import lombok.Data;

@Data
public class CommonParams {
	
	private String codLocalOrg;
	private String codLocalDst;
	private String requestId;
	private List<String> coLocalPath;
	
}
