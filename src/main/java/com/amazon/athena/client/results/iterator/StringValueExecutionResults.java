/*
 * next takes rows from the iterator one at a time. getObject gets the string at the column index
 * through valueOf and converts it with that column's ColumnInfo. The row type T is left open, so
 * any row representation with a matching valueOf works. close acts only when the iterator is a
 * SubscriberIterator.
 */
package com.amazon.athena.client.results.iterator;

import com.amazon.athena.jdbc.support.SubscriberIterator;

import java.util.Iterator;
import java.util.function.BiFunction;

import software.amazon.awssdk.services.athena.model.ColumnInfo;
import software.amazon.awssdk.services.athena.model.ResultSetMetadata;

/**
 * Rows whose values are strings, turned into Java values by the converter with the column's
 * metadata.
 */
public class StringValueExecutionResults<T> implements ExecutionResults {

    private final Iterator<T> rows;
    private final ResultSetMetadata resultSetMetadata;
    private final BiFunction<T, Integer, String> valueOf;
    private final BiFunction<String, ColumnInfo, Object> converter;
    /**
     * Null until the first next; after next returns false it still holds the last row.
     */
    private T currentRow;

    public StringValueExecutionResults(Iterator<T> rows, ResultSetMetadata resultSetMetadata,
            BiFunction<T, Integer, String> valueOf, BiFunction<String, ColumnInfo, Object> converter) {
        this.rows = rows;
        this.resultSetMetadata = resultSetMetadata;
        this.valueOf = valueOf;
        this.converter = converter;
    }

    @Override
    public boolean next() {
        if (!rows.hasNext()) {
            return false;
        }
        currentRow = rows.next();
        return true;
    }

    @Override
    public Object getObject(int columnIndex) {
        return converter.apply(valueOf.apply(currentRow, columnIndex),
                resultSetMetadata.columnInfo().get(columnIndex));
    }

    @Override
    public void close() {
        // Only a SubscriberIterator is closed; other iterators are left as they are.
        if (rows instanceof SubscriberIterator subscriberIterator) {
            subscriberIterator.close();
        }
    }
}
