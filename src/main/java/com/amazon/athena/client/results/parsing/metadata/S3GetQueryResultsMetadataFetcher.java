/*
 * Gets the column metadata of results stored in S3 by calling GetQueryResults for the query with
 * at most one row. It keeps only the response's metadata, which it reads through
 * GetQueryResultsMetadataParser.
 */
package com.amazon.athena.client.results.parsing.metadata;

import java.util.concurrent.CompletionStage;

import software.amazon.awssdk.services.athena.AthenaAsyncClient;
import software.amazon.awssdk.services.athena.model.QueryExecution;
import software.amazon.awssdk.services.athena.model.ResultSetMetadata;

/**
 * Takes the metadata of results stored in S3 from a one-row GetQueryResults call.
 */
public class S3GetQueryResultsMetadataFetcher implements MetadataFetcher {

    private final AthenaAsyncClient athenaClient;
    private final QueryExecution queryExecution;

    public S3GetQueryResultsMetadataFetcher(AthenaAsyncClient athenaClient, QueryExecution queryExecution) {
        this.athenaClient = athenaClient;
        this.queryExecution = queryExecution;
    }

    @Override
    public CompletionStage<ResultSetMetadata> fetchMetadata() {
        // One row is enough because thenApply discards the rows and keeps the metadata. A failed
        // call fails the returned stage.
        return athenaClient
            .getQueryResults(request -> request.queryExecutionId(queryExecution.queryExecutionId()).maxResults(1))
            .thenApply(new GetQueryResultsMetadataParser()::parse);
    }
}
