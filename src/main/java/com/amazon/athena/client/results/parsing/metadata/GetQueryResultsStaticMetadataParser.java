package com.amazon.athena.client.results.parsing.metadata;

import com.amazon.athena.client.results.ResultFormatHelper;

import software.amazon.awssdk.services.athena.model.GetQueryResultsResponse;
import software.amazon.awssdk.services.athena.model.ResultSetMetadata;

/**
 * Reports plain text results under their one column, whatever the response says.
 */
public class GetQueryResultsStaticMetadataParser extends GetQueryResultsMetadataParser {

    @Override
    public ResultSetMetadata parse(GetQueryResultsResponse response) {
        return ResultFormatHelper.PLAIN_TEXT_RESULT_SET_METADATA;
    }
}
