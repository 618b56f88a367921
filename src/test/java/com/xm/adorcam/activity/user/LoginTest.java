/*
 * Exercises LoginActivity and the screens it starts: UserCountryActivity, ForgotPasswordActivity
 * and VerificationCodeActivity. Each screen is opened with StandIns from the intent the screen
 * before it recorded. Every test starts the StandIns cloud and calls AccountUi.isolate first.
 * Outcomes are checked in three places: the dialogs and toasts shown, the cloud's stored account
 * and codes, and what the app saved locally through MMKVUtils and DBUtils.
 */
package com.xm.adorcam.activity.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.xm.adorcam.R;
import com.xm.adorcam.StandIns;
import com.xm.adorcam.activity.home.HomeTabHostActivity;
import com.xm.adorcam.utils.DBUtils;
import com.xm.adorcam.utils.ResultCode;
import com.xm.adorcam.utils.cache.MMKVUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import standin.cloud.CloudServer;

/** Picking the country, resetting a forgotten password and the login's error paths, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private StandIns standIns;
    /**
     * The Robolectric application, used as the context for the login intent.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        standIns = StandIns.start();
        AccountUi.isolate();
    }

    @After
    public void tearDown() {
        standIns.stop();
    }

    private LoginActivity openLogin() {
        return StandIns.open(LoginActivity.class, new Intent(app, LoginActivity.class));
    }

    private static void typeLogin(LoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.login_name_et)).setText(email);
        ((EditText) login.findViewById(R.id.login_password_et)).setText(password);
        // Only taps the login button after filling both fields; the caller waits for the answer.
        login.findViewById(R.id.login_user_bt).performClick();
    }

    @Test
    public void theCountryPickedOnLoginGivesTheCodeAndRegionOfTheSession() {
        LoginActivity login = openLogin();
        // the screen's layout is inflated with the compatibility widgets
        assertTrue(login.findViewById(R.id.login_name_et) instanceof AppCompatEditText);
        login.onSelectCountry(null);
        // startActivityForResult records the intent in two queues; this read keeps the request so
        // receiveResult can answer it later.
        ShadowActivity.IntentForResult pick = shadowOf(login).getNextStartedActivityForResult();
        // Drains the same intent from the plain queue, so a later nextStarted on the login screen
        // returns the home screen and not the country picker.
        shadowOf(login).getNextStartedActivity();
        UserCountryActivity countries = StandIns.open(UserCountryActivity.class, pick.intent);
        RecyclerView list = countries.findViewById(R.id.rv_city);
        // More than 200 rows means the country list has loaded in full.
        StandIns.waitFor("the country list", 10000, () -> list.getAdapter().getItemCount() > 200);

        ((SearchView) countries.findViewById(R.id.et_city_name)).setQuery("Germany", false);
        assertEquals(2, list.getAdapter().getItemCount()); // the header and Germany
        // Row 0 is the header, so row 1 is Germany.
        AccountUi.tapRow(list, 1);
        assertTrue(countries.isFinishing());
        assertEquals(200, shadowOf(countries).getResultCode());
        // Robolectric does not pass results between activities, so the picker's result intent is
        // handed to the login screen here, with the same code 200.
        shadowOf(login).receiveResult(pick.intent, 200, shadowOf(countries).getResultIntent());

        assertEquals("Germany", ((TextView) login.findViewById(R.id.sign_up_country)).getText().toString());
        assertEquals("+49", ((TextView) login.findViewById(R.id.sign_up_country_num)).getText().toString());
        typeLogin(login, StandIns.EMAIL, StandIns.PASSWORD);
        Intent home = StandIns.nextStarted(login, 10000);
        assertEquals(HomeTabHostActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(49, MMKVUtils.getUserInstant().getInt("country_code", 0));
        assertEquals("DE", MMKVUtils.getUserInstant().decodeString("region", ""));
        // The saved password is found under the e-mail with 49 appended, the same number stored as
        // country_code just above.
        assertEquals(StandIns.PASSWORD, DBUtils.getInstance().getUserPsw(StandIns.EMAIL + 49));
    }

    @Test
    public void wrongPasswordsAreRefusedUntilTheAccountMustBeVerifiedByAnEmailedCode() {
        LoginActivity login = openLogin();
        String wrong = ResultCode.getCodeMessage(201002);
        // Five wrong passwords in a row, each answered with the 201002 message and dismissed with
        // confirm before the next one.
        for (int i = 0; i < 5; i++) {
            typeLogin(login, StandIns.EMAIL, "wrong-" + i);
            AccountUi.waitForDialog(login, wrong);
            AccountUi.answer(login, login.getString(R.string.dialog_confirm));
        }
        // No refusal moved the app off the login screen.
        assertEquals(null, shadowOf(login).getNextStartedActivity());

        // now even the right password needs the account verified: confirming sends a reset code by e-mail
        typeLogin(login, StandIns.EMAIL, StandIns.PASSWORD);
        AccountUi.waitForDialog(login, ResultCode.getCodeMessage(201009));
        AccountUi.answer(login, login.getString(R.string.dialog_confirm));
        Intent verify = StandIns.nextStarted(login, 10000);
        assertEquals(VerificationCodeActivity.class.getName(), verify.getComponent().getClassName());
        assertEquals(StandIns.EMAIL, verify.getStringExtra("email_key"));
        // With no country picked in this test, the intent carries US and en.
        assertEquals("US", verify.getStringExtra("region"));
        assertEquals("en", verify.getStringExtra("language"));
        // The cloud holds a code for the address, so confirming did send one.
        assertNotNull(standIns.cloud.lastCode(StandIns.EMAIL));
    }

    @Test
    public void aForgottenPasswordIsResetWithTheEmailedCodeAndLogsIn() {
        LoginActivity login = openLogin();
        ((EditText) login.findViewById(R.id.login_name_et)).setText(StandIns.EMAIL);
        login.onForgotPassword(null);
        ForgotPasswordActivity forgot = StandIns.open(ForgotPasswordActivity.class, StandIns.nextStarted(login, 5000));
        assertEquals(StandIns.EMAIL, ((EditText) forgot.findViewById(R.id.forgot_password_email_et)).getText().toString());
        // The handler is given the button view, as a real click would pass it.
        forgot.onForgotPasswordNext(forgot.findViewById(R.id.forgot_password_bt));
        VerificationCodeActivity verify = StandIns.open(VerificationCodeActivity.class, StandIns.nextStarted(forgot, 10000));
        assertEquals(StandIns.EMAIL, ((TextView) verify.findViewById(R.id.verification_code_email_tv)).getText().toString());

        ((EditText) verify.findViewById(R.id.verification_code_et)).setText(standIns.cloud.lastCode(StandIns.EMAIL));
        ((EditText) verify.findViewById(R.id.verification_code_psw_et)).setText("newpass99");
        verify.findViewById(R.id.verification_code_bt).performClick();
        AccountUi.waitForDialog(verify, verify.getString(R.string.forgot_verification_code_reset_password_complete));
        // The cloud's account already holds the new password before the dialog is answered.
        assertEquals("newpass99", AccountUi.account(standIns).get("password").getAsString());

        AccountUi.answer(verify, verify.getString(R.string.dialog_ok));
        Intent home = StandIns.nextStarted(verify, 10000);
        assertEquals(HomeTabHostActivity.class.getName(), home.getComponent().getClassName());
        // With no country picked, the password is saved under the e-mail with 1 appended, as in
        // the sign-up test.
        assertEquals("newpass99", DBUtils.getInstance().getUserPsw(StandIns.EMAIL + 1));
        assertNotNull(DBUtils.getInstance().getReqHeaderToken());
    }

    @Test
    public void aWrongCodeOrPasswordLengthIsRefusedAndAnotherCodeWaitsThreeMinutes() {
        LoginActivity login = openLogin();
        ((EditText) login.findViewById(R.id.login_name_et)).setText(StandIns.EMAIL);
        login.onForgotPassword(null);
        ForgotPasswordActivity forgot = StandIns.open(ForgotPasswordActivity.class, StandIns.nextStarted(login, 5000));
        forgot.onForgotPasswordNext(forgot.findViewById(R.id.forgot_password_bt));
        VerificationCodeActivity verify = StandIns.open(VerificationCodeActivity.class, StandIns.nextStarted(forgot, 10000));
        TextView resend = verify.findViewById(R.id.verification_code_time_tv);
        // The resend label counts down from the moment of sending and stays disabled until the
        // countdown ends.
        StandIns.waitFor("the countdown", 5000, () -> resend.getText().toString().startsWith("Resend in 1"));
        assertFalse(resend.isEnabled());

        // a password of 7 characters is refused on the screen, a wrong code by the cloud
        String code = standIns.cloud.lastCode(StandIns.EMAIL);
        ((EditText) verify.findViewById(R.id.verification_code_et)).setText(code);
        ((EditText) verify.findViewById(R.id.verification_code_psw_et)).setText("short12");
        verify.findViewById(R.id.verification_code_bt).performClick();
        // The seven-character password is refused with this toast.
        assertEquals(verify.getString(R.string.account_change_error_password), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        ((EditText) verify.findViewById(R.id.verification_code_et)).setText(code.equals("000000") ? "000001" : "000000");
        ((EditText) verify.findViewById(R.id.verification_code_psw_et)).setText("newpass99");
        // The typed code is 000000, or 000001 when the sent code is 000000, so it never matches
        // the sent one.
        verify.findViewById(R.id.verification_code_bt).performClick();
        AccountUi.waitForDialog(verify, ResultCode.getCodeMessage(201004));
        // The refused code left the stored password as it was.
        assertEquals(StandIns.PASSWORD, AccountUi.account(standIns).get("password").getAsString());

        // three minutes after the code was sent, another can be asked for, and the wait starts again
        DBUtils.getInstance().saveVerificationCodeFirstTime("forget_ver_code_time", System.currentTimeMillis() - 180 * 1000L);
        StandIns.waitFor("the resend link", 5000, resend::isEnabled);
        assertEquals(verify.getString(R.string.forgot_verification_code_hint_resend_string), resend.getText().toString());
        resend.performClick();
        StandIns.waitFor("the new countdown", 5000, () -> !resend.isEnabled());
        // Resending made the cloud record a different code.
        assertNotEquals(code, standIns.cloud.lastCode(StandIns.EMAIL));
    }

    @Test
    public void aRefusedServerLookupEndsTheWaitWithItsMessage() {
        LoginActivity login = openLogin();
        // the lookup of the account's server answers 404 with a false result
        System.setProperty("cloud.host", standIns.cloud.host() + "/gone");
        // The host property set just above sends the account lookup to the /gone path, which
        // answers 404.
        typeLogin(login, StandIns.EMAIL, StandIns.PASSWORD);
        AccountUi.waitForDialog(login, ResultCode.getCodeMessage(CloudServer.NOT_FOUND));
        // The refusal leaves the app on the login screen.
        assertEquals(null, shadowOf(login).getNextStartedActivity());
    }
}
