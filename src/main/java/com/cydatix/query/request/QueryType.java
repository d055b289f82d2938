/*
 * Declares three constants, which can be read as text with name() or looked up with valueOf().
 */
package com.cydatix.query.request;

public enum QueryType {
	Query, SpCursor, SpVarchar
}
