/*
 * Drives the project's three ways of reading string results against files that TestResults writes
 * before each test: S3 object reads, paged GetQueryResults and the GetQueryResultsStream. Each
 * test builds a factory from the shared fixtures and creates results for a QueryExecution whose id
 * names the file. It then drains them with read and compares every value. Failures are checked
 * either where the creation future joins or where rows are read.
 */
package com.amazon.athena.client.results;

import static com.amazon.athena.client.results.TestResults.parsers;
import static com.amazon.athena.client.results.TestResults.query;
import static com.amazon.athena.client.results.TestResults.read;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazon.athena.jdbc.support.sql.EngineDialect;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletionException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import software.amazon.awssdk.services.athena.model.QueryExecution;
import software.amazon.awssdk.services.s3.model.S3Exception;

class StringResultsTest {

    /**
     * A header row n, then 1 to 5; the header must not come back as a value, so ONE_TO_FIVE holds
     * only the five numbers.
     */
    private static final String FIVE_ROWS = "\"n\"\n\"1\"\n\"2\"\n\"3\"\n\"4\"\n\"5\"\n";
    private static final List<List<Object>> ONE_TO_FIVE =
        List.of(List.of(1), List.of(2), List.of(3), List.of(4), List.of(5));
    /**
     * Tab-separated lines with no header row, the second with an empty trailing comment field.
     */
    private static final String DESCRIBE = "id\tint\tkey\nname\tstring\t\n";

    @TempDir
    Path tempDir;
    TestResults stored;

    @BeforeEach
    void store() throws Exception {
        stored = new TestResults(tempDir);
        // The rows cover a quoted comma with doubled quotes, a field holding a newline, an
        // unquoted empty price and a quoted empty name.
        stored.write("q.csv", "\"id\",\"name\",\"price\"\n\"1\",\"a, \"\"b\"\"\",\"2.50\"\n\"2\",\"two\nlines\",\n\"3\",\"\",\"0\"\n",
            "id:integer", "name:varchar", "price:decimal");
        stored.write("five.csv", FIVE_ROWS, "n:integer");
        stored.write("describe.txt", DESCRIBE, "col_name:string", "data_type:string", "comment:string");
    }

    @Test
    void s3CsvResultsAreParsedAndConverted() throws Exception {
        List<List<Object>> rows = read(stored.s3Factory(stored.s3Client, parsers(EngineDialect.V4, 2), false),
            query("q", "s3://bucket/q.csv"), 2, EngineDialect.V4);

        // The unquoted empty price reads as null while the quoted empty name stays an empty
        // string, and "0" with the decimal type equals BigDecimal.ZERO.
        assertEquals(List.of(
            List.of(1, "a, \"b\"", new BigDecimal("2.50")),
            Arrays.asList(2, "two\nlines", null),
            List.of(3, "", BigDecimal.ZERO)), rows);
    }

    @Test
    void s3PlainTextResultsAreReadByLineOrSplitInLegacyMode() throws Exception {
        QueryExecution describe = query("describe", "s3://bucket/describe.txt");

        // Without the split mode each line is one value; read walks as many columns as the
        // metadata reports, so these one-value rows show the results report a single column.
        assertEquals(List.of(List.of("id\tint\tkey"), List.of("name\tstring\t")),
            read(stored.s3Factory(stored.s3Client, parsers(EngineDialect.V4, 2), true), describe, 2, EngineDialect.V4));
        ResultParserFactory split = parsers(EngineDialect.V4, 2, ResultParserFactory.SPLIT_PLAIN_TEXT_RESULTS);
        // Split on tabs, the trailing tab still yields an empty third field rather than being
        // dropped.
        assertEquals(List.of(List.of("id", "int", "key"), List.of("name", "string", "")),
            read(stored.s3Factory(stored.s3Client, split, false), describe, 2, EngineDialect.V4));
    }

    @Test
    void s3AccessValidationFailsTheStageForAMissingObject() {
        // With access validation on, the missing object fails the creation future itself, and join
        // wraps the S3 error in a CompletionException.
        CompletionException error = assertThrows(CompletionException.class, () -> stored
            .s3Factory(stored.s3Client, parsers(EngineDialect.V4, 2), true)
            .create(query("gone", "s3://bucket/gone.txt")).toCompletableFuture().join());

        assertEquals("AccessDenied", ((S3Exception) error.getCause()).awsErrorDetails().errorCode());
    }

    @Test
    void getQueryResultsReadsEveryPageInOrder() throws Exception {
        assertEquals(ONE_TO_FIVE,
            read(stored.getQueryResultsFactory(parsers(EngineDialect.V4, 2)), query("five", null), 2, EngineDialect.V4));
    }

    @Test
    void getQueryResultsStreamCutsTheStreamIntoPages() throws Exception {
        assertEquals(ONE_TO_FIVE,
            read(stored.streamFactory(parsers(EngineDialect.V3, 2)), query("five", null), 2, EngineDialect.V3));
    }

    @Test
    void aFetchSizeOfZeroFailsTheRows() {
        AsyncQueryResults results = stored.getQueryResultsFactory(parsers(EngineDialect.V4, 2))
            .create(query("five", null)).toCompletableFuture().join();

        // Creating the results succeeds; the zero fetch size fails only once rows are read.
        RuntimeException error = assertThrows(RuntimeException.class, () -> read(results, 0, EngineDialect.V4));
        assertTrue(error.getMessage().contains("Requested item count was zero"), error.getMessage());
    }
}
