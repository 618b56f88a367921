/*
 * Runs the live-view screens end to end under Robolectric. Most tests log in on home, tap a
 * camera's row, grant the microphone request and build the activity from the intent home started,
 * then check the screen and what the StandIns cameras and cloud recorded. The controller fields
 * are shared with tearDown, which closes whatever screen a test opened before StandIns stops.
 * Results that arrive on other threads are polled with StandIns.waitFor, while timers are advanced
 * with ShadowLooper.idleMainLooper.
 */
package com.xm.adorcam.activity.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.xm.adorcam.R;
import com.xm.adorcam.StandIns;
import com.xm.adorcam.activity.camera.CameraSettingsActivity;
import com.xm.adorcam.activity.home.HomeTabHostActivity;
import com.xm.adorcam.activity.home.HomeUi;
import com.xm.adorcam.listener.OnShakingListener;
import com.xm.adorcam.utils.DBUtils;
import com.xm.adorcam.utils.FileUtils;
import com.xm.adorcam.views.ShakingView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/**
 * The live view of the home base's camera "Front door", and the pan/tilt live view of the D1 camera "Garden", each
 * opened from its row on home.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveViewTest {
    /**
     * Front door's identifiers: tests set its camera's state by DID, and read its cloud record and
     * file names by SN.
     */
    static final String DID = "XMSA-000001-HBASE";
    static final String SN = "CB00000002";
    /**
     * Garden's DID, used to read the settings the pan/tilt test sends to that camera.
     */
    static final String GARDEN_DID = "XMSA-000003-CAMDD";

    /**
     * Started fresh for each test in setUp and stopped last in tearDown, after both screens are
     * closed.
     */
    private StandIns standIns;
    /**
     * The live view a test opened; the wildcard lets it hold either LiveViewActivity or
     * ShakingLiveViewActivity so tearDown can close both kinds.
     */
    private ActivityController<? extends Activity> controller;
    /**
     * Kept so tearDown can destroy home; openFromHome only pauses and stops it.
     */
    private ActivityController<HomeTabHostActivity> homeController;

    @Before
    public void setUp() throws Exception {
        standIns = StandIns.start();
    }

    @After
    public void tearDown() {
        // Tests that destroy the live view themselves, to check what happens on stop, are skipped
        // here so it is not destroyed twice.
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
        if (homeController != null) {
            homeController.destroy();
            // Cleared so a later check in this method never sees a destroyed home.
            homeController = null;
        }
        standIns.stop();
    }

    /** Logs in, taps the camera's row on home and grants the microphone when asked; starts the live view it opens. */
    <T extends Activity> ActivityController<T> openFromHome(Class<T> cls, String cameraName) {
        // The login intent from StandIns.logIn starts home; setup runs it through create, start
        // and resume.
        homeController = Robolectric.buildActivity(HomeTabHostActivity.class, StandIns.logIn(StandIns.EMAIL, StandIns.PASSWORD)).setup();
        HomeTabHostActivity home = homeController.get();
        RecyclerView list = home.findViewById(R.id.tab_devices_recycler_view);
        // A one-element array because the lambda cannot assign a local; the loop keeps scanning,
        // so if two rows share the name the last one wins.
        View[] play = new View[1];
        // The rows are bound after the device list loads, so the search is retried for up to 10 s
        // until the named row appears.
        StandIns.waitFor("the row of " + cameraName, 10000, () -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView name = list.getChildAt(i).findViewById(R.id.a_device_camera_name);
                if (name != null && name.getText().toString().equals(cameraName)) {
                    play[0] = list.getChildAt(i).findViewById(R.id.a_device_camera_play_rl);
                }
            }
            return play[0] != null;
        });
        play[0].performClick();
        // The tap asks for the microphone; the test answers as the system would, granting it to
        // the application and then calling onRequestPermissionsResult, after which home starts the
        // live view.
        StandIns.waitFor("the microphone request", 5000, () -> shadowOf(home).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest ask = shadowOf(home).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, ask.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        home.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // Waits up to 5 s for home's next started intent and checks it targets the expected screen
        // class.
        Intent intent = StandIns.nextStarted(home, 5000);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // Home is paused and stopped as when another screen covers it, but stays alive until
        // tearDown.
        homeController.pause().stop();
        // Built from the very intent home started so its extras reach the live view unchanged.
        return Robolectric.buildActivity(cls, intent).setup();
    }

    /** Opens Front door's live view and waits for its picture (the controls are then enabled). */
    LiveViewActivity watch() {
        ActivityController<LiveViewActivity> opened = openFromHome(LiveViewActivity.class, "Front door");
        controller = opened;
        LiveViewActivity live = opened.get();
        // The connecting panel going GONE is what the tests take as the picture being shown.
        StandIns.waitFor("the picture", 10000, () -> live.findViewById(R.id.live_view_connect_ll).getVisibility() == View.GONE);
        return live;
    }

    /**
     * Throws ClassCastException if the id is not a TextView.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static int drawable(Activity activity, int id) {
        // Reads the resource id the shown drawable was created from, so tests compare icons
        // against R.drawable ids.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The text view of a shown dialog that holds text (the newest dialog first), or null. */
    static TextView dialogText(FragmentActivity activity, String text) {
        // The fragment list is copied and reversed so the most recently added dialog is searched
        // first.
        List<Fragment> fragments = new ArrayList<>(activity.getSupportFragmentManager().getFragments());
        java.util.Collections.reverse(fragments);
        for (Fragment fragment : fragments) {
            if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null
                    && ((DialogFragment) fragment).getDialog().isShowing()) {
                List<View> views = new ArrayList<>();
                views.add(((DialogFragment) fragment).getDialog().getWindow().getDecorView());
                // Breadth-first walk over the dialog's whole view tree; the first TextView whose
                // text contains the wanted text, even as a substring, is returned.
                while (!views.isEmpty()) {
                    View v = views.remove(0);
                    if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return (TextView) v;
                    if (v instanceof ViewGroup) {
                        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views.add(((ViewGroup) v).getChildAt(i));
                    }
                }
            }
        }
        return null;
    }

    static void touch(View view, int action) {
        // Touches the middle of the view.
        touch(view, action, view.getWidth() / 2f, view.getHeight() / 2f);
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same instant with no meta state; dispatchTouchEvent
        // goes through the view's touch listeners as well as onTouchEvent.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** The requests the cloud kept (telemetry, wake-ups) whose field key is value. */
    List<JsonObject> received(String key, String value) {
        List<JsonObject> list = new ArrayList<>();
        // The cloud's state is parsed again on each call, so every poll sees newly kept requests.
        for (JsonElement e : JsonParser.parseString(standIns.cloud.state()).getAsJsonObject().getAsJsonArray("received")) {
            JsonObject o = e.getAsJsonObject();
            // Compared as text, so a numeric field such as cmd 9 matches "9".
            if (o.has(key) && o.get(key).getAsString().equals(value)) list.add(o);
        }
        return list;
    }

    @Test
    public void d1WatchingShowsTheStreamWithSoundAndSignalAndOnStopUploadsTheSignalAndKeepsTheLastFrame() throws Exception {
        // Front door reports -48 before the view opens; the test expects 84% on screen and -48
        // uploaded when the view closes.
        standIns.cameras.camera(DID).info.put("signal", -48);
        LiveViewActivity live = watch();

        // the frames reach the decoder: the bit rate of each 2-s window, then the device information's signal
        StandIns.waitFor("the bit rate and the signal", 10000, () -> !text(live, R.id.live_view_wifi_signal_tv).isEmpty());
        // One decimal followed by KB/s and never 0.0: either a non-zero whole part, or 0.x with x
        // from 1 to 9, so frames must have arrived.
        assertTrue(text(live, R.id.live_view_bit_rate_tv).matches("[1-9][0-9]*\\.[0-9]KB/s|0\\.[1-9]KB/s"));
        assertEquals("84%", text(live, R.id.live_view_wifi_signal_tv));
        assertEquals(R.drawable.live_view_menu_speaker, drawable(live, R.id.live_view_speaker));

        // The icon changes at once, while the request with cmd 9 reaches the cloud later and is
        // polled.
        live.findViewById(R.id.live_view_speaker_rl).performClick();
        assertEquals(R.drawable.live_view_menu_speaker_dis, drawable(live, R.id.live_view_speaker));
        StandIns.waitFor("the camera's audio stopped", 5000, () -> !received("cmd", "9").isEmpty());

        live.onBackPressed();
        // The signal upload and the last frame both appear only after the full pause, stop and
        // destroy, so each is polled afterwards.
        controller.pause().stop().destroy();
        StandIns.waitFor("the signal upload", 5000, () -> HomeUi.cloudCamera(standIns, SN).get("wifi_signal").getAsInt() == -48);
        // The last frame is saved as SN.jpg under the last-picture folder of the live view's
        // context.
        File last = new File(FileUtils.getLastpicturePath(live) + "/" + SN + ".jpg");
        StandIns.waitFor("the last frame", 5000, last::isFile);
    }

    @Test
    public void aCameraThatReportsNoSignalIsNotSentTheSignalThatAnotherCameraStored() throws Exception {
        // an earlier live view of another camera stored its signal; this camera reports none
        DBUtils.getInstance().saveWifiSingle(-70);
        // -1 is what this camera reports; the cloud must then still hold -55, not the -70 stored
        // above.
        standIns.cameras.camera(DID).info.put("signal", -1);
        watch();
        controller.pause().stop().destroy();
        // Gives any upload a second to land, since this checks that the value did not change
        // rather than waiting for a new one.
        Thread.sleep(1000);
        assertEquals(-55, HomeUi.cloudCamera(standIns, SN).get("wifi_signal").getAsInt());
    }

    @Test
    public void d2HoldingTheMicSendsTalkbackAudioToTheCamera() {
        LiveViewActivity live = watch();
        View mic = live.findViewById(R.id.live_view_mic);

        // the first touch explains the button
        touch(mic, MotionEvent.ACTION_DOWN);
        // Lets the explanation dialog's fragment commit before the fragments are searched for its
        // got button.
        ShadowLooper.idleMainLooper();
        View got = null;
        for (Fragment f : live.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && f.getView() != null && f.getView().findViewById(R.id.l_first_open_got) != null) {
                got = f.getView().findViewById(R.id.l_first_open_got);
            }
        }
        assertNotNull(got);
        // Dismissing the explanation lets the next press start talking.
        got.performClick();

        touch(mic, MotionEvent.ACTION_DOWN);
        // The camera counts the talkback bytes it received; the visualizer is shown only while the
        // button is held.
        StandIns.waitFor("the talkback audio", 8000, () -> standIns.cameras.camera(DID).talkbackBytes > 0);
        assertEquals(View.VISIBLE, live.findViewById(R.id.live_view_mic_visualizer).getVisibility());
        touch(mic, MotionEvent.ACTION_UP);
        // Releasing the button hides the visualizer once the talkback ends.
        StandIns.waitFor("the talkback's end", 5000, () -> live.findViewById(R.id.live_view_mic_visualizer).getVisibility() == View.GONE);
    }

    @Test
    public void aMicTouchCancelledByTheSystemEndsTheTalkback() {
        LiveViewActivity live = watch();
        View mic = live.findViewById(R.id.live_view_mic);
        touch(mic, MotionEvent.ACTION_DOWN);
        ShadowLooper.idleMainLooper();
        // Dismisses the first-use explanation without checking it; d2 covers that.
        for (Fragment f : live.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && f.getView() != null && f.getView().findViewById(R.id.l_first_open_got) != null) {
                f.getView().findViewById(R.id.l_first_open_got).performClick();
            }
        }
        // the stored answer outlives the test; the other tests start from a first use
        DBUtils.getInstance().saveFinalValue("first_mic", null);

        touch(mic, MotionEvent.ACTION_DOWN);
        StandIns.waitFor("the talkback", 8000, () -> live.findViewById(R.id.live_view_mic_visualizer).getVisibility() == View.VISIBLE);
        // e.g. a parent takes the gesture over: the button gets ACTION_CANCEL instead of ACTION_UP
        touch(mic, MotionEvent.ACTION_CANCEL);
        StandIns.waitFor("the talkback's end", 5000, () -> live.findViewById(R.id.live_view_mic_visualizer).getVisibility() == View.GONE);
    }

    @Test
    public void d3ASnapshotAndARecordingLandAsFiles() {
        LiveViewActivity live = watch();
        File shots = new File(FileUtils.getScreenshotPath(live));
        File records = new File(FileUtils.getRecordPath(live));

        live.findViewById(R.id.live_view_clip_rl).performClick();
        // listFiles is null while the folder does not exist, so it is checked before the count.
        StandIns.waitFor("the snapshot", 5000, () -> shots.listFiles() != null && shots.listFiles().length == 1);
        assertTrue(shots.listFiles()[0].getName().endsWith(".jpg"));

        live.findViewById(R.id.live_view_record_rl).performClick();
        // Waiting for 00:00 and then 00:01 makes sure at least one second is recorded before the
        // second tap stops it.
        StandIns.waitFor("the recording's start", 5000, () -> text(live, R.id.live_view_record_second).equals("00:00"));
        StandIns.waitFor("a second recorded", 5000, () -> text(live, R.id.live_view_record_second).equals("00:01"));
        live.findViewById(R.id.live_view_record_rl).performClick();
        // Only .mp4 files count; the single file must be non-empty, so the recording was written
        // and not just created.
        StandIns.waitFor("the recording", 10000, () -> records.listFiles(f -> f.getName().endsWith(".mp4")) != null
                && records.listFiles(f -> f.getName().endsWith(".mp4")).length == 1
                && records.listFiles(f -> f.getName().endsWith(".mp4"))[0].length() > 0);
    }

    @Test
    public void d4NightVisionAndTheSirenChangeTheCameraAndShowItsAnswer() {
        LiveViewActivity live = watch();
        // Called directly with a null view so that the night-vision and siren controls tapped
        // below can be used.
        live.onChangeLiveViewFunction(null);

        // Front door's night vision is off: one tap turns auto night vision on
        live.findViewById(R.id.live_view_function_night).performClick();
        StandIns.waitFor("night vision on", 5000, () -> drawable(live, R.id.live_view_function_night) == R.drawable.live_view_function_night);
        assertEquals(1, standIns.cameras.setting(DID, "ir_mode"));
        // turning it off asks first
        live.findViewById(R.id.live_view_function_night).performClick();
        ShadowLooper.idleMainLooper();
        // The confirmation is found by its confirm button's text and tapped.
        dialogText(live, live.getString(R.string.dialog_confirm)).performClick();
        StandIns.waitFor("night vision off", 5000, () -> drawable(live, R.id.live_view_function_night) == R.drawable.live_view_function_night_dis);
        assertEquals(0, standIns.cameras.setting(DID, "ir_mode"));

        // the siren sounds for 10 s
        live.findViewById(R.id.live_view_function_call).performClick();
        StandIns.waitFor("the siren", 5000, () -> drawable(live, R.id.live_view_function_call) == R.drawable.live_view_image_alarm_red);
        // The siren is asked for with ctrl 1 and a duration of 10.
        assertEquals(1, standIns.cameras.setting(DID, "ctrl"));
        assertEquals(10, standIns.cameras.setting(DID, "duration"));
        // Advances the main looper's clock by the siren's 10 s; the icon and ctrl 0 are then
        // polled because the camera answers off the main thread.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        StandIns.waitFor("the siren's end", 5000, () -> drawable(live, R.id.live_view_function_call) == R.drawable.live_view_function_call);
        assertEquals(0, standIns.cameras.setting(DID, "ctrl"));
    }

    @Test
    public void d5OnTheD1CameraTheSpotlightSwitchesAndThePadTurnsTheCamera() {
        ActivityController<ShakingLiveViewActivity> opened = openFromHome(ShakingLiveViewActivity.class, "Garden");
        controller = opened;
        ShakingLiveViewActivity live = opened.get();
        StandIns.waitFor("the picture", 10000, () -> live.findViewById(R.id.live_view_connect_ll).getVisibility() == View.GONE);

        // the spotlight: on, and a second tap sends the opposite of the camera's answer
        live.findViewById(R.id.live_video_spotlight).performClick();
        // The camera's answer is seen as a request with cmd 27 kept by the cloud; its ctrl setting
        // is then 1.
        StandIns.waitFor("the spotlight's answer", 5000, () -> !received("cmd", "27").isEmpty());
        assertEquals(1, standIns.cameras.setting(GARDEN_DID, "ctrl"));
        live.findViewById(R.id.live_video_spotlight).performClick();
        // Compared through Integer.valueOf(0).equals because the setting can still be null until
        // the camera is asked.
        StandIns.waitFor("the spotlight off", 5000, () -> Integer.valueOf(0).equals(standIns.cameras.setting(GARDEN_DID, "ctrl")));

        // a tap on the pad's left edge turns the camera one step
        View pad = live.findViewById(R.id.shaking_view);
        // x is a tenth of the pad's height and y half of it, which lands on the left edge; a down
        // and an up with no delay between them make a tap.
        touch(pad, MotionEvent.ACTION_DOWN, pad.getHeight() * 0.1f, pad.getHeight() / 2f);
        touch(pad, MotionEvent.ACTION_UP, pad.getHeight() * 0.1f, pad.getHeight() / 2f);
        // Waits for a motor setting to exist, then checks the exact values: motor 1, direction 2
        // and 180 steps.
        StandIns.waitFor("the turn", 5000, () -> standIns.cameras.setting(GARDEN_DID, "motor") != null);
        assertEquals(1, standIns.cameras.setting(GARDEN_DID, "motor"));
        assertEquals(2, standIns.cameras.setting(GARDEN_DID, "direction"));
        assertEquals(180, standIns.cameras.setting(GARDEN_DID, "steps"));
    }

    @Test
    public void j3EachConnectAndCommandIsReportedToTheCloud() {
        watch();
        // each report is posted on its own thread: the video command's may come after the connect's
        StandIns.waitFor("the video command's report", 5000, () -> !received("cmd", "2").isEmpty());
        // Exactly one wake-up request is expected for a connection that succeeds on the first try.
        assertEquals(1, received("path", "/mqtt/wake").size());
        JsonObject connect = received("log_type", "1").get(0);
        assertEquals(SN, connect.get("device_sn").getAsString());
        assertEquals(DID, connect.get("device_did").getAsString());
        assertTrue(connect.get("session").getAsInt() > 0);
        // The reported remote address must match the p2p.host system property the client connected
        // to.
        assertEquals(System.getProperty("p2p.host"), connect.getAsJsonObject("p2p_info").get("remote_address").getAsString());
        JsonObject video = received("cmd", "2").get(0);
        assertEquals("ok", video.getAsJsonObject("response_body").get("result").getAsString());
    }

    @Test
    public void aCameraThatCannotBeReachedIsTriedFiveTimesThenReported() throws Exception {
        // Port 0 takes a free port; closing the socket right after leaves a port where every
        // connection is refused.
        java.net.ServerSocket closed = new java.net.ServerSocket(0);
        System.setProperty("p2p.port", String.valueOf(closed.getLocalPort()));
        closed.close();
        ActivityController<LiveViewActivity> opened = openFromHome(LiveViewActivity.class, "Front door");
        controller = opened;
        LiveViewActivity live = opened.get();

        StandIns.waitFor("the failure", 10000, () -> dialogText(live, live.getString(R.string.live_video_unable_time_out)) != null);
        // the wake-ups and the connect reports are posted on their own threads: the last may reach the cloud later
        StandIns.waitFor("the fifth report", 5000, () -> received("path", "/mqtt/wake").size() >= 5 && received("log_type", "1").size() >= 5);
        // After at least five have arrived, exactly five are expected: one wake-up and one connect
        // report per attempt, with no extra attempt.
        assertEquals(5, received("path", "/mqtt/wake").size());
        assertEquals(5, received("log_type", "1").size());
        // The replay control is offered after the failure.
        assertEquals(View.VISIBLE, live.findViewById(R.id.live_view_re_play).getVisibility());
    }

    @Test
    public void aCameraInTheLayoutWithoutAStoredRecordClosesTheLiveView() {
        homeController = Robolectric.buildActivity(HomeTabHostActivity.class, StandIns.logIn(StandIns.EMAIL, StandIns.PASSWORD)).setup();
        // Home loads the devices first so the camera is in the layout, and is then stopped.
        StandIns.waitForDevices(homeController.get(), 10000);
        homeController.pause().stop();
        // Removing the stored record for SN is the case under test: the view must finish during
        // create.
        DBUtils.getInstance().saveDeviceInfo(SN, null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LiveViewActivity.class).putExtra("sn", SN);
        // Only create runs; the controller is not kept in the field, so tearDown leaves it alone
        // and this test destroys it itself.
        ActivityController<LiveViewActivity> opened = Robolectric.buildActivity(LiveViewActivity.class, intent).create();
        assertTrue(opened.get().isFinishing());
        opened.destroy();
    }

    @Test
    public void aCameraThatIsSwitchedOffOffersItsSettings() {
        // The camera reports camera_on as 0, so the view shows the notice instead of the picture.
        standIns.cameras.camera(DID).set(17, "camera_on", 0);
        ActivityController<LiveViewActivity> opened = openFromHome(LiveViewActivity.class, "Front door");
        controller = opened;
        LiveViewActivity live = opened.get();

        StandIns.waitFor("the camera-off notice", 10000,
                () -> dialogText(live, live.getString(R.string.live_video_unable_to_play_message)) != null);
        assertEquals(View.VISIBLE, live.findViewById(R.id.live_view_re_play).getVisibility());
        dialogText(live, live.getString(R.string.dialog_confirm)).performClick();
        // The confirm button opens CameraSettingsActivity for this camera, passing its SN as
        // device_sn.
        Intent settings = shadowOf(live).getNextStartedActivity();
        assertEquals(CameraSettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(SN, settings.getStringExtra("device_sn"));
    }

    @Test
    public void afterTwoMinutesFortyFiveWithoutATouchTheViewAsksAndThenCloses() {
        LiveViewActivity live = watch();
        // 165 s is two minutes forty-five without a touch: the question is shown then.
        ShadowLooper.idleMainLooper(165, TimeUnit.SECONDS);
        assertNotNull(dialogText(live, live.getString(R.string.dialog_live_view_time_out)));
        // Fifteen more seconds, 180 in all, without an answer, and the view finishes.
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        assertTrue(live.isFinishing());
    }

    @Test
    public void aHeldDirectionStopsWhenTheControlStopsBeingReady() {
        // A bare ShakingView laid out as 300 by 300, with a listener that records each move and
        // counts the stops.
        ShakingView pad = new ShakingView(RuntimeEnvironment.getApplication());
        pad.layout(0, 0, 300, 300);
        List<Integer> moves = new ArrayList<>();
        int[] stops = {0};
        pad.setOnShakingListener(new OnShakingListener() {
            @Override public void onClose() { }
            @Override public void onShaking(int type) { moves.add(type); }
            @Override public void onShakingStop() { stops[0]++; }
        });
        pad.setReady(true);
        // x 20 lies in the left quarter, below 75, and y 150 in the middle; the 400 ms idle that
        // follows makes the press a long one.
        pad.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 150, 0));
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        // the connection is lost while left is held, then the finger lifts
        pad.setReady(false);
        pad.onTouchEvent(MotionEvent.obtain(0, 400, MotionEvent.ACTION_UP, 20, 150, 0));
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(List.of(7), moves);   // the long press of the left quarter, once
        // Losing readiness while the direction is held must still end it with exactly one stop.
        assertEquals(1, stops[0]);
    }
}
