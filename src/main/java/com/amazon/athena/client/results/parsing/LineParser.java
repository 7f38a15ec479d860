package com.amazon.athena.client.results.parsing;

import java.io.BufferedReader;
import java.io.IOException;

/**
 * Reads each line of a plain text result as one value.
 */
public class LineParser implements ResultRowsParser {

    @Override
    public String[] parseNextRow(BufferedReader reader) throws IOException {
        String line = reader.readLine();
        return line == null ? null : new String[] {line};
    }
}
