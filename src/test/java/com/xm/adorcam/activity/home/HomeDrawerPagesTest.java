/*
 * Robolectric tests of the pages reached from home's drawer menu, title bar and tabs: display
 * order, my devices, messages, help with live chat and feedback, the explore tab, about and app
 * settings. Each test logs in to home against a fresh StandIns instance, which setUp starts after
 * resetting app storage and tearDown stops. It opens a page from the intent that home or the page
 * before it started, and checks the next intent, what the page shows, and what the StandIns cloud
 * has recorded. Private helpers move a list row by touch, read the message badge through
 * reflection, and poll an HTTP URL for its status code.
 */
package com.xm.adorcam.activity.home;

import static com.xm.adorcam.activity.home.HomeUi.answer;
import static com.xm.adorcam.activity.home.HomeUi.cloudEntry;
import static com.xm.adorcam.activity.home.HomeUi.find;
import static com.xm.adorcam.activity.home.HomeUi.guide;
import static com.xm.adorcam.activity.home.HomeUi.menu;
import static com.xm.adorcam.activity.home.HomeUi.openHome;
import static com.xm.adorcam.activity.home.HomeUi.row;
import static com.xm.adorcam.activity.home.HomeUi.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.wuhenzhizao.titlebar.widget.CommonTitleBar;
import com.xm.adorcam.R;
import com.xm.adorcam.StandIns;
import com.xm.adorcam.activity.camera.CameraSettingsActivity;
import com.xm.adorcam.activity.device.AddDeviceTypeActivity;
import com.xm.adorcam.activity.device.GatewaySettingActivity;
import com.xm.adorcam.activity.device.MyDevicesActivity;
import com.xm.adorcam.activity.user.AboutActivity;
import com.xm.adorcam.activity.user.AccountUi;
import com.xm.adorcam.activity.user.AppSettingActivity;
import com.xm.adorcam.activity.user.CallUsActivity;
import com.xm.adorcam.activity.user.DeviceDisplayOrderActivity;
import com.xm.adorcam.activity.user.FeedbackActivity;
import com.xm.adorcam.activity.user.HelpActivity;
import com.xm.adorcam.activity.user.MessageTabHostActivity;
import com.xm.adorcam.activity.user.WebViewActivity;
import com.xm.adorcam.adapter.MyDevicesAdapter;
import com.xm.adorcam.common.Constants;
import com.xm.adorcam.entity.DeviceInfo;
import com.xm.adorcam.utils.DBUtils;
import com.xm.adorcam.utils.FileUtils;
import com.xm.adorcam.utils.cache.MMKVUtils;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The pages reached from home's drawer, title bar and tabs, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2400dp")
public class HomeDrawerPagesTest {
    /**
     * Replaced in every setUp and read by the cloud helpers; tearDown stops it.
     */
    private StandIns standIns;

    @Before
    public void setUp() throws Exception {
        // App storage is reset before StandIns starts, so guide flags and cached files from other
        // tests do not carry over.
        HomeUi.freshInstall();
        standIns = StandIns.start();
    }

    @After
    public void tearDown() {
        standIns.stop();
    }

    /**
     * Every intent checked here names an explicit component; an implicit one would throw a
     * NullPointerException.
     */
    private static String className(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void draggingADeviceUpAndSavingReordersHome() {
        // Display order is reached through the app settings drawer item and then its own entry.
        HomeTabHostActivity home = openHome(StandIns.EMAIL, StandIns.PASSWORD, 3);
        AppSettingActivity settings = StandIns.open(AppSettingActivity.class, menu(home, R.string.la_menu_app_settings));
        tap(settings.getWindow().getDecorView(), settings.getString(R.string.la_device_display_order));
        DeviceDisplayOrderActivity order = StandIns.open(DeviceDisplayOrderActivity.class, StandIns.nextStarted(settings, 5000));
        RecyclerView rows = order.findViewById(R.id.device_display_order_rv);
        // Positions 1 and 2 hold the two cameras; the drag below swaps them.
        assertEquals("Garden", name(rows, 1));
        assertEquals("Front door", name(rows, 2));

        drag(rows, 2, 1);
        assertEquals("Front door", name(rows, 1));
        assertEquals("Garden", name(rows, 2));
        ((CommonTitleBar) order.findViewById(R.id.title_bar_device_display_order)).getRightTextView().performClick();

        Intent back = StandIns.nextStarted(order, 5000);
        assertEquals(HomeTabHostActivity.class.getName(), className(back));
        JsonArray layout = cloudEntry(standIns, "accounts", "email", StandIns.EMAIL).getAsJsonArray("layout");
        // The layout the cloud stored lists the home base, then Front door, then Garden.
        assertEquals("[\"HB00000001\",\"CB00000002\",\"CD00000003\"]", layout.toString());
        HomeTabHostActivity reordered = openHome(StandIns.open(HomeTabHostActivity.class, back), 3);
        RecyclerView list = reordered.findViewById(R.id.tab_devices_recycler_view);
        // The home opened from the returned intent shows the same order: list children 1 and 2 are
        // Front door and Garden.
        assertEquals(row(reordered, "Front door"), list.getChildAt(1));
        assertEquals(row(reordered, "Garden"), list.getChildAt(2));
    }

    private static String name(RecyclerView rows, int position) {
        // findViewHolderForAdapterPosition returns null for a position with no laid-out holder,
        // and this call would then throw.
        return ((TextView) rows.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.device_display_order_name_tv)).getText().toString();
    }

    /** Presses a row, picks it up for dragging and moves it over the row at position to, then lets go. */
    private static void drag(RecyclerView rows, int from, int to) {
        // ItemTouchHelper adds itself to the list as an item decoration when attached, so it is
        // found here; with none found, helper stays null and startDrag throws.
        ItemTouchHelper helper = null;
        for (int i = 0; i < rows.getItemDecorationCount(); i++) {
            if (rows.getItemDecorationAt(i) instanceof ItemTouchHelper) helper = (ItemTouchHelper) rows.getItemDecorationAt(i);
        }
        RecyclerView.ViewHolder holder = rows.findViewHolderForAdapterPosition(from);
        View target = rows.findViewHolderForAdapterPosition(to).itemView;
        // The press is 10 px inside the row's right edge and halfway down its height.
        float x = holder.itemView.getRight() - 10;
        float y = (holder.itemView.getTop() + holder.itemView.getBottom()) / 2f;
        // the row's top ends just above the target's (clear of the list's top edge, which would scroll the list)
        float endY = y - (holder.itemView.getTop() - target.getTop()) - 1;
        long t = SystemClock.uptimeMillis();
        rows.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // startDrag needs the press already delivered, so ACTION_DOWN is dispatched first.
        helper.startDrag(holder);
        // Ten moves 16 ms apart, with the looper run after each, let the helper swap rows step by
        // step instead of in one jump.
        for (int step = 1; step <= 10; step++) {
            rows.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 16, MotionEvent.ACTION_MOVE, x, y + (endY - y) * step / 10, 0));
            ShadowLooper.idleMainLooper(16, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        rows.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, endY, 0));
        // One second of idling after release lets the drop and the swap animations finish before
        // the rows are read.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
    }

    @Test
    public void myDevicesOpensEachDevicesSettingsOrAddsADevice() {
        // Each tap below starts a page from a freshly opened MyDevicesActivity, since the first
        // tap already finishes the activity.
        HomeTabHostActivity home = openHome(StandIns.EMAIL, StandIns.PASSWORD, 3);
        Intent intent = menu(home, R.string.la_menu_my_devices);
        assertEquals(MyDevicesActivity.class.getName(), className(intent));

        MyDevicesActivity devices = StandIns.open(MyDevicesActivity.class, intent);
        tap(devices.getWindow().getDecorView(), "Home base");
        Intent next = StandIns.nextStarted(devices, 5000);
        // The home base opens gateway settings with its serial, and the list page then finishes
        // itself.
        assertEquals(GatewaySettingActivity.class.getName(), className(next));
        assertEquals("HB00000001", next.getStringExtra("device_sn"));
        assertTrue(devices.isFinishing());

        devices = StandIns.open(MyDevicesActivity.class, intent);
        tap(devices.getWindow().getDecorView(), "Front door");
        next = StandIns.nextStarted(devices, 5000);
        // A camera opens camera settings with its own serial, whether it belongs to the home base
        // or stands alone.
        assertEquals(CameraSettingsActivity.class.getName(), className(next));
        assertEquals("CB00000002", next.getStringExtra("device_sn"));

        devices = StandIns.open(MyDevicesActivity.class, intent);
        tap(devices.getWindow().getDecorView(), "Garden");
        next = StandIns.nextStarted(devices, 5000);
        assertEquals(CameraSettingsActivity.class.getName(), className(next));
        assertEquals("CD00000003", next.getStringExtra("device_sn"));

        devices = StandIns.open(MyDevicesActivity.class, intent);
        ((CommonTitleBar) devices.findViewById(R.id.my_devices_title_bar)).getRightImageButton().performClick();
        assertEquals(AddDeviceTypeActivity.class.getName(), className(StandIns.nextStarted(devices, 5000)));
    }

    @Test
    public void aMyDevicesCardBoundAgainForACameraShowsNoCameraOfTheHomeBase() {
        HomeTabHostActivity home = openHome(StandIns.EMAIL, StandIns.PASSWORD, 3);
        MyDevicesActivity devices = StandIns.open(MyDevicesActivity.class, menu(home, R.string.la_menu_my_devices));
        SwipeRecyclerView list = devices.findViewById(R.id.my_devices_recycler_view);
        MyDevicesAdapter adapter = (MyDevicesAdapter) list.getOriginAdapter();
        // The card positions are taken from the same database list the adapter shows, with no
        // bound, so a missing name ends the loop with an exception.
        List<DeviceInfo> cards = DBUtils.getInstance().getHomeBaseList();
        int base = 0, garden = 0;
        while (!"Home base".equals(cards.get(base).getName())) base++;
        while (!"Garden".equals(cards.get(garden).getName())) garden++;
        // The holder is created and bound by hand, so one view can be bound for two different
        // devices in turn.
        MyDevicesAdapter.DeviceViewHolder card = adapter.onCreateViewHolder(list, 0);
        adapter.onBindViewHolder(card, base);
        // The home base's card lists its camera Front door.
        assertNotNull(find(card.itemView, "Front door"));
        // the card is recycled for the standalone camera
        adapter.onBindViewHolder(card, garden);
        assertNotNull(find(card.itemView, "Garden"));
        // Rebound for the standalone camera, the card must drop the Front door entry it showed
        // before.
        assertNull(find(card.itemView, "Front door"));
    }

    @Test
    public void messagesShowAnnouncementsAndSystemMessagesWhichCanBeDeletedAndTheBadgeFollows() throws Exception {
        HomeTabHostActivity home = openHome(StandIns.EMAIL, StandIns.PASSWORD, 3);
        // The badge number must reach -1 before the check goes on; tapping the message icon then
        // sets it to 0.
        StandIns.waitFor("the message badge", 5000, () -> messageBadge(home) == -1);
        home.findViewById(R.id.tab_title_right_msg).performClick();
        assertEquals(0, messageBadge(home));
        MessageTabHostActivity messages = StandIns.open(MessageTabHostActivity.class, StandIns.nextStarted(home, 5000));
        View decor = messages.getWindow().getDecorView();
        // The announcement tab is the page that opens first.
        StandIns.waitFor("the announcement", 5000, () -> find(decor, "New firmware") != null);

        tap(decor, messages.getString(R.string.message_tab_host_system));
        StandIns.waitFor("the system message", 5000, () -> find(decor, "Guest declined your sharing invitation.") != null);
        View message = find(decor, "Guest declined your sharing invitation.");
        while (!(message.getParent() instanceof SwipeRecyclerView)) message = (View) message.getParent();
        ((ViewGroup) message.findViewById(R.id.swipe_right)).getChildAt(0).performClick();
        StandIns.waitFor("the message gone", 5000, () -> find(decor, "Guest declined your sharing invitation.") == null);
        // Deleting on screen also removes system message 701 from the cloud.
        assertNull(cloudEntry(standIns, "messages", "system_id", 701));

        // all read or gone: no badge on home
        HomeTabHostActivity later = openHome(StandIns.open(HomeTabHostActivity.class, new Intent(home, HomeTabHostActivity.class)), 3);
        HomeUi.idle(500);
        assertEquals(0, messageBadge(later));
    }

    private static int messageBadge(HomeTabHostActivity home) {
        try {
            // The device list fragment is found by the tab_devices string used as its tag, and its
            // private badge view is read through reflection.
            DevListFragment list = (DevListFragment) home.getSupportFragmentManager().findFragmentByTag(home.getString(R.string.tab_devices));
            java.lang.reflect.Field badge = DevListFragment.class.getDeclaredField("mMessageBadgeView");
            badge.setAccessible(true);
            return ((q.rorbin.badgeview.QBadgeView) badge.get(list)).getBadgeNumber();
        } catch (ReflectiveOperationException e) {
            // Any reflection failure becomes an AssertionError, so the test fails instead of the
            // helper returning a made-up number.
            throw new AssertionError(e);
        }
    }

    @Test
    public void helpShowsTheFaqAndOpensLiveChatCallUsAndFeedback() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // The last player created is the voice prompt that the help page's tip plays.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        HomeTabHostActivity home = openHome(StandIns.EMAIL, StandIns.PASSWORD, 3);
        HelpActivity help = StandIns.open(HelpActivity.class, menu(home, R.string.la_menu_help));

        assertEquals("https://api.vendor.example:6443/faq", shadowOf((WebView) help.findViewById(R.id.help_web_view)).getLastLoadedUrl());
        assertNotNull("the live chat tip", guide(help));
        assertEquals(R.raw.contact_us_online, players.get(players.size() - 1).getSourceResId());

        tap(help.getWindow().getDecorView(), help.getString(R.string.help_live_chat));
        Intent chat = StandIns.nextStarted(help, 5000);
        assertEquals(WebViewActivity.class.getName(), className(chat));
        // The chat URL carries the account's e-mail as user and the home base's serial as sn.
        assertEquals(standIns.cloud.host() + "/v1/app/web/chat?user=demo@example.com&sn=HB00000001", chat.getStringExtra("url"));
        WebViewActivity page = StandIns.open(WebViewActivity.class, chat);
        assertEquals(chat.getStringExtra("url"), shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());

        // The help page stays open while it starts other pages, so its decor view is tapped again
        // for call us and feedback.
        tap(help.getWindow().getDecorView(), help.getString(R.string.la_call_us));
        assertEquals(CallUsActivity.class.getName(), className(StandIns.nextStarted(help, 5000)));
        tap(help.getWindow().getDecorView(), help.getString(R.string.la_feedback));
        assertEquals(FeedbackActivity.class.getName(), className(StandIns.nextStarted(help, 5000)));

        // the tip, once confirmed, is not shown again
        find(guide(help), help.getString(R.string.dialog_ok)).performClick();
        // Confirming the tip stores GUIDE_CHAT, and a new HelpActivity then shows no guide.
        assertTrue(MMKVUtils.getGuideInstant().decodeBool(Constants.GUIDE_CHAT));
        assertNull(guide(StandIns.open(HelpActivity.class, new Intent(home, HelpActivity.class))));
    }

    @Test
    public void feedbackWithAPhotoUploadsThePhotoAndSubmitsTheForm() throws Exception {
        // the form shows the account's e-mail, which home has fetched
        HomeTabHostActivity home = AccountUi.openHome().get();
        HelpActivity help = StandIns.open(HelpActivity.class, menu(home, R.string.la_menu_help));
        tap(help.getWindow().getDecorView(), help.getString(R.string.la_feedback));
        FeedbackActivity feedback = StandIns.open(FeedbackActivity.class, StandIns.nextStarted(help, 5000));
        View decor = feedback.getWindow().getDecorView();
        // The e-mail field is filled in before the user types anything.
        assertEquals(StandIns.EMAIL, ((EditText) feedback.findViewById(R.id.a_feedback_email)).getText().toString());

        // without a problem picked nothing is sent
        tap(decor, feedback.getString(R.string.la_submit));
        // After a short idle time the cloud must still have received nothing at the feedback path.
        HomeUi.idle(300);
        assertNull(cloudEntry(standIns, "received", "path", "/user/feedback"));

        // the problem, the light, the text
        ((View) feedback.findViewById(R.id.labels).getParent()).performClick();
        ListView problems = ShadowDialog.getLatestDialog().findViewById(R.id.feedback_fast_footer_list_view);
        problems.performItemClick(problems.getAdapter().getView(0, null, problems), 0, 0);
        ((View) problems.getParent()).findViewById(R.id.tab_events_confirm).performClick();
        GridView lights = feedback.findViewById(R.id.a_feedback_led_grid);
        // The second light (index 1) appears as light_status 2 in the form that is sent.
        lights.performItemClick(lights.getChildAt(1), 1, 1);
        answer(feedback, feedback.getString(R.string.feedback_camera_status_quickly), feedback.getString(R.string.dialog_confirm));
        ((EditText) feedback.findViewById(R.id.a_feedback_message)).setText("The camera goes offline at night.");

        // a photo from the camera
        shadowOf(feedback.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        GridView thumbs = feedback.findViewById(R.id.a_feedback_thumb_grid);
        thumbs.getChildAt(0).findViewById(R.id.feedback_thumb_add).performClick();
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), feedback.getString(R.string.camera));
        Intent capture = shadowOf(feedback).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // A 400x300 JPEG is written to feedback.path before the result is delivered, so the app
        // finds the photo there.
        try (FileOutputStream out = new FileOutputStream(feedback.path)) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(feedback).receiveResult(capture, Activity.RESULT_OK, null);
        // After the capture the thumbnail grid holds two items.
        assertEquals(2, thumbs.getAdapter().getCount());

        tap(decor, feedback.getString(R.string.la_submit));
        // A submission that succeeds shows a confirm dialog, and confirming it finishes the page.
        answer(feedback, feedback.getString(R.string.dialog_guide_wifi_config_success), feedback.getString(R.string.dialog_confirm));
        assertTrue(feedback.isFinishing());
        JsonObject sent = cloudEntry(standIns, "received", "path", "/user/feedback");
        assertEquals("The camera goes offline at night.", sent.get("message").getAsString());
        assertEquals(2, sent.get("light_status").getAsInt());
        assertEquals(StandIns.EMAIL, sent.get("contact").getAsString());
        // The single problem picked is sent as a type array of one element.
        assertEquals(1, sent.getAsJsonArray("type").size());
        long picId = sent.get("pic_id").getAsLong();
        assertTrue(picId > 0);
        // the photo went to the upload slot that pic_id names
        URL photo = new URL(standIns.cloud.host() + "/files/feedback/10001/" + picId + "/0.jpg");
        // Polled because the upload can finish after the form has been answered.
        StandIns.waitFor("the photo upload", 5000, () -> status(photo) == 200);
    }

    @Test
    public void feedbackTheCloudRefusesIsToldAndTheFormStays() {
        HomeTabHostActivity home = AccountUi.openHome().get();
        HelpActivity help = StandIns.open(HelpActivity.class, menu(home, R.string.la_menu_help));
        tap(help.getWindow().getDecorView(), help.getString(R.string.la_feedback));
        FeedbackActivity feedback = StandIns.open(FeedbackActivity.class, StandIns.nextStarted(help, 5000));

        // a problem picked but no text: the cloud refuses the form
        ((View) feedback.findViewById(R.id.labels).getParent()).performClick();
        ListView problems = ShadowDialog.getLatestDialog().findViewById(R.id.feedback_fast_footer_list_view);
        problems.performItemClick(problems.getAdapter().getView(0, null, problems), 0, 0);
        ((View) problems.getParent()).findViewById(R.id.tab_events_confirm).performClick();
        tap(feedback.getWindow().getDecorView(), feedback.getString(R.string.la_submit));

        // The refusal is shown as the request-failed message; confirming it leaves the page open.
        answer(feedback, feedback.getString(R.string.sc_code_request_failed), feedback.getString(R.string.dialog_confirm));
        assertFalse(feedback.isFinishing());
        assertNull(cloudEntry(standIns, "received", "path", "/user/feedback"));
    }

    /**
     * Returns the HTTP status, or -1 when the connection fails, so the waitFor that calls it keeps
     * polling instead of throwing.
     */
    private static int status(URL url) {
        try {
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            int code = c.getResponseCode();
            c.disconnect();
            return code;
        } catch (java.io.IOException e) {
            return -1;
        }
    }

    @Test
    public void theExploreTabShowsTheExplorePageForTheFirstDevice() {
        HomeTabHostActivity home = openHome(StandIns.EMAIL, StandIns.PASSWORD, 3);
        // Tab index 3 is the explore tab; running the looper lets the tab switch and its fragment
        // attach before the lookup.
        home.getTabHost().getTabWidget().getChildTabViewAt(3).performClick();
        ShadowLooper.idleMainLooper();
        ExploreFragment explore = (ExploreFragment) home.getSupportFragmentManager().findFragmentByTag(home.getString(R.string.tab_explore));
        WebView web = explore.getView().findViewById(R.id.web_view);
        // The explore URL takes the serial of the first device in the list.
        assertEquals(standIns.cloud.host() + "/v1/app/explore/adorcam?sn=HB00000001", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, web.getVisibility());
    }

    @Test
    public void aboutShowsTheVersionAndOpensTermsAndPrivacy() throws Exception {
        HomeTabHostActivity home = openHome(StandIns.EMAIL, StandIns.PASSWORD, 3);
        AboutActivity about = StandIns.open(AboutActivity.class, menu(home, R.string.la_menu_about));
        android.content.pm.PackageInfo info = about.getPackageManager().getPackageInfo(about.getPackageName(), 0);
        // The version reads "V", the version name, " Build:" and the version code, taken from the
        // package manager.
        assertEquals("V" + info.versionName + " Build:" + info.versionCode, ((TextView) about.findViewById(R.id.about_app_version)).getText().toString());

        TextView policy = about.findViewById(R.id.about_app_policy);
        ClickableSpan[] links = ((Spanned) policy.getText()).getSpans(0, policy.getText().length(), ClickableSpan.class);
        // The policy text holds exactly two links: the first opens the terms of service, the
        // second the privacy policy.
        assertEquals(2, links.length);
        links[0].onClick(policy);
        Intent terms = StandIns.nextStarted(about, 5000);
        assertEquals(WebViewActivity.class.getName(), className(terms));
        assertEquals("http://api.camvendor.example/v1/app/user/terms/service", terms.getStringExtra("url"));
        links[1].onClick(policy);
        assertEquals("http://api.camvendor.example/v1/app/user/terms/policy", StandIns.nextStarted(about, 5000).getStringExtra("url"));
    }

    @Test
    public void appSettingsOpensThePermissionPageAndClearsTheCache() throws Exception {
        HomeTabHostActivity home = openHome(StandIns.EMAIL, StandIns.PASSWORD, 3);
        File picture = new File(FileUtils.getLastpicturePath(home), "CD00000003.jpg");
        // 2048 bytes written here make the cache size show as 2048 / 1024 = 2.00 KB.
        try (FileOutputStream out = new FileOutputStream(picture)) {
            out.write(new byte[2048]);
        }
        // The help guide flag is set now so the clear step can be shown to reset it.
        MMKVUtils.getGuideInstant().encode(Constants.GUIDE_HELP, true);
        AppSettingActivity settings = StandIns.open(AppSettingActivity.class, menu(home, R.string.la_menu_app_settings));
        TextView size = settings.findViewById(R.id.app_setting_cache_size);
        assertEquals("2.00KB", size.getText().toString());

        tap(settings.getWindow().getDecorView(), settings.getString(R.string.la_app_permissions));
        Intent system = shadowOf(settings).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, system.getAction());
        // The system settings intent is aimed at this app's own package.
        assertEquals("package:com.xm.adorcam", system.getData().toString());

        tap(settings.getWindow().getDecorView(), settings.getString(R.string.la_clear_cache));
        // Clearing deletes the picture, shows the size as 0.00B and resets the saved guide flags.
        answer(settings, settings.getString(R.string.dialog_clear_data_message), settings.getString(R.string.dialog_clear_data));
        assertFalse(picture.exists());
        assertEquals("0.00B", size.getText().toString());
        assertFalse(MMKVUtils.getGuideInstant().getBoolean(Constants.GUIDE_HELP, false));
    }
}
