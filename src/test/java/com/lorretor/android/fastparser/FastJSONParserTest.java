/*
 * Checks parsing built on fastjson. An app settings object reads itself from a JSONObject, and
 * FastJSONParser fills a plain class with public fields from nested objects, lists, maps and a
 * registered field handler. The test then checks parseList on a JSON array of objects and
 * FastJSON.toJSON writing a parsed object back to JSON.
 */
package com.lorretor.android.fastparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.objects.user.UserSettingsObject;
import com.lorretor.android.parser.ClassFieldMap;
import com.lorretor.android.parser.FieldHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FastJSONParserTest {

    /**
     * Because it is named Set, this nested class is what the unqualified Set means in this file;
     * java.util.Set is not imported.
     */
    public static class Set {
        public int reps;
        public double weight;
    }

    public static class Exercise {
        public String name;
        public long id;
        public Set best;
        public ArrayList<Set> sets;
        /**
         * Map values are converted to Integer; the JSON below gives "b" as the string "2" and the
         * test expects 2.
         */
        public HashMap<String, Integer> counts;
        public List<Integer> doubled;
        public String note;
    }

    @Test
    public void appObjectFillsItselfFromJson() {
        // push_notifications 1 and battle_notification 0 read as true and false.
        // comment_notification is 256, whose low byte is 0, so it is expected to read as false.
        JSONObject json = JSON.parseObject("{\"push_notifications\":1,\"battle_notification\":0,"
                + "\"vibrate_on_timer_expired\":true,\"comment_notification\":256}");
        UserSettingsObject settings = new UserSettingsObject(json);

        assertTrue(settings.isPush_notifications());
        assertFalse(settings.isBattle_notification());
        assertTrue(settings.isVibrate_on_timer_expired());
        // Only the low byte of a number is read.
        assertFalse(settings.isComment_notification());
    }

    @Test
    public void fillsNestedObjectsListsMapsAndHandledFieldsAndWritesThemBack() {
        // The handler gets the field's raw JSONArray and returns the value to store, so [1, 4]
        // becomes [2, 8].
        ClassFieldMap.putHandler(Exercise.class, "doubled", new FieldHandler<JSONArray, List<Integer>>() {
            @Override
            public List<Integer> handleData(JSONArray data) {
                List<Integer> list = new ArrayList<>();
                for (int i = 0; i < data.size(); i++) {
                    list.add(data.getIntValue(i) * 2);
                }
                return list;
            }
        });
        FastJSONParser<Exercise, JSONObject, JSONArray> parser = new FastJSONParser<>();
        // The first set has no weight and stays at 0.0, the integer 60 fills a double, and "other"
        // matches no field.
        Exercise e = parser.parse(Exercise.class, JSON.parseObject("{\"name\":\"Squat\",\"id\":12,"
                + "\"best\":{\"reps\":5,\"weight\":102.5},\"sets\":[{\"reps\":8},{\"reps\":6,\"weight\":60}],"
                + "\"counts\":{\"a\":1,\"b\":\"2\"},\"doubled\":[1,4],\"other\":true}"));

        assertEquals("Squat", e.name);
        assertEquals(12L, e.id);
        assertEquals(102.5, e.best.weight, 0);
        assertEquals(2, e.sets.size());
        assertEquals(6, e.sets.get(1).reps);
        assertEquals(60, e.sets.get(1).weight, 0);
        assertEquals(Integer.valueOf(1), e.counts.get("a"));
        assertEquals(Integer.valueOf(2), e.counts.get("b"));
        assertEquals(Arrays.asList(2, 8), e.doubled);

        // A list of objects.
        List<Exercise> list = parser.parseList(ArrayList.class, Exercise.class, JSON.parseArray("[{\"name\":\"A\"},{\"name\":\"B\"}]"));
        assertEquals("B", list.get(1).name);

        // FastJSON writes every field under its name, null ones too.
        JSONObject written = FastJSON.toJSON(e);
        // note was never set, so it is null and yet is still present as a key.
        assertTrue(written.containsKey("note"));
        // The id comes back as a Long rather than an Integer, so it equals the boxed 12L.
        assertEquals(12L, written.get("id"));
        assertEquals(8, written.getJSONArray("sets").getJSONObject(0).getIntValue("reps"));
        assertEquals(102.5, written.getJSONObject("best").getDoubleValue("weight"), 0);
    }
}
