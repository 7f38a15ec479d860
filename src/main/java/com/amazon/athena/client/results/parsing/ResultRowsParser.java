package com.amazon.athena.client.results.parsing;

import java.io.BufferedReader;
import java.io.IOException;

/**
 * Reads the rows of a result file stored in S3.
 */
public interface ResultRowsParser {

    /**
     * @return the values of the next row, or null at the end of the file
     */
    String[] parseNextRow(BufferedReader reader) throws IOException;
}
