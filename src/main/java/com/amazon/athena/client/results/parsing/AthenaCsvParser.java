/*
 * Reads one character at a time, keeping a quoted flag and a value builder. A value builder still
 * null at a delimiter means no quote was opened, so the field is null. After a quote inside a
 * value, mark and reset peek one character ahead. Characters outside quotes other than comma and
 * newline are skipped, so "\r\n" line ends also work.
 */
package com.amazon.athena.client.results.parsing;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;

/**
 * Parses the CSV that the service writes: every value is double-quoted, {@code ""} stands for a
 * quote, a quoted value may hold newlines, and an unquoted empty field is SQL NULL.
 */
public class AthenaCsvParser implements ResultRowsParser {

    private final int numColumns;

    public AthenaCsvParser(int numColumns) {
        this.numColumns = numColumns;
    }

    @Override
    public String[] parseNextRow(BufferedReader reader) throws IOException {
        int c = reader.read();
        if (c == -1) {
            // End of input at the start of a row means no more rows.
            return null;
        }
        String[] row = new String[numColumns];
        int column = 0;
        StringBuilder value = null;
        boolean quoted = false;
        while (true) {
            if (quoted) {
                if (c == -1) {
                    // Input that ends before the closing quote is an error, not a truncated value.
                    throw new EOFException("Result file ends inside a quoted value");
                }
                if (c == '"') {
                    reader.mark(1);
                    // A doubled quote adds one quote. Otherwise reset puts the character back, so
                    // it is read again as a delimiter.
                    if (reader.read() != '"') {
                        reader.reset();
                        quoted = false;
                    } else {
                        value.append('"');
                    }
                } else {
                    value.append((char) c);
                }
            } else if (c == '"') {
                quoted = true;
                value = new StringBuilder();
            } else if (c == ',' || c == '\n' || c == -1) {
                // For the line "a","",(end) the row is "a", "" and null. A line with more fields
                // than numColumns throws ArrayIndexOutOfBoundsException, and fields that are not
                // present stay null.
                row[column++] = value == null ? null : value.toString();
                value = null;
                if (c != ',') {
                    return row;
                }
            }
            c = reader.read();
        }
    }
}
