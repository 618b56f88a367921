package com.xm.adorcam.activity.home;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.SPUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.wuhenzhizao.titlebar.widget.CommonTitleBar;
import com.xm.adorcam.BackStack;
import com.xm.adorcam.R;
import com.xm.adorcam.StandIns;
import com.xm.adorcam.utils.DBUtils;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;

import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowLooper;

import smartdevelop.ir.eram.showcaseviewlib.GuideView;

/** Finding what home and the drawer's pages show, for the home tests. */
public class HomeUi {

    /**
     * Drops what the app's singletons keep from an earlier test in the same sandbox (the device list cache of
     * DataCacheUtil, Blankj's SPUtils), as on a fresh install.
     */
    public static void freshInstall() {
        DBUtils.getInstance().cleanData();
        SPUtils.getInstance().clear();
    }

    /** Logs in on the login screen and opens the home it starts; waits until the list holds rows devices. */
    public static HomeTabHostActivity openHome(String email, String password, int rows) {
        return openHome(StandIns.open(HomeTabHostActivity.class, StandIns.logIn(email, password)), rows);
    }

    public static HomeTabHostActivity openHome(HomeTabHostActivity home, int rows) {
        SwipeRecyclerView list = home.findViewById(R.id.tab_devices_recycler_view);
        StandIns.waitFor(rows + " device rows", 10000,
                () -> list.getOriginAdapter() != null && list.getOriginAdapter().getItemCount() == rows && !list.isLayoutRequested());
        return home;
    }

    /** The row of home's device list that shows this text, or null. */
    public static View row(HomeTabHostActivity home, String text) {
        RecyclerView list = home.findViewById(R.id.tab_devices_recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (find(list.getChildAt(i), text) != null) return list.getChildAt(i);
        }
        return null;
    }

    /** The visible TextView under v that shows this text, or null. */
    public static TextView find(View v, String text) {
        if (v == null || v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** The view of a shown dialog (a CircleDialog fragment) that holds this text, or null. */
    public static View dialog(FragmentActivity activity, String text) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && f.isAdded() && find(f.getView(), text) != null) return f.getView();
        }
        return null;
    }

    /** Waits for a dialog that shows this text and clicks its button labelled button. */
    public static void answer(FragmentActivity activity, String text, String button) {
        StandIns.waitFor("a dialog: " + text, 10000, () -> dialog(activity, text) != null);
        find(dialog(activity, text), button).performClick();
        StandIns.waitFor("the dialog to close", 5000, () -> dialog(activity, text) == null);
    }

    /** Runs the main looper for ms of real time, while answers that are not waited for arrive. */
    public static void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        StandIns.waitFor("nothing", ms + 5000, () -> System.currentTimeMillis() >= end);
    }

    /** The first-use guide shown over the activity, or null. */
    public static GuideView guide(FragmentActivity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof GuideView) return (GuideView) decor.getChildAt(i);
        }
        return null;
    }

    public static int drawable(View parent, int id) {
        return shadowOf(((ImageView) parent.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Opens the drawer with the list's menu button and taps its entry labelled label; returns the screen it starts. */
    public static android.content.Intent menu(HomeTabHostActivity home, int label) {
        CommonTitleBar titleBar = home.findViewById(R.id.tab_devices_title_bar);
        titleBar.getLeftImageButton().performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View entry = StandIns.withText(home.findViewById(R.id.nav_view), home.getString(label));
        ((View) entry.getParent()).performClick();
        return StandIns.nextStarted(home, 5000);
    }

    /** Taps the view that shows text, or the nearest of its parents that takes taps. */
    public static void tap(View root, String text) {
        View v = find(root, text);
        if (v == null) throw new AssertionError("nothing shows " + text);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
    }

    /** A device by its device_sn in the cloud stand-in's state, or null. */
    public static JsonObject cloudDevice(StandIns standIns, String sn) {
        return cloudEntry(standIns, "devices", "device_sn", sn);
    }

    /** A camera by its camera_sn in the cloud stand-in's state. */
    public static JsonObject cloudCamera(StandIns standIns, String sn) {
        return BackStack.part(JsonParser.parseString(standIns.cloud.state()).getAsJsonObject(), sn);
    }

    /** The first entry of the cloud state's list whose field has this value, or null. */
    public static JsonObject cloudEntry(StandIns standIns, String list, String field, Object value) {
        JsonObject state = JsonParser.parseString(standIns.cloud.state()).getAsJsonObject();
        for (JsonElement e : state.getAsJsonArray(list)) {
            JsonObject o = e.getAsJsonObject();
            if (o.has(field) && String.valueOf(value).equals(o.get(field).getAsString())) return o;
        }
        return null;
    }
}
