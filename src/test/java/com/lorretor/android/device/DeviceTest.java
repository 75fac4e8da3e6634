/*
 * Covers two helpers on shadow telephony and sensor services. Device.makePhoneCall opens the
 * dialer only when the telephony service reports a line number. DeviceOrientationManager turns
 * accelerometer readings into screen orientation constants, updates its current orientation at
 * once, and reports to its listener only after readings settle.
 */
package com.lorretor.android.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.telephony.TelephonyManager;

import com.lorretor.android.common.GlobalContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

    @Test
    public void dialsTheNumberOnlyWhenTheDeviceHasALine() {
        Application app = RuntimeEnvironment.getApplication();
        // Both phone-state permissions are granted so the telephony shadow allows the line number
        // to be read.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS);
        GlobalContext.initialize(app);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);

        shadowOf(telephony).setLine1Number(null);
        // With no line number the call returns false and no activity is started.
        assertFalse(Device.makePhoneCall("5550100"));
        assertEquals(null, shadowOf(app).getNextStartedActivity());

        shadowOf(telephony).setLine1Number("5550199");
        // With a line number it returns true and starts ACTION_DIAL with a tel: URI of the number
        // passed, not the device's own line. FLAG_ACTIVITY_NEW_TASK is needed to start an activity
        // from a non-activity context.
        assertTrue(Device.makePhoneCall("5550100"));
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5550100", dial.getDataString());
        assertTrue((dial.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void reportsOnlyTheLastOrientationOfAQuickSwing() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);

        // The last argument, 300, is shorter than the 400 ms the test waits below before counting
        // reports.
        DeviceOrientationManager manager = new DeviceOrientationManager(app, SensorManager.SENSOR_DELAY_NORMAL, 300);
        // The report can arrive on another thread, so the list is thread-safe and a latch lets the
        // test wait for the first report.
        final List<Integer> reported = new CopyOnWriteArrayList<>();
        final CountDownLatch latch = new CountDownLatch(1);
        manager.setDeviceOrientationChangedListener(new DeviceOrientationManager.DeviceOrientationChangedListener() {
            @Override
            public void onDeviceOrientationChange(int newOrientation) {
                reported.add(newOrientation);
                latch.countDown();
            }
        });
        assertTrue(manager.enable());

        // Gravity along +x reads as 270 degrees, along +y as 0 degrees.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 9.8f, 0f, 0f }).build());
        // The current orientation follows each reading at once: landscape for gravity along +x,
        // then portrait for gravity along +y.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, manager.getCurrentOrientation());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 0f, 9.8f, 0f }).build());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, manager.getCurrentOrientation());

        // The test waits up to 5 s for the first report, then 400 ms more so a second report would
        // have time to arrive. Only one report, portrait, is expected, so the landscape reading in
        // between is never reported.
        assertTrue(latch.await(5, TimeUnit.SECONDS));
        Thread.sleep(400);
        assertEquals(1, reported.size());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, (int) reported.get(0));
        manager.disable();
    }
}
