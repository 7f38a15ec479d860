/*
 * Turns one GetQueryResults response into a ResultPage. Each row's data becomes an array of
 * varchar values, the metadata parser supplies the metadata, and the next token and update count
 * are copied across. values is also used by the stream parser, so both paths produce the same row
 * arrays.
 */
package com.amazon.athena.client.results.parsing;

import com.amazon.athena.client.results.ResultPage;
import com.amazon.athena.client.results.parsing.metadata.GetQueryResultsMetadataParser;

import java.util.List;
import java.util.stream.Collectors;

import software.amazon.awssdk.services.athena.model.Datum;
import software.amazon.awssdk.services.athena.model.GetQueryResultsResponse;
import software.amazon.awssdk.services.athena.model.Row;

public class GetQueryResultsParser {

    private final GetQueryResultsMetadataParser metadataParser;

    public GetQueryResultsParser(GetQueryResultsMetadataParser metadataParser) {
        this.metadataParser = metadataParser;
    }

    public ResultPage parse(GetQueryResultsResponse response) {
        // Parses every row of the response; the page holds as many rows as the service returned.
        List<String[]> rows = response.resultSet().rows().stream().map(this::parseRow).collect(Collectors.toList());
        return new ResultPage(metadataParser.parse(response), rows, response.nextToken(), response.updateCount());
    }

    protected String[] parseRow(Row row) {
        // Subclasses may override this to change how a row becomes values.
        return values(row);
    }

    /**
     * A value missing from its datum is SQL NULL.
     */
    static String[] values(Row row) {
        return row.data().stream().map(Datum::varCharValue).toArray(String[]::new);
    }
}
