package com.xm.adorcam.activity.user;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.xm.adorcam.StandIns;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** What the account tests do on the screen: read and answer the dialogs a screen shows, tap a row. */
final class AccountUi {
    private AccountUi() {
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
            return dialog != null && find(dialog, text) != null;
        });
        return dialog(activity);
    }

    /** Taps the button of the activity's dialog that says text. */
    static void answer(FragmentActivity activity, String text) {
        View dialog = dialog(activity);
        if (dialog == null || find(dialog, text) == null) throw new AssertionError("no dialog button " + text);
        find(dialog, text).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The text of the newest system dialog (the avatar's action sheet), tapped. */
    static void tapInLatestDialog(String text) {
        View item = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        if (item == null) throw new AssertionError("no item " + text);
        item.performClick();
        ShadowLooper.idleMainLooper();
    }

    static TextView find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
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
