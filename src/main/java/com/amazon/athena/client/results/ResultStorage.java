/*
 * Classifies where a query's results are stored: an output location in the result configuration
 * means CUSTOMER_BUCKET, otherwise MANAGED, including when the configuration is null.
 */
package com.amazon.athena.client.results;

import software.amazon.awssdk.services.athena.model.QueryExecution;

public enum ResultStorage {
    MANAGED,
    CUSTOMER_BUCKET;

    public static ResultStorage of(QueryExecution queryExecution) {
        if (
            queryExecution.resultConfiguration() != null
                && queryExecution.resultConfiguration().outputLocation() != null
        ) {
            return CUSTOMER_BUCKET;
        } else {
            return MANAGED;
        }
    }
}
