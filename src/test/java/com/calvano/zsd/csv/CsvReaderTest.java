/*
 * Plain JUnit tests of CsvReader.readNext, which returns one record's fields as an array and null
 * once the input is spent, also on later calls. Quoted fields may hold the separator, doubled
 * quotes and newlines.
 */
package com.calvano.zsd.csv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.io.IOException;
import java.io.StringReader;

public class CsvReaderTest {

    @Test
    public void readsQuotedFieldsAcrossSeparatorsQuotesAndLines() throws IOException {
        CsvReader reader = new CsvReader(new StringReader(
                "\"Pune, Maharashtra\",18.52\n\"He said \"\"noon\"\"\",x\n\"two\nlines\",y\n"));
        assertArrayEquals(new String[]{"Pune, Maharashtra", "18.52"}, reader.readNext());
        assertArrayEquals(new String[]{"He said \"noon\"", "x"}, reader.readNext());
        assertArrayEquals(new String[]{"two\nlines", "y"}, reader.readNext());
        assertNull(reader.readNext());
        assertNull(reader.readNext());
    }

    @Test
    public void skipsTheGivenLinesWithItsOwnSeparator() throws IOException {
        // The arguments are separator, quote character and lines to skip: 1 drops the "name;lat"
        // header, and the last record is read though no newline ends it.
        CsvReader reader = new CsvReader(new StringReader("name;lat\nChennai;13.08"), ';', '"', 1);
        assertArrayEquals(new String[]{"Chennai", "13.08"}, reader.readNext());
        assertNull(reader.readNext());
    }
}
