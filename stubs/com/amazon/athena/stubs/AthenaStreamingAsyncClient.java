/*
 * Stand-in: the athena SDK client as the query service offers it, with the two result streams
 * that the served SDK lacks.
 */
package com.amazon.athena.stubs;

import java.io.InputStream;
import java.util.concurrent.CompletableFuture;

import software.amazon.awssdk.services.athena.AthenaAsyncClient;

public interface AthenaStreamingAsyncClient extends AthenaAsyncClient {

    /**
     * The whole result as one Arrow IPC stream.
     */
    CompletableFuture<InputStream> getQueryResultStream(String queryExecutionId);

    CompletableFuture<GetQueryResultsStreamResponse> getQueryResultsStream(String queryExecutionId);
}
