package com.amazon.athena.client.results;

import com.amazon.athena.client.results.iterator.ExecutionResults;
import com.amazon.athena.jdbc.AthenaEngineVersion;
import com.amazon.athena.jdbc.support.sql.EngineDialect;
import com.amazon.athena.stubs.LocalAthenaClient;
import com.amazon.athena.stubs.LocalS3Client;
import com.google.protobuf.ByteString;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ForkJoinPool;

import org.apache.arrow.compression.CommonsCompressionFactory;
import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.IntVector;
import org.apache.arrow.vector.VarCharVector;
import org.apache.arrow.vector.VectorSchemaRoot;
import org.apache.arrow.vector.compression.CompressionUtil;
import org.apache.arrow.vector.dictionary.Dictionary;
import org.apache.arrow.vector.dictionary.DictionaryProvider;
import org.apache.arrow.vector.ipc.ArrowStreamWriter;
import org.apache.arrow.vector.ipc.message.IpcOption;
import org.apache.arrow.vector.types.pojo.ArrowType;
import org.apache.arrow.vector.types.pojo.DictionaryEncoding;
import org.apache.arrow.vector.types.pojo.Field;
import org.apache.arrow.vector.types.pojo.FieldType;

import software.amazon.awssdk.services.athena.model.QueryExecution;
import software.amazon.awssdk.services.s3.S3AsyncClient;

/**
 * Results stored in a temporary folder, served by the stand-ins, read as a caller reads them.
 */
final class TestResults {

    final Path folder;
    final LocalAthenaClient athenaClient;
    final LocalS3Client s3Client;

    TestResults(Path tempDir) throws IOException {
        folder = Files.createDirectories(tempDir.resolve("bucket"));
        athenaClient = new LocalAthenaClient(folder);
        s3Client = new LocalS3Client(tempDir);
    }

    /**
     * Writes a result file and its metadata, with columns given as "name:type".
     */
    void write(String fileName, String content, String... columns) throws IOException {
        UnknownFieldSet.Field.Builder columnInfo = UnknownFieldSet.Field.newBuilder();
        for (String column : columns) {
            // A column with no colon fails below on the missing type, and for "a:b:c" only "b" is
            // kept as the type.
            String[] nameAndType = column.split(":");
            // Each column becomes one length-delimited entry, in argument order, holding the name
            // as field 4 and the type as field 6.
            columnInfo.addLengthDelimited(UnknownFieldSet.newBuilder()
                .addField(4, UnknownFieldSet.Field.newBuilder().addLengthDelimited(ByteString.copyFromUtf8(nameAndType[0])).build())
                .addField(6, UnknownFieldSet.Field.newBuilder().addLengthDelimited(ByteString.copyFromUtf8(nameAndType[1])).build())
                .build().toByteString());
        }
        Files.writeString(folder.resolve(fileName), content);
        // The metadata goes to the file name plus .metadata, for example q.csv.metadata, with
        // every column entry under field 4 of one message.
        Files.write(folder.resolve(fileName + ".metadata"),
            UnknownFieldSet.newBuilder().addField(4, columnInfo.build()).build().toByteArray());
    }

    /**
     * Writes {@code <id>.arrow} with ZSTD buffers: an integer column, a varchar column and a
     * dictionary-encoded varchar column whose dictionary is a, b; one batch per array of ids.
     */
    void writeArrow(String id, BufferAllocator allocator, Integer[]... batches) throws IOException {
        // Dictionary id 1, unordered, with 32-bit signed indices; the letter column carries this
        // encoding, which ties it to the dictionary registered under the same id.
        DictionaryEncoding encoding = new DictionaryEncoding(1L, false, new ArrowType.Int(32, true));
        try (VarCharVector dictionary = new VarCharVector("letters", allocator);
             VectorSchemaRoot root = new VectorSchemaRoot(List.of(new IntVector("id", allocator),
                 new VarCharVector("name", allocator),
                 new IntVector(new Field("letter", new FieldType(true, new ArrowType.Int(32, true), encoding), null),
                     allocator)));
             OutputStream out = Files.newOutputStream(folder.resolve(id + ".arrow"))) {
            dictionary.setSafe(0, "a".getBytes(StandardCharsets.UTF_8));
            dictionary.setSafe(1, "b".getBytes(StandardCharsets.UTF_8));
            dictionary.setValueCount(2);
            DictionaryProvider.MapDictionaryProvider provider = new DictionaryProvider.MapDictionaryProvider();
            provider.put(new Dictionary(dictionary, encoding));
            ArrowStreamWriter writer = new ArrowStreamWriter(root, provider, Channels.newChannel(out), IpcOption.DEFAULT,
                CommonsCompressionFactory.INSTANCE, CompressionUtil.CodecType.ZSTD);
            writer.start();
            for (Integer[] ids : batches) {
                // allocateNew resets the vectors for each batch, so a batch holds only its own
                // ids.
                root.allocateNew();
                for (int row = 0; row < ids.length; row++) {
                    ((IntVector) root.getVector(0)).setSafe(row, ids[row]);
                    ((VarCharVector) root.getVector(1)).setSafe(row, ("n" + ids[row]).getBytes(StandardCharsets.UTF_8));
                    // Ids divisible by 3 get a null letter; otherwise id % 3 - 1 indexes the
                    // dictionary, so id 1 gives a, id 2 gives b and id 4 gives a again.
                    if (ids[row] % 3 == 0) {
                        ((IntVector) root.getVector(2)).setNull(row);
                    } else {
                        ((IntVector) root.getVector(2)).setSafe(row, ids[row] % 3 - 1);
                    }
                }
                // writeBatch writes as many rows as the root's row count, so it must match the ids
                // set above.
                root.setRowCount(ids.length);
                writer.writeBatch();
            }
            writer.end();
            writer.close();
        }
    }

    static QueryExecution query(String id, String outputLocation) {
        return QueryExecution.builder()
            .queryExecutionId(id)
            .resultConfiguration(configuration -> configuration.outputLocation(outputLocation))
            .build();
    }

    /**
     * Set.of throws IllegalArgumentException when the same legacy mode is passed twice.
     */
    static ResultParserFactory parsers(EngineDialect dialect, int fetchSize, String... legacyModes) {
        return new ResultParserFactory(Set.of(legacyModes), fetchSize, dialect);
    }

    S3StreamingQueryResultsFactory s3Factory(S3AsyncClient s3, ResultParserFactory parsers, boolean validateAccess) {
        return new S3StreamingQueryResultsFactory(s3, athenaClient, parsers, ForkJoinPool.commonPool(), validateAccess);
    }

    GetQueryResultsQueryResultsFactory getQueryResultsFactory(ResultParserFactory parsers) {
        return new GetQueryResultsQueryResultsFactory(athenaClient, parsers, ForkJoinPool.commonPool());
    }

    GetQueryResultsStreamQueryResultsFactory streamFactory(ResultParserFactory parsers) {
        return new GetQueryResultsStreamQueryResultsFactory(athenaClient, parsers, ForkJoinPool.commonPool());
    }

    AutoQueryResultsFactory auto(AthenaEngineVersion version, boolean arrow, S3AsyncClient s3,
            BufferAllocator allocator) {
        // The dialect is looked up by the engine version's constant name, so a version with no
        // EngineDialect constant of the same name fails here with IllegalArgumentException.
        ResultParserFactory parsers = parsers(EngineDialect.valueOf(version.name()), 2);
        // All three string factories share one parser factory with fetch size 2, and the Arrow
        // choice is a fixed supplier of the given flag.
        return new AutoQueryResultsFactory(version, () -> arrow, s3Factory(s3, parsers, false),
            getQueryResultsFactory(parsers), streamFactory(parsers),
            new GetQueryResultStreamQueryResultsFactory(athenaClient, allocator));
    }

    /**
     * Every row's values, read through executionResults as a caller reads them.
     */
    static List<List<Object>> read(AsyncQueryResults results, int fetchSize, EngineDialect dialect) throws Exception {
        List<List<Object>> rows = new ArrayList<>();
        // The resources close in reverse order, executionResults before results, also when reading
        // throws.
        try (results; ExecutionResults executionResults = results.executionResults(fetchSize, dialect)) {
            while (executionResults.next()) {
                List<Object> row = new ArrayList<>();
                // The column count comes from the results' metadata rather than from the file, so
                // each row holds exactly as many values as the results report.
                for (int i = 0; i < results.resultSetMetadata().columnInfo().size(); i++) {
                    row.add(executionResults.getObject(i));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    static List<List<Object>> read(AsyncQueryResultsFactory factory, QueryExecution queryExecution, int fetchSize,
            EngineDialect dialect) throws Exception {
        // join rethrows a failed creation as a CompletionException with the original error as its
        // cause.
        return read(factory.create(queryExecution).toCompletableFuture().join(), fetchSize, dialect);
    }
}
