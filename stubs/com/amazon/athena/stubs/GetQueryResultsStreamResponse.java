/*
 * Stand-in: the response of the query service's GetQueryResultsStream, which the served SDK lacks.
 */
package com.amazon.athena.stubs;

import java.util.Iterator;

import software.amazon.awssdk.services.athena.model.ResultSetMetadata;
import software.amazon.awssdk.services.athena.model.Row;

public record GetQueryResultsStreamResponse(ResultSetMetadata resultSetMetadata, Long updateCount, Iterator<Row> rows) {
}
