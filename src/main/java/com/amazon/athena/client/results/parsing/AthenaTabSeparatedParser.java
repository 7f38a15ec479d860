package com.amazon.athena.client.results.parsing;

import java.io.BufferedReader;
import java.io.IOException;

/**
 * Splits each line of a plain text result on tabs, into at most numColumns values.
 */
public class AthenaTabSeparatedParser implements ResultRowsParser {

    private final int numColumns;

    public AthenaTabSeparatedParser(int numColumns) {
        this.numColumns = numColumns;
    }

    @Override
    public String[] parseNextRow(BufferedReader reader) throws IOException {
        String line = reader.readLine();
        return line == null ? null : line.split("\t", numColumns);
    }
}
