/*
 * Checked exception whose message QueryLogMessage.of builds from the query execution and the text,
 * keeping the cause.
 */
package com.amazon.athena.client.error;

import com.amazon.athena.client.results.QueryLogMessage;

import software.amazon.awssdk.services.athena.model.QueryExecution;

public class QueryResultException extends Exception {

    public QueryResultException(QueryExecution queryExecution, String message, Throwable cause) {
        super(QueryLogMessage.of(queryExecution, message), cause);
    }
}
