package com.amazon.athena.client.results;

import java.util.List;

import org.apache.arrow.vector.FieldVector;
import org.apache.arrow.vector.dictionary.DictionaryProvider.MapDictionaryProvider;

/**
 * One Arrow record batch: its columns, the dictionaries of its dictionary-encoded columns, and for
 * each dictionary a one-slot vector whose slot is null.
 */
public record VectorBatch(List<FieldVector> columns, MapDictionaryProvider dictionaries, MapDictionaryProvider nulls)
        implements AutoCloseable {

    @Override
    public void close() {
        columns.forEach(FieldVector::close);
        dictionaries.close();
        nulls.close();
    }
}
