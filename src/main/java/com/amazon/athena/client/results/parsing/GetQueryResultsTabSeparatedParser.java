/*
 * Parses paged GetQueryResults rows of plain text results by splitting each row's first value on
 * tabs. The split is a package-level static that the stream response parser also calls.
 */
package com.amazon.athena.client.results.parsing;

import com.amazon.athena.client.results.parsing.metadata.GetQueryResultsMetadataParser;

import software.amazon.awssdk.services.athena.model.Row;

/**
 * Splits the one value of each plain text row on tabs.
 */
public class GetQueryResultsTabSeparatedParser extends GetQueryResultsParser {

    public GetQueryResultsTabSeparatedParser(GetQueryResultsMetadataParser metadataParser) {
        super(metadataParser);
    }

    @Override
    protected String[] parseRow(Row row) {
        return splitValues(row);
    }

    static String[] splitValues(Row row) {
        // Only the first datum is read. The limit of -1 keeps trailing empty fields, so "a\t\t"
        // gives "a", "" and "" rather than just "a".
        return row.data().get(0).varCharValue().split("\t", -1);
    }
}
