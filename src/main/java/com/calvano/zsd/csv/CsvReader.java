/*
 * Splits character input into rows of string fields, one row per readNext call, using a
 * configurable separator and quote character. readNext pulls a line through readLine, which first
 * discards skipLines lines once, and hands it to parseLine. When a quoted field is still open at
 * the end of a line, parseLine pulls further lines through readLine and joins them with a newline.
 * Once the underlying reader returns null, hasMore stays false and readNext returns null.
 */
package com.calvano.zsd.csv;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

public class CsvReader {
    private BufferedReader reader;
    private boolean hasMore = true;
    private char separator;
    private char quote;
    private int skipLines;
    private boolean skipped;

    public CsvReader(Reader reader) {
        this(reader, ',', '"', 0);
    }

    public CsvReader(Reader reader, char separator, char quote, int skipLines) {
        this.reader = new BufferedReader(reader);
        this.separator = separator;
        this.quote = quote;
        this.skipLines = skipLines;
    }

    private String[] parseLine(String nextLine) throws IOException {
        if (nextLine == null) return null;

        List<String> tokensOnThisLine = new ArrayList<>();
        StringBuffer sb = new StringBuffer();
        boolean inQuotes = false;
        do {
            if (inQuotes) {
                sb.append("\n");
                nextLine = readLine();
                // Input ended inside a quoted field, so the text gathered so far becomes the last
                // field.
                if (nextLine == null)
                    break;
            }
            for (int i = 0; i < nextLine.length(); i++) {

                char c = nextLine.charAt(i);
                if (c == quote) {
                    // A doubled quote inside a quoted field is an escaped quote: one quote is kept
                    // and the second is skipped, so "a""b" yields a"b.
                    if (inQuotes && nextLine.length() > (i + 1) &&
                            nextLine.charAt(i + 1) == quote) {
                        sb.append(nextLine.charAt(i + 1));
                        i++;
                    } else {
                        // Besides toggling quoted state, a quote past index 2 with neither
                        // neighbour a separator is kept as text: in a,bc"d"ef,g both quotes pass
                        // this test, so the middle field is bc"d"ef.
                        inQuotes = !inQuotes;
                        // the tricky case of an embedded quote in the middle: a,bc"d"ef,g
                        if(i>2 //not on the beginning of the line
                                && nextLine.charAt(i-1) != this.separator //not at the beginning of an escape sequence
                                && nextLine.length()>(i+1) &&
                                nextLine.charAt(i+1) != this.separator //not at the end of an escape sequence
                        ){
                            sb.append(c);
                        }

                    }
                } else if (c == separator && !inQuotes) {
                    tokensOnThisLine.add(sb.toString());
                    sb = new StringBuffer(); // start work on next token
                } else {
                    sb.append(c);
                }
            }
        } while (inQuotes);
        // The last field has no trailing separator, so it is added here, and an empty line yields
        // one empty field.
        tokensOnThisLine.add(sb.toString());
        return tokensOnThisLine.toArray(new String[0]);

    }

    private String readLine() throws IOException {
        if (!skipped) {
            // Header lines are discarded only on the first call, whether that call comes from
            // readNext or from a quoted field that spans lines.
            for (int i = 0; i < skipLines; i++) {
                reader.readLine();
            }
            skipped = true;
        }
        String line = reader.readLine();
        if (line == null) hasMore = false;
        return (hasMore) ? line : null;
    }

    public void close() throws IOException {
        reader.close();
    }


    public String[] readNext() throws IOException {
        String nextLine = readLine();
        // hasMore is checked after readLine, so end of input gives null instead of a parsed row.
        return hasMore ? parseLine(nextLine) : null;
    }


}
