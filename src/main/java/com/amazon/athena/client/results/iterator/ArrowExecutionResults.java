/*
 * Holds one batch at a time from ArrowGetQueryResultStreamQueryResults.nextBatch. next moves a row
 * cursor, and when the cursor passes the batch's row count it closes that batch and pulls the
 * next; the loop skips batches that have no rows. getObject reads the current row and resolves
 * dictionary-encoded columns through the batch's dictionaries. close closes the current batch and
 * then the results.
 */
package com.amazon.athena.client.results.iterator;

import com.amazon.athena.client.error.QueryResultException;
import com.amazon.athena.client.results.ArrowGetQueryResultStreamQueryResults;
import com.amazon.athena.client.results.VectorBatch;
import com.amazon.athena.jdbc.support.sql.EngineDialect;

import java.util.Optional;

import org.apache.arrow.vector.BaseIntVector;
import org.apache.arrow.vector.FieldVector;
import org.apache.arrow.vector.dictionary.DictionaryProvider;
import org.apache.arrow.vector.types.pojo.DictionaryEncoding;
import org.apache.arrow.vector.util.Text;

/**
 * Walks the rows of the results' Arrow batches, closing each batch once it moves past it.
 */
public class ArrowExecutionResults implements ExecutionResults {

    private final ArrowGetQueryResultStreamQueryResults results;
    private VectorBatch batch;
    private int rowCount;
    /**
     * row and rowCount both start at 0, so the first next makes row 1, which is at least 0, and a
     * batch is fetched. row is then set to -1 so that the loop's increment lands on 0.
     */
    private int row;
    private boolean exhausted;

    public ArrowExecutionResults(ArrowGetQueryResultStreamQueryResults results, EngineDialect dialect) {
        this.results = results;
    }

    @Override
    public boolean next() throws QueryResultException {
        // nextBatch() is never called again after it returned empty, as a second call would block.
        while (++row >= rowCount) {
            closeBatch();
            Optional<VectorBatch> nextBatch = exhausted ? Optional.empty() : results.nextBatch();
            if (nextBatch.isEmpty()) {
                exhausted = true;
                return false;
            }
            batch = nextBatch.get();
            // Takes the row count from the first column, so each batch needs at least one column.
            rowCount = batch.columns().get(0).getValueCount();
            row = -1;
        }
        return true;
    }

    @Override
    public Object getObject(int columnIndex) {
        FieldVector column = batch.columns().get(columnIndex);
        int index = row;
        DictionaryEncoding encoding = column.getField().getDictionary();
        if (encoding != null) {
            // A null index is looked up in the one null slot kept for its dictionary.
            DictionaryProvider provider = column.isNull(row) ? batch.nulls() : batch.dictionaries();
            // A non-null entry is an integer index into the dictionary vector; a null entry reads
            // slot 0 of the null vector.
            index = column.isNull(row) ? 0 : (int) ((BaseIntVector) column).getValueAsLong(row);
            column = provider.lookup(encoding.getId()).getVector();
        }
        Object value = column.getObject(index);
        // Arrow strings come back as Text and are turned into String; other values are returned as
        // the vector gives them.
        return value instanceof Text ? value.toString() : value;
    }

    @Override
    public void close() {
        closeBatch();
        results.close();
    }

    private void closeBatch() {
        if (batch != null) {
            batch.close();
            batch = null;
            // With rowCount at 0, the next call to next fetches again; exhausted stops that after
            // the end.
            rowCount = 0;
        }
    }
}
