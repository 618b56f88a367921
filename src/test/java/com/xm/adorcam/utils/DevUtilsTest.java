/*
 * Checks two DevUtils helpers under a plain Application. getResultError gives 0 only for a JSON
 * reply whose result is "ok", and -999 for a failing result, a missing result or text that is not
 * JSON. The SSID checks accept a device network name by its leading prefix.
 */
package com.xm.adorcam.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DevUtilsTest {

    @Test
    public void aCameraReplyCountsAsSuccessOnlyWhenItsResultIsOk() {
        assertEquals(0, DevUtils.getResultError("{\"result\":\"ok\",\"value\":1}"));
        assertEquals(-999, DevUtils.getResultError("{\"result\":\"fail\"}"));
        assertEquals(-999, DevUtils.getResultError("{\"value\":1}"));
        assertEquals(-999, DevUtils.getResultError("not json"));
    }

    @Test
    public void aDeviceAccessPointIsKnownByItsNamePrefix() {
        assertTrue(DevUtils.isDevSSID("BatCam-1234"));
        assertTrue(DevUtils.isDevCatSSID("Loock-77"));
        // The same name placed after other text is rejected, so the prefix must start the SSID.
        assertFalse(DevUtils.isDevSSID("HomeWifi BatCam-1234"));
        assertFalse(DevUtils.isDevCatSSID("BatCam-1234"));
    }
}
