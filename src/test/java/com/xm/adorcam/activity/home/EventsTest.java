/*
 * Robolectric tests that drive the home screen's events tab, one camera's event list, the video
 * player and the SD-card timeline screen against the servers and cameras that StandIns starts
 * before each test and stops after it. A test logs in with home, reaches a screen through
 * eventsTab, cameraEvents or deviceEvents, and picks a day in the date-picker dialog with pickDay.
 * It then reads each visible list row as the joined texts of its views and checks them against the
 * cloud's JSON state and the camera's record list. Every wait is a StandIns.waitFor poll on view
 * or data state, so a helper only works once the screen it searches exists. Dialogs are found
 * through ShadowDialog and their buttons are tapped by their visible text.
 */
package com.xm.adorcam.activity.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager2.widget.ViewPager2;

import com.google.gson.JsonObject;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.wuhenzhizao.titlebar.widget.CommonTitleBar;
import com.xm.adorcam.BackStack;
import com.xm.adorcam.R;
import com.xm.adorcam.StandIns;
import com.xm.adorcam.activity.view.play.VideoPlayActivity;
import com.xm.adorcam.activity.view.play.VideoPlayFragment;
import com.xm.adorcam.utils.DBUtils;
import com.xm.adorcam.utils.FileUtils;
import com.xm.adorcam.views.TimeRuleView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import standin.camera.CameraStandIn;

/**
 * Events by date across cameras, one camera's events, playing, sharing and deleting an event, and SD-card
 * recordings on a timeline, from home, against the stand-ins; and the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {
    /**
     * Key passed to standIns.cameras.camera to reach the records of the camera whose card holds
     * the front door's clips; e3 checks that a deleted clip's file leaves these records.
     */
    private static final String BASE = "XMSA-000001-HBASE";
    /**
     * Key for the garden camera's records, used by the timeline tests to look up recording times
     * and to take the card away.
     */
    private static final String GARDEN = "XMSA-000003-CAMDD";
    /** the row of the data's photo event (503), taken at its start_time */
    private static final String PHOTO = "Garden Photo " + java.time.Instant.ofEpochMilli(1709641800000L).atZone(ZoneId.systemDefault())
            .format(DateTimeFormatter.ofPattern("HH:mm:ss"));
    /**
     * Replaced for every test by setUp, and replaced again by withGardenClips, so a test must
     * fetch standIns.cameras or standIns.cloud only after any such call.
     */
    private StandIns standIns;

    @Before
    public void setUp() throws Exception {
        // Starting afresh before each test means events deleted or added by addEvent in one test
        // never reach the next.
        standIns = StandIns.start();
    }

    @After
    public void tearDown() {
        standIns.stop();
    }

    @Test
    public void e1EventsOfAChosenDayAndCamerasAreListedAndDeleted() {
        HomeTabHostActivity home = home(StandIns.EMAIL, StandIns.PASSWORD);
        View tab = eventsTab(home);
        RecyclerView list = pickDay(tab, 2024, 3, 5);
        // Rows run from the latest start to the earliest, which is why the 10:00 clip comes before
        // the 09:00 one.
        assertEquals(Arrays.asList(PHOTO, "00:15 Front door Video Clip 10:00:00",
                "00:03 Front door Video Clip 09:00:00"), rows(list));
        // the week of 5 March: a dot on each day that has events
        assertEquals(Arrays.asList("4", "5"), dotted(home.findViewById(R.id.tab_events_weeks_calendarView)));

        // only the front door's events
        home.findViewById(R.id.tab_event_title_right_select).performClick();
        // The camera-choice popup that the select button has just shown.
        Dialog popup = ShadowDialog.getLatestDialog();
        GridView grid = popup.findViewById(R.id.tab_events_footer_grid);
        // Grid position 1 is the front door here; anEmptyCameraFilterMeansAllCameras picks the
        // garden at position 0.
        grid.performItemClick(null, 1, 1);
        popup.findViewById(R.id.tab_events_confirm).performClick();
        // Waits for a reload that lays out exactly two rows, so no row of the unfiltered list can
        // still be counted.
        list = refreshed(tab, 2);
        assertEquals(Arrays.asList("00:15 Front door Video Clip 10:00:00", "00:03 Front door Video Clip 09:00:00"), rows(list));
        // One chip per chosen camera appears in the chip list above the events.
        assertEquals(Arrays.asList("Front door"), texts(home.findViewById(R.id.tab_events_recycler_list)));

        // edit mode: choose the 09:00 clip and delete it from the selection bar
        home.findViewById(R.id.tab_event_title_right_edit).performClick();
        assertEquals(View.VISIBLE, home.findViewById(R.id.home_tab_delete).getVisibility());
        // Index 1 of the filtered list is the 09:00 clip, event 504, which is what the cloud check
        // below relies on.
        list.getChildAt(1).performClick();
        assertEquals(home.getString(R.string.chosen) + " 1", ((TextView) home.findViewById(R.id.home_tab_select_num)).getText().toString());
        home.findViewById(R.id.home_tab_select_delete).performClick();
        answer(home.getString(R.string.dialog_event_play_delete_file), home.getString(R.string.dialog_confirm));
        // A final copy for the lambda, since list was reassigned above and cannot be captured.
        RecyclerView shown = list;
        // The adapter drops from two items to one once the delete has finished.
        StandIns.waitFor("the delete", 5000, () -> shown.getAdapter().getItemCount() == 1);
        // The cloud's state is JSON text, so the missing id string shows the delete reached the
        // server and did not only change the list.
        assertFalse(standIns.cloud.state().contains("\"event_id\":504"));
    }

    @Test
    public void pagesFollowTheLastEventsStartTime() {
        // Eight o'clock on 6 March in the zone the app also uses to build its day range.
        long eight = LocalDateTime.of(2024, 3, 6, 8, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        // Twenty-five three-second motion events, one minute apart, from 08:00 to 08:24.
        for (int i = 0; i < 25; i++) standIns.cloud.addEvent("CB00000002", "motion", eight + i * 60000L, eight + i * 60000L + 3000);
        HomeTabHostActivity home = home(StandIns.EMAIL, StandIns.PASSWORD);
        RecyclerView list = pickDay(eventsTab(home), 2024, 3, 6);
        // A single page holds 20 events, so the first load stops at the 08:05 event and leaves
        // five behind.
        assertEquals(20, list.getAdapter().getItemCount());
        // scrolling to the end loads the next page, from the last event's start on
        list.smoothScrollToPosition(19);
        long end = System.currentTimeMillis() + 5000;
        // Advances the paused main looper in 50 ms steps for up to five real seconds, so the
        // scroll and the load it triggers can run.
        while (list.getAdapter().getItemCount() < 25 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertEquals(25, list.getAdapter().getItemCount());
        list.scrollToPosition(24);
        // The second page is 08:04 down to 08:00, so the last row ends with 08:00:00 only if
        // paging continued from the 08:05 start and neither skipped nor repeated an event.
        StandIns.waitFor("the last row", 3000, () -> rows(list).get(rows(list).size() - 1).endsWith("08:00:00"));
    }

    @Test
    public void anEmptyCameraFilterMeansAllCameras() {
        HomeTabHostActivity home = home(StandIns.EMAIL, StandIns.PASSWORD);
        View tab = eventsTab(home);
        pickDay(tab, 2024, 3, 5);
        // only the garden camera
        home.findViewById(R.id.tab_event_title_right_select).performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        ((GridView) popup.findViewById(R.id.tab_events_footer_grid)).performItemClick(null, 0, 0);
        popup.findViewById(R.id.tab_events_confirm).performClick();
        // With only the garden camera chosen, only the photo event is left.
        assertEquals(Arrays.asList(PHOTO), rows(refreshed(tab, 1)));
        // closing its chip leaves no camera chosen: every camera's events again
        RecyclerView chips = home.findViewById(R.id.tab_events_recycler_list);
        StandIns.waitFor("the chip", 3000, () -> chips.getChildCount() == 1);
        chips.getChildAt(0).findViewById(R.id.event_grid_close_iv).performClick();
        // All three events of 5 March are back once the chip's close button clears the selection.
        assertEquals(3, rows(refreshed(tab, 3)).size());
        StandIns.waitFor("no chips", 3000, () -> chips.getChildCount() == 0);
    }

    @Test
    public void aGuestCanNeitherChooseNorDeleteASharedCamerasEvents() throws Exception {
        // the data's invitation (the garden camera, share level 3) waits for the data's guest@example.com
        HomeTabHostActivity home = StandIns.open(HomeTabHostActivity.class, StandIns.logIn("guest@example.com", "guest1234"));
        // Accepting the invitation gives the guest its one shared camera.
        answer(home.getString(R.string.dialog_invite_message), home.getString(R.string.dialog_confirm));
        // Waits for one camera, unlike home, which waits for the owner's two.
        StandIns.waitFor("the shared camera", 5000, () -> DBUtils.getInstance().getCameraList().size() == 1);
        RecyclerView list = pickDay(eventsTab(home), 2024, 3, 5);
        assertEquals(Arrays.asList(PHOTO), rows(list));

        // edit mode: select-all skips it; chosen by a tap, the delete still leaves it out
        home.findViewById(R.id.tab_event_title_right_edit).performClick();
        ((CommonTitleBar) home.findViewById(R.id.tab_events_title_edit)).getRightTextView().performClick();
        TextView chosen = home.findViewById(R.id.home_tab_select_num);
        // Select-all left the shared camera's event out, so the count stays 0.
        assertEquals(home.getString(R.string.chosen) + " 0", chosen.getText().toString());
        list.getChildAt(0).performClick();
        home.findViewById(R.id.home_tab_select_delete).performClick();
        // Lets any dialog posted by the delete tap appear before asks checks for it.
        ShadowLooper.idleMainLooper();
        assertFalse(asks(home.getString(R.string.dialog_event_play_delete_file)));

        // nor from the player
        for (TextView cancel : all(home.findViewById(R.id.tab_events_title_edit), TextView.class, new ArrayList<>())) {
            if (cancel.getText().toString().equals(home.getString(R.string.dialog_cancel))) cancel.performClick();
        }
        list.getChildAt(0).performClick();
        // nextStarted returns the intent the row tap started, and StandIns.open builds the player
        // from it.
        VideoPlayActivity player = StandIns.open(VideoPlayActivity.class, StandIns.nextStarted(home, 3000));
        player.findViewById(R.id.activity_video_play_delete_ll).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(asks(home.getString(R.string.dialog_event_play_delete_photo)));
        // Gives any background delete request time to reach the cloud before the check that event
        // 503 is still there.
        Thread.sleep(300);
        assertTrue(standIns.cloud.state().contains("\"event_id\":503"));
    }

    @Test
    public void e2OneCamerasEventsFromTheLiveView() {
        home(StandIns.EMAIL, StandIns.PASSWORD);
        // The same screen the live view opens, showing only camera CB00000002.
        FragmentSettingActivity events = cameraEvents("CB00000002");
        // pickDay takes any view of the screen and searches from its root view.
        RecyclerView list = pickDay(events.findViewById(R.id.tab_events_refresh_layout), 2024, 3, 5);
        assertEquals(Arrays.asList("00:15 Front door Video Clip 10:00:00", "00:03 Front door Video Clip 09:00:00"), rows(list));
        assertEquals(Arrays.asList("Front door"), texts(events.findViewById(R.id.tab_events_recycler_list)));
    }

    @Test
    public void oneCamerasNextDayIsListedWhateverTheDayShownBefore() {
        // A third event on this camera, at noon on 6 March.
        long noon = LocalDateTime.of(2024, 3, 6, 12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        standIns.cloud.addEvent("CB00000002", "motion", noon, noon + 3000);
        home(StandIns.EMAIL, StandIns.PASSWORD);
        View events = cameraEvents("CB00000002").findViewById(R.id.tab_events_refresh_layout);
        // On this camera, 5 March has only the two front-door clips.
        assertEquals(2, rows(pickDay(events, 2024, 3, 5)).size());
        // the day after: its events, though they start after the last one of the day shown before
        List<String> next = rows(pickDay(events, 2024, 3, 6));
        assertEquals(1, next.size());
        assertTrue(next.toString(), next.get(0).endsWith("12:00:00"));
    }

    @Test
    public void e3AClipIsFetchedFromTheCardPlayedAndDeleted() {
        HomeTabHostActivity home = home(StandIns.EMAIL, StandIns.PASSWORD);
        RecyclerView list = pickDay(eventsTab(home), 2024, 3, 5);
        // Index 2 is the 09:00 clip, event 504, the oldest row of the day.
        list.getChildAt(2).performClick();
        VideoPlayActivity player = StandIns.open(VideoPlayActivity.class, StandIns.nextStarted(home, 3000));
        // The pager page that belongs to event 504, found among the player's fragments.
        View page = page(player, 504).getView();
        // The cache file the clip is written to, which must be non-empty once the video view
        // shows.
        File mp4 = FileUtils.getCacheDirectory(player, Environment.DIRECTORY_MOVIES, "504.mp4");
        // the camera plays 090000.mp4 of 5 March into the MP4 cache, which then plays
        StandIns.waitFor("the clip", 10000, () -> page.findViewById(R.id.fragment_video_play_video_view).getVisibility() == View.VISIBLE);
        assertTrue(mp4.length() > 0);
        // A clip shows its video view, so the photo image view stays hidden.
        assertEquals(View.GONE, page.findViewById(R.id.fragment_video_play_iv).getVisibility());
        assertEquals("Front door", ((TextView) page.findViewById(R.id.fragment_video_play_name_tv)).getText().toString());

        // the delete button's icon stands out from the white bar; deleted from the card, then from the cloud; back in
        // the list, its row is gone
        ViewGroup delete = player.findViewById(R.id.activity_video_play_delete_ll);
        // The centre pixel of the delete icon must be opaque and darker than half luminance to
        // show against the white bar.
        Bitmap icon = ((BitmapDrawable) ((ImageView) delete.getChildAt(0)).getDrawable()).getBitmap();
        int centre = icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2);
        assertTrue(Color.alpha(centre) == 255 && Color.luminance(centre) < 0.5f);
        delete.performClick();
        answer(player.getString(R.string.dialog_event_play_delete_clip), player.getString(R.string.dialog_confirm));
        ViewPager2 pager = player.findViewById(R.id.activity_video_play_view_pager);
        // The pager drops from three pages to two once the clip is deleted.
        StandIns.waitFor("the delete", 5000, () -> pager.getAdapter().getItemCount() == 2);
        assertFalse(standIns.cloud.state().contains("\"event_id\":504"));
        // files lists the camera's records as "date file", so this is the 09:00 recording of 5
        // March.
        assertFalse(files(standIns.cameras.camera(BASE)).contains("20240305 090000.mp4"));
        ((CommonTitleBar) player.findViewById(R.id.activity_video_play_title_bar)).getLeftImageButton().performClick();
        // The list, which was not on screen during the delete, still loses the row, going from
        // three to two.
        StandIns.waitFor("the row gone", 3000, () -> list.getAdapter().getItemCount() == 2);
    }

    @Test
    public void anEventDeletedInThePlayerLeavesTheListAlsoWhenTheBackKeyClosesIt() {
        HomeTabHostActivity home = home(StandIns.EMAIL, StandIns.PASSWORD);
        RecyclerView list = pickDay(eventsTab(home), 2024, 3, 5);
        // Row 0 is the photo event, so the photo delete prompt is the one that must appear.
        list.getChildAt(0).performClick();
        VideoPlayActivity player = StandIns.open(VideoPlayActivity.class, StandIns.nextStarted(home, 3000));
        player.findViewById(R.id.activity_video_play_delete_ll).performClick();
        answer(player.getString(R.string.dialog_event_play_delete_photo), player.getString(R.string.dialog_confirm));
        ViewPager2 pager = player.findViewById(R.id.activity_video_play_view_pager);
        StandIns.waitFor("the delete", 5000, () -> pager.getAdapter().getItemCount() == 2);
        // The back key takes the other exit from the player, which must update the list the same
        // way as the title bar.
        player.onBackPressed();
        StandIns.waitFor("the row gone", 3000, () -> list.getAdapter().getItemCount() == 2);
    }

    @Test
    public void aPhotoEventShowsItsPictureIsSharedAndDeletedOnTheCloudOnly() {
        home(StandIns.EMAIL, StandIns.PASSWORD);
        FragmentSettingActivity events = cameraEvents("CD00000003");
        RecyclerView list = pickDay(events.findViewById(R.id.tab_events_refresh_layout), 2024, 3, 5);
        assertEquals(Arrays.asList(PHOTO), rows(list));
        list.getChildAt(0).performClick();
        VideoPlayActivity player = StandIns.open(VideoPlayActivity.class, StandIns.nextStarted(events, 3000));
        View page = page(player, 503).getView();
        // A photo hides the video action bar and shows its picture instead.
        assertEquals(View.GONE, page.findViewById(R.id.fragment_video_play_action_bar_cl).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.fragment_video_play_iv).getVisibility());

        // share: the picture is fetched from thumb_url and offered through the file provider
        player.findViewById(R.id.activity_video_play_share_ll).performClick();
        Intent[] chooser = new Intent[1];
        // Polls for the started chooser and keeps it in the array, because a lambda cannot assign
        // a local variable.
        StandIns.waitFor("the share chooser", 5000, () -> (chooser[0] = shadowOf(player).getNextStartedActivity()) != null);
        // The chooser carries the actual send intent as its EXTRA_INTENT.
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        // The picture is offered through the app's file provider from the Pictures cache, named
        // after the event id.
        assertEquals("content://com.xm.adorcam.fileProvider/files/Pictures/503.jpg", String.valueOf(send.getExtras().get(Intent.EXTRA_STREAM)));
        assertTrue(FileUtils.getCacheDirectory(player, Environment.DIRECTORY_PICTURES, "503.jpg").length() > 0);

        // delete: the last event closes the player, and its row goes
        player.findViewById(R.id.activity_video_play_delete_ll).performClick();
        answer(player.getString(R.string.dialog_event_play_delete_photo), player.getString(R.string.dialog_confirm));
        // Deleting the only event on the pager finishes the player.
        StandIns.waitFor("the player closed", 5000, player::isFinishing);
        assertFalse(standIns.cloud.state().contains("\"event_id\":503"));
        // The camera's list goes from one row to none.
        StandIns.waitFor("the row gone", 3000, () -> list.getAdapter().getItemCount() == 0);
    }

    @Test
    public void aClipMissingFromTheCardOffersTheCardsRecordings() {
        CameraStandIn.Camera base = standIns.cameras.camera(BASE);
        // The records are read and changed under their own lock, the same lock clock and files
        // take.
        synchronized (base.records) {
            // Removes the 10:00 clip's recording, so the camera cannot find the file of row 1.
            base.records.removeIf(r -> r.optString("file").equals("100000.mp4"));
        }
        HomeTabHostActivity home = home(StandIns.EMAIL, StandIns.PASSWORD);
        RecyclerView list = pickDay(eventsTab(home), 2024, 3, 5);
        // Row 1 is the 10:00 clip whose recording was just removed.
        list.getChildAt(1).performClick();
        VideoPlayActivity player = StandIns.open(VideoPlayActivity.class, StandIns.nextStarted(home, 3000));
        // the camera answers errno 12
        answer(player.getString(R.string.play_video_file_may_be_missing), player.getString(R.string.dialog_confirm));
        // Confirming the prompt opens the card's recordings for the event's camera and closes the
        // player.
        Intent sd = StandIns.nextStarted(player, 3000);
        assertEquals(FragmentSettingActivity.class.getName(), sd.getComponent().getClassName());
        // Extra "intent" 2 selects the card-recordings screen, while cameraEvents uses 3 for one
        // camera's event list.
        assertEquals(2, sd.getIntExtra("intent", 0));
        assertEquals("CB00000002", sd.getStringExtra("device_sn"));
        assertTrue(player.isFinishing());
    }

    @Test
    public void e4TheCardsRecordingsOfADayPlayOnTheTimeline() throws IOException {
        // Restarts the StandIns with clips today and yesterday, so the card has recordings
        // relative to the real date.
        withGardenClips();
        HomeTabHostActivity home = home(StandIns.EMAIL, StandIns.PASSWORD);
        FragmentSettingActivity sd = StandIns.open(FragmentSettingActivity.class, deviceEvents(home, "Garden"));
        CameraStandIn.Camera garden = standIns.cameras.camera(GARDEN);
        TextView time = sd.findViewById(R.id.f_event_play_video_time);
        MaterialCalendarView calendar = sd.findViewById(R.id.f_events_play_weeks_calendarView);
        LocalDate today = LocalDate.now();
        // today's recordings (08:00, 12:30) are on the timeline; the last one plays
        String lastOfToday = clock(garden, today, "123000.mp4");
        // The last recording of the day is the one that starts playing.
        StandIns.waitFor("today's last recording", 5000, () -> time.getText().toString().equals(lastOfToday));
        assertEquals(View.VISIBLE, sd.findViewById(R.id.f_event_play_video_data).getVisibility());
        assertTrue(dotted(calendar).contains(String.valueOf(today.getDayOfMonth())));
        // dragging the ruler back onto the 08:00 recording plays it
        TimeRuleView ruler = sd.findViewById(R.id.f_event_play_video_rule);
        String firstOfToday = clock(garden, today, "080000.mp4");
        long t = SystemClock.uptimeMillis();
        // The touch starts at (10, 10); the move below shifts it right by dx.
        ruler.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // the touch stops the playback, whose frames move the ruler on their own thread: measured once they have stopped
        HomeUi.idle(300);
        // The ruler spans 86400 seconds across its width, and the -1 lands one second after the
        // recording's start, inside it. For example, with a width of 1080, a current time of 45005
        // s and a start of 28800 s, dx = 16204 * 1080 / 86400 ≈ 202.6 px.
        float dx = (ruler.getCurrentTime() - seconds(firstOfToday) - 1) * ruler.getWidth() / 86400f;
        ruler.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10 + dx, 10, 0));
        ruler.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 10 + dx, 10, 0));
        // Lets the ruler's settle and the playback request posted after the release run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        StandIns.waitFor("today's first recording", 5000, () -> time.getText().toString().equals(firstOfToday));
        // yesterday's one recording
        tapDay(calendar, today.minusDays(1));
        String yesterdays = clock(garden, today.minusDays(1), "180000.mp4");
        StandIns.waitFor("yesterday's recording", 5000, () -> time.getText().toString().equals(yesterdays));
    }

    @Test
    public void aDayWithoutRecordingsShowsNoneAndACameraWithoutCardOffersToLeave() throws IOException {
        withGardenClips();
        HomeTabHostActivity home = home(StandIns.EMAIL, StandIns.PASSWORD);
        FragmentSettingActivity sd = StandIns.open(FragmentSettingActivity.class, deviceEvents(home, "Garden"));
        TextView time = sd.findViewById(R.id.f_event_play_video_time);
        MaterialCalendarView calendar = sd.findViewById(R.id.f_events_play_weeks_calendarView);
        // Non-empty clock text means today's recordings have loaded, so the later day tap cannot
        // be overtaken by that first load.
        StandIns.waitFor("today's recordings", 5000, () -> !time.getText().toString().isEmpty());
        // The Wednesday of last week lies 5 to 11 days back, so it never holds any of the clips
        // from today or yesterday.
        LocalDate empty = LocalDate.now().minusWeeks(1).with(DayOfWeek.WEDNESDAY);
        tapDay(calendar, empty);
        StandIns.waitFor("no recordings", 5000, () -> sd.findViewById(R.id.f_event_play_video_no).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, sd.findViewById(R.id.f_event_play_video_data).getVisibility());

        // The garden camera now reports no card, so the next day picked brings up the no-card
        // prompt.
        standIns.cameras.camera(GARDEN).sdCard = false;
        tapDay(calendar, empty.plusDays(1));
        answer(sd.getString(R.string.not_tf_card_data), sd.getString(R.string.dialog_confirm));
        // Confirming that prompt closes the screen.
        assertTrue(sd.isFinishing());
    }

    // ------------------------------------------------------------------ helpers

    /** The stand-ins again, from the data with the Garden camera's clips of today at 08:00 and 12:30 and of yesterday
     *  at 18:00: its events, and so its card's recordings. */
    private void withGardenClips() throws IOException {
        // The running StandIns are stopped before new ones start with the changed data.
        standIns.stop();
        standIns = StandIns.start(BackStack.data(data -> {
            LocalDate today = LocalDate.now();
            // Event ids 601, 602 and 603, one for each start time in the array.
            int id = 601;
            for (LocalDateTime start : new LocalDateTime[]{today.atTime(8, 0), today.atTime(12, 30), today.minusDays(1).atTime(18, 0)}) {
                long ms = start.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
                JsonObject clip = new JsonObject();
                clip.addProperty("event_id", id++);
                clip.addProperty("camera_sn", "CD00000003");
                clip.addProperty("event_type", "motion");
                // file_date like "20240305" and file_name like "080000.mp4", the same form clock
                // looks up in the camera's records.
                clip.addProperty("file_date", start.format(DateTimeFormatter.BASIC_ISO_DATE));
                clip.addProperty("file_name", start.format(DateTimeFormatter.ofPattern("HHmmss")) + ".mp4");
                clip.addProperty("start_time", ms);
                clip.addProperty("end_time", ms + 3000);
                // total_time is a string of seconds, matching the 3000 ms between start and end.
                clip.addProperty("total_time", "3");
                data.getAsJsonArray("events").add(clip);
            }
        }));
    }

    /** Logs in; returns home once it holds the account's cameras. */
    static HomeTabHostActivity home(String email, String password) {
        HomeTabHostActivity home = StandIns.open(HomeTabHostActivity.class, StandIns.logIn(email, password));
        // The owner's data holds two cameras, so the screen is not returned before both are in the
        // local database.
        StandIns.waitFor("the cameras", 5000, () -> DBUtils.getInstance().getCameraList().size() == 2);
        return home;
    }

    /** Taps the events tab; returns its content. */
    static View eventsTab(HomeTabHostActivity home) {
        // Tab index 1 is the events tab.
        home.getTabHost().getTabWidget().getChildAt(1).performClick();
        StandIns.waitFor("the events tab", 5000, () -> home.findViewById(R.id.tab_events_refresh_layout) != null);
        // Returns the root view so later lookups search the whole window.
        return home.findViewById(R.id.tab_events_refresh_layout).getRootView();
    }

    /** What the live view's "event history" opens. */
    static FragmentSettingActivity cameraEvents(String sn) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FragmentSettingActivity.class);
        // Extra "intent" 3 opens one camera's event list, the same screen the live view opens.
        intent.putExtra("intent", 3);
        intent.putExtra("device_sn", sn);
        FragmentSettingActivity activity = StandIns.open(FragmentSettingActivity.class, intent);
        StandIns.waitFor("the camera's events", 3000, () -> activity.findViewById(R.id.tab_events_refresh_layout) != null);
        return activity;
    }

    /** Taps the event icon of the device row named name; returns the intent it starts. */
    static Intent deviceEvents(HomeTabHostActivity home, String name) {
        RecyclerView devices = home.findViewById(R.id.tab_devices_recycler_view);
        // Waits until a row containing the name is laid out, because device rows appear only after
        // the device list loads.
        StandIns.waitFor("the " + name + " row", 5000, () -> {
            for (int i = 0; i < devices.getChildCount(); i++) if (texts(devices.getChildAt(i)).contains(name)) return true;
            return false;
        });
        for (int i = 0; i < devices.getChildCount(); i++) {
            // Clicks the event icon of every row whose texts include the name, so a name shared by
            // two rows would start two activities.
            if (texts(devices.getChildAt(i)).contains(name)) devices.getChildAt(i).findViewById(R.id.a_device_camera_event).performClick();
        }
        return StandIns.nextStarted(home, 3000);
    }

    /** Picks the day on the date picker; returns the list once the day's first page is shown. */
    static RecyclerView pickDay(View screen, int year, int month, int day) {
        SwipeRefreshLayout refresh = screen.getRootView().findViewById(R.id.tab_events_refresh_layout);
        // Waits until the first load has finished, so that load cannot overwrite the day picked
        // next.
        StandIns.waitFor("the first page", 5000, () -> !refresh.isRefreshing());
        screen.getRootView().findViewById(R.id.tab_events_select_date).performClick();
        View picker = dialog(root -> !all(root, NumberPicker.class, new ArrayList<>()).isEmpty());
        List<NumberPicker> wheels = all(picker, NumberPicker.class, new ArrayList<>());
        // The wheels are month, day, year, and all zero-based: 5 March 2024 sets 2, 4 and 54, as
        // the year wheel starts at 1970.
        wheels.get(0).setValue(month - 1);
        wheels.get(1).setValue(day - 1);
        wheels.get(2).setValue(year - 1970);
        tap(picker, screen.getContext().getString(R.string.dialog_confirm));
        RecyclerView list = screen.getRootView().findViewById(R.id.tab_events_recycler_view);
        // Waits until the reload, the pending adapter changes and the layout are all done, so the
        // children show the picked day.
        StandIns.waitFor("the day's events", 5000, () -> !refresh.isRefreshing() && !list.hasPendingAdapterUpdates() && !list.isLayoutRequested());
        return list;
    }

    /** The list once a reload has shown rows rows. */
    static RecyclerView refreshed(View screen, int rows) {
        SwipeRefreshLayout refresh = screen.getRootView().findViewById(R.id.tab_events_refresh_layout);
        RecyclerView list = screen.getRootView().findViewById(R.id.tab_events_recycler_view);
        // The child count and the item count must both match, so rows left over from before the
        // reload cannot pass.
        StandIns.waitFor(rows + " rows", 5000, () -> !refresh.isRefreshing() && list.getChildCount() == rows
                && list.getAdapter().getItemCount() == rows);
        return list;
    }

    static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        // Reads only laid-out children, so rows scrolled off screen are not included; each row's
        // texts are joined with spaces and trimmed.
        for (int i = 0; i < list.getChildCount(); i++) rows.add(String.join(" ", texts(list.getChildAt(i))).trim());
        return rows;
    }

    /** The day numbers of the calendar page that carry a decorator's span. */
    static List<String> dotted(MaterialCalendarView calendar) {
        List<String> days = new ArrayList<>();
        for (TextView cell : all(calendar, TextView.class, new ArrayList<>())) {
            CharSequence text = cell.getText();
            // Any span on a day cell counts as a decorator's dot.
            if (text instanceof Spanned && ((Spanned) text).getSpans(0, text.length(), Object.class).length > 0) days.add(text.toString());
        }
        return days;
    }

    /** Taps the day on the week calendar, swiping to earlier weeks until it shows. */
    static void tapDay(MaterialCalendarView calendar, LocalDate day) {
        // Up to three swipes, each a drag from left to right that moves to the week before.
        for (int swipes = 0; swipes < 3; swipes++) {
            for (TextView cell : all(calendar, TextView.class, new ArrayList<>())) {
                // a week's seven days have seven numbers
                if (cell.getText().toString().equals(String.valueOf(day.getDayOfMonth())) && cell.hasOnClickListeners()) {
                    cell.performClick();
                    ShadowLooper.idleMainLooper();
                    return;
                }
            }
            long t = SystemClock.uptimeMillis();
            calendar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 10, 0));
            calendar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 200, 12, 0));
            calendar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 400, 14, 0));
        }
        // Reached when the day is still missing after three swipes, for example a day in the
        // future.
        throw new AssertionError("no " + day + " on the calendar");
    }

    /** The timeline's clock of the camera's recording file of day. */
    static String clock(CameraStandIn.Camera camera, LocalDate day, String file) {
        String date = day.format(DateTimeFormatter.BASIC_ISO_DATE);
        synchronized (camera.records) {
            for (JSONObject record : camera.records) {
                if (record.optString("date").equals(date) && record.optString("file").equals(file)) {
                    // Takes stime in milliseconds to seconds and keeps the seconds of its day: 90
                    // 000 000 ms becomes 90 000 s, which becomes 3 600, the value formatted as the
                    // clock text seconds parses.
                    return TimeRuleView.formatTimeHHmmss((int) (record.optLong("stime") / 1000 % 86400));
                }
            }
        }
        throw new AssertionError("no " + file + " of " + date);
    }

    static int seconds(String clock) {
        String[] parts = clock.split(":");
        // Parses "08:00:00" as 8 * 3600 + 0 + 0 = 28800.
        return Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60 + Integer.parseInt(parts[2]);
    }

    static List<String> files(CameraStandIn.Camera camera) {
        synchronized (camera.records) {
            // Copies the entries as "date file" strings under the records' lock, so the returned
            // list does not change later.
            return camera.records.stream().map(r -> r.optString("date") + " " + r.optString("file")).collect(Collectors.toList());
        }
    }

    static VideoPlayFragment page(VideoPlayActivity player, long eventId) {
        for (Fragment f : player.getSupportFragmentManager().getFragments()) {
            // Throws if the player holds no page for the event.
            if (f instanceof VideoPlayFragment && ((VideoPlayFragment) f).getEventItem().getEventId() == eventId) return (VideoPlayFragment) f;
        }
        throw new AssertionError("no page of event " + eventId);
    }

    /** Waits for a dialog on screen that shows a text starting with prompt; taps its button. */
    static void answer(String prompt, String button) {
        // Matches by prefix, because a prompt may show more text after the part given.
        tap(dialog(root -> texts(root).stream().anyMatch(t -> t.startsWith(prompt))), button);
    }

    /** The content of a dialog on screen that satisfies what, once there is one. */
    static View dialog(java.util.function.Predicate<View> what) {
        View[] found = new View[1];
        // Waits up to eight seconds; if several shown dialogs match, the last one checked is kept.
        StandIns.waitFor("a dialog", 8000, () -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing() && what.test(dialog.getWindow().getDecorView())) found[0] = dialog.getWindow().getDecorView();
            }
            return found[0] != null;
        });
        return found[0];
    }

    static void tap(View root, String text) {
        for (TextView button : all(root, TextView.class, new ArrayList<>())) {
            if (button.getText().toString().equals(text)) {
                button.performClick();
                // Runs the work posted by the click before returning, so the caller sees its
                // effect.
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // The failure message lists every text under the root, to show which button labels were
        // there.
        throw new AssertionError("no " + text + " in " + texts(root));
    }

    /** Whether a dialog on screen shows text. */
    static boolean asks(String text) {
        // Checks at once and does not wait, so callers idle the main looper first; the text must
        // match exactly.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && texts(dialog.getWindow().getDecorView()).contains(text)) return true;
        }
        return false;
    }

    static List<String> texts(View root) {
        return all(root, TextView.class, new ArrayList<>()).stream().map(t -> t.getText().toString()).collect(Collectors.toList());
    }

    static <T extends View> List<T> all(View root, Class<T> type, List<T> out) {
        // Depth-first, with each view before its children, adding into out and returning it so
        // calls can be chained.
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) all(((ViewGroup) root).getChildAt(i), type, out);
        }
        return out;
    }
}
