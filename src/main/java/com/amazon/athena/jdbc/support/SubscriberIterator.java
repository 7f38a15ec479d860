/*
 * Bridges a reactive-streams publisher of rows to a blocking Iterator. The publisher's callbacks
 * put rows, an error or an end marker on an unbounded queue, and hasNext blocks until it can take
 * one. Demand is fetchSize rows at subscribe time, then fetchSize more each time fetchSize rows
 * have been taken. The reading thread owns next and the count, and close cancels the subscription.
 */
package com.amazon.athena.jdbc.support;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

/**
 * Turns a row publisher into a blocking iterator that requests fetchSize rows at a time.
 */
public class SubscriberIterator implements Subscriber<String[]>, Iterator<String[]>, AutoCloseable {

    /**
     * Queued by onComplete; as a private object, it cannot be equal to any row.
     */
    private static final Object END = new Object();

    private final int fetchSize;
    private final BlockingQueue<Object> items = new LinkedBlockingQueue<>();
    /**
     * Volatile because onSubscribe may set it on the publisher's thread while hasNext and close
     * read it on the reader's thread.
     */
    private volatile Subscription subscription;
    /**
     * Holds the item taken from the queue but not yet handed out; null means hasNext must take
     * another.
     */
    private Object next;
    private int takenSinceRequest;

    public SubscriberIterator(int fetchSize) {
        this.fetchSize = fetchSize;
    }

    @Override
    public void onSubscribe(Subscription subscription) {
        this.subscription = subscription;
        subscription.request(fetchSize);
    }

    @Override
    public void onNext(String[] row) {
        items.add(row);
    }

    @Override
    public void onError(Throwable error) {
        items.add(error);
    }

    @Override
    public void onComplete() {
        items.add(END);
    }

    /**
     * Blocks until a row, the end or an error arrives. An error is thrown unchecked with its cause.
     */
    @Override
    public boolean hasNext() {
        if (next == null) {
            try {
                next = items.take();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException("Interrupted while waiting for the next row", e);
            }
            // With fetchSize 2, two more rows are requested after the 2nd, 4th, 6th row is taken.
            // The end marker and errors are not counted.
            if (next instanceof String[] && ++takenSinceRequest == fetchSize) {
                takenSinceRequest = 0;
                subscription.request(fetchSize);
            }
        }
        // The error stays in next, so every later hasNext or next throws it again.
        if (next instanceof Throwable) {
            throw new IllegalStateException(((Throwable) next).getMessage(), (Throwable) next);
        }
        return next != END;
    }

    @Override
    public String[] next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        String[] row = (String[]) next;
        // Clearing next makes the following hasNext take a new item from the queue.
        next = null;
        return row;
    }

    @Override
    public void close() {
        // Asks the publisher to stop sending; this puts nothing on the queue.
        subscription.cancel();
    }
}
