/*
 * Starts loading one query execution's results, completing with readable results.
 */
package com.amazon.athena.client.results;

import java.util.concurrent.CompletionStage;

import software.amazon.awssdk.services.athena.model.QueryExecution;

public interface AsyncQueryResultsFactory {

    CompletionStage<AsyncQueryResults> create(QueryExecution queryExecution);
}
