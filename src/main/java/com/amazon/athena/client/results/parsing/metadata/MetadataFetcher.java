/*
 * Supplies a query's column metadata as a stage, from S3, from GetQueryResults or from a fixed
 * value.
 */
package com.amazon.athena.client.results.parsing.metadata;

import java.util.concurrent.CompletionStage;

import software.amazon.awssdk.services.athena.model.ResultSetMetadata;

public interface MetadataFetcher {

    CompletionStage<ResultSetMetadata> fetchMetadata();
}
