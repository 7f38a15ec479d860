/*
 * Requests the result stream for the execution id. When it arrives, the code opens an
 * ArrowStreamReader over it with a per-query child allocator and the Athena compression codecs,
 * reads the schema, and derives column metadata by mapping each field's value type to a SQL type
 * name. The reader, child allocator, input stream and a new single-thread executor go to
 * ArrowGetQueryResultStreamQueryResults, which holds them from then on. If reading the schema
 * fails, the reader and child allocator are closed here and the stage fails with an
 * UncheckedIOException.
 */
package com.amazon.athena.client.results;

import com.amazon.athena.stubs.AthenaStreamingAsyncClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Locale;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.util.AutoCloseables;
import org.apache.arrow.vector.ipc.ArrowStreamReader;
import org.apache.arrow.vector.types.FloatingPointPrecision;
import org.apache.arrow.vector.types.pojo.ArrowType;
import org.apache.arrow.vector.types.pojo.Field;
import org.apache.arrow.vector.types.pojo.Schema;

import software.amazon.awssdk.services.athena.model.ColumnInfo;
import software.amazon.awssdk.services.athena.model.QueryExecution;
import software.amazon.awssdk.services.athena.model.ResultSetMetadata;

/**
 * Reads results as one Arrow IPC stream from GetQueryResultStream. Each result gets a child of the
 * given allocator and its own producer thread.
 */
public class GetQueryResultStreamQueryResultsFactory implements AsyncQueryResultsFactory {

    private final AthenaStreamingAsyncClient athenaClient;
    /**
     * Parent of each per-query child allocator.
     */
    private final BufferAllocator allocator;

    public GetQueryResultStreamQueryResultsFactory(AthenaStreamingAsyncClient athenaClient,
            BufferAllocator allocator) {
        this.athenaClient = athenaClient;
        this.allocator = allocator;
    }

    @Override
    public CompletionStage<AsyncQueryResults> create(QueryExecution queryExecution) {
        // createResults runs on the thread that completes the stream future; an exception it
        // throws fails the returned stage.
        return athenaClient.getQueryResultStream(queryExecution.queryExecutionId())
            .thenApply(in -> createResults(queryExecution, in));
    }

    private AsyncQueryResults createResults(QueryExecution queryExecution, InputStream in) {
        // Named after the execution id, with no initial reservation and no limit of its own beyond
        // the parent's.
        BufferAllocator child = allocator.newChildAllocator(queryExecution.queryExecutionId(), 0, Long.MAX_VALUE);
        ArrowStreamReader reader = new ArrowStreamReader(in, child, AthenaCompressionFactory.INSTANCE);
        try {
            // getVectorSchemaRoot reads the schema message from the stream and may throw
            // IOException; it must come before valueType so that the dictionaries can be looked
            // up.
            Schema schema = reader.getVectorSchemaRoot().getSchema();
            ResultSetMetadata metadata = ResultSetMetadata.builder()
                .columnInfo(schema.getFields().stream()
                    .map(field -> ColumnInfo.builder().name(field.getName()).type(typeName(valueType(field, reader))).build())
                    .collect(Collectors.toList()))
                .build();
            return new ArrowGetQueryResultStreamQueryResults(queryExecution, metadata, schema, reader, child, in,
                Executors.newSingleThreadExecutor(), 0);
        } catch (IOException e) {
            // Closes both and attaches any close failure to e as suppressed.
            AutoCloseables.close(e, reader, child);
            throw new UncheckedIOException(e);
        }
    }

    /**
     * A dictionary-encoded field holds indices; its values have the type of its dictionary.
     */
    private static ArrowType valueType(Field field, ArrowStreamReader reader) {
        return field.getDictionary() == null
            ? field.getType()
            : reader.lookup(field.getDictionary().getId()).getVectorType();
    }

    private static String typeName(ArrowType type) {
        // Bit width and precision choose the integer and float names. For example, a 64-bit Int
        // becomes "bigint", as does any width other than 8, 16 or 32, and a HALF float becomes
        // "double". Decimal precision and scale and the timestamp unit are not carried over.
        switch (type.getTypeID()) {
            case Int:
                switch (((ArrowType.Int) type).getBitWidth()) {
                    case 8:
                        return "tinyint";
                    case 16:
                        return "smallint";
                    case 32:
                        return "integer";
                    default:
                        return "bigint";
                }
            case FloatingPoint:
                return ((ArrowType.FloatingPoint) type).getPrecision() == FloatingPointPrecision.SINGLE
                    ? "real" : "double";
            case Utf8:
                return "varchar";
            case Bool:
                return "boolean";
            case Decimal:
                return "decimal";
            case Date:
                return "date";
            case Timestamp:
                return "timestamp";
            default:
                // Other types use their lowercased Arrow type id, so LargeUtf8 becomes
                // "largeutf8".
                return type.getTypeID().name().toLowerCase(Locale.ROOT);
        }
    }
}
