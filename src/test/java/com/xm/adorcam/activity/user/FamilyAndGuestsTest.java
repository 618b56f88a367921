/*
 * Drives the family-and-guests screens end to end under Robolectric, against the cloud that
 * StandIns starts before each test and stops after it. openFromDrawer logs in, reaches the share
 * list through the home drawer and keeps its ActivityController in family. While a guide or
 * settings screen started from the list is open, the test pauses and stops the list through that
 * controller, then restarts it to see the list reload. Results are checked twice: in the cloud's
 * JSON state through share, and on screen through rows and the list's text. Dialogs are found by
 * their owner with dialogOver, and tapped rows are reached from their label text by climbing with
 * up.
 */
package com.xm.adorcam.activity.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.wuhenzhizao.titlebar.widget.CommonTitleBar;
import com.xm.adorcam.R;
import com.xm.adorcam.StandIns;
import com.xm.adorcam.activity.device.AddGuideActivity;
import com.xm.adorcam.activity.home.HomeTabHostActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Inviting a guest by e-mail, and listing, editing and revoking shares, from the home drawer. */
@RunWith(RobolectricTestRunner.class)
public class FamilyAndGuestsTest {
    /**
     * Started in setUp and stopped in tearDown around every test; share reads its cloud state.
     */
    private StandIns standIns;
    /**
     * Set by openFromDrawer, so it must run before openShare or any test pauses, stops or restarts
     * the list screen through this controller.
     */
    private ActivityController<FamilyAndGuestsActivity> family;

    @Before
    public void setUp() throws Exception {
        standIns = StandIns.start();
    }

    @After
    public void tearDown() {
        standIns.stop();
    }

    /** Logs in, waits for the devices, and opens "Family and guests" from the drawer. */
    private FamilyAndGuestsActivity openFromDrawer() {
        HomeTabHostActivity home = StandIns.open(HomeTabHostActivity.class, StandIns.logIn(StandIns.EMAIL, StandIns.PASSWORD));
        StandIns.waitForDevices(home, 10000);
        // The drawer handler is called directly, so a null view stands where a tapped view would
        // be.
        home.onUserMenuGuests(null);
        // Starting an activity under Robolectric only records the intent, so the recorded intent
        // is built into a real activity and taken through its whole setup here.
        family = Robolectric.buildActivity(FamilyAndGuestsActivity.class, StandIns.nextStarted(home, 5000)).setup();
        FamilyAndGuestsActivity activity = family.get();
        // Every test starts only once at least one row is listed, which means the shares have
        // loaded from the cloud.
        StandIns.waitFor("the share list", 10000, () -> rows(activity) > 0);
        return activity;
    }

    private static int rows(FamilyAndGuestsActivity activity) {
        RecyclerView list = activity.findViewById(R.id.family_guests_recycler_view);
        // An adapter not yet set counts as zero rows, so polling can begin before the list is
        // filled.
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    /** The dialog last shown over the screen and still showing (home, under it, may show its announcement at any time). */
    private static Dialog dialogOver(Activity screen) {
        Dialog over = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Later matches replace earlier ones, so the last shown wins; dismissed dialogs and
            // dialogs owned by another activity, such as home, are skipped.
            if (dialog.isShowing() && dialog.getOwnerActivity() == screen) over = dialog;
        }
        return over;
    }

    /** The view itself or its nearest parent with this id. */
    static View up(View view, int id) {
        while (view.getId() != id) view = (View) view.getParent();
        // The id must be on the view or on one of its parents; otherwise the climb leaves the view
        // tree and the cast or a null parent throws.
        return view;
    }

    /** Taps a share's row in the list and opens the settings screen it starts. */
    private GuestsSettingActivity openShare(FamilyAndGuestsActivity activity, String toUser) {
        // The row is found by its user text and then climbed to its row layout, because the click
        // handler sits on that layout and not on the text view.
        up(StandIns.withText(activity.findViewById(R.id.family_guests_recycler_view), toUser), R.id.i_share_family_rl).performClick();
        Intent intent = StandIns.nextStarted(activity, 5000);
        // The list screen is paused and stopped while the settings screen covers it, so a later
        // restart can make it reload.
        family.pause().stop();
        return StandIns.open(GuestsSettingActivity.class, intent);
    }

    private JsonObject share(String toUser) {
        // The whole cloud state is parsed on each call, so it shows the effect of the latest
        // request; null comes back when no share has this to_user, which the revoke test asserts.
        for (JsonElement e : JsonParser.parseString(standIns.cloud.state()).getAsJsonObject().getAsJsonArray("shares")) {
            if (e.getAsJsonObject().get("to_user").getAsString().equals(toUser)) return e.getAsJsonObject();
        }
        return null;
    }

    @Test
    public void aGuestInvitedByEmailIsSharedTheDevicesAndListed() {
        FamilyAndGuestsActivity activity = openFromDrawer();
        // The rows are counted before inviting, so the final check can expect exactly one more.
        int before = rows(activity);
        activity.onInvite(null);
        Intent invite = StandIns.nextStarted(activity, 5000);
        family.pause().stop();
        AddGuideActivity guide = StandIns.open(AddGuideActivity.class, invite);

        // Picks the guest permission before moving on to the devices page.
        guide.findViewById(R.id.guide_share_permission_invite_guest_rl).performClick();
        guide.findViewById(R.id.guide_share_permission_next).performClick();
        StandIns.waitFor("the devices page", 5000, () -> guide.findViewById(R.id.guide_invite_devices__next) != null);
        // a guest gets the cameras of a home base one by one: the base's only camera, unticked
        up(StandIns.withText(guide.findViewById(R.id.guide_invite_devices_recycler_view), "Front door"), R.id.i_family_camera_item_rl)
                .performClick();
        guide.findViewById(R.id.guide_invite_devices__next).performClick();
        StandIns.waitFor("the e-mail page", 5000, () -> guide.findViewById(R.id.guide_invite_devices_email) != null);
        ((EditText) guide.findViewById(R.id.guide_invite_devices_email)).setText("friend@example.com");
        guide.findViewById(R.id.guide_invite_devices_send).performClick();
        // Send only opens a confirm dialog; the share is created once the dialog is confirmed.
        StandIns.waitFor("the confirm dialog", 5000, () -> dialogOver(guide) != null);
        Dialog confirm = dialogOver(guide);
        confirm.findViewById(R.id.dialog_share_to_confirm).performClick();
        StandIns.waitFor("the guide to close", 10000, guide::isFinishing);

        JsonObject share = share("friend@example.com");
        // The cloud records level 3 for this invite, the same level the next test finds on the
        // existing guest share.
        assertEquals(3, share.get("share_level").getAsInt());
        JsonArray devices = share.getAsJsonArray("device_list");
        assertEquals(1, devices.size());
        // Only the ticked camera's serial is shared, not the home base that holds it.
        assertEquals("CD00000003", devices.get(0).getAsJsonObject().get("device_sn").getAsString());

        // Brings the list screen back through restart, start and resume; the new row can only
        // appear if that return reloads the shares.
        family.restart().start().resume();
        StandIns.waitFor("the new share in the list", 10000, () -> rows(activity) == before + 1
                && StandIns.withText(activity.findViewById(R.id.family_guests_recycler_view), "friend@example.com") != null);
    }

    @Test
    public void theInviteGuideSendsNothingThatItsRulesOrTheCloudRefuse() {
        FamilyAndGuestsActivity activity = openFromDrawer();
        activity.onInvite(null);
        AddGuideActivity guide = StandIns.open(AddGuideActivity.class, StandIns.nextStarted(activity, 5000));
        // an admin is offered every device, all ticked; with none ticked there is no next step
        guide.findViewById(R.id.guide_share_permission_next).performClick();
        StandIns.waitFor("the devices page", 5000, () -> guide.findViewById(R.id.guide_invite_devices__next) != null);
        View devices = guide.findViewById(R.id.guide_invite_devices_recycler_view);
        up(StandIns.withText(devices, "Home base"), R.id.i_family_camera_rl).performClick();
        up(StandIns.withText(devices, "Garden"), R.id.i_family_camera_rl).performClick();
        // With both top-level rows unticked, the next button stops taking clicks; ticking Garden
        // again restores it.
        assertFalse(guide.findViewById(R.id.guide_invite_devices__next).isClickable());
        up(StandIns.withText(devices, "Garden"), R.id.i_family_camera_rl).performClick();
        assertTrue(guide.findViewById(R.id.guide_invite_devices__next).isClickable());
        guide.findViewById(R.id.guide_invite_devices__next).performClick();
        StandIns.waitFor("the e-mail page", 5000, () -> guide.findViewById(R.id.guide_invite_devices_email) != null);
        EditText email = guide.findViewById(R.id.guide_invite_devices_email);

        // not an e-mail address: a hint, nothing to confirm
        email.setText("guest.example.com");
        guide.findViewById(R.id.guide_invite_devices_send).performClick();
        // Runs the work posted on the main looper, so the toast is shown before it is read.
        ShadowLooper.idleMainLooper();
        assertEquals(guide.getString(R.string.check_email_format), ShadowToast.getTextOfLatestToast());
        assertNull(dialogOver(guide));

        // the cloud refuses a second share with the same person: its message, the guide stays
        email.setText("guest@example.com");
        guide.findViewById(R.id.guide_invite_devices_send).performClick();
        StandIns.waitFor("the confirm dialog", 5000, () -> dialogOver(guide) != null);
        Dialog confirm = dialogOver(guide);
        confirm.findViewById(R.id.dialog_share_to_confirm).performClick();
        String refused = guide.getString(R.string.sc_code_share_exists);
        // The cloud's answer comes as a second dialog, so the wait needs a dialog other than the
        // confirm one that holds the refused message.
        StandIns.waitFor("the cloud's answer", 10000, () -> dialogOver(guide) != null && dialogOver(guide) != confirm
                && StandIns.withText(dialogOver(guide).getWindow().getDecorView(), refused) != null);
        assertFalse(guide.isFinishing());
        // The existing share keeps its level and the cloud still holds two shares, so the refused
        // request added nothing.
        assertEquals(3, share("guest@example.com").get("share_level").getAsInt());
        assertEquals(2, JsonParser.parseString(standIns.cloud.state()).getAsJsonObject().getAsJsonArray("shares").size());
    }

    @Test
    public void revokingAShareRemovesItFromTheCloudAndTheList() {
        FamilyAndGuestsActivity activity = openFromDrawer();
        // Counted first, so the final wait can expect one row fewer.
        int before = rows(activity);
        GuestsSettingActivity settings = openShare(activity, "guest@example.com");
        TextView description = settings.findViewById(R.id.a_guests_setting_permission_des);
        // A guest share describes access to devices rather than showing the admin level.
        assertEquals(settings.getString(R.string.account_guests_setting_guests_access_to_devices), description.getText().toString());
        // only the device shared with the guest is marked
        View devices = settings.findViewById(R.id.a_guests_setting_recycler_view);
        assertEquals(View.VISIBLE, up(StandIns.withText(devices, "Garden"), R.id.a_item_family_device_rl)
                .findViewById(R.id.a_item_family_device_select).getVisibility());
        assertEquals(View.GONE, up(StandIns.withText(devices, "Home base"), R.id.a_item_family_device_rl)
                .findViewById(R.id.a_item_family_device_select).getVisibility());
        // a pending invitation offers only its removal
        assertEquals(View.GONE, settings.findViewById(R.id.a_footer_guests_save_bt).getVisibility());
        settings.findViewById(R.id.a_footer_guests_delete).performClick();
        StandIns.waitFor("the confirm dialog", 5000, () -> dialogOver(settings) != null);
        // The confirm button is found by its text inside the dialog's own window.
        StandIns.withText(dialogOver(settings).getWindow().getDecorView(), settings.getString(R.string.dialog_confirm)).performClick();
        StandIns.waitFor("the screen to close", 10000, settings::isFinishing);
        // The share is gone from the cloud before the list is checked.
        assertNull(share("guest@example.com"));

        family.restart().start().resume();
        StandIns.waitFor("the list without it", 10000, () -> rows(activity) == before - 1);
    }

    @Test
    public void editingAShareChangesItsDevicesInTheCloudAndKeepsOneAtLeast() throws Exception {
        GuestsSettingActivity settings = openShare(openFromDrawer(), "family@example.com");
        // the permission row shows the level
        TextView level = settings.findViewById(R.id.a_guests_setting_permission);
        assertEquals(settings.getString(R.string.account_guests_setting_admin), level.getText().toString());

        CommonTitleBar titleBar = settings.findViewById(R.id.a_guests_setting_title_bar);
        // The title bar's right-hand text switches the screen into edit mode, where the save
        // button appears.
        titleBar.getRightTextView().performClick();
        StandIns.waitFor("edit mode", 5000, () -> settings.findViewById(R.id.a_footer_guests_save_bt) != null);
        View devices = settings.findViewById(R.id.a_guests_setting_recycler_view);
        // a share keeps one device at least: with none ticked nothing is sent
        up(StandIns.withText(devices, "Home base"), R.id.a_item_family_device_rl).performClick();
        // Both devices start out shared, so these two taps leave none ticked.
        up(StandIns.withText(devices, "Garden"), R.id.a_item_family_device_rl).performClick();
        settings.findViewById(R.id.a_footer_guests_save_bt).performClick();
        // There is no event to wait for when nothing should happen, so a short sleep and a looper
        // idle give a request time to land before the checks.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertFalse(settings.isFinishing());
        // The share still has its two devices, so the empty selection was never sent.
        assertEquals(2, share("family@example.com").getAsJsonArray("device_list").size());

        // Ticking Home base again gives a valid one-device share; saving sends it and the screen
        // closes.
        up(StandIns.withText(devices, "Home base"), R.id.a_item_family_device_rl).performClick();
        settings.findViewById(R.id.a_footer_guests_save_bt).performClick();
        StandIns.waitFor("the screen to close", 10000, settings::isFinishing);

        JsonArray shared = share("family@example.com").getAsJsonArray("device_list");
        assertEquals(1, shared.size());
        assertEquals("HB00000001", shared.get(0).getAsJsonObject().get("device_sn").getAsString());
        // A device edit leaves the level at 2.
        assertEquals(2, share("family@example.com").get("share_level").getAsInt());
    }
}
