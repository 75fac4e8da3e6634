/*
 * Checks JSONParser, which parses JSON text into a new instance of a class and fills its public
 * fields by key. Along the way it converts strings to numbers, builds nested objects, lists,
 * arrays and maps, and calls field handlers registered in ClassFieldMap. The second test covers
 * objects that parse some keys themselves, values that fail to convert, malformed text, classes
 * that cannot be created, fields typed by a type variable, and lists of plain strings.
 */
package com.lorretor.android.parser.json;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lorretor.android.parser.ClassFieldMap;
import com.lorretor.android.parser.FieldHandler;
import com.lorretor.android.parser.FieldParsible;
import com.lorretor.android.parser.Setter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JSONParserTest {

    public static class Address {
        public String city;
        public Integer zip;
    }

    public static class Person {
        public String name;
        public int age;
        public boolean active;
        public double height;
        public Address address;
        public ArrayList<Address> previous;
        public ArrayList<String> tags;
        public Integer[] scores;
        public HashMap<String, Integer> counts;
        public List<String> letters;
    }

    /**
     * parseField returns true when it has set the key itself and false to leave the key to the
     * parser; only "nick" is taken here.
     */
    public static class Member extends Person implements FieldParsible {
        public String nick;

        @Override
        public boolean parseField(String key, Setter setter, Object value) {
            if (key.equals("nick")) {
                // The value arrives as the raw JSON value, so toString gives "zed" and the field
                // gets "ZED".
                setter.set(value.toString().toUpperCase());
                return true;
            }
            return false;
        }
    }

    public static class Box<T> {
        public T item;
    }

    /**
     * The subclass fixes T to Address in its generic superclass, which is where the parser finds
     * the class for item.
     */
    public static class AddressBox extends Box<Address> {
    }

    @Test
    public void fillsNestedObjectsListsArraysMapsAndHandledFields() {
        // The handler gets the raw JSONArray and swaps its first two strings, so ["p", "q"] is
        // stored as ["q", "p"].
        ClassFieldMap.putHandler(Person.class, "letters", new FieldHandler<JSONArray, List<String>>() {
            @Override
            public List<String> handleData(JSONArray data) {
                return Arrays.asList(data.optString(1), data.optString(0));
            }
        });
        // age arrives as the string "31" and counts.y as "2", and both are converted to numbers;
        // "unknown" has no field to fill.
        Person p = new JSONParser<Person, Object, Object>().parse(Person.class,
                "{\"name\":\"Ann\",\"age\":\"31\",\"active\":true,\"height\":1.7,\"unknown\":5,"
                + "\"address\":{\"city\":\"Oslo\",\"zip\":150},"
                + "\"previous\":[{\"city\":\"Rome\"},{\"city\":\"Bern\",\"zip\":3000}],"
                + "\"tags\":[\"a\",\"b\"],\"scores\":[3,4],\"counts\":{\"x\":1,\"y\":\"2\"},\"letters\":[\"p\",\"q\"]}");

        assertEquals("Ann", p.name);
        assertEquals(31, p.age);
        assertEquals(true, p.active);
        assertEquals(1.7, p.height, 0);
        assertEquals("Oslo", p.address.city);
        assertEquals(Integer.valueOf(150), p.address.zip);
        assertEquals(2, p.previous.size());
        assertEquals("Bern", p.previous.get(1).city);
        assertEquals(Integer.valueOf(3000), p.previous.get(1).zip);
        assertEquals(Arrays.asList("a", "b"), p.tags);
        assertArrayEquals(new Integer[]{3, 4}, p.scores);
        assertEquals(Integer.valueOf(1), p.counts.get("x"));
        assertEquals(Integer.valueOf(2), p.counts.get("y"));
        assertEquals(Arrays.asList("q", "p"), p.letters);
    }

    @Test
    public void parsingRulesAndSkippedValues() {
        // Raw Object type arguments let one parser return any class, so each result is cast.
        JSONParser<Object, Object, Object> parser = new JSONParser<>();

        // A FieldParsible object handles its own keys; the rest are parsed as usual.
        Member m = (Member) parser.parse(Member.class, "{\"nick\":\"zed\",\"name\":\"Zoe\"}");
        assertEquals("ZED", m.nick);
        assertEquals("Zoe", m.name);

        // A value that does not convert is skipped, the other keys are still parsed.
        Person p = (Person) parser.parse(Person.class, "{\"age\":\"old\",\"name\":\"Bo\"}");
        assertEquals(0, p.age);
        assertEquals("Bo", p.name);

        // Malformed text leaves a new object untouched; a class without a public no-arg
        // constructor gives null.
        assertNull(((Person) parser.parse(Person.class, "{oops")).name);
        // List is an interface, so there is no constructor to call.
        assertNull(parser.parse(List.class, "{}"));

        // A field typed by a type variable takes the class from the generic superclass.
        AddressBox box = (AddressBox) parser.parse(AddressBox.class, "{\"item\":{\"city\":\"Kyiv\"}}");
        assertEquals("Kyiv", box.item.city);

        // List elements of java.lang classes are kept as they are.
        List<Object> list = parser.parseList(ArrayList.class, String.class, "[\"x\",\"y\"]");
        assertEquals(Arrays.asList("x", "y"), list);
    }
}
