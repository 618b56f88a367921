/*
 * Robolectric tests of the home screen's device list, each run on a tall screen after a fresh
 * install and against a StandIns instance that setUp starts and tearDown stops. A test logs in,
 * either through StandIns.logIn with StandIns.open or in one step through HomeUi.openHome, then
 * drives rows and dialogs with the HomeUi helpers. It checks the result on screen and in the cloud
 * records that cloudCamera, cloudDevice and cloudEntry read back. Network answers arrive on other
 * threads, so every effect that depends on one is polled with StandIns.waitFor under a time limit
 * rather than asserted at once.
 */
package com.xm.adorcam.activity.home;

import static com.xm.adorcam.activity.home.HomeUi.answer;
import static com.xm.adorcam.activity.home.HomeUi.cloudCamera;
import static com.xm.adorcam.activity.home.HomeUi.cloudDevice;
import static com.xm.adorcam.activity.home.HomeUi.cloudEntry;
import static com.xm.adorcam.activity.home.HomeUi.dialog;
import static com.xm.adorcam.activity.home.HomeUi.drawable;
import static com.xm.adorcam.activity.home.HomeUi.find;
import static com.xm.adorcam.activity.home.HomeUi.guide;
import static com.xm.adorcam.activity.home.HomeUi.openHome;
import static com.xm.adorcam.activity.home.HomeUi.row;
import static com.xm.adorcam.activity.home.HomeUi.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;

import com.blankj.utilcode.util.SPUtils;
import com.xm.adorcam.R;
import com.xm.adorcam.StandIns;
import com.xm.adorcam.activity.device.DeviceInfoActivity;
import com.xm.adorcam.adapter.DeviceListAdapter;
import com.xm.adorcam.activity.device.LocalStorageActivity;
import com.xm.adorcam.activity.user.HelpActivity;
import com.xm.adorcam.activity.user.WebViewActivity;
import com.xm.adorcam.common.Constants;
import com.xm.adorcam.entity.HttpErrorInfo;
import com.xm.adorcam.entity.Result;
import com.xm.adorcam.utils.DBUtils;
import com.xm.adorcam.utils.FileUtils;
import com.xm.adorcam.utils.OkHttpUtil;
import com.xm.adorcam.utils.XMAccountController;
import com.xm.adorcam.utils.cache.MMKVUtils;
import com.xm.adorcam.views.LoadingDialog;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Home and its device list, from login, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2400dp")
public class HomeDeviceListTest {
    /**
     * Replaced in every setUp, so no test sees cloud or camera records written by another; the
     * cloud helpers and standIns.cameras read from it.
     */
    private StandIns standIns;

    @Before
    public void setUp() throws Exception {
        // App storage is reset before StandIns starts, so guide flags, prompt counters and saved
        // login from an earlier test cannot change what home shows.
        HomeUi.freshInstall();
        standIns = StandIns.start();
    }

    @After
    public void tearDown() {
        // JUnit calls @After even when a test fails, so the instance started in setUp is always
        // stopped before the next one starts.
        standIns.stop();
    }

    @Test
    public void everyDeviceOfTheAccountShowsWithItsState() throws Exception {
        // The login intent is kept so home can be opened more than once with the same session.
        Intent intent = StandIns.logIn(StandIns.EMAIL, StandIns.PASSWORD);
        // the last frame seen of a camera is its picture in the list
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(FileUtils.getLastpicturePath(RuntimeEnvironment.getApplication()) + "/CD00000003.jpg")) {
            // A 64x36 bitmap is written as a JPEG at quality 90 under the camera's serial before
            // home opens, so the Garden row already finds it when it binds; the last assertion of
            // this test depends on that file.
            android.graphics.Bitmap.createBitmap(64, 36, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        // openHome is given the activity and the count 3, matching the three rows looked up below.
        HomeTabHostActivity home = openHome(StandIns.open(HomeTabHostActivity.class, intent), 3);

        // row finds a row by its shown name; the assertNotNull checks make a missing row fail with
        // a message instead of a NullPointerException further down.
        assertNotNull("home base row", row(home, "Home base"));
        View frontDoor = row(home, "Front door");
        View garden = row(home, "Garden");
        assertNotNull("the home base's camera", frontDoor);
        assertNotNull("the standalone camera", garden);

        // The two cameras were set up with different battery levels, so each row must pick its own
        // icon rather than share one.
        assertEquals(R.drawable.icon_battery_5, drawable(frontDoor, R.id.a_device_camera_battery));
        assertEquals(R.drawable.icon_battery_1, drawable(garden, R.id.a_device_camera_battery));
        assertEquals(R.drawable.icon_wifi_3, drawable(frontDoor, R.id.a_device_camera_wifi));
        assertEquals("70%", text(frontDoor, R.id.a_device_camera_wifi_single));
        assertEquals("56%", text(garden, R.id.a_device_camera_wifi_single));
        // The USB mark is shown only for the standalone camera.
        assertEquals(View.GONE, frontDoor.findViewById(R.id.a_device_camera_usb).getVisibility());
        assertEquals(View.VISIBLE, garden.findViewById(R.id.a_device_camera_usb).getVisibility());
        // icon_camera_alarm_open is the not-snoozed state; the snooze test below sees it switch to
        // icon_camera_alarm_close and back.
        assertEquals(R.drawable.icon_camera_alarm_open, drawable(garden, R.id.a_device_camera_alarm));
        // the owner may share and set up; only one a device is shared with may remove it from the row
        assertEquals(View.VISIBLE, garden.findViewById(R.id.a_device_camera_share).getVisibility());
        assertEquals(View.GONE, garden.findViewById(R.id.a_device_camera_delete).getVisibility());
        // The picture written before opening home is loaded into the row as a bitmap, not left as
        // a placeholder resource.
        assertTrue(((ImageView) garden.findViewById(R.id.a_device_camera_pic)).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void theFirstUseGuideStepsThroughItsTipsWithVoicePromptsOnce() {
        // Each MediaPlayer created while the test runs is added here, so the last element is
        // always the most recent voice prompt.
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        Intent intent = StandIns.logIn(StandIns.EMAIL, StandIns.PASSWORD);
        // a camera first, so that the list's first row has tips of its own
        post(XMAccountController.getURL() + "/device/sort/layout",
                "{\"layout\":[{\"sn\":\"CD00000003\",\"index\":0},{\"sn\":\"HB00000001\",\"index\":1},{\"sn\":\"CB00000002\",\"index\":2}]}");
        // Home is opened only after the new layout is saved, so the list loads in that order.
        HomeTabHostActivity home = openHome(StandIns.open(HomeTabHostActivity.class, intent), 3);

        // The tips come in a fixed order: event centre, help, battery, then Wi-Fi; each call waits
        // for the text, checks the voice and confirms.
        tip(home, R.string.guide_message_event_center, R.raw.playback_video, players);
        assertTrue(MMKVUtils.getGuideInstant().getBoolean(Constants.GUIDE_EVENT_CENTER, false));
        tip(home, R.string.guide_message_help, R.raw.here_to_contact_us, players);
        // Confirming the help tip also starts HelpActivity.
        assertEquals(HelpActivity.class.getName(), StandIns.nextStarted(home, 5000).getComponent().getClassName());
        tip(home, R.string.guide_message_battery, R.raw.us_guide_home_power, players);
        // each tip marks itself seen, and only itself
        assertTrue(MMKVUtils.getGuideInstant().getBoolean(Constants.GUIDE_BATTERY, false));
        assertFalse(MMKVUtils.getGuideInstant().getBoolean(Constants.GUIDE_SIGNAL, false));
        // After the battery tip is confirmed, the Wi-Fi tip is showing with its own voice prompt,
        // but it is never confirmed.
        assertEquals(home.getString(R.string.guide_message_wifi), guideText(home));
        assertEquals(R.raw.us_guide_home_wifi, players.get(players.size() - 1).getSourceResId());

        // a tip seen is not shown again
        HomeTabHostActivity again = openHome(StandIns.open(HomeTabHostActivity.class, intent), 3);
        StandIns.waitFor("a tip", 5000, () -> guide(again) != null);
        assertEquals(home.getString(R.string.guide_message_wifi), guideText(again));
    }

    /**
     * Reads the tip's message from the first child of the guide's first child, so it depends on
     * that layout nesting; it throws if no guide is showing.
     */
    private static String guideText(HomeTabHostActivity home) {
        return ((android.widget.TextView) ((ViewGroup) guide(home).getChildAt(0)).getChildAt(0)).getText().toString();
    }

    /** Checks the tip shown and its voice prompt, then taps its OK. */
    private static void tip(HomeTabHostActivity home, int text, int voice, List<ShadowMediaPlayer> players) {
        // The text check matters as well as the null check: after an OK the old guide may still be
        // attached until the next tip replaces it.
        StandIns.waitFor("the tip " + home.getString(text), 5000,
                () -> guide(home) != null && home.getString(text).equals(guideText(home)));
        // The prompt checked is the newest player, which is the one the tip just created.
        assertEquals(voice, players.get(players.size() - 1).getSourceResId());
        find(guide(home), home.getString(R.string.dialog_ok)).performClick();
        // Running the main looper lets the next tip be posted before the following call starts
        // waiting for it.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void snoozingACameraReachesTheCloudAndTheRow() {
        HomeTabHostActivity home = openHome(StandIns.EMAIL, StandIns.PASSWORD, 3);
        // Tapping the bell on an unsnoozed row opens a list of snooze lengths titled with the
        // camera's name.
        row(home, "Garden").findViewById(R.id.a_device_camera_alarm).performClick();
        StandIns.waitFor("the snooze choices", 5000, () -> dialog(home, "Snooze Alerts-Garden") != null);
        ListView choices = dialog(home, "Snooze Alerts-Garden").findViewById(R.id.dialog_list_view);
        // Taken before the choice is made, so the start time stored by the cloud must not be
        // earlier.
        long before = System.currentTimeMillis();
        // The second choice (index 1) is one hour: the end must be start + 60*60*1000 = 3,600,000
        // ms.
        choices.performItemClick(choices.getChildAt(1), 1, 1);

        // The cloud record of CD00000003 is polled because the request finishes off the main
        // thread.
        StandIns.waitFor("the snooze in the cloud", 5000, () -> cloudCamera(standIns, "CD00000003").get("snoozed_state").getAsInt() == 1);
        long start = cloudCamera(standIns, "CD00000003").get("snoozed_start").getAsLong();
        assertTrue(start >= before);
        assertEquals(start + 60 * 60 * 1000, cloudCamera(standIns, "CD00000003").get("snoozed_end").getAsLong());
        StandIns.waitFor("the row snoozed", 5000,
                () -> drawable(row(home, "Garden"), R.id.a_device_camera_alarm) == R.drawable.icon_camera_alarm_close);
        // The confirmation joins three strings around the count: the "won" message, " 1 ", the
        // hour word, then the "receive" message.
        answer(home, home.getString(R.string.dialog_snoozed_camera_won_message) + " 1 " + home.getString(R.string.dialog_hour)
                + home.getString(R.string.dialog_snoozed_camera_receive_message), home.getString(R.string.la_got_it));

        // tapped again: snooze off at once
        row(home, "Garden").findViewById(R.id.a_device_camera_alarm).performClick();
        // No list of choices appears this time; the single tap is enough to clear the snooze in
        // the cloud and on the row.
        StandIns.waitFor("the snooze off in the cloud", 5000, () -> cloudCamera(standIns, "CD00000003").get("snoozed_state").getAsInt() == 0);
        StandIns.waitFor("the row not snoozed", 5000,
                () -> drawable(row(home, "Garden"), R.id.a_device_camera_alarm) == R.drawable.icon_camera_alarm_open);
    }

    @Test
    public void theOwnerRemovesACameraWhichIsResetAndLeavesTheList() {
        HomeTabHostActivity home = openHome(StandIns.EMAIL, StandIns.PASSWORD, 3);
        // the row's swipe menu holds the delete item
        ViewGroup menu = row(home, "Garden").findViewById(R.id.swipe_right);
        // The first child of the swipe menu is the delete item.
        menu.getChildAt(0).performClick();
        // The confirmation text is the remove string with its "[]" taken out.
        answer(home, home.getString(R.string.dialog_remove_this_device).replace("[]", ""), home.getString(R.string.dialog_delete));

        // After the removal home is expected with 2 rows instead of 3.
        openHome(home, 2);
        assertNull(row(home, "Garden"));
        assertNotNull(row(home, "Front door"));
        assertNull(cloudDevice(standIns, "CD00000003"));
        // The camera record under XMSA-000003-CAMDD counts factory resets; exactly one means
        // removal resets the camera once.
        StandIns.waitFor("the factory reset", 5000, () -> standIns.cameras.camera("XMSA-000003-CAMDD").factoryResets == 1);
    }

    @Test
    public void aRemovalTheCloudRefusesNeitherResetsTheCameraNorKeepsTheScreenLoading() throws IOException {
        HomeTabHostActivity home = openHome(StandIns.EMAIL, StandIns.PASSWORD, 3);
        // removed elsewhere meanwhile: the cloud answers the app's removal with "no such device"
        boolean[] removed = {false};
        // The device is deleted directly through the same controller call before the user tries,
        // so the app's own later request is refused.
        XMAccountController.deleteCameraSn(2, "CD00000003", new OkHttpUtil.NetCall() {
            @Override
            public void success(Result result, Call call, String response) {
                removed[0] = result.isResult();
            }

            @Override
            public void failed(Call call, IOException e) {
            }

            @Override
            public void error(HttpErrorInfo httpErrorInfo) {
            }
        });
        // failed and error leave the flag false, so a removal that never succeeds makes this wait
        // time out.
        StandIns.waitFor("the removal elsewhere", 5000, () -> removed[0]);
        ViewGroup menu = row(home, "Garden").findViewById(R.id.swipe_right);
        menu.getChildAt(0).performClick();
        answer(home, home.getString(R.string.dialog_remove_this_device).replace("[]", ""), home.getString(R.string.dialog_delete));

        // The loading dialog must close even though the cloud refused the request.
        StandIns.waitFor("the loading dialog to close", 5000, () -> !LoadingDialog.instance().isShowing());
        // The extra idle time gives a late reset the chance to happen, so the count below is not
        // read too early.
        HomeUi.idle(1000);
        assertEquals(0, standIns.cameras.camera("XMSA-000003-CAMDD").factoryResets);
    }

    @Test
    public void aSnoozeThatCannotReachTheCloudLeavesTheRowAsItWas() {
        HomeTabHostActivity home = openHome(StandIns.EMAIL, StandIns.PASSWORD, 3);
        // With the cloud stopped before the choice, the snooze request cannot succeed.
        standIns.cloud.stop();
        row(home, "Garden").findViewById(R.id.a_device_camera_alarm).performClick();
        StandIns.waitFor("the snooze choices", 5000, () -> dialog(home, "Snooze Alerts-Garden") != null);
        ListView choices = dialog(home, "Snooze Alerts-Garden").findViewById(R.id.dialog_list_view);
        choices.performItemClick(choices.getChildAt(1), 1, 1);

        // Time passes so that a late or wrongly optimistic update would have reached the row
        // before the icon is checked.
        HomeUi.idle(1000);
        assertEquals(R.drawable.icon_camera_alarm_open, drawable(row(home, "Garden"), R.id.a_device_camera_alarm));
    }

    @Test
    public void aGuestAcceptsTheInvitationAndTheSharedCameraAppears() {
        // The guest account starts with no rows; its pending invitation comes up as a dialog
        // ending in the inviter's name.
        HomeTabHostActivity home = openHome("guest@example.com", "guest1234", 0);
        answer(home, home.getString(R.string.dialog_invite_message) + " Demo?", home.getString(R.string.dialog_confirm));

        // After accepting, home is expected to hold one row.
        openHome(home, 1);
        View garden = row(home, "Garden");
        assertNotNull(garden);
        // The acceptance must be stored in the cloud's share entry, not only shown in the list.
        assertEquals(2, cloudEntry(standIns, "shares", "uuid", 901).get("share_state").getAsInt());
        // a guest neither shares nor sets up the camera, but may remove it from the list
        assertEquals(View.GONE, garden.findViewById(R.id.a_device_camera_share).getVisibility());
        assertEquals(View.VISIBLE, garden.findViewById(R.id.a_device_camera_delete).getVisibility());
    }

    @Test
    public void aRowRecycledForAnEntryWithoutItsDeviceShowsNoOtherDevice() {
        HomeTabHostActivity home = openHome(StandIns.EMAIL, StandIns.PASSWORD, 3);
        SwipeRecyclerView list = home.findViewById(R.id.tab_devices_recycler_view);
        DeviceListAdapter adapter = (DeviceListAdapter) list.getOriginAdapter();
        // Finds Garden's adapter position by name; there is no bound, so a missing Garden ends the
        // loop with an exception from getDeviceInfo.
        int garden = 0;
        while (!"Garden".equals(adapter.getDeviceInfo(garden).getName())) garden++;
        // The holder is created and bound directly, outside any layout pass, so the same view can
        // be bound twice in a row.
        DeviceListAdapter.DeviceViewHolder row = adapter.onCreateViewHolder(list, 0);
        adapter.onBindViewHolder(row, garden);
        // the camera's record is gone while its entry stays in the layout; the row is bound again
        DBUtils.getInstance().saveDeviceInfo("CD00000003", null);
        adapter.onBindViewHolder(row, garden);
        // The rebound row must not still show the name left over from its first bind.
        assertNull(find(row.itemView, "Garden"));
    }

    @Test
    public void theCloudIconOpensTheCloudStoragePageOfTheCamera() {
        HomeTabHostActivity home = openHome(StandIns.EMAIL, StandIns.PASSWORD, 3);
        // the row keeps the icon hidden (cloud storage is not offered); its tap still leads to the page
        View cloud = row(home, "Garden").findViewById(R.id.a_device_camera_cloud_pay);
        assertEquals(View.GONE, cloud.getVisibility());
        cloud.performClick();

        Intent page = StandIns.nextStarted(home, 5000);
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        // The page URL is the cloud host plus the cloud path and the camera's serial as sn.
        assertEquals(standIns.cloud.host() + "/v1/app/web/cloud?sn=CD00000003", page.getStringExtra("url"));
        assertEquals(1, page.getIntExtra("app_flag", 0));
        WebViewActivity web = StandIns.open(WebViewActivity.class, page);
        // The WebView loads exactly the URL passed in the intent extra.
        assertEquals(page.getStringExtra("url"), shadowOf((android.webkit.WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
        // app_flag 1: back leaves the page at once
        web.onBackPressed();
        assertTrue(web.isFinishing());
    }

    @Test
    public void aDamagedCardAndAnUpdateArePromptedOnceADayOneAtATime() {
        Intent intent = StandIns.logIn(StandIns.EMAIL, StandIns.PASSWORD);
        // The StandIns cloud reports a card problem on Garden and an update pending on the home
        // base.
        standIns.cloud.report("CD00000003", "card_state", 2);
        standIns.cloud.report("HB00000001", "update_status", 1);
        List<String> prompted = new ArrayList<>();
        // one prompt per visit to home (whichever row binds first), each device's once that day
        for (int visit = 0; visit < 2; visit++) {
            HomeTabHostActivity home = openHome(StandIns.open(HomeTabHostActivity.class, intent), 3);
            String card = home.getString(R.string.tf_card_format_warning_info_string).replace("#", "Garden");
            String update = home.getString(R.string.firmware_upgraded_hint_string).replace("#", "Front door");
            StandIns.waitFor("a prompt", 10000, () -> dialog(home, card) != null || dialog(home, update) != null);
            // Whichever dialog is showing is taken as this visit's prompt; the assertFalse below
            // rejects seeing the same one twice.
            String shown = dialog(home, card) != null ? card : update;
            assertFalse(prompted.contains(shown));
            prompted.add(shown);
            answer(home, shown, home.getString(R.string.go_string));
            Intent next = StandIns.nextStarted(home, 5000);
            if (shown.equals(card)) {
                assertEquals(LocalStorageActivity.class.getName(), next.getComponent().getClassName());
                // The card page receives the camera serial and the reported card_state, passed on
                // unchanged.
                assertEquals("CD00000003", next.getStringExtra("device_sn"));
                assertEquals(2, next.getIntExtra("card_state", 0));
            } else {
                assertEquals(DeviceInfoActivity.class.getName(), next.getComponent().getClassName());
                // The update prompt names Front door, and its page opens for CB00000002.
                assertEquals("CB00000002", next.getStringExtra("device_sn"));
            }
        }

        // A third visit on the same day must show neither prompt; the checks below look up the
        // dialogs by their title strings.
        HomeTabHostActivity third = openHome(StandIns.open(HomeTabHostActivity.class, intent), 3);
        HomeUi.idle(500);
        assertNull(dialog(third, third.getString(R.string.firmware_upgraded_title_string)));
        assertNull(dialog(third, third.getString(R.string.tf_card_need_format)));
    }

    @Test
    public void anAnnouncementPopsUpOnceAndItsAnswerReachesTheCloud() {
        HomeTabHostActivity home = openHome(StandIns.EMAIL, StandIns.PASSWORD, 3);
        // The announcement appears after a short delay, so the main looper is run past 600 ms
        // before it is answered.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        answer(home, "Version 1.3 improves night vision.", home.getString(R.string.dialog_confirm));

        Intent page = StandIns.nextStarted(home, 5000);
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://api.vendor.example/news/801", page.getStringExtra("url"));
        // Polled until the account's answered_announces array exists and is not empty, since the
        // answer is posted in the background.
        StandIns.waitFor("the answer in the cloud", 5000,
                () -> cloudEntry(standIns, "accounts", "email", StandIns.EMAIL).has("answered_announces")
                        && cloudEntry(standIns, "accounts", "email", StandIns.EMAIL).getAsJsonArray("answered_announces").size() > 0);
        assertEquals(801, cloudEntry(standIns, "accounts", "email", StandIns.EMAIL).getAsJsonArray("answered_announces").get(0).getAsInt());

        // answered: no pop-up on the next visit
        HomeTabHostActivity later = openHome(StandIns.open(HomeTabHostActivity.class, new Intent(home, HomeTabHostActivity.class)), 3);
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        HomeUi.idle(1000);
        assertNull(dialog(later, "Version 1.3 improves night vision."));
    }

    @Test
    public void notificationPermissionIsAskedTenSecondsAfterHomeOpensAtMostThreeTimes() {
        Intent intent = StandIns.logIn(StandIns.EMAIL, StandIns.PASSWORD);
        // Four visits: the permission is asked at 10 s on visits 1 to 3, never on visit 4.
        for (int visit = 1; visit <= 4; visit++) {
            HomeTabHostActivity home = StandIns.open(HomeTabHostActivity.class, intent);
            // At 9 s nothing has been asked yet; one more second must bring the request on the
            // first three visits.
            ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
            assertNull(shadowOf(home).getLastRequestedPermission());
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            if (visit <= 3) {
                assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);
            } else {
                assertNull(shadowOf(home).getLastRequestedPermission());
            }
            // The stored count goes 1, 2, 3 and then stays at 3, since min(4, 3) = 3 on the fourth
            // visit.
            assertEquals(Math.min(visit, 3), SPUtils.getInstance().getInt("request_notify_count", 0));
        }
    }

    /** Posts json as the app does and waits for the answer. */
    private static void post(String url, String json) {
        // success sets the flag only when result.isResult() is true; failed and error leave it
        // false, so waitFor then times out after 5000 ms.
        boolean[] done = {false};
        XMAccountController.postJsonUrl(url, json, new OkHttpUtil.NetCall() {
            @Override
            public void success(Result result, Call call, String response) {
                done[0] = result.isResult();
            }

            @Override
            public void failed(Call call, IOException e) {
            }

            @Override
            public void error(HttpErrorInfo httpErrorInfo) {
            }
        });
        StandIns.waitFor("the answer of " + url, 5000, () -> done[0]);
    }
}
