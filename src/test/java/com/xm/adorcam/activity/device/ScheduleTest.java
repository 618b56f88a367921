/*
 * Drives the schedule screens under Robolectric. The first test opens the schedule list with a
 * device serial and three mode names, then taps the title bar's add button. It opens the setting
 * screen from the intent that was started, picks a mode in a dialog, sets an end time with number
 * pickers and ticks Saturday, checking each shown value. The second test taps the middle of the
 * schedule table and checks which screen is started next.
 */
package com.xm.adorcam.activity.device;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.wuhenzhizao.titlebar.widget.CommonTitleBar;
import com.xm.adorcam.R;
import com.xm.adorcam.StandIns;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Schedule modes: the schedule, then a schedule's mode, times and days (the screen saves nothing). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ScheduleTest {

    /**
     * Collects every view of the given type under root into found, depth first with a parent
     * before its children, and returns that same list, so the first match in the tree sits at
     * index 0.
     */
    static <T extends View> List<T> all(View root, Class<T> type, List<T> found) {
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) all(((ViewGroup) root).getChildAt(i), type, found);
        }
        return found;
    }

    @Test
    public void f3AScheduleTakesAModeTimesAndDays() {
        // as the mode grid's schedule row starts it (ItemModelAdapter)
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScheduleActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("device_sn", "HB00000001");
        // The mode names go as string resource ids, in the order the mode dialog lists them.
        intent.putExtra("modeNamesArr", new int[]{R.string.tab_security_home, R.string.tab_security_away, R.string.tab_security_disarmed});
        ScheduleActivity schedule = StandIns.open(ScheduleActivity.class, intent);
        ((CommonTitleBar) schedule.findViewById(R.id.schedule_title_bar)).getRightCustomView().findViewById(R.id.title_bar_add_ib).performClick();
        // Opens the setting screen from the intent the add button made the schedule screen start,
        // with 2000 as the wait limit.
        ScheduleSettingActivity setting = StandIns.open(ScheduleSettingActivity.class, StandIns.nextStarted(schedule, 2000));

        setting.findViewById(R.id.select_mode_rl).performClick();
        // The mode list shows in a dialog, so it is read from the latest dialog's window and not
        // from the activity.
        Dialog modes = ShadowDialog.getLatestDialog();
        StandIns.waitFor("the modes", 2000, () -> StandIns.withText(modes.getWindow().getDecorView(), "Away") != null);
        ((View) StandIns.withText(modes.getWindow().getDecorView(), "Away").getParent()).performClick();
        assertEquals("Away", ((TextView) setting.findViewById(R.id.select_mode_tv)).getText().toString());

        setting.findViewById(R.id.schedule_setting_to_tv).performClick();
        View picker = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The time dialog's pickers in tree order: the first is the hour column and the second the
        // minutes, as the 22:30 check shows.
        List<NumberPicker> columns = all(picker, NumberPicker.class, new ArrayList<>());
        columns.get(0).setValue(22);
        columns.get(1).setValue(30);
        StandIns.withText(picker, setting.getString(R.string.dialog_confirm)).performClick();
        assertEquals("22:30", ((TextView) setting.findViewById(R.id.schedule_setting_to_tv)).getText().toString());

        ((CheckBox) setting.findViewById(R.id.schedule_setting_sat_cb)).performClick();
        assertEquals(true, ((CheckBox) setting.findViewById(R.id.schedule_setting_sat_cb)).isChecked());
    }

    @Test
    public void f3ATapOnTheScheduleOpensItsSettings() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScheduleActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("modeNamesArr", new int[]{R.string.tab_security_home, R.string.tab_security_away, R.string.tab_security_disarmed});
        ScheduleActivity schedule = StandIns.open(ScheduleActivity.class, intent);
        View table = schedule.findViewById(R.id.schedule_view);
        float x = table.getWidth() / 2f, y = table.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A down and an up at one point, 100 ms apart, make a tap and not a drag, and both carry
        // now as their down time.
        table.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        table.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, y, 0));
        // Passes only if the setting screen is the next activity started within the 2000 wait
        // limit.
        assertEquals(ScheduleSettingActivity.class.getName(), StandIns.nextStarted(schedule, 2000).getComponent().getClassName());
    }
}
