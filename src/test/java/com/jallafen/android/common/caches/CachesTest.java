/*
 * Exercises the app's caches under Robolectric with the app's Application class: store, read back,
 * erase, read again. One test walks the settings, in-progress workout form, offline workout list
 * and notification caches in turn, each checked through a newly built instance. The other writes a
 * small PNG into the app's cache directory and checks that the photo cache returns its path and a
 * decoded bitmap until it is erased.
 */
package com.jallafen.android.common.caches;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.objects.forms.UserWorkoutFormObject;
import com.jallafen.android.common.objects.user.UserSettingsObject;
import com.jallafen.android.common.push.DSInnerNotification;
import com.jallafen.android.common.push.DSNotification;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Each cache is read back by a fresh instance, which only sees what went to its file.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CachesTest {

    /**
     * Wraps type, message and time in the map DSInnerNotification is built from; calling it twice
     * with the same three strings gives the duplicate push used below.
     */
    private static DSInnerNotification push(String type, String message, String time) {
        Map<String, String> data = new HashMap<>();
        data.put("type", type);
        data.put("message", message);
        data.put("time", time);
        return new DSInnerNotification(data);
    }

    @Test
    public void cachesKeepTheirDataAndEraseIt() {
        JSONObject json = new JSONObject();
        json.put("push_notifications", 1);
        json.put("vibrate_on_timer_expired", true);
        new UserSettingsCache().setData(new UserSettingsObject(json));
        assertTrue(new UserSettingsCache().getData().isPush_notifications());
        // Erasing through one instance and reading through another shows the erase reached
        // storage, not just one object's state.
        new UserSettingsCache().erase();
        UserSettingsCache settings = new UserSettingsCache();
        // Nothing stored: all flags read off, and the cache still says it has no settings.
        assertFalse(settings.getData().isVibrate_on_timer_expired());
        assertFalse(settings.hasData());

        // The same form object fills the in-progress cache here and is appended twice to the
        // offline list below.
        UserWorkoutFormObject form = new UserWorkoutFormObject(2L, new DateTime(2024, 3, 5, 18, 0), "Leg day");
        new InProgressWorkoutFormCache().setData(form);
        assertEquals("Leg day", new InProgressWorkoutFormCache().getData().getName());
        new InProgressWorkoutFormCache().erase();
        // After erase this cache gives null, whereas the settings cache still gives an object with
        // every flag off.
        assertNull(new InProgressWorkoutFormCache().getData());

        OfflineWorkoutsCache offline = new OfflineWorkoutsCache();
        offline.append(form);
        offline.append(form);
        // Two appends of one form leave one entry, and a new instance sees it, so each append is
        // kept without adding a duplicate.
        assertEquals(1, new OfflineWorkoutsCache().size());

        DSNotification comments = new DSNotification();
        comments.addNotification(push("comment", "Nice lift", "1"));
        comments.addNotification(push("comment", "Great set", "2"));
        comments.addNotification(push("comment", "Great set", "2"));
        // The container is stored under "comment", the same key the read below looks up.
        new NotificationDataCache().put("comment", comments);
        // The same push delivered twice is counted once.
        assertEquals(2, new NotificationDataCache().getData().get("comment").getNotificationCount());
        new NotificationDataCache().erase();
        // An erased notification cache gives an empty map rather than null.
        assertTrue(new NotificationDataCache().getData().isEmpty());
    }

    @Test
    public void takePhotoCacheGivesThePhotoAtItsPath() throws Exception {
        File file = new File(Application.getInstance().getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A real 4x3 PNG gives getBitMap something to decode; the try block closes the stream
            // before the path is handed over.
            Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        TakePhotoCache.getSharedInstance().setData(file.getPath());

        TakePhotoCache cache = new TakePhotoCache();
        assertEquals(file.getPath(), cache.getPhotoPath());
        assertNotNull(cache.getBitMap());
        cache.erase();
        assertNull(new TakePhotoCache().getBitMap());
    }
}
