/*
 * Prefixes log messages with a query execution id, e.g. of("q1", "done") gives "Query execution
 * q1; done".
 */
package com.amazon.athena.client.results;

import software.amazon.awssdk.services.athena.model.QueryExecution;

public final class QueryLogMessage {

    private QueryLogMessage() {}

    public static String of(String queryExecutionId, String message) {
        return String.format("Query execution %s; %s", queryExecutionId, message);
    }

    public static String of(QueryExecution queryExecution, String message) {
        return of(queryExecution.queryExecutionId(), message);
    }
}
