package com.xm.adorcam;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import com.xm.adorcam.activity.SplashActivity;
import com.xm.adorcam.activity.home.HomeTabHostActivity;
import com.xm.adorcam.activity.user.LoginActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app on the JVM with Robolectric as its host, with the stand-ins started (README):
 *   mvn -q test -Dtest=AppLauncher [-Demail=.. -Dpassword=..] [-Dactivity=CLASS] [-Dscreenshots=DIR]
 * Not a test: its name matches none of Surefire's default patterns, so a plain `mvn test` skips it.
 * A fresh install opens the launcher, then the login screen; logging in opens home with the account's devices.
 * Each screen's view tree is printed and drawn to a PNG (login.png, home.png) with Robolectric's native graphics.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {

    @Test
    public void start() throws Exception {
        StandIns standIns = StandIns.start();
        try {
            String name = System.getProperty("activity");
            if (name != null) {
                Class<? extends Activity> cls = Class.forName(name).asSubclass(Activity.class);
                show(StandIns.open(cls, new Intent(RuntimeEnvironment.getApplication(), cls)), "screenshot.png");
                return;
            }
            // a fresh install: the launcher, then the login screen
            SplashActivity splash = StandIns.open(SplashActivity.class, new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
            Intent next = StandIns.nextStarted(splash, 10000);
            show(StandIns.open(LoginActivity.class, next), "login.png");
            // logging in with the data's account opens home with its devices
            String email = System.getProperty("email", StandIns.EMAIL);
            Intent home = StandIns.logIn(email, System.getProperty("password", StandIns.PASSWORD));
            HomeTabHostActivity activity = StandIns.open(HomeTabHostActivity.class, home);
            StandIns.waitForDevices(activity, 10000);
            Thread.sleep(500);
            ShadowLooper.idleMainLooper();
            show(activity, "home.png");
        } finally {
            standIns.stop();
        }
    }

    static void show(Activity activity, String png) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getName() + " (" + root.getWidth() + "x" + root.getHeight() + " px)");
        dump(root, 1);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File(System.getProperty("screenshots", "target"), png).getAbsoluteFile();
        out.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("== screenshot: " + out);
    }

    private static void dump(View v, int depth) {
        if (v.getVisibility() != View.VISIBLE) return;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < depth; i++) sb.append("  ");
        sb.append(v.getClass().getSimpleName());
        if (v.getId() != View.NO_ID) {
            try {
                sb.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
            } catch (Resources.NotFoundException ignored) {
                // generated ids
            }
        }
        if (v instanceof TextView) sb.append(" \"").append(((TextView) v).getText()).append('"');
        sb.append(" [").append(v.getLeft()).append(',').append(v.getTop()).append(' ')
                .append(v.getWidth()).append('x').append(v.getHeight()).append(']');
        System.out.println(sb);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), depth + 1);
        }
    }
}
