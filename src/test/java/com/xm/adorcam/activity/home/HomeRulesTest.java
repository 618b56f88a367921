/*
 * Robolectric tests of home's device list when things go wrong: the cloud becomes unreachable, an
 * event-bus message asks for a fetch, a camera is mid-upgrade, and a guest accepts or declines a
 * shared camera. Each test first clears the app's singletons with HomeUi.freshInstall and starts
 * StandIns. It then logs in and uses HomeUi.openHome to wait until the list holds the expected
 * number of rows before acting. Assertions read views, started intents, toasts, and the JSON state
 * of the StandIns cloud. The tall screen qualifier matters because row() only searches the list's
 * attached children, so more rows need room on screen.
 */
package com.xm.adorcam.activity.home;

import static com.xm.adorcam.activity.home.HomeUi.answer;
import static com.xm.adorcam.activity.home.HomeUi.cloudDevice;
import static com.xm.adorcam.activity.home.HomeUi.cloudEntry;
import static com.xm.adorcam.activity.home.HomeUi.drawable;
import static com.xm.adorcam.activity.home.HomeUi.menu;
import static com.xm.adorcam.activity.home.HomeUi.openHome;
import static com.xm.adorcam.activity.home.HomeUi.row;
import static com.xm.adorcam.activity.home.HomeUi.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.xm.adorcam.R;
import com.xm.adorcam.StandIns;
import com.xm.adorcam.activity.device.DeviceInfoActivity;
import com.xm.adorcam.activity.device.MyDevicesActivity;
import com.xm.adorcam.entity.bus.ABusBase;


import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The rules and error paths under home's jobs: offline, upgrading cameras, guests. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2400dp")
public class HomeRulesTest {
    /**
     * Created before each test and stopped after it; tests reach its cloud and cameras fields.
     */
    private StandIns standIns;

    @Before
    public void setUp() throws Exception {
        // Clears the cached device list and preferences so that row counts reflect only what this
        // test's login fetches.
        HomeUi.freshInstall();
        standIns = StandIns.start();
    }

    @After
    public void tearDown() {
        standIns.stop();
    }

    @Test
    public void withoutTheCloudHomeShowsTheDevicesItKnows() {
        // Waiting for three rows ensures the list has been fetched and cached before the cloud
        // stops.
        HomeTabHostActivity home = openHome(StandIns.EMAIL, StandIns.PASSWORD, 3);
        standIns.cloud.stop();

        // A second home opened with a plain intent must still show the cached rows after its own
        // fetch fails.
        HomeTabHostActivity offline = openHome(StandIns.open(HomeTabHostActivity.class, new Intent(home, HomeTabHostActivity.class)), 3);
        assertNotNull(row(offline, "Front door"));
        SwipeRefreshLayout refresh = offline.findViewById(R.id.tab_devices_refresh_layout);
        // Passes only once the spinner stops, so a failed fetch must end the refresh rather than
        // leave it running.
        StandIns.waitFor("the failed refresh to end", 10000, () -> !refresh.isRefreshing());
    }

    @Test
    public void aRefreshDeviceMessageHasTheListFetchedWhenHomeComesBack() {
        Intent intent = StandIns.logIn(StandIns.EMAIL, StandIns.PASSWORD);
        // An ActivityController lets the test drive pause, stop, restart and resume itself.
        ActivityController<HomeTabHostActivity> controller = Robolectric.buildActivity(HomeTabHostActivity.class, intent).setup();
        HomeTabHostActivity home = openHome(controller.get(), 3);
        // The battery level changes only in the cloud, so the app can see it only by fetching
        // again.
        standIns.cloud.report("CB00000002", "battery", 15);

        // back within a minute and nothing told: the list is not fetched again
        controller.pause().stop().restart().resume();
        HomeUi.idle(500);
        // The old battery icon after half a second of idling shows that no fetch happened.
        assertEquals(R.drawable.icon_battery_5, drawable(row(home, "Front door"), R.id.a_device_camera_battery));

        controller.pause().stop();
        // The message is posted while home is stopped, and it must lead to a fetch once home
        // resumes.
        EventBus.getDefault().post(ABusBase.newInstance("refresh_device"));
        controller.restart().resume();
        StandIns.waitFor("the new battery level", 5000,
                () -> drawable(row(home, "Front door"), R.id.a_device_camera_battery) == R.drawable.icon_battery_1);
    }

    @Test
    public void aCameraUpdatingItsFirmwareOffersItsInfoPageInsteadOfLiveView() {
        Intent intent = StandIns.logIn(StandIns.EMAIL, StandIns.PASSWORD);
        // Reported before home opens, so the first fetch of the list already carries the upgrade
        // status.
        standIns.cloud.report("HB00000001", "update_status", 2);
        HomeTabHostActivity home = openHome(StandIns.open(HomeTabHostActivity.class, intent), 3);

        row(home, "Front door").findViewById(R.id.a_device_camera_play_rl).performClick();
        // The hint's '#' stands for the device name; the test taps the go button.
        answer(home, home.getString(R.string.firmware_upgraded_hint_string).replace("#", "Front door"), home.getString(R.string.go_string));
        Intent info = StandIns.nextStarted(home, 5000);
        assertEquals(DeviceInfoActivity.class.getName(), info.getComponent().getClassName());
        // The info page opens for the camera's serial and model, not the home base's serial
        // reported above.
        assertEquals("CB00000002", info.getStringExtra("device_sn"));
        assertEquals("B1", info.getStringExtra("model"));
    }

    @Test
    public void aGuestCannotSetUpASharedCameraAndRemovesItOnlyFromTheirOwnList() {
        HomeTabHostActivity home = openHome("guest@example.com", "guest1234", 0);
        // The invite text ends with the sharer's name; once it is confirmed, the list must grow to
        // one row.
        answer(home, home.getString(R.string.dialog_invite_message) + " Demo?", home.getString(R.string.dialog_confirm));
        openHome(home, 1);

        MyDevicesActivity devices = StandIns.open(MyDevicesActivity.class, menu(home, R.string.la_menu_my_devices));
        tap(devices.getWindow().getDecorView(), "Garden");
        assertEquals(home.getString(R.string.does_not_support_settings), ShadowToast.getTextOfLatestToast());
        // The toast is the only outcome: no screen starts and My devices stays open.
        assertNull(shadowOf(devices).getNextStartedActivity());
        assertFalse(devices.isFinishing());

        row(home, "Garden").findViewById(R.id.a_device_camera_delete).performClick();
        // The expected text has its '[]' placeholder removed.
        answer(home, home.getString(R.string.dialog_remove_this_device).replace("[]", ""), home.getString(R.string.dialog_delete));
        openHome(home, 0);
        // the owner keeps the camera, and it is not reset
        assertNotNull(cloudDevice(standIns, "CD00000003"));
        // The share entry with uuid 901 stays in place but lists no device.
        assertEquals(0, cloudEntry(standIns, "shares", "uuid", 901).getAsJsonArray("device_list").size());
        assertEquals(0, standIns.cameras.camera("XMSA-000003-CAMDD").factoryResets);
    }

    @Test
    public void aDeclinedInvitationIsDroppedAndShowsNoDevice() {
        HomeTabHostActivity home = openHome("guest@example.com", "guest1234", 0);
        answer(home, home.getString(R.string.dialog_invite_message) + " Demo?", home.getString(R.string.dialog_cancel));

        // Declining must remove share 901 from the cloud state.
        StandIns.waitFor("the invitation dropped", 5000, () -> cloudEntry(standIns, "shares", "uuid", 901) == null);
        HomeTabHostActivity later = openHome(StandIns.open(HomeTabHostActivity.class, new Intent(home, HomeTabHostActivity.class)), 0);
        HomeUi.idle(500);
        // After idling, a freshly opened home must not ask about the same invitation again.
        assertNull(HomeUi.dialog(later, home.getString(R.string.dialog_invite_message) + " Demo?"));
    }
}
