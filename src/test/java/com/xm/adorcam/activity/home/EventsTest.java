package com.xm.adorcam.activity.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.xm.adorcam.R;
import com.xm.adorcam.StandIns;
import com.xm.adorcam.utils.AppLog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class EventsTest {
    private StandIns standIns;

    @Before
    public void setUp() throws Exception {
        standIns = StandIns.start();
        AppLog.DEBUG = true;
        ShadowLog.stream = System.out;
    }

    @After
    public void tearDown() {
        standIns.stop();
    }

    static <T extends View> List<T> all(View root, Class<T> type, List<T> out) {
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) all(((ViewGroup) root).getChildAt(i), type, out);
        }
        return out;
    }

    static List<String> texts(View root) {
        return all(root, TextView.class, new ArrayList<>()).stream().map(t -> t.getText().toString()).collect(Collectors.toList());
    }

    /** Taps the button labelled text in the dialog shown last. */
    static void tapInDialog(String text) {
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        for (TextView button : all(dialog.getWindow().getDecorView(), TextView.class, new ArrayList<>())) {
            if (button.getText().toString().equals(text)) {
                button.performClick();
                return;
            }
        }
        throw new AssertionError("no " + text + " in " + texts(dialog.getWindow().getDecorView()));
    }

    /** Picks the day (month, day, year) on the events tab's date picker and waits for its first page. */
    static RecyclerView pickDay(View root, int year, int month, int day) {
        SwipeRefreshLayout refresh = root.findViewById(R.id.tab_events_refresh_layout);
        StandIns.waitFor("the first page", 5000, () -> !refresh.isRefreshing());
        root.findViewById(R.id.tab_events_select_date).performClick();
        List<NumberPicker> wheels = all(ShadowDialog.getLatestDialog().getWindow().getDecorView(), NumberPicker.class, new ArrayList<>());
        wheels.get(0).setValue(month - 1);
        wheels.get(1).setValue(day - 1);
        wheels.get(2).setValue(year - 1970);
        tapInDialog(root.getContext().getString(R.string.dialog_confirm));
        StandIns.waitFor("the day's events", 5000, () -> !refresh.isRefreshing());
        return root.findViewById(R.id.tab_events_recycler_view);
    }

    static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(String.join(" ", texts(list.getChildAt(i))).trim());
        return rows;
    }

    @Test
    public void e1() {
        HomeTabHostActivity home = StandIns.open(HomeTabHostActivity.class, StandIns.logIn(StandIns.EMAIL, StandIns.PASSWORD));
        home.getTabHost().getTabWidget().getChildAt(1).performClick();
        StandIns.waitFor("events tab", 5000, () -> home.findViewById(R.id.tab_events_refresh_layout) != null);
        RecyclerView list = pickDay(home.findViewById(R.id.tab_events_refresh_layout).getRootView(), 2024, 3, 5);
        System.out.println("rows " + rows(list));
        // the week of 5 March shows dots on the days with events (4 and 5 March), none on the others
        MaterialCalendarView calendar = home.findViewById(R.id.tab_events_weeks_calendarView);
        List<String> dotted = new ArrayList<>();
        for (TextView cell : all(calendar, TextView.class, new ArrayList<>())) {
            if (cell.getText() instanceof Spanned && ((Spanned) cell.getText()).getSpans(0, cell.length(), Object.class).length > 0) dotted.add(cell.getText().toString());
        }
        System.out.println("dotted " + dotted);

        // the camera filter: only the front door
        home.findViewById(R.id.tab_event_title_right_select).performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        GridView grid = popup.findViewById(R.id.tab_events_footer_grid);
        System.out.println("grid " + texts(grid));
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        popup.findViewById(R.id.tab_events_confirm).performClick();
        SwipeRefreshLayout refresh = home.findViewById(R.id.tab_events_refresh_layout);
        StandIns.waitFor("the front door's events", 5000, () -> !refresh.isRefreshing() && list.getChildCount() == 2);
        System.out.println("rows " + rows(list) + " chips " + texts(home.findViewById(R.id.tab_events_recycler_list)));

        // edit mode: choose the 09:00 clip and delete it through the selection bar
        home.findViewById(R.id.tab_event_title_right_edit).performClick();
        list.getChildAt(1).performClick();
        System.out.println("chosen " + ((TextView) home.findViewById(R.id.home_tab_select_num)).getText());
        home.findViewById(R.id.home_tab_select_delete).performClick();
        tapInDialog(home.getString(R.string.dialog_confirm));
        try { StandIns.waitFor("the delete", 3000, () -> list.getAdapter().getItemCount() == 1); } catch (AssertionError e) { System.out.println("STATE " + standIns.cloud.state()); throw e; }
        System.out.println("rows " + rows(list) + " " + standIns.cloud.state());
    }

    @Test
    public void paging() {
        long start = java.time.LocalDateTime.of(2024, 3, 6, 8, 0).atZone(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli();
        for (int i = 0; i < 25; i++) standIns.cloud.addEvent("CB00000002", "motion", start + i * 60000L, start + i * 60000L + 3000);
        HomeTabHostActivity home = StandIns.open(HomeTabHostActivity.class, StandIns.logIn(StandIns.EMAIL, StandIns.PASSWORD));
        home.getTabHost().getTabWidget().getChildAt(1).performClick();
        StandIns.waitFor("events tab", 5000, () -> home.findViewById(R.id.tab_events_refresh_layout) != null);
        RecyclerView list = pickDay(home.findViewById(R.id.tab_events_refresh_layout).getRootView(), 2024, 3, 6);
        System.out.println("count " + list.getAdapter().getItemCount());
        list.smoothScrollToPosition(list.getAdapter().getItemCount() - 1);
        long end = System.currentTimeMillis() + 5000;
        while (list.getAdapter().getItemCount() < 25 && System.currentTimeMillis() < end) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        }
        System.out.println("count " + list.getAdapter().getItemCount() + " " + rows(list));
    }

    /** Logs in, opens the events tab and picks 5 March 2024; returns the list. */
    static RecyclerView eventsOf5March(HomeTabHostActivity home) {
        home.getTabHost().getTabWidget().getChildAt(1).performClick();
        StandIns.waitFor("events tab", 5000, () -> home.findViewById(R.id.tab_events_refresh_layout) != null);
        RecyclerView list = pickDay(home.findViewById(R.id.tab_events_refresh_layout).getRootView(), 2024, 3, 5);
        StandIns.waitFor("its rows", 5000, () -> list.getChildCount() == list.getAdapter().getItemCount());
        return list;
    }

    static com.xm.adorcam.activity.view.play.VideoPlayFragment page(androidx.fragment.app.FragmentActivity player, long eventId) {
        for (androidx.fragment.app.Fragment f : player.getSupportFragmentManager().getFragments()) {
            if (f instanceof com.xm.adorcam.activity.view.play.VideoPlayFragment
                    && ((com.xm.adorcam.activity.view.play.VideoPlayFragment) f).getEventItem().getEventId() == eventId) {
                return (com.xm.adorcam.activity.view.play.VideoPlayFragment) f;
            }
        }
        throw new AssertionError("no page for event " + eventId);
    }

    @Test
    public void e3() {
        HomeTabHostActivity home = StandIns.open(HomeTabHostActivity.class, StandIns.logIn(StandIns.EMAIL, StandIns.PASSWORD));
        RecyclerView list = eventsOf5March(home);
        list.getChildAt(2).performClick();
        com.xm.adorcam.activity.view.play.VideoPlayActivity player = StandIns.open(com.xm.adorcam.activity.view.play.VideoPlayActivity.class, StandIns.nextStarted(home, 3000));
        View page = page(player, 504).getView();
        java.io.File mp4 = com.xm.adorcam.utils.FileUtils.getCacheDirectory(player, android.os.Environment.DIRECTORY_MOVIES, "504.mp4");
        StandIns.waitFor("the clip", 10000, () -> page.findViewById(R.id.fragment_video_play_video_view).getVisibility() == View.VISIBLE);
        System.out.println("mp4 " + mp4 + " " + mp4.length() + " name " + ((TextView) page.findViewById(R.id.fragment_video_play_name_tv)).getText());
        player.findViewById(R.id.activity_video_play_delete_ll).performClick();
        tapInDialog(player.getString(R.string.dialog_confirm));
        androidx.viewpager2.widget.ViewPager2 pager = player.findViewById(R.id.activity_video_play_view_pager);
        StandIns.waitFor("the delete", 5000, () -> pager.getAdapter().getItemCount() == 2);
        System.out.println("records " + standIns.cameras.camera("XMSA-000001-HBASE").records);
        ((com.wuhenzhizao.titlebar.widget.CommonTitleBar) player.findViewById(R.id.activity_video_play_title_bar)).getLeftImageButton().performClick();
        System.out.println("finishing " + player.isFinishing() + " sticky " + org.greenrobot.eventbus.EventBus.getDefault().getStickyEvent(com.xm.adorcam.entity.bus.ABusBase.class) + " reg " + org.greenrobot.eventbus.EventBus.getDefault().hasSubscriberForEvent(com.xm.adorcam.entity.bus.ABusBase.class));
        StandIns.waitFor("the row gone", 3000, () -> list.getAdapter().getItemCount() == 2);
        System.out.println("rows " + rows(list));
    }

    /** Home with the account's devices, as the app shows it after logging in. */
    static HomeTabHostActivity home() {
        HomeTabHostActivity home = StandIns.open(HomeTabHostActivity.class, StandIns.logIn(StandIns.EMAIL, StandIns.PASSWORD));
        StandIns.waitFor("the devices", 5000, () -> com.xm.adorcam.utils.DBUtils.getInstance().getCameraList().size() == 2);
        return home;
    }

    static FragmentSettingActivity cameraEvents(String sn) {
        // what the live view's "event history" starts
        android.content.Intent intent = new android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(), FragmentSettingActivity.class);
        intent.putExtra("intent", 3);
        intent.putExtra("device_sn", sn);
        return StandIns.open(FragmentSettingActivity.class, intent);
    }

    @Test
    public void e2() {
        home();
        FragmentSettingActivity events = cameraEvents("CB00000002");
        StandIns.waitFor("x", 2000, () -> events.findViewById(R.id.tab_events_refresh_layout) != null);
        RecyclerView list = pickDay(events.findViewById(R.id.tab_events_refresh_layout).getRootView(), 2024, 3, 5);
        StandIns.waitFor("its rows", 5000, () -> list.getChildCount() == list.getAdapter().getItemCount());
        System.out.println("rows " + rows(list) + " chips " + texts(events.findViewById(R.id.tab_events_recycler_list)));
    }

    @Test
    public void photo() {
        home();
        FragmentSettingActivity events = cameraEvents("CD00000003");
        StandIns.waitFor("x", 2000, () -> events.findViewById(R.id.tab_events_refresh_layout) != null);
        RecyclerView list = pickDay(events.findViewById(R.id.tab_events_refresh_layout).getRootView(), 2024, 3, 5);
        StandIns.waitFor("its rows", 5000, () -> list.getChildCount() == list.getAdapter().getItemCount());
        System.out.println("rows " + rows(list));
        list.getChildAt(0).performClick();
        com.xm.adorcam.activity.view.play.VideoPlayActivity player = StandIns.open(com.xm.adorcam.activity.view.play.VideoPlayActivity.class, StandIns.nextStarted(events, 3000));
        View page = page(player, 503).getView();
        System.out.println("bar " + page.findViewById(R.id.fragment_video_play_action_bar_cl).getVisibility() + " iv " + page.findViewById(R.id.fragment_video_play_iv).getVisibility());
        player.findViewById(R.id.activity_video_play_share_ll).performClick();
        java.io.File jpg = com.xm.adorcam.utils.FileUtils.getCacheDirectory(player, android.os.Environment.DIRECTORY_PICTURES, "503.jpg");
        android.content.Intent[] chooser = new android.content.Intent[1];
        StandIns.waitFor("the share chooser", 5000, () -> (chooser[0] = org.robolectric.Shadows.shadowOf(player).getNextStartedActivity()) != null);
        System.out.println("share " + chooser[0] + " " + chooser[0].getParcelableExtra(android.content.Intent.EXTRA_INTENT, android.content.Intent.class).getExtras().get(android.content.Intent.EXTRA_STREAM) + " " + jpg.length());
        player.findViewById(R.id.activity_video_play_delete_ll).performClick();
        tapInDialog(player.getString(R.string.dialog_confirm));
        StandIns.waitFor("the player closed", 5000, player::isFinishing);
        StandIns.waitFor("the row gone", 3000, () -> list.getAdapter().getItemCount() == 0);
        System.out.println("rows " + rows(list));
    }
}
