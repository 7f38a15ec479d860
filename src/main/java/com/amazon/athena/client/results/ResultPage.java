/*
 * One page of parsed results; copyWithResultSetMetadata replaces only the metadata and shares the
 * same rows list.
 */
package com.amazon.athena.client.results;

import java.util.List;

import software.amazon.awssdk.services.athena.model.ResultSetMetadata;

public record ResultPage(ResultSetMetadata resultSetMetadata, List<String[]> rows, String nextToken, Long updateCount) {

    public ResultPage copyWithResultSetMetadata(ResultSetMetadata newResultSetMetadata) {
        return new ResultPage(newResultSetMetadata, rows, nextToken, updateCount);
    }
}
