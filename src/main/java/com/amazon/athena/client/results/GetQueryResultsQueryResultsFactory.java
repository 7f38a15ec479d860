/*
 * create builds one parser per query and uses it for the first page and every later one. fetchPage
 * is the only request path: it sends the execution id, a page size capped at 1000 and the token,
 * then parses the response. The nested results take metadata and update count from the first page
 * and pass its rows, with the factory's executor and dialect, to PaginatingAsyncQueryResultsBase.
 * Their pagination controller carries the next token from page to page and stops when a page's
 * token is null.
 */
package com.amazon.athena.client.results;

import com.amazon.athena.client.results.parsing.GetQueryResultsParser;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import software.amazon.awssdk.services.athena.AthenaAsyncClient;
import software.amazon.awssdk.services.athena.model.QueryExecution;

/**
 * Reads results page by page with GetQueryResults. The first page is fetched before the results
 * are handed out, later pages by their next token.
 */
public class GetQueryResultsQueryResultsFactory implements AsyncQueryResultsFactory {

    /**
     * With a fetch size of 5000 the request asks for 1000 rows; with 2 it asks for 2.
     */
    private static final int MAX_RESULTS_LIMIT = 1000;

    private final AthenaAsyncClient athenaClient;
    private final ResultParserFactory resultParserFactory;
    private final Executor executor;

    public GetQueryResultsQueryResultsFactory(AthenaAsyncClient athenaClient, ResultParserFactory resultParserFactory,
            Executor executor) {
        this.athenaClient = athenaClient;
        this.resultParserFactory = resultParserFactory;
        this.executor = executor;
    }

    @Override
    public CompletionStage<AsyncQueryResults> create(QueryExecution queryExecution) {
        GetQueryResultsParser parser = resultParserFactory.createGetQueryResultsResultRowsParser(queryExecution);
        // A null token asks for the first page.
        return fetchPage(queryExecution, parser, null)
            .thenApply(firstPage -> new GetQueryResultsQueryResults(queryExecution, parser, firstPage));
    }

    private CompletableFuture<ResultPage> fetchPage(QueryExecution queryExecution, GetQueryResultsParser parser,
            String nextToken) {
        return athenaClient
            .getQueryResults(request -> request
                .queryExecutionId(queryExecution.queryExecutionId())
                .maxResults(Math.min(resultParserFactory.getFetchSize(), MAX_RESULTS_LIMIT))
                .nextToken(nextToken))
            .thenApply(parser::parse);
    }

    class GetQueryResultsQueryResults extends PaginatingAsyncQueryResultsBase {

        private final GetQueryResultsParser parser;
        /**
         * Null when the first page is the only one, so hasNextPage is false from the start.
         */
        private final String firstNextToken;

        GetQueryResultsQueryResults(QueryExecution queryExecution, GetQueryResultsParser parser, ResultPage firstPage) {
            super(executor, queryExecution, firstPage.resultSetMetadata(), firstPage.updateCount(), firstPage.rows(),
                resultParserFactory.getDialect());
            this.parser = parser;
            this.firstNextToken = firstPage.nextToken();
        }

        @Override
        protected PaginationController startPagination() {
            return new PaginationController() {
                // Volatile because the async callback writes it and hasNextPage may read it from
                // another thread.
                private volatile String nextToken = firstNextToken;

                @Override
                public boolean hasNextPage() {
                    return nextToken != null;
                }

                @Override
                public void loadNextPage(Consumer<String[]> rowConsumer, Consumer<Throwable> errorConsumer,
                        Runnable completionHandler) {
                    // On error the token is left unchanged, so hasNextPage still reports the same
                    // page as pending.
                    fetchPage(queryExecution(), parser, nextToken).whenComplete((page, error) -> {
                        if (error != null) {
                            errorConsumer.accept(error);
                        } else {
                            page.rows().forEach(rowConsumer);
                            // Updated after the rows are handed over and before completionHandler
                            // runs, so the signalled side sees the new token.
                            nextToken = page.nextToken();
                        }
                        completionHandler.run();
                    });
                }
            };
        }
    }
}
