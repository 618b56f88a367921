/*
 * Checks the bus events P2PStreamCall posts. An Events subscriber is registered on the default
 * EventBus before each test and removed after it. The first test feeds three replies for one
 * command straight to sendP2PResult and checks that each maps to exactly one event: the command
 * number as type for ok, bus_send_cmd for errno 116, and bus_error_message carrying the reply for
 * any other errno. The second points the P2P port and the account URL at a port that refuses
 * connections, runs connectDevice, then restores the port and keeps only the two failure event
 * types to check their order.
 */
package com.xm.adorcam.common;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.xm.adorcam.MyApplication;
import com.xm.adorcam.entity.DeviceInfo;
import com.xm.adorcam.entity.bus.ABusBase;
import com.xm.adorcam.utils.XMAccountController;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** How the P2P replies reach the screens as bus events. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class P2PStreamCallTest {
    /**
     * Collects every ABusBase posted, in order; with EventBus's default thread mode, delivery
     * happens on the posting thread, so events posted on the test thread are in the list as soon
     * as the posting call returns.
     */
    public static class Events {
        final List<ABusBase> posted = new ArrayList<>();

        @Subscribe
        public void on(ABusBase event) {
            posted.add(event);
        }
    }

    /**
     * JUnit makes a new test instance for each test, so each test starts with an empty list.
     */
    private final Events events = new Events();

    @Before
    public void setUp() {
        EventBus.getDefault().register(events);
    }

    @After
    public void tearDown() {
        // The default bus is shared by the whole process, so the subscriber is removed to stop it
        // collecting events from later tests.
        EventBus.getDefault().unregister(events);
    }

    @Test
    public void anOkReplyGoesOutUnderItsCommandErrno116AsksForTheCommandsAgainAnyOtherErrnoIsAnError() throws Exception {
        P2PStreamCall call = P2PStreamCall.getInstance();
        // The same command number, 308, gets three replies; each must produce exactly one event,
        // with nothing else posted.
        call.sendP2PResult(new JSONObject("{\"result\":\"ok\",\"ir_mode\":1}"), 308);
        call.sendP2PResult(new JSONObject("{\"result\":\"fail\",\"errno\":116}"), 308);
        call.sendP2PResult(new JSONObject("{\"result\":\"fail\",\"errno\":12}"), 308);

        assertEquals("308", events.posted.get(0).getType());
        assertEquals(1, new JSONObject(events.posted.get(0).getTag().toString()).getInt("ir_mode"));
        assertEquals("bus_send_cmd", events.posted.get(1).getType());
        assertEquals("bus_error_message", events.posted.get(2).getType());
        assertEquals(12, new JSONObject(events.posted.get(2).getTag().toString()).getInt("errno"));
        assertEquals(3, events.posted.size());
    }

    @Test
    @Config(application = MyApplication.class)
    public void aConnectThatTimesOutIsReportedAsAnErrorOnlyAfterItsLastRetry() throws Exception {
        ServerSocket closed = new ServerSocket(0);
        // The previous p2p.port is saved so the finally block can restore it, or clear it if it
        // was unset.
        String port = System.getProperty("p2p.port");
        System.setProperty("p2p.port", String.valueOf(closed.getLocalPort()));
        // the wake-up request goes to the same closed port and fails on its own thread
        XMAccountController.setURL("http://127.0.0.1:" + closed.getLocalPort());
        closed.close();
        DeviceInfo camera = new DeviceInfo();
        camera.setDeviceSn("SN-OFF");
        camera.setDeviceDid("DID-OFF");
        try {
            // The assertions below expect every attempt's event to have been posted by the time
            // this returns.
            P2PStreamCall.getInstance().connectDevice(camera);
        } finally {
            // Stops the connection and restores the port even if connectDevice throws, so other
            // tests are not left with the refused port.
            P2PStreamCall.getInstance().stopConnect();
            if (port == null) {
                System.clearProperty("p2p.port");
            } else {
                System.setProperty("p2p.port", port);
            }
        }

        List<String> failures = new ArrayList<>();
        // Other events posted during the attempts are ignored; only the two failure types and
        // their order matter.
        for (ABusBase event : events.posted) {
            if (event.getType().equals("connect_timeout_error") || event.getType().equals("bus_error_connect")) {
                failures.add(event.getType());
            }
        }
        // five attempts: the four that are retried are timeouts, only the last is the error
        assertEquals(Arrays.asList("connect_timeout_error", "connect_timeout_error", "connect_timeout_error",
                "connect_timeout_error", "bus_error_connect"), failures);
    }
}
