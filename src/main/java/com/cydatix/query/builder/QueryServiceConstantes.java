/*
 * Holds the update type names sent with update requests; STATEMENT is the only one.
 */
package com.cydatix.query.builder;

public class QueryServiceConstantes {

    enum UpdateType {STATEMENT}
}
