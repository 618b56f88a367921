/*
 * Drives SignUpActivity, opened from LoginActivity, and checks the outcome against the accounts
 * array in the cloud state that accounts reads. One test completes a sign-up with the e-mailed
 * code, after a missing code and a wrong one are both refused. The other checks the form's own
 * rules and an e-mail already registered. That test keeps the login screen in an
 * ActivityController, so it can be paused while covered and resumed to show the e-mail handed
 * back.
 */
package com.xm.adorcam.activity.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.xm.adorcam.R;
import com.xm.adorcam.StandIns;
import com.xm.adorcam.activity.home.HomeTabHostActivity;
import com.xm.adorcam.utils.DBUtils;
import com.xm.adorcam.utils.ResultCode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Signing up and its rules: the form's checks, the e-mailed code, an e-mail already registered (201003). */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {
    private StandIns standIns;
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

    private SignUpActivity openSignUp(LoginActivity login) {
        login.onSignUp(null);
        return StandIns.open(SignUpActivity.class, StandIns.nextStarted(login, 5000));
    }

    /**
     * Sets all three fields at once, so each case in a test starts from exactly what it types.
     */
    private static void fill(SignUpActivity signUp, String email, String password, String nickName) {
        ((EditText) signUp.findViewById(R.id.sign_up_name_et)).setText(email);
        ((EditText) signUp.findViewById(R.id.sign_up_password_et)).setText(password);
        ((EditText) signUp.findViewById(R.id.sign_up_nickname_et)).setText(nickName);
    }

    /** Taps the form's Sign Up button. */
    private static void submit(SignUpActivity signUp) {
        // The Sign Up button is found as the view showing that label anywhere in the window.
        StandIns.withText(signUp.getWindow().getDecorView(), signUp.getString(R.string.la_sign_up)).performClick();
    }

    private JsonArray accounts() {
        // The cloud state is parsed afresh on each call, so counts reflect the latest request.
        return JsonParser.parseString(standIns.cloud.state()).getAsJsonObject().getAsJsonArray("accounts");
    }

    @Test
    public void aNewAccountSignsUpAndIsLoggedIn() {
        LoginActivity login = StandIns.open(LoginActivity.class, new Intent(app, LoginActivity.class));
        SignUpActivity signUp = openSignUp(login);
        fill(signUp, "new@example.com", "secret123", "Newcomer");
        TextView sendCode = signUp.findViewById(R.id.sign_up_ver_code_tv);
        sendCode.performClick();
        // The send link turns disabled once its countdown starts, which shows the code was sent.
        StandIns.waitFor("the code's countdown", 5000, () -> !sendCode.isEnabled());
        // a missing code stops the form, and a wrong one the cloud
        EditText codeField = signUp.findViewById(R.id.sign_up_ver_code_et);
        submit(signUp);
        // With the code field empty, the form shows its code error.
        assertEquals(View.VISIBLE, signUp.findViewById(R.id.sign_up_email_ver_code_tv).getVisibility());
        String code = standIns.cloud.lastCode("new@example.com");
        // Only the first digit changes, 1 to 2 and anything else to 1, so 654321 is sent as 154321
        // and cannot match.
        codeField.setText((code.charAt(0) == '1' ? "2" : "1") + code.substring(1));
        submit(signUp);
        AccountUi.waitForDialog(signUp, ResultCode.getCodeMessage(201004));
        AccountUi.answer(signUp, signUp.getString(R.string.dialog_cancel));
        // The refused code created no account.
        assertFalse(accounts().toString().contains("new@example.com"));
        codeField.setText(code);

        submit(signUp);
        // The dialog wraps the success text in newlines, so the match includes them.
        AccountUi.waitForDialog(signUp, "\n" + signUp.getString(R.string.sign_up_registered_success) + "\n");
        JsonObject account = null;
        for (JsonElement e : accounts()) {
            if (e.getAsJsonObject().get("email").getAsString().equals("new@example.com")) account = e.getAsJsonObject();
        }
        assertNotNull(account);
        assertEquals("Newcomer", account.get("nice_name").getAsString());
        // With no country picked, the account is created in region US.
        assertEquals("US", account.get("region").getAsString());

        AccountUi.answer(signUp, signUp.getString(R.string.dialog_confirm));
        Intent home = StandIns.nextStarted(signUp, 10000);
        assertEquals(HomeTabHostActivity.class.getName(), home.getComponent().getClassName());
        // The password is saved under the e-mail with 1 appended, as after a reset in LoginTest.
        assertEquals("secret123", DBUtils.getInstance().getUserPsw("new@example.com" + 1));
        assertEquals("new@example.com", DBUtils.getInstance().getUserEmail().get(0));
    }

    @Test
    public void theFormIsCheckedAndARegisteredEmailIsOfferedForLogin() {
        // Kept as a controller so the login screen can be paused while covered and resumed later.
        ActivityController<LoginActivity> loginController =
                Robolectric.buildActivity(LoginActivity.class, new Intent(app, LoginActivity.class)).setup();
        LoginActivity login = loginController.get();
        login.onSignUp(null);
        Intent next = StandIns.nextStarted(login, 5000);
        loginController.pause().stop(); // the sign-up screen covers it
        SignUpActivity signUp = StandIns.open(SignUpActivity.class, next);
        TextView passwordErr = signUp.findViewById(R.id.sign_up_password_err_tv);
        int before = accounts().size();

        // the password must have at least 8 characters (the field takes 20 at most), and the nickname must not be empty
        fill(signUp, "other@example.com", "short12", "Other");
        submit(signUp);
        assertEquals(View.VISIBLE, passwordErr.getVisibility());
        assertEquals(signUp.getString(R.string.sign_et_password_hint_error), passwordErr.getText().toString());
        // Eight characters pass the password rule, but a nickname of one space is still refused.
        fill(signUp, "other@example.com", "password", " ");
        submit(signUp);
        // The password error clears once the password is valid.
        assertEquals(View.GONE, passwordErr.getVisibility());
        assertEquals(View.VISIBLE, signUp.findViewById(R.id.sign_up_nick_err_tv).getVisibility());
        assertEquals(before, accounts().size());

        // an e-mail that has an account: the dialog says so, and confirming takes the e-mail to the login screen
        fill(signUp, StandIns.EMAIL, "password", "Again");
        ((EditText) signUp.findViewById(R.id.sign_up_ver_code_et)).setText("123456");
        submit(signUp);
        AccountUi.waitForDialog(signUp, signUp.getString(R.string.sign_up_message_email_registered));
        AccountUi.answer(signUp, signUp.getString(R.string.dialog_confirm));
        assertTrue(signUp.isFinishing());
        assertEquals(before, accounts().size());
        ((EditText) login.findViewById(R.id.login_name_et)).setText("");
        loginController.pause().stop().restart().start().resume();
        assertEquals(StandIns.EMAIL, ((EditText) login.findViewById(R.id.login_name_et)).getText().toString());
        // Confirming finishes only the sign-up screen; the login screen stays open.
        assertFalse(login.isFinishing());
    }
}
