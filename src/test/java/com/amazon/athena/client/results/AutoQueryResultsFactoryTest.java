/*
 * Checks which results class the auto factory creates for each engine version, Arrow setting, S3
 * client and query execution. It also checks that an S3 error which is not a fallback case fails
 * the stage. Before each test, query q is stored both as a CSV object in the bucket and as one
 * Arrow batch. path creates the results, closes them and returns their class.
 */
package com.amazon.athena.client.results;

import static com.amazon.athena.client.results.TestResults.query;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.amazon.athena.client.results.GetQueryResultsQueryResultsFactory.GetQueryResultsQueryResults;
import com.amazon.athena.client.results.GetQueryResultsStreamQueryResultsFactory.GetQueryResultsStreamQueryResults;
import com.amazon.athena.client.results.S3StreamingQueryResultsFactory.S3QueryResults;
import com.amazon.athena.jdbc.AthenaEngineVersion;
import com.amazon.athena.stubs.LocalS3Client;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.memory.RootAllocator;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import software.amazon.awssdk.awscore.exception.AwsErrorDetails;
import software.amazon.awssdk.core.async.AsyncResponseTransformer;
import software.amazon.awssdk.services.athena.model.EncryptionOption;
import software.amazon.awssdk.services.athena.model.QueryExecution;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.GetObjectResponse;
import software.amazon.awssdk.services.s3.model.S3Exception;

class AutoQueryResultsFactoryTest {

    /**
     * A null output location, so the results are not read from a bucket object.
     */
    private static final QueryExecution MANAGED = query("q", null);
    private static final QueryExecution IN_BUCKET = query("q", "s3://bucket/q.csv");
    /**
     * Names an object that is never written, so reading it from S3 fails.
     */
    private static final QueryExecution MISSING = query("q", "s3://bucket/missing.csv");

    @TempDir
    Path tempDir;
    TestResults stored;
    LocalS3Client failingS3;
    /**
     * Used both by the Arrow batch written in store and by the results read in each test; closed
     * after each test.
     */
    BufferAllocator allocator = new RootAllocator();

    @BeforeEach
    void store() throws Exception {
        stored = new TestResults(tempDir);
        // Answers every GET with another error than AccessDenied.
        failingS3 = new LocalS3Client(tempDir) {
            @Override
            public <T> CompletableFuture<T> getObject(GetObjectRequest request,
                    AsyncResponseTransformer<GetObjectResponse, T> transformer) {
                return CompletableFuture.failedFuture(S3Exception.builder()
                    .awsErrorDetails(AwsErrorDetails.builder().errorCode("SlowDown").build()).build());
            }
        };
        // Writes q.csv with a header row n, one data row 1 and the metadata n:integer.
        stored.write("q.csv", "\"n\"\n\"1\"\n", "n:integer");
        // One Arrow batch with a single row, for the cases that do not read from the bucket.
        stored.writeArrow("q", allocator, new Integer[] {1});
    }

    @AfterEach
    void release() {
        allocator.close();
    }

    /**
     * Joins the factory's stage, so a failed stage throws CompletionException here.
     */
    private Class<?> path(AthenaEngineVersion version, boolean arrow, LocalS3Client s3, QueryExecution queryExecution) {
        try (AsyncQueryResults results = stored.auto(version, arrow, s3, allocator).create(queryExecution)
                .toCompletableFuture().join()) {
            return results.getClass();
        }
    }

    @Test
    void v3ReadsFromS3OrFallsBackToTheRowStream() {
        assertSame(GetQueryResultsStreamQueryResults.class, path(AthenaEngineVersion.V3, true, stored.s3Client, MANAGED));
        assertSame(S3QueryResults.class, path(AthenaEngineVersion.V3, true, stored.s3Client, IN_BUCKET));
        // The same in-bucket query, but with CSE_KMS encryption and an S3 client whose GETs fail.
        // The row stream is still expected rather than an error.
        QueryExecution cseKms = IN_BUCKET.toBuilder()
            .resultConfiguration(IN_BUCKET.resultConfiguration().toBuilder()
                .encryptionConfiguration(encryption -> encryption.encryptionOption(EncryptionOption.CSE_KMS)).build())
            .build();
        assertSame(GetQueryResultsStreamQueryResults.class, path(AthenaEngineVersion.V3, true, failingS3, cseKms));
        // A missing object on V3 falls back to the row stream.
        assertSame(GetQueryResultsStreamQueryResults.class, path(AthenaEngineVersion.V3, true, stored.s3Client, MISSING));
    }

    @Test
    void v4ReadsFromS3ArrowOrFallsBackToGetQueryResults() {
        assertSame(S3QueryResults.class, path(AthenaEngineVersion.V4, true, stored.s3Client, IN_BUCKET));
        // On V4 a missing object falls back to paged GetQueryResults instead.
        assertSame(GetQueryResultsQueryResults.class, path(AthenaEngineVersion.V4, true, stored.s3Client, MISSING));
        // Managed V4 results with Arrow enabled read the Arrow stream.
        assertSame(ArrowGetQueryResultStreamQueryResults.class, path(AthenaEngineVersion.V4, true, stored.s3Client, MANAGED));
        // With Arrow turned off, managed V4 results use paged GetQueryResults.
        assertSame(GetQueryResultsQueryResults.class, path(AthenaEngineVersion.V4, false, stored.s3Client, MANAGED));
    }

    @Test
    void otherS3ErrorsFailTheStage() {
        // Without encryption, the same SlowDown client is not a fallback case, and its error fails
        // the stage.
        CompletionException error = assertThrows(CompletionException.class,
            () -> path(AthenaEngineVersion.V4, true, failingS3, IN_BUCKET));

        // The S3 exception reaches the caller as the cause of the CompletionException thrown by
        // join.
        assertEquals("SlowDown", ((S3Exception) error.getCause()).awsErrorDetails().errorCode());
    }
}
