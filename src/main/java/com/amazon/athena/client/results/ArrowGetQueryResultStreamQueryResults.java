/*
 * Streams Arrow query results through a bounded producer/consumer handoff. The constructor starts
 * producerLoop on the supplied executor. The loop reads batches from the ArrowReader, moves their
 * buffers into batches owned by the given allocator, queues them and finishes with the
 * END_OF_STREAM marker. One ArrowExecutionResults, obtained once through executionResults, pulls
 * batches with nextBatch, which blocks on that queue and rethrows any error the producer recorded.
 * The closed flag, the error reference and the queue are shared by the two threads, and close
 * stops the producer before freeing the reader and allocator.
 */
package com.amazon.athena.client.results;

import com.amazon.athena.client.error.QueryResultException;
import com.amazon.athena.client.results.iterator.ArrowExecutionResults;
import com.amazon.athena.client.results.iterator.ExecutionResults;
import com.amazon.athena.jdbc.datatype.AthenaTypeSystem;
import com.amazon.athena.jdbc.support.sql.EngineDialect;
import com.amazon.athena.logging.AthenaLogger;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.util.AutoCloseables;
import org.apache.arrow.vector.FieldVector;
import org.apache.arrow.vector.VectorSchemaRoot;
import org.apache.arrow.vector.dictionary.Dictionary;
import org.apache.arrow.vector.dictionary.DictionaryProvider;
import org.apache.arrow.vector.ipc.ArrowReader;
import org.apache.arrow.vector.types.pojo.Schema;
import org.apache.arrow.vector.util.TransferPair;

import software.amazon.awssdk.services.athena.model.QueryExecution;
import software.amazon.awssdk.services.athena.model.ResultSetMetadata;

/**
 * {@code GetQueryResultStream} results backed by Arrow's streaming IPC format with batches read
 * incrementally from an {@link InputStream}.
 */
public class ArrowGetQueryResultStreamQueryResults implements AsyncQueryResults {
    private static final AthenaLogger LOG = AthenaLogger.of(ArrowGetQueryResultStreamQueryResults.class);
    /**
     * Queue capacity: the producer blocks in put once two loaded batches wait unread, which caps
     * the off-heap memory held ahead of the consumer.
     */
    private static final int DEFAULT_MAX_BATCHES_IN_MEMORY = 2;
    /**
     * How long close waits for the producer thread to finish before giving up on releasing the
     * reader and allocator.
     */
    private static final long CLOSE_WAIT_SECONDS = 5;
    /**
     * Marker recognised by reference in nextBatch; it holds no vectors.
     */
    static final VectorBatch END_OF_STREAM = new VectorBatch(Collections.emptyList(),
            new DictionaryProvider.MapDictionaryProvider(), new DictionaryProvider.MapDictionaryProvider());

    private final QueryExecution queryExecution;
    private final ResultSetMetadata resultSetMetadata;
    private final Schema schema;
    private final ArrowReader reader;
    private final BufferAllocator allocator;
    private final InputStream arrowInputStream;
    private final long updateCount;
    private final BlockingQueue<VectorBatch> batchQueue;
    /**
     * Written by the producer thread on failure and read by the consumer in throwIfError.
     */
    private final AtomicReference<Throwable> producerError = new AtomicReference<>();
    /**
     * Guards executionResults so the single stream of batches is handed out once.
     */
    private final AtomicBoolean consumed = new AtomicBoolean(false);
    /**
     * Set once by close; both threads check it to stop early.
     */
    private final AtomicBoolean closed = new AtomicBoolean(false);
    private final ExecutorService producerExecutor;

    public ArrowGetQueryResultStreamQueryResults(QueryExecution queryExecution, ResultSetMetadata resultSetMetadata,
            Schema schema, ArrowReader reader, BufferAllocator allocator, InputStream arrowInputStream,
            ExecutorService producerExecutor, long updateCount) {
        this(queryExecution, resultSetMetadata, schema, reader, allocator, arrowInputStream, producerExecutor,
                updateCount, new ArrayBlockingQueue<>(DEFAULT_MAX_BATCHES_IN_MEMORY));
    }

    /* package private */ ArrowGetQueryResultStreamQueryResults(QueryExecution queryExecution,
            ResultSetMetadata resultSetMetadata, Schema schema, ArrowReader reader, BufferAllocator allocator,
            InputStream arrowInputStream, ExecutorService producerExecutor, long updateCount,
            BlockingQueue<VectorBatch> batchQueue) {
        this.queryExecution = queryExecution;
        this.resultSetMetadata = resultSetMetadata;
        this.schema = schema;
        this.reader = reader;
        this.allocator = allocator;
        this.arrowInputStream = arrowInputStream;
        this.producerExecutor = producerExecutor;
        this.updateCount = updateCount;
        this.batchQueue = batchQueue;
        // The producer starts reading at once, so every field it touches must be assigned above;
        // it runs ahead of the first nextBatch call by up to the queue capacity.
        this.producerExecutor.execute(this::producerLoop);
    }

    @Override
    public QueryExecution queryExecution() {
        return queryExecution;
    }

    @Override
    public ResultSetMetadata resultSetMetadata() {
        return resultSetMetadata;
    }

    @Override
    public boolean resourcesReclaimedByGc() {
        // Arrow frees off-heap memory via explicit close, never via GC.
        return false;
    }

    public Schema schema() {
        return schema;
    }

    @Override
    public long updateCount() {
        return updateCount;
    }

    @Override
    public ExecutionResults executionResults(int fetchSize, EngineDialect dialect) {
        // Other type systems are refused before the consumed flag is touched, so a rejected call
        // does not use up the result set.
        if (dialect.typeSystem() != AthenaTypeSystem.V4) {
            throw new IllegalArgumentException("Arrow results are not supported for this type system");
        }
        // compareAndSet makes a second call fail even when two threads race. Because the closed
        // check comes after it, a call on a closed result set still marks it consumed.
        if (!consumed.compareAndSet(false, true)) {
            throw new IllegalStateException("Result set has already been consumed");
        }
        if (closed.get()) {
            throw new IllegalStateException("Result set has already been closed");
        }
        return new ArrowExecutionResults(this, dialect);
    }

    /**
     * Returns the next loaded vector batch, or empty if the stream is exhausted. Blocks while the
     * producer loads the next batch.
     */
    public Optional<VectorBatch> nextBatch() throws QueryResultException {
        // After close the queue holds at most the marker, so this returns empty at once instead of
        // blocking.
        if (closed.get()) {
            return Optional.empty();
        }
        // Surfaces a producer failure before blocking, even while earlier batches are still
        // queued.
        throwIfError();

        final VectorBatch item;
        try {
            item = batchQueue.take();
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching InterruptedException cleared, so callers
            // further up still see it.
            Thread.currentThread().interrupt();
            throw new QueryResultException(queryExecution, "Interrupted while waiting for the next Arrow batch", e);
        }

        // The marker follows a normal end, a producer failure or a close. A recorded error is
        // rethrown rather than reported as an ordinary end, except after close, which ends
        // quietly.
        if (item == END_OF_STREAM) {
            if (closed.get()) {
                return Optional.empty();
            }
            throwIfError();
            return Optional.empty();
        }
        return Optional.of(item);
    }

    private void throwIfError() throws QueryResultException {
        Throwable error = producerError.get();
        if (error == null) {
            return;
        }
        throw new QueryResultException(queryExecution,
                String.format("Failed to load next Arrow batch: %s", error.getMessage()), error);
    }

    private void producerLoop() {
        // Holds a batch between transfer and a completed put, so finally can free it if the put is
        // interrupted.
        VectorBatch pendingBatch = null;
        boolean pillEnqueued = false;
        try {
            // Stops on close, on interruption from shutdownNow, or when the reader has no more
            // batches.
            while (!closed.get() && !Thread.currentThread().isInterrupted() && reader.loadNextBatch()) {
                final VectorSchemaRoot root = reader.getVectorSchemaRoot();
                // Zero-row batches are skipped and never queued.
                if (root.getRowCount() > 0) {
                    pendingBatch = transfer(root);
                    LOG.trace(QueryLogMessage.of(queryExecution, String.format("Loaded Arrow batch with %d rows",
                            root.getRowCount())));
                    // Blocks while the queue is full; the batch then belongs to the queue and
                    // later to the consumer.
                    batchQueue.put(pendingBatch);
                    pendingBatch = null;
                }
            }
            LOG.trace(QueryLogMessage.of(queryExecution, "Arrow stream exhausted; no more batches"));
            // put rather than offer, so on a normal end the marker waits for room instead of being
            // dropped when both slots are full.
            batchQueue.put(END_OF_STREAM);
            pillEnqueued = true;
        } catch (InterruptedException e) {
            // Consumer cancelled (e.g. via close()); shut down cleanly.
            Thread.currentThread().interrupt();
        } catch (Throwable t) {
            // Any failure, Errors included, is kept for the consumer instead of being lost on the
            // executor thread.
            producerError.set(t);
            LOG.warn(QueryLogMessage.of(queryExecution, "Arrow producer failed"), t);
        } finally {
            // Frees a transferred batch that never reached the queue.
            releaseQuietly(Collections.singletonList(pendingBatch));
            // offer never blocks, so finally cannot hang on a full queue.
            if (!pillEnqueued) {
                // Best-effort termination marker.
                batchQueue.offer(END_OF_STREAM);
            }
        }
    }

    /**
     * Moves the root's column buffers into new vectors owned by this allocator, so the reader can
     * refill its root while the consumer reads this batch. Each reader dictionary is moved over
     * its full range of values with splitAndTransfer. It also gets a one-slot vector of the same
     * field, allocated but never set, filed under the same encoding in the nulls provider.
     */
    private VectorBatch transfer(VectorSchemaRoot root) {
        List<FieldVector> columns = new ArrayList<>(root.getFieldVectors().size());
        DictionaryProvider.MapDictionaryProvider dictionaries = new DictionaryProvider.MapDictionaryProvider();
        DictionaryProvider.MapDictionaryProvider nulls = new DictionaryProvider.MapDictionaryProvider();
        // The batch wraps the live lists and providers, so every vector added below belongs to it
        // and the catch block can free them all at once.
        VectorBatch batch = new VectorBatch(columns, dictionaries, nulls);
        try {
            for (FieldVector fieldVector : root.getFieldVectors()) {
                TransferPair pair = fieldVector.getTransferPair(allocator);
                pair.transfer();
                columns.add((FieldVector) pair.getTo());
            }
            for (long id : reader.getDictionaryIds()) {
                Dictionary source = reader.lookup(id);
                FieldVector vector = source.getVector();
                TransferPair pair = vector.getTransferPair(allocator);
                // The target vector joins the batch before the split, so it is freed even if
                // splitAndTransfer throws.
                dictionaries.put(new Dictionary((FieldVector) pair.getTo(), source.getEncoding()));
                pair.splitAndTransfer(0, vector.getValueCount());
                FieldVector nullSlot = vector.getField().createVector(allocator);
                // The null slot likewise joins the batch before its memory is allocated.
                nulls.put(new Dictionary(nullSlot, source.getEncoding()));
                nullSlot.setInitialCapacity(1);
                nullSlot.allocateNew();
                nullSlot.setValueCount(1);
            }
            return batch;
        } catch (RuntimeException e) {
            // Close the batch to release any vectors transferred before the failure.
            AutoCloseables.close(e, batch);
            throw e;
        }
    }

    @Override
    public void close() {
        // Only the first call proceeds; later calls return at once.
        if (!closed.compareAndSet(false, true)) {
            return;
        }

        try {
            // Closing the stream first lets a producer blocked reading it return or fail instead
            // of waiting for more data.
            arrowInputStream.close();
        } catch (Exception e) {
            LOG.warn(QueryLogMessage.of(queryExecution, "Failed to close Arrow input stream during cleanup"), e);
        }

        // Interrupts the producer, for example while it waits in put, and shuts the executor down
        // for good.
        producerExecutor.shutdownNow();
        // Clears the caller's own interrupt flag, which would otherwise make awaitTermination
        // throw at once; the flag is restored below either way.
        boolean interrupted = Thread.interrupted();
        boolean producerTerminated;
        try {
            producerTerminated = producerExecutor.awaitTermination(CLOSE_WAIT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            interrupted = true;
            // If the wait itself is interrupted, the executor's state at that moment decides
            // whether cleanup continues.
            producerTerminated = producerExecutor.isTerminated();
            LOG.warn(QueryLogMessage.of(queryExecution, "Interrupted while awaiting producer thread termination"), e);
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }

        // Frees batches the producer queued but the consumer never took.
        List<VectorBatch> drained = new ArrayList<>();
        batchQueue.drainTo(drained);
        releaseQuietly(drained);
        // Unblock any consumer waiting on nextBatch().
        batchQueue.offer(END_OF_STREAM);

        if (!producerTerminated) {
            // Never close resources the producer may still be using.
            LOG.error(QueryLogMessage.of(queryExecution,
                    "Producer thread did not terminate. Skipping closing Arrow reader and buffer allocator "
                            + "to avoid a use-after-free scenario. Arrow frees only via explicit close, never GC, "
                            + "so these resources will leak for the JVM's lifetime."));
            return;
        }

        // Reached only once the producer has stopped; the reader is closed first, then the
        // allocator.
        releaseQuietly(Arrays.asList(reader, allocator));
    }

    /**
     * Logs any exception instead of throwing, so neither close nor the producer's finally block
     * fails here.
     */
    private void releaseQuietly(Iterable<? extends AutoCloseable> resources) {
        try {
            AutoCloseables.close(resources);
        } catch (Exception e) {
            LOG.warn(QueryLogMessage.of(queryExecution, "Failed to release Arrow resources"), e);
        }
    }
}
