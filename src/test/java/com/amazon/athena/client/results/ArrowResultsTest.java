/*
 * Tests reading query results that arrive as Arrow batches. Rows come back in batch order with V4
 * conversions, every batch's memory is freed after reading, and rows are handed out once and only
 * for the V4 type system. It also checks that the ZSTD codec refuses a buffer whose length prefix
 * claims more bytes than its frame holds. TestResults writes the batches and supplies the Athena
 * client that the factory reads from.
 */
package com.amazon.athena.client.results;

import static com.amazon.athena.client.results.TestResults.query;
import static com.amazon.athena.client.results.TestResults.read;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.amazon.athena.client.results.iterator.ExecutionResults;
import com.amazon.athena.jdbc.support.sql.EngineDialect;

import io.airlift.compress.zstd.ZstdCompressor;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.arrow.memory.ArrowBuf;
import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.memory.RootAllocator;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArrowResultsTest {

    @TempDir
    Path tempDir;

    /**
     * Writes each Integer array as one batch for query q and joins the factory's stage, so a
     * failed creation throws here.
     */
    private AsyncQueryResults create(BufferAllocator allocator, Integer[]... batches) throws Exception {
        TestResults stored = new TestResults(tempDir);
        stored.writeArrow("q", allocator, batches);
        return new GetQueryResultStreamQueryResultsFactory(stored.athenaClient, allocator)
            .create(query("q", null)).toCompletableFuture().join();
    }

    @Test
    void everyBatchIsReadInOrderAndItsMemoryReleased() throws Exception {
        try (BufferAllocator allocator = new RootAllocator()) {
            // Batches of a dozen rows and more, so that ZSTD shrinks their buffers.
            Integer[] first = IntStream.rangeClosed(1, 12).boxed().toArray(Integer[]::new);
            Integer[] second = IntStream.rangeClosed(13, 30).boxed().toArray(Integer[]::new);
            AsyncQueryResults results = create(allocator, first, second);
            // Each expected row holds the id, "n" plus the id, and a value that cycles with id %
            // 3: 3 gives null, 4 gives "a" and 5 gives "b".
            List<List<Object>> expected = IntStream.rangeClosed(1, 30)
                .mapToObj(id -> Arrays.<Object>asList(id, "n" + id, id % 3 == 0 ? null : id % 3 == 1 ? "a" : "b"))
                .collect(Collectors.toList());

            assertEquals("varchar", results.resultSetMetadata().columnInfo().get(2).type());
            // Reads with a fetch size of 2 and compares whole lists, so row order and values must
            // both match.
            assertEquals(expected, read(results, 2, EngineDialect.V4));
            // Zero allocated bytes after reading, before results is closed, shows that each
            // batch's buffers were freed.
            assertEquals(0, allocator.getAllocatedMemory());
        }
    }

    @Test
    void rowsAreHandedOutOnceOnlyForTheV4TypeSystemAndEndForGood() throws Exception {
        try (BufferAllocator allocator = new RootAllocator(); AsyncQueryResults results = create(allocator, new Integer[] {1})) {
            // Asking for V3 rows throws before any rows are handed out, so the V4 call below still
            // gets them.
            assertThrows(IllegalArgumentException.class, () -> results.executionResults(2, EngineDialect.V3));
            ExecutionResults rows = results.executionResults(2, EngineDialect.V4);
            while (rows.next()) {
                rows.getObject(0);
            }
            // Asking the results for another batch after the end would block.
            assertFalse(assertTimeoutPreemptively(Duration.ofSeconds(5), rows::next));
            rows.close();
            // Once rows have been handed out, another request for them fails even with V4.
            assertThrows(IllegalStateException.class, () -> results.executionResults(2, EngineDialect.V4));
        }
    }

    @Test
    void zstdBufferShorterThanItsLengthPrefixIsRefusedAndReleased() {
        byte[] data = "some column values".getBytes(StandardCharsets.UTF_8);
        ZstdCompressor compressor = new ZstdCompressor();
        byte[] frame = new byte[compressor.maxCompressedLength(data.length)];
        int frameLength = compressor.compress(data, 0, data.length, frame, 0, frame.length);
        try (BufferAllocator allocator = new RootAllocator(); ArrowBuf compressed = allocator.buffer(8 + frameLength)) {
            // The 8-byte prefix claims one byte more than the frame decompresses to, for example
            // 19 against 18 for this text.
            compressed.writeLong(data.length + 1);
            compressed.writeBytes(frame, 0, frameLength);
            // Taken after the input buffer exists, so the check below catches any buffer the codec
            // allocates and keeps.
            long allocated = allocator.getAllocatedMemory();

            assertThrows(IllegalArgumentException.class,
                () -> new AircompressorZstdCompressionCodec().decompress(allocator, compressed));
            assertEquals(allocated, allocator.getAllocatedMemory());
        }
    }
}
