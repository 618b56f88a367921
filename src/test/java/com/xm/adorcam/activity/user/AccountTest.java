/*
 * Drives the account screens under Robolectric against a StandIns set that each test starts in
 * setUp and stops in tearDown, after AccountUi.isolate has cleared what earlier tests left in the
 * app's singletons. Tests reach screens the way a user does: home opened logged in, its drawer's
 * account item, then each activity whose intent the previous screen started, opened through
 * StandIns.open. Results are checked on both sides: the app's views and DBUtils values, and the
 * account record, files and HTTP status codes the cloud holds afterwards. Work that ends on other
 * threads, such as uploads, server lookups and MQTT connections, is awaited with StandIns.waitFor
 * under a timeout.
 */
package com.xm.adorcam.activity.user;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.wuhenzhizao.titlebar.widget.CommonTitleBar;
import com.xm.adorcam.R;
import com.xm.adorcam.StandIns;
import com.xm.adorcam.activity.home.HomeTabHostActivity;
import com.xm.adorcam.utils.DBUtils;
import com.xm.adorcam.utils.FileUtils;
import com.xm.adorcam.utils.ResultCode;
import com.xm.adorcam.utils.XMAccountController;
import com.xm.adorcam.views.LoadingDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity;

/** Nickname and profile, avatar, log out, an expired session, and changing the password with the old one. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Fresh for every test; its cloud and broker are read by the assertions to see what the app
     * sent.
     */
    private StandIns standIns;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by openHome, so tests that restart or resume home must have called it first; the
     * other tests leave it null.
     */
    private ActivityController<HomeTabHostActivity> home;

    @Before
    public void setUp() throws Exception {
        standIns = StandIns.start();
        // Runs after start, so every test begins with no stored token, user or MQTT client,
        // whatever order JUnit picks.
        AccountUi.isolate();
    }

    @After
    public void tearDown() {
        // Runs after every test, a failed one included, so the next test's start does not meet
        // this test's services.
        standIns.stop();
    }

    private HomeTabHostActivity openHome() {
        // The controller is kept in home so a test can later replay home's lifecycle and watch the
        // drawer refresh.
        home = AccountUi.openHome();
        return home.get();
    }

    private AccountSettingActivity openAccountSetting() {
        HomeTabHostActivity activity = openHome();
        // The drawer handler is called directly with a null view; nextStarted waits up to 5000 ms
        // for the intent it starts, and open brings that screen up.
        activity.onUserMenuInfo(null);
        return StandIns.open(AccountSettingActivity.class, StandIns.nextStarted(activity, 5000));
    }

    /**
     * Sends a GET with the token as the raw Authorization header, or no header when token is null,
     * and returns only the status code, e.g. 401 for a session the cloud has ended. The disconnect
     * in finally also runs when getResponseCode throws.
     */
    private static int status(String url, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (token != null) c.setRequestProperty("Authorization", token);
        try {
            return c.getResponseCode();
        } finally {
            c.disconnect();
        }
    }

    @Test
    public void theNicknameIsChangedAndShownInTheDrawer() {
        AccountSettingActivity settings = openAccountSetting();
        assertEquals("Demo", ((TextView) settings.findViewById(R.id.account_setting_name_tv)).getText().toString());
        assertEquals(StandIns.EMAIL, ((TextView) settings.findViewById(R.id.account_setting_email_tv)).getText().toString());
        assertEquals("United States", ((TextView) settings.findViewById(R.id.account_setting_country_tv)).getText().toString());

        // The extra carries "demo" while the screen shows "Demo", so the rename screen gets its
        // own value rather than the label's text.
        settings.onAccountSettingNickName(null);
        Intent rename = StandIns.nextStarted(settings, 5000);
        assertEquals("demo", rename.getStringExtra("email_name"));
        ChangeNameActivity change = StandIns.open(ChangeNameActivity.class, rename);
        EditText name = change.findViewById(R.id.account_change_name_et);
        assertEquals("Demo", name.getText().toString());
        name.setText("Alice");
        ((CommonTitleBar) change.findViewById(R.id.account_change_name_title_bar)).getRightTextView().performClick();
        // The screen finishes only once the rename is done, so the cloud's record can be read
        // right after.
        StandIns.waitFor("the name screen to close", 10000, change::isFinishing);
        assertEquals("Alice", AccountUi.account(standIns).get("nice_name").getAsString());

        // back on home, the drawer shows the new name
        home.pause().stop().restart().start().resume();
        TextView header = home.get().findViewById(R.id.user_menu_user_name);
        // Polled, because the header changes only after the account's info comes back from the
        // network.
        StandIns.waitFor("the new name in the drawer", 10000, () -> "Alice".contentEquals(header.getText()));
    }

    @Test
    public void homeWithNoServerStoredLooksItUpAgainForTheDrawer() {
        // logIn returns the intent that opens home for this session.
        Intent intent = StandIns.logIn(StandIns.EMAIL, StandIns.PASSWORD);
        // the app has been used (home has stored the device list: until then each read of that list clears the app's
        // whole cache, the account's info with it), and the stored server is gone
        ActivityController<HomeTabHostActivity> before = Robolectric.buildActivity(HomeTabHostActivity.class, intent).setup();
        // Waiting for the device list makes the app store it, so the cache stops being cleared on
        // each read.
        StandIns.waitForDevices(before.get(), 10000);
        // The first home is destroyed before the server is forgotten, so it cannot take part in
        // the lookup.
        before.pause().stop().destroy();
        DBUtils.getInstance().removeRequestServerUrl();
        // home looks the server up on resume; the device list asks the cloud when the screen is first laid out, and
        // with no server known yet its request has no URL (OkHttp refuses it): the screen is shown once the lookup
        // has answered
        ActivityController<HomeTabHostActivity> controller =
                Robolectric.buildActivity(HomeTabHostActivity.class, intent).create().start().postCreate(null).resume();
        // getURL reads empty until the lookup has answered, which is the signal that the screen
        // may be laid out.
        StandIns.waitFor("the server lookup", 10000, () -> !XMAccountController.getURL().isEmpty());
        HomeTabHostActivity activity = controller.visible().get();
        TextView name = activity.findViewById(R.id.user_menu_user_name);
        StandIns.waitFor("the drawer header", 10000, () -> "Demo".contentEquals(name.getText()));
        assertEquals(standIns.cloud.host() + "/v1/app", XMAccountController.getURL());
    }

    @Test
    public void aPictureFromTheAlbumCroppedBecomesTheAvatar() throws Exception {
        AccountSettingActivity settings = openAccountSetting();
        settings.onAccountSettingAvatar(null);
        // Taps the "album" item of the action sheet the avatar handler showed.
        AccountUi.tapInLatestDialog(settings.getString(R.string.album));

        // the gallery answers with the content URI of a picture in the media store
        ShadowActivity.IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "garden.jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // A media store row gives a real content URI; registerInputStream makes opening it yield a
        // 640x480 JPEG, which is not square and so still needs cropping.
        Uri picture = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        shadowOf(app.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(jpeg(640, 480)));
        shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picture));

        // the crop activity gets the app's copy through its FileProvider and writes its square over it
        ShadowActivity.IntentForResult crop = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        // The crop output is the app's own FileProvider URI, not the picture's content URI.
        assertEquals("com.xm.adorcam.fileProvider", ((Uri) crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getAuthority());
        byte[] cropped = jpeg(240, 240);
        // settings.path is the file behind that URI; writing a 240x240 square there stands for the
        // crop's output.
        Files.write(new File(settings.path).toPath(), cropped);
        // An empty result intent is enough: the activity reads the crop from its file, not from
        // the result's data.
        shadowOf(settings).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());

        // avatar_time reads 0 until the cloud has an avatar, so a non-zero value marks the upload
        // as done.
        StandIns.waitFor("the avatar upload", 10000, () -> AccountUi.account(standIns).get("avatar_time").getAsLong() != 0);
        long time = AccountUi.account(standIns).get("avatar_time").getAsLong();
        File kept = new File(FileUtils.getTempImagePath(app), time + ".jpg");
        StandIns.waitFor("the avatar kept as <avatar_time>.jpg", 5000, kept::exists);
        // The cloud serves the upload at /files/avatar/<uuid>/<avatar_time>.jpg; equal bytes prove
        // the cropped file went up unchanged.
        HttpURLConnection c = (HttpURLConnection) new URL(standIns.cloud.host() + "/files/avatar/"
                + AccountUi.account(standIns).get("uuid").getAsLong() + "/" + time + ".jpg").openConnection();
        try (InputStream in = c.getInputStream()) {
            assertArrayEquals(cropped, in.readAllBytes());
        }

        // home shows it in the drawer: a phone without the picture downloads it as <avatar_time>.jpg
        assertTrue(kept.delete());
        home.pause().resume();
        // length() is 0 both for a missing file and for one still being written, so this waits
        // until the download has content.
        StandIns.waitFor("the avatar downloaded for the drawer", 10000, () -> kept.length() > 0);
    }

    /**
     * Encodes an all-black image of this size with ImageIO; only its size matters to the tests.
     * TYPE_INT_RGB has no alpha channel for the JPEG writer to deal with.
     */
    private static byte[] jpeg(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    @Test
    public void loggingOutEndsTheSessionAndClearsWhatTheAppKept() throws Exception {
        AccountSettingActivity settings = openAccountSetting();
        // Read before logging out, so the old token can be tried against the cloud afterwards.
        String token = DBUtils.getInstance().getReqHeaderToken();
        // One client on the broker means the app's MQTT connection is up before logout is tested.
        StandIns.waitFor("MQTT connected", 10000, () -> standIns.broker.clients() == 1);

        settings.onAccountSettingLogOut(null);
        AccountUi.waitForDialog(settings, settings.getString(R.string.dialog_log_out_message));
        AccountUi.answer(settings, settings.getString(R.string.dialog_confirm));
        Intent next = StandIns.nextStarted(settings, 10000);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The server URL is still set here, and the old token now gets 401, so the session ended
        // in the cloud as well as in the app.
        assertEquals(401, status(XMAccountController.getURL() + "/user/info", token));
        StandIns.waitFor("MQTT stopped", 5000, () -> standIns.broker.clients() == 0);

        LoginActivity login = StandIns.open(LoginActivity.class, next);
        assertNull(DBUtils.getInstance().getReqHeaderToken());
        // The URL reads empty only once LoginActivity is up, unlike when the status was checked
        // above.
        assertEquals("", XMAccountController.getURL());
        assertNull(DBUtils.getInstance().getUserId());
        // the e-mail is still offered, with its password
        assertEquals(StandIns.EMAIL, ((EditText) login.findViewById(R.id.login_name_et)).getText().toString());
        assertEquals(StandIns.PASSWORD, ((EditText) login.findViewById(R.id.login_password_et)).getText().toString());
    }

    @Test
    public void anExpiredSessionReturnsToLoginWithItsDialog() {
        HomeTabHostActivity activity = openHome();
        StandIns.waitFor("MQTT connected", 10000, () -> standIns.broker.clients() == 1);
        // Every token the cloud gave this e-mail is refused from now on.
        standIns.cloud.expireSessions(StandIns.EMAIL);

        // the next request home makes is refused: the app forgets the token and asks to log in again
        home.pause().stop().restart().start().resume();
        Intent next = StandIns.nextStarted(activity, 10000);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The extra 1 is what makes the login screen show the invalid-token dialog checked below.
        assertEquals(1, next.getIntExtra("invalid", 0));
        assertNull(DBUtils.getInstance().getReqHeaderToken());
        StandIns.waitFor("MQTT stopped", 5000, () -> standIns.broker.clients() == 0);
        LoginActivity login = StandIns.open(LoginActivity.class, next);
        AccountUi.waitForDialog(login, login.getString(R.string.invalid_token));

        // logging in again starts a new session
        AccountUi.answer(login, login.getString(R.string.dialog_confirm));
        // A fresh logIn ends on home again, so the forgotten token does not block a new session.
        assertEquals(HomeTabHostActivity.class.getName(), StandIns.logIn(StandIns.EMAIL, StandIns.PASSWORD).getComponent().getClassName());
    }

    @Test
    public void thePasswordIsChangedWithTheOldOne() {
        StandIns.logIn(StandIns.EMAIL, StandIns.PASSWORD);
        // nothing in the app opens this screen
        ChangePasswordActivity change = StandIns.open(ChangePasswordActivity.class, new Intent(app, ChangePasswordActivity.class));
        EditText current = change.findViewById(R.id.account_change_password_current_et);
        EditText fresh = change.findViewById(R.id.account_change_password_new_et);
        EditText confirm = change.findViewById(R.id.account_change_password_confirm_et);
        TextView error = change.findViewById(R.id.account_change_password_confirm_err);
        View save = ((CommonTitleBar) change.findViewById(R.id.account_change_password_title_bar)).getRightTextView();

        // a new password of 7 characters, or one that the confirmation does not repeat, is refused on the screen
        current.setText(StandIns.PASSWORD);
        fresh.setText("short12");
        confirm.setText("short12");
        save.performClick();
        assertEquals(View.VISIBLE, error.getVisibility());
        fresh.setText("newpass99");
        confirm.setText("newpass98");
        save.performClick();
        assertEquals(View.VISIBLE, error.getVisibility());
        // a wrong old password is refused by the cloud
        confirm.setText("newpass99");
        current.setText("not-the-password");
        save.performClick();
        // The error hides once both rules hold, so the request goes to the cloud with the wrong
        // old password.
        assertEquals(View.GONE, error.getVisibility());
        // The dialog shows the text ResultCode maps to the cloud's refusal code.
        AccountUi.waitForDialog(change, ResultCode.getCodeMessage(201002));
        AccountUi.answer(change, change.getString(R.string.dialog_confirm));
        // The cloud keeps the old password after a refusal.
        assertEquals(StandIns.PASSWORD, AccountUi.account(standIns).get("password").getAsString());

        // The new and confirm fields still hold "newpass99"; only the old password changes for the
        // second try.
        current.setText(StandIns.PASSWORD);
        save.performClick();
        AccountUi.waitForDialog(change, change.getString(R.string.account_change_password_successfully));
        assertEquals("newpass99", AccountUi.account(standIns).get("password").getAsString());
        AccountUi.answer(change, change.getString(R.string.dialog_ok));
        // Confirming the success dialog closes the screen.
        assertTrue(change.isFinishing());
    }

    @Test
    public void anAvatarUploadAddressTheCloudRefusesEndsTheWait() throws Exception {
        AccountSettingActivity settings = openAccountSetting();
        // A square JPEG placed in the app's temp image folder skips the pick and crop steps.
        File cropped = new File(FileUtils.getTempImagePath(app), "cropped.jpg");
        cropped.getParentFile().mkdirs();
        Files.write(cropped.toPath(), jpeg(240, 240));
        // the cloud refuses the upload address (here: an unknown path, 404)
        XMAccountController.setURL(standIns.cloud.host() + "/v1/gone");
        // Remembered so the check below can tell that a new dialog, the wait, was shown.
        Dialog before = ShadowDialog.getLatestDialog();
        // Calls the activity's callBack with the file's path, which starts the upload as a
        // finished crop does.
        settings.callBack.doSuccess(cropped.getPath());
        // the wait shows at once; the cloud's answer may already have ended it on OkHttp's thread
        assertNotSame(before, ShadowDialog.getLatestDialog());
        // The shared LoadingDialog must be hidden again after the 404, or the screen would stay
        // blocked.
        StandIns.waitFor("the wait to end", 10000, () -> !LoadingDialog.instance().isShowing());
        // Still 0 in the cloud: nothing was uploaded.
        assertEquals(0, AccountUi.account(standIns).get("avatar_time").getAsLong());
    }
}
