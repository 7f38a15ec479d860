/*
 * create first fetches the metadata with the parser factory's metadata fetcher, then starts a GET
 * of the output location as a blocking input stream. Only when both complete are the results
 * built, reading the body as UTF-8 through a BufferedReader with a row parser sized to the
 * metadata's column count. S3QueryResults starts with no rows and no update count. Its pagination
 * controller reads up to fetch-size rows per call from the shared reader until the parser returns
 * null. close closes only the reader and logs a failure instead of throwing it.
 */
package com.amazon.athena.client.results;

import com.amazon.athena.client.results.parsing.ResultRowsParser;
import com.amazon.athena.logging.AthenaLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import software.amazon.awssdk.core.async.AsyncResponseTransformer;
import software.amazon.awssdk.services.athena.AthenaAsyncClient;
import software.amazon.awssdk.services.athena.model.QueryExecution;
import software.amazon.awssdk.services.athena.model.ResultSetMetadata;
import software.amazon.awssdk.services.s3.S3AsyncClient;

/**
 * Streams the result file from the output location in S3. The GET starts before the results are
 * handed out, so that an AccessDenied fails the stage.
 */
public class S3StreamingQueryResultsFactory implements AsyncQueryResultsFactory {

    private static final AthenaLogger logger = AthenaLogger.of(S3StreamingQueryResultsFactory.class);

    private final S3AsyncClient s3Client;
    private final AthenaAsyncClient athenaClient;
    private final ResultParserFactory resultParserFactory;
    private final Executor executor;
    /**
     * Passed to the metadata fetcher unchanged.
     */
    private final boolean alwaysValidateAccess;

    public S3StreamingQueryResultsFactory(S3AsyncClient s3Client, AthenaAsyncClient athenaClient,
            ResultParserFactory resultParserFactory, Executor executor, boolean alwaysValidateAccess) {
        this.s3Client = s3Client;
        this.athenaClient = athenaClient;
        this.resultParserFactory = resultParserFactory;
        this.executor = executor;
        this.alwaysValidateAccess = alwaysValidateAccess;
    }

    @Override
    public CompletionStage<AsyncQueryResults> create(QueryExecution queryExecution) {
        URI location = URI.create(queryExecution.resultConfiguration().outputLocation());
        return resultParserFactory
            .getS3MetadataFetcher(athenaClient, s3Client, queryExecution, alwaysValidateAccess)
            .fetchMetadata()
            .thenCompose(metadata -> s3Client
                .getObject(
                    request -> request.bucket(location.getAuthority()).key(location.getPath().substring(1)),
                    AsyncResponseTransformer.toBlockingInputStream())
                .thenApply(in -> new S3QueryResults(queryExecution, metadata,
                    new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)),
                    resultParserFactory.createS3ResultRowsParser(queryExecution, metadata.columnInfo().size()))));
    }

    class S3QueryResults extends PaginatingAsyncQueryResultsBase {

        private final BufferedReader reader;
        private final ResultRowsParser parser;

        S3QueryResults(QueryExecution queryExecution, ResultSetMetadata metadata, BufferedReader reader,
                ResultRowsParser parser) {
            // No first page and no update count, so every row comes through pagination.
            super(executor, queryExecution, metadata, null, Collections.emptyList(), resultParserFactory.getDialect());
            this.reader = reader;
            this.parser = parser;
        }

        @Override
        protected PaginationController startPagination() {
            return new PaginationController() {
                // Volatile because loadNextPage may run on an executor thread while hasNextPage is
                // read elsewhere.
                private volatile boolean endOfFile;

                @Override
                public boolean hasNextPage() {
                    return !endOfFile;
                }

                @Override
                public void loadNextPage(Consumer<String[]> rowConsumer, Consumer<Throwable> errorConsumer,
                        Runnable completionHandler) {
                    try {
                        // With a fetch size of 2 and exactly 2 rows, the first call reads both and
                        // endOfFile stays false; the second call gets null, sets endOfFile and
                        // delivers no rows.
                        for (int i = 0; i < resultParserFactory.getFetchSize() && !endOfFile; i++) {
                            String[] row = parser.parseNextRow(reader);
                            endOfFile = row == null;
                            if (row != null) {
                                rowConsumer.accept(row);
                            }
                        }
                    } catch (IOException | RuntimeException e) {
                        // endOfFile is left unchanged, so after an error before the end,
                        // hasNextPage still returns true.
                        errorConsumer.accept(e);
                    }
                    completionHandler.run();
                }
            };
        }

        @Override
        public void close() {
            try {
                // Closing the reader also closes the S3 response stream beneath it.
                reader.close();
            } catch (IOException e) {
                logger.warn("Query execution {} failed to close its S3 result stream", queryExecution().queryExecutionId(), e);
            }
        }
    }
}
