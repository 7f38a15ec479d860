/*
 * Returns the stream response's own column metadata unchanged. A static subclass overrides parse
 * to report the one plain text column instead.
 */
package com.amazon.athena.client.results.parsing.metadata;

import com.amazon.athena.stubs.GetQueryResultsStreamResponse;

import software.amazon.awssdk.services.athena.model.ResultSetMetadata;

public class GetQueryResultsStreamMetadataParser {

    public ResultSetMetadata parse(GetQueryResultsStreamResponse response) {
        return response.resultSetMetadata();
    }
}
