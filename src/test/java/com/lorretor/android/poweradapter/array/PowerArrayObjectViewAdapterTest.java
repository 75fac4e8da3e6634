/*
 * Checks that PowerArrayObjectViewAdapter builds one TextRowView row per array element and shows
 * the element's text in it. The list is laid out by TextRowView.shownTexts, which returns the row
 * texts in order.
 */
package com.lorretor.android.poweradapter.array;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.lorretor.android.poweradapter.TextRowView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PowerArrayObjectViewAdapterTest {

    @Test
    public void rowsShowTheArrayObjects() {
        // Takes the row view class and the element class; setObjects then supplies the array the
        // rows are built from.
        PowerArrayObjectViewAdapter<Integer, TextRowView> adapter = new PowerArrayObjectViewAdapter<>(TextRowView.class, Integer.class);
        adapter.setObjects(new Integer[]{1, 2, 3});
        ListView list = new ListView(RuntimeEnvironment.getApplication());
        list.setAdapter(adapter);

        assertEquals(Arrays.asList("1", "2", "3"), TextRowView.shownTexts(list));
    }
}
