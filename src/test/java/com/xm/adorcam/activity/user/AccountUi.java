package com.xm.adorcam.activity.user;

import android.app.Dialog;
import android.view.View;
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
import com.xm.adorcam.activity.home.HomeTabHostActivity;
import com.xm.adorcam.service.MyMqttClient;
import com.xm.adorcam.utils.DBUtils;

import java.lang.reflect.Field;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** What the account tests do on the screen: open home logged in, read and answer the dialogs a screen shows, tap a row. */
public final class AccountUi {
    private AccountUi() {
    }

    /**
     * What earlier tests in this JVM left in the app's singletons, gone: screens that were never destroyed stay
     * registered on the default EventBus (and take its events and sticky events), DataCacheUtil keeps the store of
     * the first test's context, and MyMqttClient keeps its client and the credentials of an earlier broker.
     */
    static void isolate() throws ReflectiveOperationException {
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        DBUtils.getInstance().cleanData();
        MyMqttClient.getInstance().stopService();
        MyMqttClient.closeClient();
    }

    /** Logs in and opens home; returns once it shows the devices and the account. */
    public static ActivityController<HomeTabHostActivity> openHome() {
        ActivityController<HomeTabHostActivity> home =
                Robolectric.buildActivity(HomeTabHostActivity.class, StandIns.logIn(StandIns.EMAIL, StandIns.PASSWORD)).setup();
        StandIns.waitForDevices(home.get(), 10000);
        TextView name = home.get().findViewById(R.id.user_menu_user_name);
        StandIns.waitFor("the account's info", 10000,
                () -> "Demo".contentEquals(name.getText()) && "Demo".equals(DBUtils.getInstance().getUserName()));
        return home;
    }

    /** The data account as the cloud stand-in has it now. */
    static JsonObject account(StandIns standIns) {
        for (JsonElement e : JsonParser.parseString(standIns.cloud.state()).getAsJsonObject().getAsJsonArray("accounts")) {
            if (e.getAsJsonObject().get("email").getAsString().equals(StandIns.EMAIL)) return e.getAsJsonObject();
        }
        throw new AssertionError("no account " + StandIns.EMAIL);
    }

    /** The newest dialog of the activity's CircleDialog fragments, or null. */
    static View dialog(FragmentActivity activity) {
        ShadowLooper.idleMainLooper();
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag("circleDialog");
        if (!(f instanceof DialogFragment) || !f.isAdded()) return null;
        Dialog dialog = ((DialogFragment) f).getDialog();
        return dialog == null || !dialog.isShowing() ? null : dialog.getWindow().getDecorView();
    }

    /** Waits for a dialog that shows this text. */
    static View waitForDialog(FragmentActivity activity, String text) {
        StandIns.waitFor("a dialog saying \"" + text + "\"", 10000, () -> {
            View dialog = dialog(activity);
            return dialog != null && StandIns.withText(dialog, text) != null;
        });
        return dialog(activity);
    }

    /** Taps the button of the activity's dialog that says text. */
    static void answer(FragmentActivity activity, String text) {
        View dialog = dialog(activity);
        if (dialog == null || StandIns.withText(dialog, text) == null) throw new AssertionError("no dialog button " + text);
        StandIns.withText(dialog, text).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The text of the newest system dialog (the avatar's action sheet), tapped. */
    static void tapInLatestDialog(String text) {
        View item = StandIns.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        if (item == null) throw new AssertionError("no item " + text);
        item.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Lays the list out and taps the row at this adapter position. */
    static void tapRow(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        if (holder == null) throw new AssertionError("no row " + position);
        holder.itemView.performClick();
        ShadowLooper.idleMainLooper();
    }
}
