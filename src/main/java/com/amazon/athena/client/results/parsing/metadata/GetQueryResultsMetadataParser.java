/*
 * Returns the column metadata held in a GetQueryResults response's result set unchanged. A static
 * subclass overrides parse to report fixed plain text metadata instead.
 */
package com.amazon.athena.client.results.parsing.metadata;

import software.amazon.awssdk.services.athena.model.GetQueryResultsResponse;
import software.amazon.awssdk.services.athena.model.ResultSetMetadata;

public class GetQueryResultsMetadataParser {

    public ResultSetMetadata parse(GetQueryResultsResponse response) {
        return response.resultSet().resultSetMetadata();
    }
}
