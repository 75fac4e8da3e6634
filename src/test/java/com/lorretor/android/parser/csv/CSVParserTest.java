/*
 * Checks CSVParser reading CSV text into objects. The first line is a header and is skipped, each
 * later line becomes one object, and setColumnNumberToFieldNameMap names the field for each column
 * by position. The tests also cover a custom delimiter, short and blank lines, and parse of a
 * single row given as a list of values.
 */
package com.lorretor.android.parser.csv;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CSVParserTest {

    public static class Row {
        public String name;
        public int reps;
        public double weight;
        public String unmapped;
    }

    private static InputStream csv(String text) {
        // Uses the platform default charset, which is enough for the plain ASCII text here.
        return new ByteArrayInputStream(text.getBytes());
    }

    @Test
    public void readsRowsAfterTheHeaderIntoObjects() {
        CSVParser<Row> parser = new CSVParser<>();
        // Column 0 goes to name, 1 to reps and 2 to weight; unmapped stays unset.
        parser.setColumnNumberToFieldNameMap("name", "reps", "weight");
        ArrayList<Row> rows = parser.parseList(ArrayList.class, Row.class, csv("Name,Reps,Weight\nsquat,5,100.5\nbench,3,60\n"));

        assertEquals(2, rows.size());
        assertEquals("squat", rows.get(0).name);
        assertEquals(5, rows.get(0).reps);
        assertEquals(100.5, rows.get(0).weight, 0);
        assertEquals(60, rows.get(1).weight, 0);
    }

    @Test
    public void delimiterColumnMapAndShortRows() {
        CSVParser<Row> parser = new CSVParser<>("|");
        // Here column 0 goes to weight and column 1 to name, the reverse of the header order.
        parser.setColumnNumberToFieldNameMap("weight", "name");

        // "|" is a plain delimiter; columns go to the fields the map names, other fields stay unset;
        // a missing column leaves a number at 0; a blank line ends the list.
        ArrayList<Row> rows = parser.parseList(ArrayList.class, Row.class, csv("h1|h2\n7.5|row|x\n|short\n\nafter|blank\n"));
        // "7.5|row|x" gives weight 7.5 and name "row", and "x" is not read. "|short" gives an
        // empty weight, read as 0, and name "short". "after|blank" follows the blank line and is
        // not read.
        assertEquals(2, rows.size());
        assertEquals("row", rows.get(0).name);
        assertEquals(7.5, rows.get(0).weight, 0);
        assertEquals(0, rows.get(0).reps);
        assertEquals(null, rows.get(0).unmapped);
        assertEquals("short", rows.get(1).name);
        assertEquals(0, rows.get(1).weight, 0);

        // One row given as values.
        Row row = parser.parse(Row.class, new ArrayList<>(Arrays.asList("2", "single")));
        assertEquals("single", row.name);
        assertEquals(2, row.weight, 0);
    }
}
