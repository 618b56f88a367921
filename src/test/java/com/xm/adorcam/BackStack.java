package com.xm.adorcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mylhyl.circledialog.BaseCircleDialog;
import com.xm.adorcam.activity.home.HomeTabHostActivity;
import com.xm.adorcam.entity.CustomNetCall;
import com.xm.adorcam.entity.Result;
import com.xm.adorcam.utils.XMAccountController;
import com.xm.adorcam.views.LoadingDialog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/**
 * The screens a user has walked through, as the platform keeps them: the top one resumed, the ones under it
 * stopped (so they hear no EventBus replies), a finished one's result handed to the one under it.
 */
public class BackStack {
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    private final Deque<Intent> requests = new ArrayDeque<>();

    /** Logs in and opens home with the account's device list shown. */
    public static BackStack home() {
        return home(StandIns.EMAIL);
    }

    /** Logs in to the account email (with the data's password) and opens home with its device list shown. */
    public static BackStack home(String email) {
        // a new app bus and no loading dialog: screens that an earlier test left open hear nothing of this one
        try {
            Field bus = EventBus.class.getDeclaredField("defaultInstance");
            bus.setAccessible(true);
            bus.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        LoadingDialog.dismissDialog();
        BackStack stack = new BackStack();
        HomeTabHostActivity home = stack.start(HomeTabHostActivity.class, StandIns.logIn(email, StandIns.PASSWORD));
        StandIns.waitForDevices(home, 10000);
        return stack;
    }

    public Activity top() {
        return screens.peek().get();
    }

    /** Opens a screen from an intent the app made, over the current one. */
    public <T extends Activity> T start(Class<T> cls, Intent intent) {
        if (!screens.isEmpty()) {
            screens.peek().pause().stop();
        }
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        screens.push(controller);
        requests.push(intent);
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    /** Opens the screen that the top one has just started, checking its class. */
    public <T extends Activity> T next(Class<T> cls) {
        Intent intent = StandIns.nextStarted(top(), 10000);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return start(cls, intent);
    }

    /** Taps view (a row, icon or button) of the top screen and opens the screen it starts. */
    public <T extends Activity> T tap(View view, Class<T> cls) {
        view.performClick();
        return next(cls);
    }

    /** On the home list, taps the icon of the row that shows name and opens the screen it starts. */
    public <T extends Activity> T tapRowIcon(String name, int iconId, Class<T> cls) {
        RecyclerView list = top().findViewById(R.id.tab_devices_recycler_view);
        View[] icon = new View[1];
        StandIns.waitFor("a row that shows " + name, 5000, () -> {
            for (int i = 0; i < list.getChildCount() && icon[0] == null; i++) {
                View row = list.getChildAt(i);
                if (find(row, name) != null) icon[0] = row.findViewById(iconId);
            }
            return icon[0] != null;
        });
        return tap(icon[0], cls);
    }

    /** The user leaves the top screen (another app) and comes back to it. */
    public void leaveAndReturn() {
        screens.peek().pause().stop().restart().start().resume();
        ShadowLooper.idleMainLooper();
    }

    /** Closes the top screen if it has finished (or finishes it) and resumes the one under it with its result. */
    public Activity back() {
        ActivityController<? extends Activity> top = screens.pop();
        Intent request = requests.pop();
        if (!top.get().isFinishing()) {
            top.get().finish();
        }
        ShadowActivity finished = shadowOf(top.get());
        top.pause().stop().destroy();
        Activity under = top();
        if (finished.getResultCode() != Activity.RESULT_CANCELED || finished.getResultIntent() != null) {
            try {
                shadowOf(under).receiveResult(request, finished.getResultCode(), finished.getResultIntent());
            } catch (RuntimeException notForResult) {
                // the screen was started without asking for a result
            }
        }
        screens.peek().restart().resume();
        ShadowLooper.idleMainLooper();
        return under;
    }

    /** The stand-ins' data file with a test's changes (JSON text for StandIns.start). */
    public static String data(Consumer<JsonObject> change) throws IOException {
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(StandIns.DATA)), StandardCharsets.UTF_8))
                .getAsJsonObject();
        change.accept(data);
        return data.toString();
    }

    /** The entry of the camera (or chime) sn in the data's devices. */
    public static JsonObject part(JsonObject data, String sn) {
        for (JsonElement device : data.getAsJsonArray("devices")) {
            for (String list : new String[]{"camera_list", "tinkle_list"}) {
                for (JsonElement e : device.getAsJsonObject().getAsJsonArray(list)) {
                    JsonObject o = e.getAsJsonObject();
                    if (sn.equals(o.has("camera_sn") ? o.get("camera_sn").getAsString() : o.get("tinkle_sn").getAsString())) return o;
                }
            }
        }
        throw new AssertionError("no " + sn + " in the data");
    }

    /** A string of the app. */
    public static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Removes a device as another phone of the account would, so that the cloud refuses the next removal. */
    public static void removedMeanwhile(int deviceType, String sn) throws Exception {
        CountDownLatch removed = new CountDownLatch(1);
        XMAccountController.deleteCameraSn(deviceType, sn, new CustomNetCall() {
            @Override
            public void success(Result result, Call call, String response) {
                removed.countDown();
            }
        });
        assertTrue(removed.await(10, TimeUnit.SECONDS));
    }

    /** Waits for the screen's loading dialog to close: the camera or the cloud has answered (or failed). */
    public static void answered() {
        StandIns.waitFor("the answer", 10000, () -> !LoadingDialog.instance().isShowing());
    }

    /** Closes the screens over home and stops home (a test's end): none of them hears the app's bus any more. */
    public void close() {
        boolean resumed = true;
        while (!screens.isEmpty()) {
            ActivityController<? extends Activity> screen = screens.pop();
            if (resumed) {
                screen.pause().stop();
                resumed = false;
            }
            if (!screens.isEmpty()) {
                screen.destroy();
            }
        }
        requests.clear();
        LoadingDialog.dismissDialog();
    }

    /** Taps the button labelled label on the dialog that the screen shows. */
    public static void tapDialog(Activity activity, String label) {
        StandIns.waitFor("a dialog with " + label, 5000, () -> dialogButton(activity, label) != null);
        dialogButton(activity, label).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Lets the device info screen's next status poll run (10 s after the upgrade's start, then every 30 s); whether
     *  it has seen the upgrade end. */
    public static boolean finishedUpgrade(Activity info) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        return dialogShows(info, text(R.string.gateway_setting_device_info_update_completed));
    }

    /** Whether a dialog of the screen shows text. */
    public static boolean dialogShows(Activity activity, String text) {
        return dialogButton(activity, text) != null;
    }

    private static View dialogButton(Activity activity, String label) {
        for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (f instanceof BaseCircleDialog && f.getView() != null) {
                View button = find(f.getView(), label);
                if (button != null) return button;
            }
        }
        return null;
    }

    /** Moves the seek bar to progress and lets go of it, as a drag ends. */
    public static void drag(SeekBar bar, int progress) {
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    /** Whether the screen (a view in it, a banner on it) shows text. */
    public static boolean shows(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text) != null;
    }

    private static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown()) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
