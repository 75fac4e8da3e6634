/*
 * Turns CSV text into objects of a given class by reflection. parseList reads the stream one
 * newline-terminated row at a time and drops the first row as a header. It splits each later row
 * with the delimiter regex and fills a new instance per row through parse, stopping at the first
 * empty row. parse matches columns to fields by the optional name-to-column map or, without one,
 * by the order the field map yields its entries. Each string value is converted through the field
 * type's String constructor, the boxed type's for primitives, or DateFormat for Date fields.
 */
package com.lorretor.android.parser.csv;

import android.os.AsyncTask;

import com.lorretor.android.parser.ClassFieldMap;
import com.lorretor.android.parser.FieldWrapper;
import com.lorretor.android.parser.Parser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class CSVParser<T> implements Parser<T,ArrayList<String>,InputStream> {

    /**
     * Used as a regular expression by String.split; the comma needs no escaping.
     */
    private String mDelimiter = ",";

    /**
     * Field name to column number (0 - ...).
     */
    private Map<String, Integer> mColumnToFieldMap;

    public CSVParser(String delimiter){
        setCustomDelimiter(delimiter);
    }

    public CSVParser(){
    }

    /**
     * Set the delimiter to something besides ',',  e.g. '|',
     *
     */
    CSVParser setCustomDelimiter(String delimiter) {
        // A null delimiter keeps the current one.
        if (mDelimiter == null || delimiter == null) {
            return this;
        }
        // Each listed regex metacharacter gets a preceding backslash, so "|" becomes "\|" and
        // split treats the pipe as a literal character rather than alternation.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < delimiter.length(); i++) {
            char d = delimiter.charAt(i);
            if ((d == '[') ||
                    (d == '\\') ||
                    (d == '^') ||
                    (d == '$') ||
                    (d == '.') ||
                    (d == '|') ||
                    (d == '?') ||
                    (d == '*') ||
                    (d == '+') ||
                    (d == '(') ||
                    (d == ')')) {
                sb.append("\\");
            }
            sb.append(d);
        }
        mDelimiter = new String(sb.toString());

        return this;
    }

    /**
     * We need a mapping of the mColumnToFieldMap on how the csv fields maps to class fields. This is that map.
     * Ex. Parsing a csv with the headings Frog,Ribbit,Jump and parsing into a Java class
     * with field names Jump, Color, Frog. We need a map that looks like this <"Frog", 0>, <"Ribbit", 1>, <"Jump", 2>.
     * Fields without an entry in the map are skipped.
     *
     * @param columnToFieldMap The map.
     * @return This CSVParser.
     */
    public CSVParser setColumnNumberToFieldNameMap(Map<String, Integer> columnToFieldMap){
        mColumnToFieldMap = columnToFieldMap;
        return this;
    }

    /**
     * A convenience method that creates a mColumnToFieldMap if you are to lazy to go create one yourself.
     * Just pass us the fields of your class in the order they appear in the csv and we'll create the map for you.
     *
     * @param fields The fields of your class in the order they appear in the csv.
     * @return This CSVParser.
     */
    public CSVParser setColumnNumberToFieldNameMap(String... fields){
        if(fields != null){
            // Each name maps to its argument index, so ("Frog","Ribbit","Jump") gives Frog→0,
            // Ribbit→1, Jump→2; a repeated name keeps its last index, and a null array leaves any
            // earlier map in place.
            mColumnToFieldMap = new HashMap<>(fields.length);
            for(int i = 0; i < fields.length; i++){
                mColumnToFieldMap.put(fields[i], i);
            }
        }
        return this;
    }

    @Override
    public T parse(Class clazz, ArrayList<String> input) {
        T obj = null;
        try {
            obj = (T)clazz.newInstance();
        }catch(InstantiationException | IllegalAccessException e){
        }
        parse(obj, input);
        return obj;
    }

    @SuppressWarnings("unchecked")
    public void parse(T result, ArrayList<String> input){
        Map<String, FieldWrapper> map = ClassFieldMap.getFieldMap(result.getClass());

        // Without a column map, positions count from 0 in the key iteration order of the field
        // map, so the CSV column order must match that order.
        Integer ixPosition = 0;

        Iterator<String> ixFieldName = map.keySet().iterator();
        while(ixFieldName.hasNext()){
            FieldWrapper field = map.get(ixFieldName.next());
            if(mColumnToFieldMap != null){
                // A field name absent from the map yields null, and that field is skipped.
                ixPosition = mColumnToFieldMap.get(field.toField().getName());
            }

            if(ixPosition == null){
                continue;
            }

            field.setAccessible(true);
            String value = "";

            // A row shorter than the needed column leaves value as the empty string.
            try {
                value = input.get(ixPosition);
            }catch(IndexOutOfBoundsException e){}

            String className = null;
            // Conversion failures are printed and the field keeps its value, so one bad value does
            // not stop the rest of the row.
            try {
                if (field.getType().isPrimitive()) {
                    // Use the boxed type's String constructor for primitive fields.
                    className = field.getType().getName();
                    // The primitive name is capitalised to get the wrapper name, so "double"
                    // becomes "Double"; int and char, whose wrapper names differ, are then
                    // corrected to Integer and Character.
                    className = className.replaceFirst("" + className.charAt(0), new String("" +
                            className.charAt(0)).toUpperCase());
                    if(className.equals("Int")){
                        className = "Integer";
                    }else if(className.equals("Char")){
                        className = "Character";
                    }
                    Class fieldType = Class.forName("java.lang." + className);
                    Constructor constructor = fieldType.getConstructor(String.class);
                    // Field.set unboxes the wrapper object when storing into the primitive field.
                    field.set(result, constructor.newInstance(value));
                }else if(field.getType().equals(java.util.Date.class)){
                    // Parsed with the default locale's short date and time style.
                    field.set(result, DateFormat.getInstance().parse(value));
                }
                else{
                    // Any other type needs a public constructor taking one String.
                    Constructor constructor = field.getType().getConstructor(String.class);
                    field.set(result, constructor.newInstance(value));
                }
            }catch(InstantiationException e){
                e.printStackTrace();
            }catch(InvocationTargetException e){
                e.printStackTrace();
            }catch(NoSuchMethodException e){
                e.printStackTrace();
            }catch(ClassNotFoundException e){
                e.printStackTrace();
            }catch(ParseException e){
                e.printStackTrace();
            }catch(IllegalAccessException e){
                e.printStackTrace();
            }
            // Only positional mode advances the counter; in map mode the position is looked up
            // again for the next field.
            if(mColumnToFieldMap == null) {
                ixPosition++;
            }else{
                ixPosition = null;
            }
        }
    }

    @Override
    public <Q> Q[] parseArray(Class<Q> clazz, InputStream src) {
        return null;
    }

    @Override
    public <P extends List<T>> P parseList(Class listClass, Class clazz, InputStream src) {
        P list = null;
        // The first row is read and discarded as the header.
        String line = getNextRow(src); //get rid of header information.
        try {
            list = (P) listClass.newInstance();
            do {
                line = getNextRow(src);
                // getNextRow returns an empty row at end of stream or on a read error, and that
                // ends the list; a blank line in the middle also stops parsing there.
                if(line.length() > 0) {
                    ArrayList<String> rowList = getListFromRow(line);


                    list.add(parse(clazz, rowList));
                }else{
                    break;
                }
            } while (true);
        }catch(InstantiationException | IllegalAccessException e){
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Reads past the header and then every row to the end, discarding their contents.
     */
    private void parse(InputStream fileInputStream){
        getNextRow(fileInputStream);
        while(getNextRow(fileInputStream).length() > 0) {
        }
    }

    private void parseCSVFromInputStream(final InputStream fileInputStream, boolean async){
        // With async true the rows are consumed on an AsyncTask background thread and the call
        // returns at once; otherwise they are consumed on the calling thread.
        if(async) {
            new AsyncTask<Object, Object, Object>(){

                @Override
                protected void onPostExecute(Object o) {
                }

                @Override
                protected Object doInBackground(Object... params) {
                    parse(fileInputStream);
                    return null;
                }
            }.execute();
        }else{
            parse(fileInputStream);
        }
    }

    /**
     * Returns null if the file cannot be opened.
     */
    private InputStream openFile(String filePath){
        FileInputStream csvFile = null;
        try {
            File file = new File(filePath);
            csvFile = new FileInputStream(file);
        }catch(IOException e){
            e.printStackTrace();
        }
        return csvFile;
    }

    private String getNextRow(InputStream fileInputStream){
        byte[] rawByte = new byte[1];
        LinkedList<Byte> bytes = new LinkedList<Byte>();
        try {
            // Reads one byte at a time up to, but not including, the next '\n' or the end of the
            // stream; a '\r' before the newline stays in the row.
            while (fileInputStream.read(rawByte) != -1 && rawByte[0] != (byte) '\n') {
                bytes.add(rawByte[0]);
            }
            byte[] finalBytes = new byte[bytes.size()];
            for (int ix = 0; ix < finalBytes.length; ix++) {
                finalBytes[ix] = bytes.get(ix);
            }
            // If reading throws, an empty line is returned.
            rawByte = finalBytes;
        }catch(Exception e){
            rawByte = new byte[0];
        }

        String line = null;
        try {
            // Bytes are collected first and decoded together, so a multi-byte UTF-8 character is
            // decoded whole.
            line = new String(rawByte, "UTF-8");
        }catch(UnsupportedEncodingException e){
            e.printStackTrace();
        }
        return line;
    }

    private ArrayList<String> getListFromRow(String line){
        ArrayList<String> rowList = null;
        // split drops trailing empty strings, so "a,b,," gives [a, b]; the missing columns later
        // read as empty strings.
        String[] values = line.split(mDelimiter);
        if(values != null) {
            rowList = new ArrayList<String>(values.length);
            for (int ix = 0; ix < values.length; ix++) {
                rowList.add(values[ix]);
            }
        }
        return rowList;
    }

    @Override
    public <Q extends Map> Q parseMap(FieldWrapper wrapper, ArrayList<String> src){
        //Not implemented yet.
        return null;
    }
}
