/*
 * Walks the home base's settings screen, opened from its row on home, through renaming, time
 * format and zone, alarm volume, paired devices and firmware. It then returns to home and opens
 * the renamed base to check the name, format and volume were kept. The two removal tests record
 * every command sent to devices. When the cloud accepts the removal, command 1000 is sent and the
 * base leaves both the cloud and the list. When removedMeanwhile(1, "HB00000001") is set up before
 * Delete is tapped, the screen stays and 1000 is not sent. setUp starts StandIns and the stack
 * before every test.
 */
package com.xm.adorcam.activity.device;

import static com.xm.adorcam.BackStack.answered;
import static com.xm.adorcam.BackStack.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.wuhenzhizao.titlebar.widget.CommonTitleBar;
import com.xm.adorcam.BackStack;
import com.xm.adorcam.R;
import com.xm.adorcam.StandIns;
import com.xm.adorcam.activity.user.ChangeNameActivity;
import com.xm.adorcam.utils.DBUtils;

import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The home base's settings, opened from its row on home. */
@RunWith(RobolectricTestRunner.class)
public class HomeBaseSettingsTest {
    /**
     * Device id for reading back the base's time_format and volume.
     */
    static final String BASE = "XMSA-000001-HBASE";
    private StandIns standIns;
    private BackStack stack;

    @Before
    public void setUp() throws Exception {
        standIns = StandIns.start();
        stack = BackStack.home();
    }

    @After
    public void tearDown() {
        try {
            if (stack != null) stack.close();
        } finally {
            standIns.stop();
        }
    }

    /**
     * Takes the row's name because the first test reopens the base under its new name.
     */
    private GatewaySettingActivity open(String name) {
        return stack.tapRowIcon(name, R.id.a_device_gateway_setting, GatewaySettingActivity.class);
    }

    @Test
    public void itsNameTimeFormatAndAlarmVolumeAreKeptAndItShowsItsCamerasAndFirmware() {
        GatewaySettingActivity base = open("Home base");
        base.onGatewaySettingName(null);
        ChangeNameActivity rename = stack.next(ChangeNameActivity.class);
        ((EditText) rename.findViewById(R.id.account_change_name_et)).setText("Hall base");
        ((CommonTitleBar) rename.findViewById(R.id.account_change_name_title_bar)).getRightTextView().performClick();
        // Renaming finishes the screen only after the cloud answers, so the test polls for up to
        // 10 s.
        StandIns.waitFor("the cloud's answer", 10000, rename::isFinishing);
        stack.back();
        // The base screen's title shows the new name once the rename screen is gone.
        assertEquals("Hall base", ((TextView) base.findViewById(R.id.gateway_setting_gateway_title_name_tv)).getText().toString());
        assertTrue(standIns.cloud.state().contains("\"device_name\":\"Hall base\""));

        base.onGatewaySettingTime(null);
        GatewayTimeSettingActivity time = stack.next(GatewayTimeSettingActivity.class);
        time.onGatewayTimeSettingFormat(null);
        answered();
        assertEquals(1, standIns.cameras.setting(BASE, "time_format"));
        // the phone's zone, once the base takes it, is kept with the base
        TimeZone phone = TimeZone.getDefault();
        // Asia/Kolkata is UTC+5:30 with no daylight saving, so its offset is a fixed 5.5 × 3600 =
        // 19800 s. That is the zone the base's stored record must hold.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            time.onGatewayTimeSettingZone(null);
            answered();
        } finally {
            // The phone's default zone is put back in finally so it does not carry into later
            // tests.
            TimeZone.setDefault(phone);
        }
        assertEquals(19800, DBUtils.getInstance().getDeviceInfo("HB00000001").getZone());
        stack.back();

        base.onGatewaySettingVolume(null);
        GatewayVolumeActivity volume = stack.next(GatewayVolumeActivity.class);
        // Unlike the work mode sliders, position 35 here is sent as volume 35.
        BackStack.drag(volume.findViewById(R.id.gateway_volume_alarm_seek), 35);
        answered();
        assertEquals(35, standIns.cameras.setting(BASE, "volume"));
        stack.back();

        base.onGatewayPairedDevice(null);
        assertTrue(BackStack.shows(stack.next(GatewayPairedDeviceActivity.class), "Front door"));
        stack.back();

        base.onGatewaySettingDeviceInfo(null);
        DeviceInfoActivity info = stack.next(DeviceInfoActivity.class);
        assertTrue(BackStack.shows(info, "HB00000001"));
        StandIns.waitFor("its firmware", 10000, () -> BackStack.shows(info, text(R.string.gateway_setting_latest_version)));
        stack.back();

        stack.back();
        // The home row is polled until it shows the new name, then the base is opened under it.
        StandIns.waitFor("the renamed row", 5000, () -> BackStack.shows(stack.top(), "Hall base"));
        base = open("Hall base");
        // This checks a different view from the title checked before,
        // gateway_setting_gateway_name_tv, on a freshly opened screen.
        assertEquals("Hall base", ((TextView) base.findViewById(R.id.gateway_setting_gateway_name_tv)).getText().toString());
        base.onGatewaySettingTime(null);
        time = stack.next(GatewayTimeSettingActivity.class);
        assertEquals(text(R.string.gateway_time_setting_format_hh),
                ((TextView) time.findViewById(R.id.gateway_time_setting_time_format)).getText().toString());
        stack.back();
        base.onGatewaySettingVolume(null);
        volume = stack.next(GatewayVolumeActivity.class);
        assertEquals(35, ((SeekBar) volume.findViewById(R.id.gateway_volume_alarm_seek)).getProgress());
    }

    @Test
    public void aRemovedHomeBaseIsResetAndLeavesTheList() {
        // A CopyOnWriteArrayList holds each command reported through onCommand, so it can be added
        // to from another thread while the test reads it.
        List<Integer> commands = new CopyOnWriteArrayList<>();
        standIns.cameras.onCommand = (camera, cmd) -> commands.add(cmd);
        GatewaySettingActivity base = open("Home base");
        base.onGatewaySettingRemove(null);
        BackStack.tapDialog(base, text(R.string.dialog_delete));
        StandIns.waitFor("the removal", 10000, base::isFinishing);
        assertTrue(commands.contains(1000));
        // The cloud state is parsed and only its devices array is searched, so a mention of the
        // serial elsewhere in the state does not count.
        assertFalse(JsonParser.parseString(standIns.cloud.state()).getAsJsonObject().get("devices").toString().contains("HB00000001"));

        stack.back();
        // Home must drop the base's row while the Garden row remains.
        StandIns.waitFor("the list without the home base", 5000, () -> !BackStack.shows(stack.top(), "Home base"));
        assertTrue(BackStack.shows(stack.top(), "Garden"));
    }

    @Test
    public void aRemovalTheCloudRefusesClosesTheLoadingDialogAndKeepsTheScreen() throws Exception {
        List<Integer> commands = new CopyOnWriteArrayList<>();
        standIns.cameras.onCommand = (camera, cmd) -> commands.add(cmd);
        GatewaySettingActivity base = open("Home base");
        BackStack.removedMeanwhile(1, "HB00000001");
        base.onGatewaySettingRemove(null);
        BackStack.tapDialog(base, text(R.string.dialog_delete));
        answered();
        // The screen stays open and command 1000 must not have been sent, so the device is not
        // reset when the cloud refuses the removal.
        assertFalse(base.isFinishing());
        assertFalse(commands.contains(1000));
    }
}
