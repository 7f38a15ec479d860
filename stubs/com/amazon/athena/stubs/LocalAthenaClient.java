/*
 * Stand-in for the query service: serves the results stored in one folder as <id>.csv or <id>.txt,
 * each with its .metadata file as the service writes it, and <id>.arrow. The files are read with
 * the project's own parsers and metadata fetcher.
 */
package com.amazon.athena.stubs;

import com.amazon.athena.client.results.ResultPage;
import com.amazon.athena.client.results.parsing.AthenaCsvParser;
import com.amazon.athena.client.results.parsing.LineParser;
import com.amazon.athena.client.results.parsing.ResultRowsParser;
import com.amazon.athena.client.results.parsing.metadata.S3MetadataFetcher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import software.amazon.awssdk.services.athena.model.Datum;
import software.amazon.awssdk.services.athena.model.GetQueryResultsRequest;
import software.amazon.awssdk.services.athena.model.GetQueryResultsResponse;
import software.amazon.awssdk.services.athena.model.InvalidRequestException;
import software.amazon.awssdk.services.athena.model.QueryExecution;
import software.amazon.awssdk.services.athena.model.ResultSet;
import software.amazon.awssdk.services.athena.model.Row;

/**
 * Operations not overridden keep the AthenaAsyncClient defaults, which throw
 * UnsupportedOperationException, where the real client sends them to the service.
 */
public class LocalAthenaClient implements AthenaStreamingAsyncClient {

    private static final int DEFAULT_MAX_RESULTS = 1000;

    private final Path folder;
    private final LocalS3Client s3Client;

    /**
     * The folder is also read as the S3 bucket of its own name, for the metadata files.
     */
    public LocalAthenaClient(Path folder) {
        this.folder = folder.toAbsolutePath();
        this.s3Client = new LocalS3Client(this.folder.getParent());
    }

    /**
     * Pages hold MaxResults rows, CSV results with their header row first; the next token is the
     * index of the next row.
     */
    @Override
    public CompletableFuture<GetQueryResultsResponse> getQueryResults(GetQueryResultsRequest request) {
        return readResult(request.queryExecutionId()).thenApply(result -> {
            // The next token is parsed as a row index, while the service issues opaque tokens, so
            // a token not made by this class fails the future with NumberFormatException.
            int start = request.nextToken() == null ? 0 : Integer.parseInt(request.nextToken());
            // MaxResults is used as given, where the service accepts only 1 to 1000 and rejects
            // other values.
            int maxResults = request.maxResults() == null ? DEFAULT_MAX_RESULTS : request.maxResults();
            int end = Math.min(result.rows().size(), start + maxResults);
            return GetQueryResultsResponse.builder()
                .resultSet(ResultSet.builder()
                    .resultSetMetadata(result.resultSetMetadata())
                    .rows(toRows(result.rows().subList(start, end)))
                    .build())
                .nextToken(end < result.rows().size() ? String.valueOf(end) : null)
                .build();
        });
    }

    @Override
    public CompletableFuture<GetQueryResultsStreamResponse> getQueryResultsStream(String queryExecutionId) {
        return readResult(queryExecutionId).thenApply(result ->
            new GetQueryResultsStreamResponse(result.resultSetMetadata(), null, toRows(result.rows()).iterator()));
    }

    @Override
    public CompletableFuture<InputStream> getQueryResultStream(String queryExecutionId) {
        Path file = folder.resolve(queryExecutionId + ".arrow");
        if (!Files.isRegularFile(file)) {
            return CompletableFuture.failedFuture(notFound(queryExecutionId));
        }
        try {
            return CompletableFuture.completedFuture(Files.newInputStream(file));
        } catch (IOException e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    private CompletableFuture<ResultPage> readResult(String queryExecutionId) {
        Path csv = folder.resolve(queryExecutionId + ".csv");
        Path file = Files.isRegularFile(csv) ? csv : folder.resolve(queryExecutionId + ".txt");
        if (!Files.isRegularFile(file)) {
            return CompletableFuture.failedFuture(notFound(queryExecutionId));
        }
        QueryExecution queryExecution = QueryExecution.builder()
            .queryExecutionId(queryExecutionId)
            .resultConfiguration(configuration ->
                configuration.outputLocation("s3://" + folder.getFileName() + "/" + file.getFileName()))
            .build();
        return new S3MetadataFetcher(s3Client, queryExecution, false).fetchMetadata().toCompletableFuture()
            .thenApply(metadata -> {
                ResultRowsParser parser = file.equals(csv) ? new AthenaCsvParser(metadata.columnInfo().size()) : new LineParser();
                List<String[]> rows = new ArrayList<>();
                try (BufferedReader reader = Files.newBufferedReader(file)) {
                    for (String[] row = parser.parseNextRow(reader); row != null; row = parser.parseNextRow(reader)) {
                        rows.add(row);
                    }
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                return new ResultPage(metadata, rows, null, null);
            });
    }

    private static List<Row> toRows(List<String[]> rows) {
        return rows.stream()
            .map(values -> Row.builder()
                .data(Arrays.stream(values).map(value -> Datum.builder().varCharValue(value).build()).toList())
                .build())
            .toList();
    }

    private static InvalidRequestException notFound(String queryExecutionId) {
        return InvalidRequestException.builder()
            .message("Query execution " + queryExecutionId + " was not found")
            .build();
    }

    @Override
    public String serviceName() {
        return SERVICE_NAME;
    }

    /**
     * Closing does nothing, where the SDK client releases its HTTP client.
     */
    @Override
    public void close() {
    }
}
