/*
 * Checks under Robolectric that MainActivity answers getAppVersion and getDeviceInfo over the
 * channel, and that the device map's model, app version and Android version match the build it
 * runs on.
 */
package com.lorvivan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivitySmokeTest {
    @Test
    public void answersAppVersionAndDeviceInfoThroughTheChannel() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        assertEquals("success: 1.0.0", Reply.call(activity, "getAppVersion").toString());

        Map<?, ?> info = (Map<?, ?>) Reply.call(activity, "getDeviceInfo").value;
        assertEquals(Build.MODEL, info.get("model"));
        assertEquals("1.0.0", info.get("appVersion"));
        assertTrue(((String) info.get("androidVer")).contains("API " + Build.VERSION.SDK_INT));
        // mac must be either empty or six lowercase hex pairs joined by colons; the empty
        // alternative before the bar accepts a blank value.
        assertTrue(((String) info.get("mac")).matches("|([0-9a-f]{2}:){5}[0-9a-f]{2}"));
    }
}
