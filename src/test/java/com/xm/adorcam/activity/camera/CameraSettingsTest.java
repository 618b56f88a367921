/*
 * Tests the camera settings page of the Garden row, each test starting its own servers with the
 * data it needs, some with one field of the cloud data changed, before opening home and the page.
 * Changes are checked at both ends: standIns.cameras or the cloud state shows what arrived, and
 * the page, home or a reopened page shows what the app kept. Refusals are checked too, where a bad
 * name, a refusing cloud, an unreachable camera or a wrong camera password must leave the switch
 * or name as it was and show the matching message.
 */
package com.xm.adorcam.activity.camera;

import static com.xm.adorcam.BackStack.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;
import com.wuhenzhizao.titlebar.widget.CommonTitleBar;
import com.xm.adorcam.BackStack;
import com.xm.adorcam.R;
import com.xm.adorcam.StandIns;
import com.xm.adorcam.activity.home.HomeUi;
import com.xm.adorcam.activity.user.ChangeNameActivity;
import com.xm.adorcam.utils.DBUtils;
import com.xm.adorcam.utils.ResultCode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.cloud.CloudServer;

/** The camera settings page (rename, switches, reboot, removal), opened from the home row's settings icon. */
@RunWith(RobolectricTestRunner.class)
public class CameraSettingsTest {
    /**
     * Key of the Garden camera in standIns.cameras, used to read back what each command set.
     */
    static final String GARDEN = "XMSA-000003-CAMDD";
    private StandIns standIns;
    private BackStack stack;

    @After
    public void tearDown() {
        // stack stays null when a test fails before building it; the finally still stops the
        // servers and clears cloud.host.
        try {
            if (stack != null) stack.close();
        } finally {
            standIns.stop();
        }
    }

    /** Taps a switch (confirming the dialog that turning some off asks for) and waits for the camera's answer. */
    static void toggle(Activity screen, int id, boolean confirm) {
        // Only the caller knows which switches ask for a confirmation; passing true for a switch
        // that shows no dialog would make tapDialog look for a dialog that is not there.
        SwitchButton button = screen.findViewById(id);
        button.performClick();
        if (confirm) {
            BackStack.tapDialog(screen, text(R.string.dialog_confirm));
        }
        // The switch is read as disabled while its command is out, so its becoming enabled again
        // marks the camera's reply, whether it succeeded or not.
        StandIns.waitFor("the camera's answer", 10000, button::isEnabled);
    }

    @Test
    public void theSwitchesReachTheCameraAndKeepTheirStateWhenReopened() throws Exception {
        // Adds camera_type 3 to the cloud record keyed CD00000003, the record that addCamera in
        // the last test pairs with this camera's serial.
        standIns = StandIns.start(BackStack.data(data -> BackStack.part(data, "CD00000003").addProperty("camera_type", 3)));
        stack = BackStack.home();
        CameraSettingsActivity settings = stack.tapRowIcon("Garden", R.id.a_device_camera_setting, CameraSettingsActivity.class);

        // Camera on and indicator light ask for a confirmation before turning off; the other four
        // change at once.
        toggle(settings, R.id.a_camera_setting_camera_on_sb, true);
        toggle(settings, R.id.a_camera_setting_wdr_sb, false);
        toggle(settings, R.id.a_camera_setting_video_flip_sb, false);
        toggle(settings, R.id.a_camera_setting_demolition_alarm_sb, false);
        toggle(settings, R.id.a_camera_setting_indicator_light_sb, true);
        toggle(settings, R.id.a_camera_setting_solar_panel_charging_sb, false);
        // Each switch reaches the camera under its own key; the checks run after all six toggles,
        // so they also show that no toggle undid another.
        assertEquals(0, standIns.cameras.setting(GARDEN, "camera_on"));
        assertEquals(1, standIns.cameras.setting(GARDEN, "wdr"));
        // One tap of the flip switch yields mirror_mode 3, not 1.
        assertEquals(3, standIns.cameras.setting(GARDEN, "mirror_mode"));
        assertEquals(1, standIns.cameras.setting(GARDEN, "tamper_alarm"));
        assertEquals(0, standIns.cameras.setting(GARDEN, "light_switch"));
        // The solar charging switch is stored under the key mode, turned to 0.
        assertEquals(0, standIns.cameras.setting(GARDEN, "mode"));

        // the camera told its cloud: a fresh start shows the switches from the device list that it pulls
        stack.close();
        // The old stack is closed before the local state is wiped and a new home is built;
        // reversing the order would rebuild home from the old state.
        HomeUi.freshInstall();
        stack = BackStack.home();
        settings = stack.tapRowIcon("Garden", R.id.a_device_camera_setting, CameraSettingsActivity.class);
        assertFalse(((SwitchButton) settings.findViewById(R.id.a_camera_setting_camera_on_sb)).isChecked());
        assertTrue(((SwitchButton) settings.findViewById(R.id.a_camera_setting_wdr_sb)).isChecked());
        assertTrue(((SwitchButton) settings.findViewById(R.id.a_camera_setting_video_flip_sb)).isChecked());
        assertTrue(((SwitchButton) settings.findViewById(R.id.a_camera_setting_demolition_alarm_sb)).isChecked());
        assertFalse(((SwitchButton) settings.findViewById(R.id.a_camera_setting_indicator_light_sb)).isChecked());
        assertFalse(((SwitchButton) settings.findViewById(R.id.a_camera_setting_solar_panel_charging_sb)).isChecked());
    }

    @Test
    public void autoNightReachesTheCameraOfAModelThatShowsIt() throws Exception {
        // A camera_model of A3 on the same record makes the auto night row visible, as the next
        // assertion checks.
        standIns = StandIns.start(BackStack.data(data -> BackStack.part(data, "CD00000003").addProperty("camera_model", "A3")));
        stack = BackStack.home();
        CameraSettingsActivity settings = stack.tapRowIcon("Garden", R.id.a_device_camera_setting, CameraSettingsActivity.class);
        assertTrue(settings.findViewById(R.id.a_camera_setting_auto_night_rl).isShown());

        toggle(settings, R.id.a_camera_setting_auto_night_sb, false);
        // Turning auto night on is sent as ir_mode 1.
        assertEquals(1, standIns.cameras.setting(GARDEN, "ir_mode"));
        stack.back();
        settings = stack.tapRowIcon("Garden", R.id.a_device_camera_setting, CameraSettingsActivity.class);
        // Going back to home and opening the page again shows that the app kept the new state.
        assertTrue(((SwitchButton) settings.findViewById(R.id.a_camera_setting_auto_night_sb)).isChecked());
    }

    @Test
    public void aRenamedCameraShowsItsNewNameHereAtHomeAndInTheCloud() throws Exception {
        standIns = StandIns.start();
        stack = BackStack.home();
        CameraSettingsActivity settings = stack.tapRowIcon("Garden", R.id.a_device_camera_setting, CameraSettingsActivity.class);
        // The name row's handler is called directly, with null for the clicked view.
        settings.onCameraSettingName(null);
        ChangeNameActivity rename = stack.next(ChangeNameActivity.class);
        ((EditText) rename.findViewById(R.id.account_change_name_et)).setText("Back garden");
        ((CommonTitleBar) rename.findViewById(R.id.account_change_name_title_bar)).getRightTextView().performClick();
        // The rename screen closes only once the cloud has accepted the name, so isFinishing marks
        // success.
        StandIns.waitFor("the cloud's answer", 10000, rename::isFinishing);

        stack.back();
        // The settings page shows the new name as soon as it is back on top, and the cloud's state
        // JSON holds it as camera_name.
        assertTrue(BackStack.shows(settings, "Back garden"));
        assertTrue(standIns.cloud.state().contains("\"camera_name\":\"Back garden\""));
        stack.back();
        // Home's row is relabelled asynchronously, hence the wait before looking the row up by its
        // new name.
        StandIns.waitFor("the renamed row", 5000, () -> BackStack.shows(stack.top(), "Back garden"));
        settings = stack.tapRowIcon("Back garden", R.id.a_device_camera_setting, CameraSettingsActivity.class);
        assertEquals("Back garden", ((TextView) settings.findViewById(R.id.camera_setting_camera_name)).getText().toString());
    }

    @Test
    public void aNameOver32BytesIsRefusedBeforeAnyRequest() throws Exception {
        standIns = StandIns.start();
        stack = BackStack.home();
        CameraSettingsActivity settings = stack.tapRowIcon("Garden", R.id.a_device_camera_setting, CameraSettingsActivity.class);
        settings.onCameraSettingName(null);
        ChangeNameActivity rename = stack.next(ChangeNameActivity.class);
        // eleven characters of three UTF-8 bytes each: 33 bytes
        ((EditText) rename.findViewById(R.id.account_change_name_et)).setText("\u82b1\u56ed\u82b1\u56ed\u82b1\u56ed\u82b1\u56ed\u82b1\u56ed\u82b1");
        ((CommonTitleBar) rename.findViewById(R.id.account_change_name_title_bar)).getRightTextView().performClick();
        // The over-long name brings up a dialog before anything is sent; after OK the rename
        // screen stays open and the cloud still has the old name.
        BackStack.tapDialog(rename, text(R.string.dialog_ok));
        assertFalse(rename.isFinishing());
        assertTrue(standIns.cloud.state().contains("\"camera_name\":\"Garden\""));
    }

    @Test
    public void aConfirmedRebootIsAnsweredBySavedSuccessfully() throws Exception {
        standIns = StandIns.start();
        stack = BackStack.home();
        CameraSettingsActivity settings = stack.tapRowIcon("Garden", R.id.a_device_camera_setting, CameraSettingsActivity.class);
        // The restart row asks for a confirmation; only after it does the camera get the command,
        // and reboots counts exactly one.
        settings.findViewById(R.id.camera_setting_device_restart).performClick();
        BackStack.tapDialog(settings, text(R.string.dialog_confirm));
        StandIns.waitFor("the camera's answer", 10000, () -> BackStack.dialogShows(settings, text(R.string.dialog_guide_wifi_config_success)));
        assertEquals(1, standIns.cameras.camera(GARDEN).reboots);
    }

    @Test
    public void aDeveloperTurnsOnMotionDebugAndP2PInfoAndUploadsTheCameraLog() throws Exception {
        // The developer address replaces the first account's email and becomes every device's
        // owner, so the account still owns the Garden camera.
        String developer = "tester@devteam.example";
        standIns = StandIns.start(BackStack.data(data -> {
            data.getAsJsonArray("accounts").get(0).getAsJsonObject().addProperty("email", developer);
            data.getAsJsonArray("devices").forEach(d -> d.getAsJsonObject().addProperty("owner", developer));
        }));
        stack = BackStack.home(developer);
        // the title's taps need the account: home fetches its info on resume, and until the device list is stored each
        // read of that list clears the app's whole cache, the info with it; back on home, the info is fetched and kept
        stack.leaveAndReturn();
        // The cached user id equal to the developer address shows that home's fetched account info
        // was kept.
        StandIns.waitFor("the account's info", 10000, () -> developer.equals(DBUtils.getInstance().getUserInfo().getUserId()));
        CameraSettingsActivity settings = stack.tapRowIcon("Garden", R.id.a_device_camera_setting, CameraSettingsActivity.class);
        TextView title = ((CommonTitleBar) settings.findViewById(R.id.camera_setting_title_bar)).getCenterTextView();
        // Three taps on the page title reveal the debug section, which the next line checks is
        // shown.
        title.performClick();
        title.performClick();
        title.performClick();
        assertTrue(settings.findViewById(R.id.camera_setting_debug_ll).isShown());

        // The debug row's handler is called directly, with a null view.
        settings.onCameraDebugMode(null);
        DebugDeviceActivity debug = stack.next(DebugDeviceActivity.class);
        // the pause before the motion command does not hold the main thread
        SwitchButton motion = debug.findViewById(R.id.camera_motion_detection_on_sb);
        motion.performClick();
        // This loop is waitFor written out so that it can also time each idle of the main looper:
        // any single idle of 1.5 seconds or more fails the test.
        long end = System.currentTimeMillis() + 10000;
        while (!motion.isEnabled() && System.currentTimeMillis() < end) {
            long start = System.currentTimeMillis();
            ShadowLooper.idleMainLooper();
            assertTrue("the main thread was held", System.currentTimeMillis() - start < 1500);
            Thread.sleep(20);
        }
        assertEquals(1, standIns.cameras.setting(GARDEN, "debug"));
        // The toast count is taken before the log upload so the wait is for exactly one new toast.
        int toasts = ShadowToast.shownToastCount();
        debug.onLoadLog(null);
        StandIns.waitFor("the camera's answer", 10000, () -> ShadowToast.shownToastCount() == toasts + 1);
        // The latest toast must be the app's fixed success text.
        assertEquals("\u64cd\u4f5c\u6210\u529f", ShadowToast.getTextOfLatestToast());
        // The connection-info switch is not waited on here; reopening the debug screen below shows
        // whether it stuck.
        debug.findViewById(R.id.camera_connect_info_on_sb).performClick();

        stack.back();
        settings.onCameraDebugMode(null);
        debug = stack.next(DebugDeviceActivity.class);
        assertTrue(((SwitchButton) debug.findViewById(R.id.camera_motion_detection_on_sb)).isChecked());
        assertTrue(((SwitchButton) debug.findViewById(R.id.camera_connect_info_on_sb)).isChecked());
    }

    @Test
    public void aRemovalTheCloudRefusesClosesTheLoadingDialogAndSaysWhy() throws Exception {
        standIns = StandIns.start();
        stack = BackStack.home();
        CameraSettingsActivity settings = stack.tapRowIcon("Garden", R.id.a_device_camera_setting, CameraSettingsActivity.class);
        // Arranged before the removal so that the cloud answers it with CloudServer.NO_DEVICE,
        // whose message the wait below looks for.
        BackStack.removedMeanwhile(2, "CD00000003");
        settings.onCameraSettingRemove(null);
        BackStack.tapDialog(settings, text(R.string.dialog_delete));
        BackStack.answered();
        StandIns.waitFor("the refusal", 5000, () -> BackStack.shows(settings, ResultCode.getCodeMessage(CloudServer.NO_DEVICE)));
        // A refused removal leaves the settings page open.
        assertFalse(settings.isFinishing());
    }

    @Test
    public void aSwitchThatAnOfflineCameraNeverHearsOfSpringsBackWithAWarning() throws Exception {
        standIns = StandIns.start();
        stack = BackStack.home();
        CameraSettingsActivity settings = stack.tapRowIcon("Garden", R.id.a_device_camera_setting, CameraSettingsActivity.class);
        // the camera sleeps and its wake-up call goes nowhere
        standIns.cameras.camera(GARDEN).online = false;
        String wakeup = System.getProperty("p2p.wakeup.url");
        // Nothing listens on port 1 of loopback, so each wake-up request fails.
        System.setProperty("p2p.wakeup.url", "http://127.0.0.1:1/wakeup");

        toggle(settings, R.id.a_camera_setting_camera_on_sb, true);
        // The message for P2P code -6 is the one shown when the wake-up fails.
        StandIns.waitFor("the warning", 5000, () -> BackStack.shows(settings, ResultCode.getP2PCodeMessage(-6)));
        // The switch is checked again, as it was before the tap, and the camera has no camera_on
        // value at all.
        assertTrue(((SwitchButton) settings.findViewById(R.id.a_camera_setting_camera_on_sb)).isChecked());
        assertNull(standIns.cameras.setting(GARDEN, "camera_on"));

        // once it can be woken, the same switch reaches it
        System.setProperty("p2p.wakeup.url", wakeup);
        // Same switch and confirmation as before, now with the wake-up URL restored, and the
        // camera records camera_on 0.
        toggle(settings, R.id.a_camera_setting_camera_on_sb, true);
        assertEquals(0, standIns.cameras.setting(GARDEN, "camera_on"));
    }

    @Test
    public void aCameraThatRefusesTheLoginLeavesWdrAsItWasWithItsError() throws Exception {
        standIns = StandIns.start();
        // the camera's password has changed since the device list was fetched
        standIns.cameras.addCamera(GARDEN, "another password", "CD00000003");
        stack = BackStack.home();
        CameraSettingsActivity settings = stack.tapRowIcon("Garden", R.id.a_device_camera_setting, CameraSettingsActivity.class);

        toggle(settings, R.id.a_camera_setting_wdr_sb, false);
        // The camera refuses the app's stored password, and the page shows the message for P2P
        // code 1.
        StandIns.waitFor("the error", 5000, () -> BackStack.shows(settings, ResultCode.getP2PCodeMessage(1)));
        // WDR was off before the tap and stays off, with nothing recorded under wdr on the camera.
        assertFalse(((SwitchButton) settings.findViewById(R.id.a_camera_setting_wdr_sb)).isChecked());
        assertNull(standIns.cameras.setting(GARDEN, "wdr"));
    }
}
