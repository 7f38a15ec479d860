/*
 * Streams a query's result rows, as string arrays, to Reactive Streams subscribers. It starts from
 * rows already fetched and pulls further pages from a subclass-supplied PaginationController
 * whenever demand exceeds what is buffered. Each subscribe call gets its own controller and
 * RowSubscription, which buffers rows, tracks outstanding demand and runs delivery passes on the
 * executor. Calls to request() trigger page loads and delivery passes, and each finished page load
 * schedules another pass. A subscription ends at most once, either with onError or with onComplete
 * once no pages remain and the buffer is empty.
 */
package com.amazon.athena.client.results;

import com.amazon.athena.client.results.iterator.ExecutionResults;
import com.amazon.athena.client.results.iterator.StringValueExecutionResults;
import com.amazon.athena.jdbc.support.SubscriberIterator;
import com.amazon.athena.jdbc.support.sql.EngineDialect;
import com.amazon.athena.logging.AthenaLogger;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import lombok.NonNull;

import org.reactivestreams.Publisher;
import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

import software.amazon.awssdk.services.athena.model.QueryExecution;
import software.amazon.awssdk.services.athena.model.ResultSetMetadata;

/**
 * Each subscribe call builds an independent subscription over the same initialRows and a new
 * pagination controller.
 */
abstract class PaginatingAsyncQueryResultsBase implements AsyncQueryResults, Publisher<String[]> {

    private static final AthenaLogger logger = AthenaLogger.of(PaginatingAsyncQueryResultsBase.class);

    private final Executor executor;
    private final QueryExecution queryExecution;
    private final ResultSetMetadata resultSetMetadata;
    private final long updateCount;
    private final List<String[]> initialRows;
    private final boolean plainTextResult;

    PaginatingAsyncQueryResultsBase(
        Executor executor,
        QueryExecution queryExecution,
        ResultSetMetadata resultSetMetadata,
        Long updateCount,
        List<String[]> initialRows,
        EngineDialect dialect
    ) {
        this.executor = executor;
        this.queryExecution = queryExecution;
        this.resultSetMetadata = resultSetMetadata;
        // A null update count is stored as 0.
        this.updateCount = (updateCount == null) ? 0L : updateCount.longValue();
        this.initialRows = initialRows;
        // Decided once per instance; it sets whether each subscription keeps or drops the first
        // row it receives.
        plainTextResult = ResultFormatHelper.isPlainTextResult(queryExecution, dialect);
    }

    @Override
    public void subscribe(@NonNull Subscriber<? super String[]> subscriber) {
        // Called once per subscriber, so each subscription pages through its own controller.
        PaginationController paginationController = startPagination();
        RowSubscription subscription = new RowSubscription(subscriber, paginationController);
        logger.trace(
            "Got subscriber for query execution {}, starting subscription",
            queryExecution().queryExecutionId()
        );
        // onSubscribe runs while the state is still NEW, so any request() made inside it only
        // records demand; start() then switches to SUBSCRIBED and schedules the first delivery
        // pass.
        subscriber.onSubscribe(subscription);
        subscription.start();
    }

    @Override
    public ExecutionResults executionResults(int fetchSize, EngineDialect dialect) {
        // The iterator subscribes itself with fetchSize; each row array is read by column index
        // and converted with the dialect's string converter.
        SubscriberIterator subscriberIterator = new SubscriberIterator(fetchSize);
        subscribe(subscriberIterator);
        return new StringValueExecutionResults<>(
            subscriberIterator,
            resultSetMetadata,
            (row, columnIndex) -> row[columnIndex],
            dialect.stringValueConverter()
        );
    }

    @Override
    public void close() {}

    /**
     * Called once per subscribe; the returned controller loads every page after initialRows for
     * that one subscription.
     */
    protected abstract PaginationController startPagination();

    @Override
    public QueryExecution queryExecution() {
        return queryExecution;
    }

    @Override
    public ResultSetMetadata resultSetMetadata() {
        return resultSetMetadata;
    }

    @Override
    public long updateCount() {
        return updateCount;
    }

    /**
     * loadNextPage passes rows to rowConsumer and failures to errorConsumer, and must then call
     * completionHandler, because that is where the loading flag is cleared and the next delivery
     * pass is scheduled.
     */
    protected interface PaginationController {
        boolean hasNextPage();

        void loadNextPage(
            Consumer<String[]> rowConsumer,
            Consumer<Throwable> errorConsumer,
            Runnable completionHandler
        );
    }

    private class RowSubscription implements Subscription, Runnable {

        private final Subscriber<? super String[]> subscriber;
        private final PaginationController paginationController;
        /**
         * Outstanding demand: raised by request(), lowered by one per delivered row, and capped at
         * Long.MAX_VALUE.
         */
        private final AtomicLong requestCount;
        private final AtomicReference<SubscriptionState> subscriptionState;
        /**
         * Counts scheduleRun calls not yet served by run(); only the call that raises it from zero
         * submits a task, so at most one run executes at a time.
         */
        private final AtomicInteger requestedDeliveryPasses;
        /**
         * True while a page load is in flight; it blocks a second load and holds back completion.
         */
        private final AtomicBoolean loading;
        /**
         * Starts true for plain text results, so only the other results lose their first row.
         */
        private final AtomicBoolean headersSkipped;
        /**
         * Holds an error from a bad request, from onNext or from page loading; a later set
         * replaces an earlier one, and the next delivery pass reports it through onError.
         */
        private final AtomicReference<Throwable> error;
        private final Queue<String[]> rowBuffer;
        /**
         * Count of rows in rowBuffer, compared with requestCount to decide whether another page is
         * needed.
         */
        private final AtomicInteger bufferSize;

        private RowSubscription(
            Subscriber<? super String[]> subscriber,
            PaginationController paginationController
        ) {
            this.subscriber = subscriber;
            this.paginationController = paginationController;
            rowBuffer = new ConcurrentLinkedQueue<>();
            bufferSize = new AtomicInteger(0);
            requestCount = new AtomicLong(0);
            subscriptionState = new AtomicReference<>(SubscriptionState.NEW);
            requestedDeliveryPasses = new AtomicInteger(0);
            loading = new AtomicBoolean(false);
            headersSkipped = new AtomicBoolean(plainTextResult);
            error = new AtomicReference<>(null);

            // Load initial rows
            initialRows.forEach(this::addRow);
        }

        private void start() {
            // The compare-and-set makes start take effect only once, and never after cancel.
            if (subscriptionState.compareAndSet(SubscriptionState.NEW, SubscriptionState.SUBSCRIBED)) {
                scheduleRun();
            }
        }

        @Override
        public void request(long itemCount) {
            // Non-positive counts are not thrown; they are stored as the error and reported
            // through onError by the next pass, which also ends the subscription.
            if (itemCount < 0) {
                logger.warn(
                    "Invalid item count requested for query execution {} (got {})",
                    queryExecution.queryExecutionId(),
                    itemCount
                );
                error.set(
                    new IllegalArgumentException(String.format("Requested item count was negative (got %d)", itemCount))
                );
                scheduleRun();
                return;
            } else if (itemCount == 0) {
                logger.warn(
                    "Invalid item count requested for query execution {} (got {})",
                    queryExecution.queryExecutionId(),
                    itemCount
                );
                error.set(new IllegalArgumentException("Requested item count was zero"));
                scheduleRun();
                return;
            }

            if (subscriptionState.get() == SubscriptionState.CANCELLED) {
                // Do nothing if subscription is done
                logger.debug(
                    "Items requested for query execution {}, but subscription is cancelled",
                    queryExecution.queryExecutionId()
                );
                return;
            }

            long currentRequestCount = requestCount.addAndGet(itemCount);

            logger.trace(
                "Items requested for query execution {}"
                    + " (requested {}, request count is {}, buffer size is {})",
                queryExecution.queryExecutionId(),
                itemCount,
                currentRequestCount,
                bufferSize.get()
            );

            // Example: a count of Long.MAX_VALUE - 5 plus 10 overflows to a negative value, which
            // is reset to Long.MAX_VALUE so demand stays effectively unbounded.
            if (requestCount.get() < 0) {
                logger.trace("Request count wrapped, all items will be delivered");
                requestCount.set(Long.MAX_VALUE);
            }

            // Load more rows if need more than we have
            if (requestCount.get() > bufferSize.get() && paginationController.hasNextPage()) {
                // Loads ahead only when demand exceeds buffered rows, e.g. 50 requested with 20
                // buffered; loadNextPage ignores the call if a load is running or the state is not
                // SUBSCRIBED.
                loadNextPage();
            }

            // Scheduled even when nothing was loaded, so rows already buffered are delivered
            // against the new demand.
            scheduleRun();
        }

        @Override
        public void cancel() {
            logger.trace(
                "Subscription for query execution {} cancelled or completed",
                queryExecution.queryExecutionId()
            );
            // Afterwards scheduleRun and loadNextPage do nothing and endSubscription cannot
            // succeed, so neither onError nor onComplete follows a cancel.
            subscriptionState.set(SubscriptionState.CANCELLED);
        }

        private void scheduleRun() {
            // The && short-circuits: when not SUBSCRIBED the counter is untouched, so calls before
            // start() or after the end leave it as it is.
            if (
                subscriptionState.get() == SubscriptionState.SUBSCRIBED
                    && requestedDeliveryPasses.getAndIncrement() == 0
            ) {
                executor.execute(this);
            }
        }

        // Only one run is active at a time; it keeps delivering until
        // all delivery passes requested meanwhile have been served.
        @Override
        public void run() {
            // Example: a pass starts with the count at 1; two scheduleRun calls during delivery
            // raise it to 3; subtracting 1 leaves 2, so one more pass runs, and subtracting 2
            // reaches 0, ending the loop.
            int unservedPassRequests = 1;

            do {
                deliverRequestedRows();
                unservedPassRequests = requestedDeliveryPasses.addAndGet(-unservedPassRequests);
            } while (unservedPassRequests != 0);
        }

        private void deliverRequestedRows() {
            logger.trace(
                "Deliver items for query execution {} (request count is {}, buffer size is {})",
                queryExecution.queryExecutionId(),
                requestCount.get(),
                bufferSize.get()
            );

            String[] row;
            while (requestCount.get() > 0 && (row = rowBuffer.poll()) != null) {
                try {
                    // The counters drop before onNext, so a re-entrant request() from inside
                    // onNext sees the updated demand and buffer size.
                    requestCount.decrementAndGet();
                    bufferSize.decrementAndGet();
                    subscriber.onNext(row);
                } catch (Throwable t) {
                    logger.trace(
                        "Error caught during item delivery for query execution {}",
                        queryExecution.queryExecutionId()
                    );
                    error.set(t);
                    break;
                }
            }

            if (error.get() != null) {
                // The compare-and-set from SUBSCRIBED to CANCELLED lets only one terminal signal
                // through, even when passes and loads race.
                if (endSubscription()) {
                    logger.trace("Delivering error for query execution {}", queryExecution.queryExecutionId());
                    subscriber.onError(error.get());
                }
            } else if (requestCount.get() > 0 && !loading.get()) {
                logger.trace(
                    "Item buffer empty for query execution {} (request count is {})",
                    queryExecution.queryExecutionId(),
                    requestCount.get()
                );

                // Demand remains, the poll found the buffer empty and no load is running, so the
                // next page is fetched; with no pages left, rowBuffer is checked again so rows
                // added since the poll are not cut off by onComplete.
                if (paginationController.hasNextPage()) {
                    loadNextPage();
                } else if (rowBuffer.isEmpty()) {
                    // Finish subscription only if we have finished loading pages
                    if (endSubscription()) {
                        logger.trace(
                            "No more pages to load for query execution {}, completing subscription",
                            queryExecution.queryExecutionId()
                        );
                        subscriber.onComplete();
                    }
                }
            }
        }

        private boolean endSubscription() {
            return subscriptionState.compareAndSet(SubscriptionState.SUBSCRIBED, SubscriptionState.CANCELLED);
        }

        private void addRow(String[] row) {
            // For non-plain-text results the first row ever added, whether from initialRows or
            // from the first loaded page, is treated as the header and discarded.
            if (headersSkipped.get()) {
                rowBuffer.add(row);
                bufferSize.incrementAndGet();
            } else {
                // The first row of non plain text results is the header row, skip it
                headersSkipped.set(true);
            }
        }

        // The loading flag makes sure only one page is loaded at a time.
        private void loadNextPage() {
            SubscriptionState currentState = subscriptionState.get();
            // The compare-and-set lets only one caller start a load; the others return, and
            // further loads are chained from the completion handler.
            if (currentState == SubscriptionState.SUBSCRIBED && loading.compareAndSet(false, true)) {
                logger.trace(
                    "Loading next page for query execution {} (request count is {}, buffer size is {})",
                    queryExecution.queryExecutionId(),
                    requestCount.get(),
                    bufferSize.get()
                );

                // Rows go straight into the buffer and errors into the error field; neither
                // schedules delivery, which waits for the completion handler.
                paginationController.loadNextPage(
                    this::addRow,
                    error::set,
                    () -> {
                        // Cleared first so the chained loadNextPage below can win the
                        // compare-and-set.
                        loading.set(false);
                        logger.trace(
                            "Loaded page for query execution {}"
                                + " (request count is {}, buffer size is {}, has next page {})",
                            queryExecution.queryExecutionId(),
                            requestCount.get(),
                            bufferSize.get(),
                            paginationController.hasNextPage()
                        );
                        // Keep loading more rows until we receive more than needed.
                        // If there are no more pages to load, do a scheduleRun() and exit
                        if (error.get() == null && requestCount.get() > bufferSize.get()
                            && paginationController.hasNextPage()) {
                            logger.trace(
                                "Page did not fulfill request count for query execution {}, load another page",
                                queryExecution.queryExecutionId()
                            );
                            // Example: 100 rows requested and 40 buffered after this page with
                            // more pages left, so another page loads at once.
                            loadNextPage();
                        } else if (error.get() != null) {
                            logger.trace("Page loading failed for query execution {}", queryExecution.queryExecutionId());
                        }
                        // Runs in every case, so loaded rows are delivered and a stored error is
                        // reported even while a chained load continues.
                        scheduleRun();
                    }
                );
            }
        }
    }

    /**
     * NEW until start(), SUBSCRIBED while delivering, CANCELLED after cancel() or a terminal
     * signal; no transition leads back.
     */
    private enum SubscriptionState {
        NEW,
        SUBSCRIBED,
        CANCELLED
    }
}
