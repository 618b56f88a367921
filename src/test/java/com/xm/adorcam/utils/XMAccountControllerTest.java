/*
 * Runs XMAccountController's requests through OkHttpUtil against a CloudServer started on a free
 * port. The test checks that a request made after the header token is removed fails and sends the
 * user to LoginActivity. A second refused call starts no further login screen. setUp asks the
 * cloud for the server URL and points the controller at the host it returns. Each answer is
 * collected by a Reply, which blocks the test thread until OkHttp calls back.
 */
package com.xm.adorcam.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.xm.adorcam.activity.user.LoginActivity;
import com.xm.adorcam.entity.HttpErrorInfo;
import com.xm.adorcam.entity.Result;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.cloud.CloudServer;

/** The account rules through XMAccountController and OkHttpUtil, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class XMAccountControllerTest {
    private final CloudServer cloud = new CloudServer();
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server pick a free port. The address it returns is set as the cloud.host
        // property before the first request below, and tearDown clears it again.
        System.setProperty("cloud.host", cloud.start("stubs/servers/resources/cloud-data.json", 0));
        app = RuntimeEnvironment.getApplication();
        OkHttpUtil.getInstance().init(app);
        OkHttpUtil.getInstance().setInvalid(false);
        Reply host = new Reply();
        // Both calls are asynchronous; the host arrives in the reply's payload, and the
        // controller's base URL is that host plus /v1/app.
        XMAccountController.getServerUrl(1, host);
        XMAccountController.setURL(host.await().payload().getString("host") + "/v1/app");
    }

    @After
    public void tearDown() {
        cloud.stop();
        System.clearProperty("cloud.host");
    }

    @Test
    public void aCallWithoutTheTokenSendsTheUserToLoginOnce() throws Exception {
        Reply login = new Reply();
        XMAccountController.LoginUser("demo@example.com", "demo1234", "US", login);
        // The access token from the login reply goes into the request header, which lets
        // getUserInfo return the logged-in user.
        OkHttpUtil.getInstance().setHeaderToken(login.await().payload().getString("access_token"));
        Reply info = new Reply();
        XMAccountController.getUserInfo(info);
        assertEquals("demo@example.com", info.await().payload().getString("user_id"));

        // Removing the stored header token makes the next call go out without it, so the cloud
        // refuses it.
        DBUtils.getInstance().removeHeaderToken();
        Reply refused = new Reply();
        XMAccountController.getUserInfo(refused);
        assertFalse(refused.await().result.isResult());
        // The refused call starts LoginActivity with the invalid extra set to 1.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("invalid", 0));

        Reply second = new Reply();
        XMAccountController.getDevList(second);
        assertFalse(second.await().result.isResult());
        // The second refused call fails as well but starts nothing, so for the two refused calls
        // the login screen opens once.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** Waits for the answer, which OkHttp delivers on its own thread. */
    private static class Reply implements OkHttpUtil.NetCall {
        /**
         * Either success or failed counts the latch down, so await returns when either arrives.
         * error does not count down, so an error alone makes await time out.
         */
        private final CountDownLatch done = new CountDownLatch(1);
        Result result;
        String body;

        @Override
        public void success(Result result, Call call, String responseString) {
            this.result = result;
            this.body = responseString;
            done.countDown();
        }

        @Override
        public void failed(Call call, IOException e) {
            done.countDown();
        }

        @Override
        public void error(HttpErrorInfo info) {
        }

        /**
         * Fails the test when no callback comes within 10 seconds, and also when only failed
         * arrived, because result then stays null.
         */
        Reply await() throws InterruptedException {
            assertTrue(done.await(10, TimeUnit.SECONDS));
            assertTrue("no answer", result != null);
            return this;
        }

        JSONObject payload() throws Exception {
            // Parses the raw response body, not the Result, and returns its payload object; it
            // throws when the body has no payload.
            return new JSONObject(body).getJSONObject("payload");
        }
    }
}
