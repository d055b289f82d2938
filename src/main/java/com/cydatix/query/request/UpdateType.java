/*
 * Declares two constants, Statement and Table, which can be looked up by name with valueOf().
 */
package com.cydatix.query.request;

public enum UpdateType {
	Statement, Table
}
