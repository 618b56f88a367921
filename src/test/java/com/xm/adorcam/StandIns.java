package com.xm.adorcam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.Utils;
import com.xm.adorcam.activity.home.HomeTabHostActivity;
import com.xm.adorcam.activity.user.LoginActivity;
import com.xm.adorcam.service.MyMqttClient;
import com.xm.adorcam.utils.DBUtils;
import com.xm.adorcam.utils.cache.DataCacheUtil;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import standin.camera.CameraStandIn;
import standin.cloud.CloudServer;
import standin.mqtt.Broker;

/**
 * The cloud, the MQTT broker and the cameras on loopback, started from the cloud's data file, with the app
 * pointed at them (cloud.host; the camera stand-in sets p2p.*) and the cameras at their cloud. Used by the tests
 * and by AppLauncher.
 */
public class StandIns {
    public static final String DATA = "stubs/servers/resources/cloud-data.json";
    public static final String EMAIL = "demo@example.com";
    public static final String PASSWORD = "demo1234";

    public final CloudServer cloud = new CloudServer();
    public final Broker broker = new Broker();
    public CameraStandIn cameras;

    public static StandIns start() throws IOException {
        return start(new String(Files.readAllBytes(Paths.get(DATA)), StandardCharsets.UTF_8));
    }

    /** As start(), from other data (JSON text, e.g. the data file's with a test's changes). */
    public static StandIns start(String data) throws IOException {
        // what a device grants at install (the normal permissions of the manifest)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.INTERNET",
                "android.permission.ACCESS_NETWORK_STATE", "android.permission.ACCESS_WIFI_STATE", "android.permission.WAKE_LOCK");
        // the host decodes no media: each sound the app plays (the voice prompts) lasts a second
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // what the manifest's UtilsFileProvider does when a device starts the app (Robolectric starts no provider);
        // the library's store outlives the test's app, and a new install has none, as it has no MQTT client yet
        Utils.init(RuntimeEnvironment.getApplication());
        SPUtils.getInstance().clear();
        // the app's cache (DataCacheUtil: the device list, each camera's custom mode ...) and the account it read last
        // outlive the test's app too
        DBUtils.getInstance().cleanData();
        MyMqttClient.closeClient();
        freshEventBus();
        // FileProvider keeps the roots it read for the process, and each test has its own data directory
        try {
            java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((java.util.Map<?, ?>) roots.get(null)).clear();
            for (String account : new String[]{"userInfo", "currentUserId"}) {
                java.lang.reflect.Field field = DataCacheUtil.class.getDeclaredField(account);
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        StandIns s = new StandIns();
        System.setProperty("cloud.host", s.cloud.start(data, 0));
        s.cloud.mqtt(s.broker.start(0), s.broker.port());
        s.cameras = CameraStandIn.start();
        s.cameras.serve(s.cloud);
        return s;
    }

    public void stop() {
        MyMqttClient.getInstance().stopService();
        MyMqttClient.closeClient();
        cameras.stop();
        broker.stop();
        cloud.stop();
        System.clearProperty("cloud.host");
    }

    /** Runs the main looper until the condition holds; fails after timeoutMs. */
    public static void waitFor(String what, long timeoutMs, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** The first TextView under root that shows this text, or null. */
    public static TextView withText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Waits until home's device list shows the account's devices, laid out (its own rows: the add button below them
     * is there from the start).
     */
    public static void waitForDevices(Activity home, long timeoutMs) {
        waitFor("the device list", timeoutMs, () -> {
            SwipeRecyclerView list = home.findViewById(R.id.tab_devices_recycler_view);
            return list != null && list.getOriginAdapter() != null && list.getOriginAdapter().getItemCount() > 0 && !list.isLayoutRequested();
        });
    }

    /** Waits for the next activity that `from` starts and returns its intent. */
    public static Intent nextStarted(Activity from, long timeoutMs) {
        Application app = RuntimeEnvironment.getApplication();
        Intent[] next = new Intent[1];
        waitFor("an activity started from " + from.getClass().getSimpleName(), timeoutMs, () -> {
            next[0] = shadowOf(from).getNextStartedActivity();
            if (next[0] == null) next[0] = shadowOf(app).getNextStartedActivity();
            if (next[0] != null && next[0].getComponent() == null) {
                System.out.println("(not an app screen: " + next[0] + ")");
                next[0] = null;
            }
            return next[0] != null;
        });
        return next[0];
    }

    /** Opens an activity from an intent that the app made, through its whole start. */
    public static <T extends Activity> T open(Class<T> cls, Intent intent) {
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Logs in on the login screen as a user does; returns the intent of the home screen it starts. */
    public static Intent logIn(String email, String password) {
        LoginActivity login = open(LoginActivity.class, new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        ((EditText) login.findViewById(R.id.login_name_et)).setText(email);
        ((EditText) login.findViewById(R.id.login_password_et)).setText(password);
        login.findViewById(R.id.login_user_bt).performClick();
        Intent home = nextStarted(login, 10000);
        if (!HomeTabHostActivity.class.getName().equals(home.getComponent().getClassName())) {
            throw new AssertionError("login opened " + home.getComponent());
        }
        return home;
    }

    /**
     * A new default EventBus for each test: the one of an earlier test in the same sandbox may hold its
     * screens as subscribers and a main-thread delivery that the looper's reset dropped, after which it
     * delivers nothing on the main thread.
     */
    public static void freshEventBus() {
        try {
            java.lang.reflect.Field field = org.greenrobot.eventbus.EventBus.class.getDeclaredField("defaultInstance");
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
