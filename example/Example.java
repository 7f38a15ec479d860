/*
 * Parses the command-line arguments into a QueryExecution and builds four result factories over
 * local Athena and S3 clients and one Arrow allocator. It hands them, with a check of whether
 * Arrow memory can be allocated, to an AutoQueryResultsFactory. The results it completes with are
 * opened, and the program prints their class name, the column names and every row, tab-separated.
 * Values go through String.valueOf, so SQL NULL prints as "null". The allocator is closed only
 * after try-with-resources has closed the row iterator and the results that may hold its memory.
 */
import com.amazon.athena.client.results.AsyncQueryResults;
import com.amazon.athena.client.results.AutoQueryResultsFactory;
import com.amazon.athena.client.results.GetQueryResultStreamQueryResultsFactory;
import com.amazon.athena.client.results.GetQueryResultsQueryResultsFactory;
import com.amazon.athena.client.results.GetQueryResultsStreamQueryResultsFactory;
import com.amazon.athena.client.results.ResultParserFactory;
import com.amazon.athena.client.results.S3StreamingQueryResultsFactory;
import com.amazon.athena.client.results.iterator.ExecutionResults;
import com.amazon.athena.jdbc.AthenaEngineVersion;
import com.amazon.athena.jdbc.support.sql.EngineDialect;
import com.amazon.athena.stubs.LocalAthenaClient;
import com.amazon.athena.stubs.LocalS3Client;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ForkJoinPool;
import java.util.stream.Collectors;

import org.apache.arrow.memory.ArrowBuf;
import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.memory.RootAllocator;

import software.amazon.awssdk.services.athena.model.ColumnInfo;
import software.amazon.awssdk.services.athena.model.EncryptionConfiguration;
import software.amazon.awssdk.services.athena.model.QueryExecution;

/**
 * Reads one stored result through the path that AutoQueryResultsFactory picks and prints it.
 *
 * <p>Arguments: results folder (also the S3 bucket of its name), query execution id, engine version
 * (V3 or V4), then optionally the output location, statement type, encryption option ("-" for
 * none) and legacy modes (comma-separated).
 */
public class Example {

    /**
     * The same value goes to the parser factory and to executionResults.
     */
    private static final int FETCH_SIZE = 2;

    public static void main(String[] args) throws Exception {
        Path folder = Path.of(args[0]).toAbsolutePath();
        // Must be exactly the name of an enum constant, or valueOf throws
        // IllegalArgumentException.
        AthenaEngineVersion engineVersion = AthenaEngineVersion.valueOf(args[2]);
        // Null when the argument is missing or "-".
        String outputLocation = argument(args, 3);
        String encryptionOption = argument(args, 5);
        // The statement type defaults to "DML" when fewer than five arguments are given. The
        // encryption configuration stays null unless an option other than "-" is given.
        QueryExecution queryExecution = QueryExecution.builder()
            .queryExecutionId(args[1])
            .statementType(args.length > 4 ? args[4] : "DML")
            .resultConfiguration(configuration -> configuration
                .outputLocation(outputLocation)
                .encryptionConfiguration(encryptionOption == null ? null
                    : EncryptionConfiguration.builder().encryptionOption(encryptionOption).build()))
            .build();
        // Set.of rejects duplicates, so "a,a" throws IllegalArgumentException.
        Set<String> legacyModes = args.length > 6 ? Set.of(args[6].split(",")) : Set.of();

        // Relies on EngineDialect having a constant with the same name as the engine version.
        EngineDialect dialect = EngineDialect.valueOf(engineVersion.name());
        ResultParserFactory resultParserFactory = new ResultParserFactory(legacyModes, FETCH_SIZE, dialect);
        Executor executor = ForkJoinPool.commonPool();
        LocalAthenaClient athenaClient = new LocalAthenaClient(folder);
        // Rooted at the parent so that the results folder's own name acts as the bucket in the
        // output location.
        LocalS3Client s3Client = new LocalS3Client(folder.getParent());
        BufferAllocator allocator = new RootAllocator();
        // The allocation check is passed as a supplier, so it runs only if and when the factory
        // asks for it.
        AutoQueryResultsFactory factory = new AutoQueryResultsFactory(
            engineVersion,
            () -> canAllocate(allocator),
            new S3StreamingQueryResultsFactory(s3Client, athenaClient, resultParserFactory, executor, false),
            new GetQueryResultsQueryResultsFactory(athenaClient, resultParserFactory, executor),
            new GetQueryResultsStreamQueryResultsFactory(athenaClient, resultParserFactory, executor),
            new GetQueryResultStreamQueryResultsFactory(athenaClient, allocator));

        // join wraps any failure of the stage in a CompletionException. Resources close in reverse
        // order, rows first, then results.
        try (AsyncQueryResults results = factory.create(queryExecution).toCompletableFuture().join();
             ExecutionResults rows = results.executionResults(FETCH_SIZE, dialect)) {
            List<ColumnInfo> columns = results.resultSetMetadata().columnInfo();
            System.out.println("# " + results.getClass().getSimpleName());
            System.out.println(columns.stream().map(ColumnInfo::name).collect(Collectors.joining("\t")));
            while (rows.next()) {
                List<String> values = new ArrayList<>();
                for (int i = 0; i < columns.size(); i++) {
                    // Column indexes are 0-based and run over the metadata's column count.
                    values.add(String.valueOf(rows.getObject(i)));
                }
                System.out.println(String.join("\t", values));
            }
        }
        allocator.close();
    }

    private static String argument(String[] args, int index) {
        // "-" lets a later argument be given while this one is left out.
        return args.length > index && !args[index].equals("-") ? args[index] : null;
    }

    /**
     * Without the JVM flag, a buffer may allocate but not be seen as an NIO buffer, as the ZSTD codec needs.
     */
    private static boolean canAllocate(BufferAllocator allocator) {
        // A one-byte buffer is enough to exercise both the allocation and the NIO view, and it is
        // released before returning.
        try (ArrowBuf buffer = allocator.buffer(1)) {
            return buffer.nioBuffer(0, 1) != null;
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }
}
