/*
 * Adapts the stream response parser to plain text results, where each row arrives as one value
 * holding tab-joined fields. Splitting is delegated to the paged parser's shared helper, so both
 * paths split rows alike.
 */
package com.amazon.athena.client.results.parsing;

import com.amazon.athena.client.results.parsing.metadata.GetQueryResultsStreamMetadataParser;

import software.amazon.awssdk.services.athena.model.Row;

/**
 * Splits the one value of each plain text row on tabs.
 */
public class GetQueryResultsStreamResponseTabSeparatedParser extends GetQueryResultsStreamResponseParser {

    public GetQueryResultsStreamResponseTabSeparatedParser(int fetchSize,
            GetQueryResultsStreamMetadataParser metadataParser) {
        super(fetchSize, metadataParser);
    }

    @Override
    protected String[] parseRow(Row row) {
        // Uses the same rule as the paged parser, so changing splitValues changes both.
        return GetQueryResultsTabSeparatedParser.splitValues(row);
    }
}
