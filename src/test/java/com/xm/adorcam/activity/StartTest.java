/*
 * Drives the launcher screen against the loopback cloud, broker and cameras that StandIns starts
 * before each test and stops after it. The one test checks both routes from SplashActivity in
 * order: with nothing stored it opens login, and after StandIns.logIn has left a session behind, a
 * second launch opens home instead.
 */
package com.xm.adorcam.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.xm.adorcam.StandIns;
import com.xm.adorcam.activity.home.HomeTabHostActivity;
import com.xm.adorcam.activity.user.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starting and resuming the session, and logging in, from the launcher, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private StandIns standIns;

    @Before
    public void setUp() throws Exception {
        standIns = StandIns.start();
    }

    @After
    public void tearDown() {
        standIns.stop();
    }

    @Test
    public void aFreshInstallAsksToLogInAndAStoredSessionOpensHome() {
        SplashActivity splash = StandIns.open(SplashActivity.class, new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
        // StandIns.start has just cleared the preferences, the app's cache and the MQTT client, so
        // this first launch sees an install with no account.
        assertEquals(LoginActivity.class.getName(), StandIns.nextStarted(splash, 5000).getComponent().getClassName());

        StandIns.logIn(StandIns.EMAIL, StandIns.PASSWORD);

        // The same splash class is launched again within the test, so the only difference from the
        // first launch is what the login stored.
        splash = StandIns.open(SplashActivity.class, new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
        assertEquals(HomeTabHostActivity.class.getName(), StandIns.nextStarted(splash, 5000).getComponent().getClassName());
    }
}
