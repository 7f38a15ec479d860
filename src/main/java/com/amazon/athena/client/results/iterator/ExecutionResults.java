/*
 * Forward-only row cursor: next moves to the next row, getObject reads the current one.
 */
package com.amazon.athena.client.results.iterator;

import com.amazon.athena.client.error.QueryResultException;

public interface ExecutionResults extends AutoCloseable {

    boolean next() throws QueryResultException;

    /**
     * @param columnIndex 0-based column index
     */
    Object getObject(int columnIndex);

    @Override
    void close();
}
