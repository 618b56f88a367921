/*
 * Tests each way the app changes a password: ChangerAuthTabActivity's e-mailed-code and
 * spoken-code tabs reached from the drawer's account settings, ChangeLoginPasswordActivity opened
 * by the live view's security reminder or directly, and the support chat both screens link to.
 * Like AccountTest, every test starts StandIns and isolates the app's singletons before it runs. A
 * change counts as done when the cloud's account holds the new password and MMKV's
 * "update_password" flag reads 0. Codes are read back from the cloud's last sent code or from the
 * setting the camera received, and the failure tests cover a stopped cloud and a refusal that
 * arrives after its screen is gone.
 */
package com.xm.adorcam.activity.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.flyco.tablayout.CommonTabLayout;
import com.wuhenzhizao.titlebar.widget.CommonTitleBar;
import com.xm.adorcam.R;
import com.xm.adorcam.StandIns;
import com.xm.adorcam.activity.home.HomeTabHostActivity;
import com.xm.adorcam.activity.view.LiveViewActivity;
import com.xm.adorcam.entity.DeviceInfo;
import com.xm.adorcam.utils.DBUtils;
import com.xm.adorcam.utils.cache.MMKVUtils;
import com.xm.adorcam.views.LoadingDialog;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Changing the password by an e-mailed or a spoken code or over the LAN, and the support chat. */
@RunWith(RobolectricTestRunner.class)
public class ChangePasswordTest {
    private StandIns standIns;
    /**
     * Kept by openChangePassword and the other openers so a test can still call home's drawer
     * handlers later.
     */
    private ActivityController<HomeTabHostActivity> home;

    @Before
    public void setUp() throws Exception {
        standIns = StandIns.start();
        AccountUi.isolate();
    }

    @After
    public void tearDown() {
        standIns.stop();
    }

    /** Home, its drawer's account settings, and their password row. */
    private ChangerAuthTabActivity openChangePassword() {
        // Stored in home, so the support chat test can go on to the help screen from the same
        // home.
        home = AccountUi.openHome();
        home.get().onUserMenuInfo(null);
        AccountSettingActivity settings = StandIns.open(AccountSettingActivity.class, StandIns.nextStarted(home.get(), 5000));
        settings.onAccountSettingPassword(null);
        // The password row starts ChangerAuthTabActivity; its fragments are read through its
        // fields by the tests.
        return StandIns.open(ChangerAuthTabActivity.class, StandIns.nextStarted(settings, 5000));
    }

    @Test
    public void thePasswordIsChangedWithAnEmailedCode() {
        ChangerAuthTabActivity change = openChangePassword();
        View tab = change.emailCodeFragment.getView();
        // The label joins the send-code text, a colon and the account's e-mail with no space.
        assertEquals(change.getString(R.string.security_email_send_code) + ":" + StandIns.EMAIL,
                ((TextView) tab.findViewById(R.id.email_send_tv)).getText().toString());
        TextView getCode = tab.findViewById(R.id.sign_up_ver_code_tv);
        getCode.performClick();
        StandIns.waitFor("the code's countdown", 5000, () -> !getCode.isEnabled());
        // The pattern takes 60 down to 50, so the countdown must have begun less than about ten
        // seconds ago, e.g. "Resend in 57 s" matches and "Resend in 49 s" does not.
        assertTrue(getCode.getText().toString().matches("Resend in (60|5[0-9]) s"));

        ((EditText) tab.findViewById(R.id.sign_up_ver_code_et)).setText(standIns.cloud.lastCode(StandIns.EMAIL));
        ((EditText) tab.findViewById(R.id.sign_up_password_et)).setText("newpass99");
        tab.findViewById(R.id.email_change_passwor_bt).performClick();
        AccountUi.waitForDialog(change, change.getString(R.string.account_change_password_successfully));
        assertEquals("newpass99", AccountUi.account(standIns).get("password").getAsString());
        // The stored password is keyed by the e-mail followed by "1".
        assertEquals("newpass99", DBUtils.getInstance().getUserPsw(StandIns.EMAIL + 1));
        // The default 1 makes a missing key fail, so only a stored 0 passes.
        assertEquals(0, MMKVUtils.getAnnounceInstant().getInt("update_password", 1));
        AccountUi.answer(change, change.getString(R.string.dialog_ok));
        assertTrue(change.isFinishing());
    }

    @Test
    public void thePasswordIsChangedWithTheCodeACameraSpeaks() {
        ChangerAuthTabActivity change = openChangePassword();
        CommonTabLayout tabs = change.findViewById(R.id.message_tab_common);
        View tabView = tabs.getTitleView(1);
        while (!tabView.hasOnClickListeners()) tabView = (View) tabView.getParent();
        tabView.performClick();
        View voice = change.voiceCodeFragment.getView();
        // isShown turns true only once the tab switch has shown the voice fragment.
        StandIns.waitFor("the voice tab", 5000, voice::isShown);

        // pick the camera that is to speak the code: the app asks the cloud for it and sends it to the camera (P2P 129)
        voice.findViewById(R.id.voice_code_tv).performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        ListView cameras = popup.findViewById(R.id.feedback_fast_footer_list_view);
        int garden = -1;
        // The list holds the cameras' names as strings; garden keeps the last row equal to
        // "Garden".
        for (int i = 0; i < cameras.getCount(); i++) if ("Garden".equals(cameras.getItemAtPosition(i))) garden = i;
        cameras.performItemClick(null, garden, garden);
        // Both conditions are needed: the camera must have the code and the picker must have
        // closed.
        StandIns.waitFor("the camera to speak the code", 15000,
                () -> standIns.cameras.setting("XMSA-000003-CAMDD", "voice_code") != null && !popup.isShowing());
        // String.valueOf gives the code as typed text whatever type the camera setting holds.
        String spoken = String.valueOf(standIns.cameras.setting("XMSA-000003-CAMDD", "voice_code"));

        ((EditText) voice.findViewById(R.id.sign_up_ver_code_et)).setText(spoken);
        ((EditText) voice.findViewById(R.id.sign_up_password_et)).setText("newpass99");
        voice.findViewById(R.id.voice_change_password_bt).performClick();
        AccountUi.waitForDialog(change, change.getString(R.string.account_change_password_successfully));
        assertEquals("newpass99", AccountUi.account(standIns).get("password").getAsString());
        assertEquals(0, MMKVUtils.getAnnounceInstant().getInt("update_password", 1));
        AccountUi.answer(change, change.getString(R.string.dialog_ok));
        assertTrue(change.isFinishing());
    }

    @Test
    public void theLiveViewAsksForANewPasswordAndChangesItOverTheLan() {
        standIns.cloud.askPasswordChange(StandIns.EMAIL);
        home = AccountUi.openHome();
        // The default 0 means only the flag the app stored from the cloud's account makes this
        // pass.
        StandIns.waitFor("the cloud's request for a new password", 10000,
                () -> MMKVUtils.getAnnounceInstant().getInt("update_password", 0) == 1);

        // the live view of the home base's camera, opened as its row does; once it plays, the home base answers the
        // LAN search for its camera
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The extras mirror the ones the device's row puts in its intent, built from the stored
        // DeviceInfo.
        DeviceInfo frontDoor = DBUtils.getInstance().getDeviceInfo("CB00000002");
        Intent intent = new Intent(home.get(), LiveViewActivity.class);
        intent.putExtra("did", frontDoor.getDeviceDid());
        intent.putExtra("channel", frontDoor.getCameraChannel());
        intent.putExtra("serviceString", frontDoor.getServiceString());
        intent.putExtra("sn", frontDoor.getDeviceSn());
        intent.putExtra("name", frontDoor.getName());
        intent.putExtra("model", frontDoor.getDeviceModel());
        intent.putExtra("device_type", frontDoor.getDeviceType());
        intent.putExtra("position", 1);
        intent.putExtra("level", frontDoor.getShareLevel());
        LiveViewActivity live = StandIns.open(LiveViewActivity.class, intent);
        // Polled up to 20 s, since the reminder comes only after playback and the LAN search have
        // answered.
        StandIns.waitFor("the security reminder", 20000,
                () -> AccountUi.dialog(live) != null && StandIns.withText(AccountUi.dialog(live), live.getString(R.string.security_hint_message)) != null);
        AccountUi.answer(live, live.getString(R.string.dialog_confirm));
        // Confirming the reminder starts ChangeLoginPasswordActivity.
        Intent next = StandIns.nextStarted(live, 5000);
        assertEquals(ChangeLoginPasswordActivity.class.getName(), next.getComponent().getClassName());

        ChangeLoginPasswordActivity change = StandIns.open(ChangeLoginPasswordActivity.class, next);
        EditText password = change.findViewById(R.id.account_change_password_new_et);
        View save = ((CommonTitleBar) change.findViewById(R.id.account_change_password_title_bar)).getRightTextView();
        // This screen has only a new password field; 7 characters still show the error.
        password.setText("short12");
        save.performClick();
        assertEquals(View.VISIBLE, change.findViewById(R.id.account_change_password_confirm_err).getVisibility());
        password.setText("newpass99");
        save.performClick();
        AccountUi.waitForDialog(change, change.getString(R.string.account_change_password_successfully));
        assertEquals("newpass99", AccountUi.account(standIns).get("password").getAsString());
        // The cloud's own request flag is cleared along with the app's copy.
        assertEquals(0, AccountUi.account(standIns).get("update_password").getAsInt());
        assertEquals(0, MMKVUtils.getAnnounceInstant().getInt("update_password", 1));
        AccountUi.answer(change, change.getString(R.string.dialog_ok));
        assertTrue(change.isFinishing());
    }

    @Test
    public void aPasswordChangeThatCannotReachTheCloudSaysSo() {
        home = AccountUi.openHome();
        ChangeLoginPasswordActivity change = StandIns.open(ChangeLoginPasswordActivity.class, new Intent(home.get(), ChangeLoginPasswordActivity.class));
        // Stopped after the screen is open, so only the save request finds no cloud.
        standIns.cloud.stop();
        ((EditText) change.findViewById(R.id.account_change_password_new_et)).setText("newpass99");
        ((CommonTitleBar) change.findViewById(R.id.account_change_password_title_bar)).getRightTextView().performClick();
        // The error is looked for in the activity's own view tree, not in a dialog.
        StandIns.waitFor("the network error", 10000,
                () -> StandIns.withText(change.getWindow().getDecorView(), change.getString(R.string.network_loading_error_string)) != null);
        // The screen stays open so the user can try again.
        assertFalse(change.isFinishing());
    }

    @Test
    public void supportChatOpensFromHelpAndFromThePasswordScreen() {
        ChangerAuthTabActivity change = openChangePassword();
        ((CommonTitleBar) change.findViewById(R.id.message_tab_host_title_bar)).getRightTextView().performClick();
        Intent chat = StandIns.nextStarted(change, 10000);
        assertEquals(WebViewActivity.class.getName(), chat.getComponent().getClassName());
        String url = chat.getStringExtra("url");
        // The chat link is the cloud's host, "/v1/app/web/chat", the user's e-mail and a device
        // serial.
        assertEquals(standIns.cloud.host() + "/v1/app/web/chat?user=" + StandIns.EMAIL + "&sn=HB00000001", url);

        home.get().onUserMenuHelp(null);
        HelpActivity help = StandIns.open(HelpActivity.class, StandIns.nextStarted(home.get(), 5000));
        help.onLiveChat(null);
        chat = StandIns.nextStarted(help, 10000);
        // Help builds the same link as the password screen.
        assertEquals(url, chat.getStringExtra("url"));
        WebViewActivity page = StandIns.open(WebViewActivity.class, chat);
        // The WebView was asked to load exactly that link.
        assertEquals(url, shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());
        assertFalse(page.isFinishing());
    }

    @Test
    public void aCodeIsSentWhenThePhonesLocaleNamesNoCountry() {
        ChangerAuthTabActivity change = openChangePassword();
        TextView getCode = change.emailCodeFragment.getView().findViewById(R.id.sign_up_ver_code_tv);
        Locale locale = Locale.getDefault();
        // "en" has an empty country; the old default is put back in finally so later tests keep it
        // even if the click throws.
        Locale.setDefault(new Locale("en"));
        try {
            getCode.performClick();
        } finally {
            Locale.setDefault(locale);
        }
        // The countdown starts only once the request went out, so it shows the code was sent.
        StandIns.waitFor("the code's countdown", 5000, () -> !getCode.isEnabled());
    }

    @Test
    public void aRefusedCodeThatArrivesAfterThePasswordScreenClosedCrashesNothing() {
        home = AccountUi.openHome();
        home.get().onUserMenuInfo(null);
        AccountSettingActivity settings = StandIns.open(AccountSettingActivity.class, StandIns.nextStarted(home.get(), 5000));
        settings.onAccountSettingPassword(null);
        // Built through a controller so the test can destroy the screen itself.
        ActivityController<ChangerAuthTabActivity> change =
                Robolectric.buildActivity(ChangerAuthTabActivity.class, StandIns.nextStarted(settings, 5000)).setup();
        View tab = change.get().emailCodeFragment.getView();
        ((EditText) tab.findViewById(R.id.sign_up_ver_code_et)).setText("000000");
        ((EditText) tab.findViewById(R.id.sign_up_password_et)).setText("newpass99");

        // A one-slot array lets the handler lambda record a throwable from another thread.
        Throwable[] crash = new Throwable[1];
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Catches what is thrown on threads with no handler of their own, such as the network
        // callback's.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        try {
            // the cloud answers only after the user has left the screen
            synchronized (standIns.cloud) {
                tab.findViewById(R.id.email_change_passwor_bt).performClick();
                change.pause().stop().destroy();
            }
            // Ends on a crash or once the shared LoadingDialog has been hidden by the refusal.
            StandIns.waitFor("the refusal", 10000, () -> crash[0] != null || !LoadingDialog.instance().isShowing());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        // assertEquals shows the recorded throwable in the failure message if one arrived.
        assertEquals(null, crash[0]);
    }
}
