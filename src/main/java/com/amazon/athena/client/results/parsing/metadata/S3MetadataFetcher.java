/*
 * Loads column metadata from the S3 object named by the output location plus ".metadata". It can
 * first HEAD the result object, so that a denied read fails the stage before the metadata is
 * fetched. fetchMetadata chains the optional check, the GET of the metadata bytes and a decode
 * through UnknownFieldSet, which needs no generated protobuf classes. The static factory puts the
 * same check in front of any other fetcher. A decode error fails the stage as a
 * CompletionException.
 */
package com.amazon.athena.client.results.parsing.metadata;

import com.amazon.athena.logging.AthenaLogger;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.UnknownFieldSet;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;

import software.amazon.awssdk.core.async.AsyncResponseTransformer;
import software.amazon.awssdk.services.athena.model.ColumnInfo;
import software.amazon.awssdk.services.athena.model.ColumnNullable;
import software.amazon.awssdk.services.athena.model.QueryExecution;
import software.amazon.awssdk.services.athena.model.ResultSetMetadata;
import software.amazon.awssdk.services.s3.S3AsyncClient;

/**
 * Reads the metadata file that the service writes beside results stored in S3.
 *
 * <p>The file is protobuf: field 4 repeats one message per column, with 1 catalog, 2 schema,
 * 3 table, 4 name, 5 label and 6 type as strings, and 7 precision, 8 scale, 9 nullable and
 * 10 case sensitive as varints.
 */
public class S3MetadataFetcher implements MetadataFetcher {

    private static final AthenaLogger logger = AthenaLogger.of(S3MetadataFetcher.class);

    /**
     * Indexed by the nullable field's value.
     */
    private static final ColumnNullable[] NULLABLE_VALUES = {
        null, ColumnNullable.NOT_NULL, ColumnNullable.NULLABLE, ColumnNullable.UNKNOWN
    };

    private final S3AsyncClient s3Client;
    private final QueryExecution queryExecution;
    /**
     * When true, fetchMetadata HEADs the result object before the metadata object is read.
     */
    private final boolean validateAccess;

    public S3MetadataFetcher(S3AsyncClient s3Client, QueryExecution queryExecution, boolean validateAccess) {
        this.s3Client = s3Client;
        this.queryExecution = queryExecution;
        this.validateAccess = validateAccess;
    }

    /**
     * HEADs the result object, so that an AccessDenied fails the stage, before it returns the
     * delegate's metadata.
     */
    public static MetadataFetcher createAccessValidatingS3MetadataFetcher(S3AsyncClient s3Client,
            QueryExecution queryExecution, MetadataFetcher delegate) {
        // The delegate runs only after the HEAD succeeds; a failed HEAD skips it and fails the
        // stage.
        return () -> validateAccess(s3Client, queryExecution).thenCompose(ignored -> delegate.fetchMetadata());
    }

    @Override
    public CompletionStage<ResultSetMetadata> fetchMetadata() {
        // Without validation, an already completed stage lets the GET below start at once.
        CompletionStage<?> access = validateAccess
            ? validateAccess(s3Client, queryExecution)
            : CompletableFuture.completedFuture(null);
        URI metadataLocation = URI.create(queryExecution.resultConfiguration().outputLocation() + ".metadata");
        logger.debug("Query execution {} reads result metadata from {}", queryExecution.queryExecutionId(),
            metadataLocation);
        return access
            .thenCompose(ignored -> s3Client.getObject(
                request -> request.bucket(metadataLocation.getAuthority()).key(metadataLocation.getPath().substring(1)),
                AsyncResponseTransformer.toBytes()))
            .thenApply(bytes -> parseMetadata(bytes.asByteArray()));
    }

    /**
     * Splits the output location into bucket and key the same way as fetchMetadata. Only whether
     * the HEAD completes or fails matters.
     */
    private static CompletionStage<?> validateAccess(S3AsyncClient s3Client, QueryExecution queryExecution) {
        URI location = URI.create(queryExecution.resultConfiguration().outputLocation());
        return s3Client.headObject(request -> request.bucket(location.getAuthority()).key(location.getPath().substring(1)));
    }

    /**
     * Reads repeated field 4 of the outer message, one length-delimited entry per column in file
     * order, and parses each entry as a message of its own. An empty file or one without field 4
     * gives metadata with no columns.
     */
    private static ResultSetMetadata parseMetadata(byte[] bytes) {
        try {
            List<ColumnInfo> columns = new ArrayList<>();
            for (ByteString column : UnknownFieldSet.parseFrom(bytes).getField(4).getLengthDelimitedList()) {
                UnknownFieldSet fields = UnknownFieldSet.parseFrom(column);
                // Absent string fields become null and absent varints become 0. So a missing
                // nullable field picks index 0 of NULLABLE_VALUES, a null ColumnNullable, and a
                // missing case-sensitive field means false.
                columns.add(ColumnInfo.builder()
                    .catalogName(string(fields, 1))
                    .schemaName(string(fields, 2))
                    .tableName(string(fields, 3))
                    .name(string(fields, 4))
                    .label(string(fields, 5))
                    .type(string(fields, 6))
                    .precision((int) varint(fields, 7))
                    .scale((int) varint(fields, 8))
                    .nullable(NULLABLE_VALUES[(int) varint(fields, 9)])
                    .caseSensitive(varint(fields, 10) != 0)
                    .build());
            }
            return ResultSetMetadata.builder().columnInfo(columns).build();
        } catch (InvalidProtocolBufferException e) {
            // Wrapping the checked exception lets it leave the lambda inside thenApply, and the
            // returned stage then fails with it.
            throw new CompletionException(e);
        }
    }

    /**
     * Returns the first occurrence of a length-delimited field, decoded as UTF-8, or null when the
     * field is absent.
     */
    private static String string(UnknownFieldSet fields, int number) {
        List<ByteString> values = fields.getField(number).getLengthDelimitedList();
        return values.isEmpty() ? null : values.get(0).toStringUtf8();
    }

    /**
     * Returns the first varint of the field, or 0 when it is absent; callers narrow the result to
     * int.
     */
    private static long varint(UnknownFieldSet fields, int number) {
        List<Long> values = fields.getField(number).getVarintList();
        return values.isEmpty() ? 0 : values.get(0);
    }
}
