/*
 * Each parse call takes up to fetchSize rows from the response's row iterator, so repeated calls
 * on the same response walk through successive pages. The metadata is parsed again on every call,
 * and the next token is always null. The state carried between calls lives only in the iterator.
 */
package com.amazon.athena.client.results.parsing;

import com.amazon.athena.client.results.ResultPage;
import com.amazon.athena.client.results.parsing.metadata.GetQueryResultsStreamMetadataParser;
import com.amazon.athena.stubs.GetQueryResultsStreamResponse;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import software.amazon.awssdk.services.athena.model.Row;

/**
 * Cuts the rows of one GetQueryResultsStream response into pages of fetchSize rows.
 */
public class GetQueryResultsStreamResponseParser {

    private final int fetchSize;
    private final GetQueryResultsStreamMetadataParser metadataParser;

    public GetQueryResultsStreamResponseParser(int fetchSize, GetQueryResultsStreamMetadataParser metadataParser) {
        this.fetchSize = fetchSize;
        this.metadataParser = metadataParser;
    }

    /**
     * Takes the next fetchSize rows of the response's row iterator.
     */
    public ResultPage parse(GetQueryResultsStreamResponse response) {
        Iterator<Row> iterator = response.rows();
        List<String[]> rows = new ArrayList<>();
        // With fetchSize 2 and 5 rows, successive calls give pages of 2, 2, 1 and then an empty
        // page. A fetchSize of 0 or less always gives an empty page.
        while (rows.size() < fetchSize && iterator.hasNext()) {
            rows.add(parseRow(iterator.next()));
        }
        return new ResultPage(metadataParser.parse(response), rows, null, response.updateCount());
    }

    protected String[] parseRow(Row row) {
        return GetQueryResultsParser.values(row);
    }
}
