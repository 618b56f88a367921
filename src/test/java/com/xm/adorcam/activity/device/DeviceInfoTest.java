/*
 * Checks the Garden camera's firmware screen, reached from its settings, when the data carries an
 * older WiFi firmware entry. At battery -1 the upgrade prompt comes up and progress shows. Once
 * the upgrade finishes and OK is tapped, going back finds result 201 and the settings screen
 * finishing, and a reopened screen shows the latest version. At battery 15 a low-battery notice
 * shows instead, both on opening and when the check is asked for again.
 */
package com.xm.adorcam.activity.device;

import static com.xm.adorcam.BackStack.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.xm.adorcam.BackStack;
import com.xm.adorcam.R;
import com.xm.adorcam.StandIns;
import com.xm.adorcam.activity.camera.CameraSettingsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** A camera's firmware versions and its upgrade. */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
    private StandIns standIns;
    private BackStack stack;

    @After
    public void tearDown() {
        try {
            if (stack != null) stack.close();
        } finally {
            standIns.stop();
        }
    }

    /** The data with an older firmware for the Garden camera, at the given battery level. */
    static String olderFirmware(int battery) throws Exception {
        // The one ota_list entry has version 1.0.8 and latest false, which is what the screen
        // lists and offers to upgrade. The battery is set on the same camera record.
        return BackStack.data(data -> {
            JsonObject wifi = new JsonObject();
            wifi.addProperty("model", "D1");
            wifi.addProperty("version", "1.0.8");
            wifi.addProperty("ota_type", "WIFI");
            wifi.addProperty("build_date", 1709500000000L);
            wifi.addProperty("latest", false);
            JsonArray ota = new JsonArray();
            ota.add(wifi);
            JsonObject garden = BackStack.part(data, "CD00000003");
            garden.add("ota_list", ota);
            garden.addProperty("battery", battery);
        });
    }

    /**
     * Reaches the firmware screen through the Garden row's settings icon and the settings screen's
     * device-info handler.
     */
    private DeviceInfoActivity open() {
        CameraSettingsActivity settings = stack.tapRowIcon("Garden", R.id.a_device_camera_setting, CameraSettingsActivity.class);
        settings.onCameraSettingDeviceInfo(null);
        return stack.next(DeviceInfoActivity.class);
    }

    @Test
    public void anUpgradeIsSentToTheCameraWhichThenReportsTheLatestFirmware() throws Exception {
        // Battery -1 here and 15 in the next test: only 15 brings the low-battery notice.
        standIns = StandIns.start(olderFirmware(-1));
        stack = BackStack.home();
        DeviceInfoActivity info = open();
        // Upgrade is accepted first; the WiFi row and its version 1.0.8 must still be shown with
        // the dialog gone.
        BackStack.tapDialog(info, text(R.string.dialog_upgrade_now));
        assertTrue(BackStack.shows(info, "WiFi"));
        assertTrue(BackStack.shows(info, "1.0.8"));
        StandIns.waitFor("the upgrade's progress", 10000, () -> BackStack.dialogShows(info, text(R.string.dialog_background_update)));

        // the camera installs it and tells the cloud; the screen asks the cloud 10 s later, then every 30 s
        StandIns.waitFor("the finished upgrade", 10000, () -> BackStack.finishedUpgrade(info));
        BackStack.tapDialog(info, text(R.string.dialog_ok));
        // Leaving the info screen must set result code 201, and the settings screen below must
        // already be finishing.
        Activity settings = stack.back();
        assertEquals(201, shadowOf(info).getResultCode());
        assertTrue(settings.isFinishing());

        // Backs out to home and opens the screen again; the version check now has to report the
        // latest firmware.
        stack.back();
        DeviceInfoActivity again = open();
        StandIns.waitFor("the latest version", 10000, () -> BackStack.shows(again, text(R.string.gateway_setting_latest_version)));
    }

    @Test
    public void aCameraUnder20PercentIsNotOfferedTheUpgrade() throws Exception {
        standIns = StandIns.start(olderFirmware(15));
        stack = BackStack.home();
        DeviceInfoActivity info = open();
        StandIns.waitFor("the low battery notice", 10000, () -> BackStack.dialogShows(info, text(R.string.update_message_battery_low_title)));
        BackStack.tapDialog(info, text(R.string.dialog_ok));
        // After OK closes the notice, asking to check again must bring the same notice back, not
        // the upgrade offer.
        info.onCheckUpdate(null);
        ShadowLooper.idleMainLooper();
        assertTrue(BackStack.dialogShows(info, text(R.string.update_message_battery_low_title)));
        assertFalse(BackStack.dialogShows(info, text(R.string.dialog_upgrade_now)));
    }
}
