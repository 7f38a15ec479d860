/*
 * create builds one parser per query and parses the first fetch-size rows of the response inside
 * thenApply, which gives the metadata, update count and first rows. Later pages pull more rows
 * from the same response through the same parser. The position of the response's row iterator is
 * therefore the state shared between pages, and there is no token. Pages are read synchronously on
 * the calling thread.
 */
package com.amazon.athena.client.results;

import com.amazon.athena.client.results.parsing.GetQueryResultsStreamResponseParser;
import com.amazon.athena.stubs.AthenaStreamingAsyncClient;
import com.amazon.athena.stubs.GetQueryResultsStreamResponse;

import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import software.amazon.awssdk.services.athena.model.QueryExecution;

/**
 * Reads results from one GetQueryResultsStream response, cut into pages of the fetch size.
 */
public class GetQueryResultsStreamQueryResultsFactory implements AsyncQueryResultsFactory {

    private final AthenaStreamingAsyncClient athenaClient;
    private final ResultParserFactory resultParserFactory;
    private final Executor executor;

    public GetQueryResultsStreamQueryResultsFactory(AthenaStreamingAsyncClient athenaClient,
            ResultParserFactory resultParserFactory, Executor executor) {
        this.athenaClient = athenaClient;
        this.resultParserFactory = resultParserFactory;
        this.executor = executor;
    }

    @Override
    public CompletionStage<AsyncQueryResults> create(QueryExecution queryExecution) {
        GetQueryResultsStreamResponseParser parser =
            resultParserFactory.createGetQueryResultsStreamResultRowsParser(queryExecution);
        return athenaClient.getQueryResultsStream(queryExecution.queryExecutionId())
            .thenApply(response ->
                new GetQueryResultsStreamQueryResults(queryExecution, parser, response, parser.parse(response)));
    }

    class GetQueryResultsStreamQueryResults extends PaginatingAsyncQueryResultsBase {

        private final GetQueryResultsStreamResponseParser parser;
        private final GetQueryResultsStreamResponse response;

        GetQueryResultsStreamQueryResults(QueryExecution queryExecution, GetQueryResultsStreamResponseParser parser,
                GetQueryResultsStreamResponse response, ResultPage firstPage) {
            super(executor, queryExecution, firstPage.resultSetMetadata(), firstPage.updateCount(), firstPage.rows(),
                resultParserFactory.getDialect());
            this.parser = parser;
            this.response = response;
        }

        @Override
        protected PaginationController startPagination() {
            return new PaginationController() {
                @Override
                public boolean hasNextPage() {
                    // Relies on response.rows() returning the iterator that parse advances.
                    return response.rows().hasNext();
                }

                @Override
                public void loadNextPage(Consumer<String[]> rowConsumer, Consumer<Throwable> errorConsumer,
                        Runnable completionHandler) {
                    try {
                        // The metadata and update count parsed here are dropped; only the rows are
                        // used.
                        parser.parse(response).rows().forEach(rowConsumer);
                    } catch (RuntimeException e) {
                        errorConsumer.accept(e);
                    }
                    // Runs after both success and failure, so the caller is always signalled.
                    completionHandler.run();
                }
            };
        }
    }
}
