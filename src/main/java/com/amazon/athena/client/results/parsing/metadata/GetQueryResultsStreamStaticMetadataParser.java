package com.amazon.athena.client.results.parsing.metadata;

import com.amazon.athena.client.results.ResultFormatHelper;
import com.amazon.athena.stubs.GetQueryResultsStreamResponse;

import software.amazon.awssdk.services.athena.model.ResultSetMetadata;

/**
 * Reports plain text results under their one column, whatever the response says.
 */
public class GetQueryResultsStreamStaticMetadataParser extends GetQueryResultsStreamMetadataParser {

    @Override
    public ResultSetMetadata parse(GetQueryResultsStreamResponse response) {
        return ResultFormatHelper.PLAIN_TEXT_RESULT_SET_METADATA;
    }
}
