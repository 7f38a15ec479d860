package com.amazon.athena.client.results;

import com.amazon.athena.client.results.iterator.ExecutionResults;
import com.amazon.athena.jdbc.support.sql.EngineDialect;

import software.amazon.awssdk.services.athena.model.QueryExecution;
import software.amazon.awssdk.services.athena.model.ResultSetMetadata;

public interface AsyncQueryResults extends AutoCloseable {

    QueryExecution queryExecution();

    ResultSetMetadata resultSetMetadata();

    long updateCount();

    ExecutionResults executionResults(int fetchSize, EngineDialect dialect);

    @Override
    void close();

    /**
     * False when the results hold resources, such as off-heap memory, that only close frees.
     */
    default boolean resourcesReclaimedByGc() {
        return true;
    }
}
