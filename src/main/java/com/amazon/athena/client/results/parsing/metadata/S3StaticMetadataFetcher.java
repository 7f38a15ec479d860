/*
 * Answers at once with the fixed one-column plain text metadata, with no S3 or Athena call.
 */
package com.amazon.athena.client.results.parsing.metadata;

import com.amazon.athena.client.results.ResultFormatHelper;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import software.amazon.awssdk.services.athena.model.QueryExecution;
import software.amazon.awssdk.services.athena.model.ResultSetMetadata;

/**
 * Plain text results stored in S3 have one column.
 */
public class S3StaticMetadataFetcher implements MetadataFetcher {

    public S3StaticMetadataFetcher(QueryExecution queryExecution) {
    }

    @Override
    public CompletionStage<ResultSetMetadata> fetchMetadata() {
        // The stage is already complete, so anything chained on it runs without waiting.
        return CompletableFuture.completedFuture(ResultFormatHelper.PLAIN_TEXT_RESULT_SET_METADATA);
    }
}
