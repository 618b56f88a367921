package com.xm.adorcam.common;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.xm.adorcam.entity.bus.ABusBase;

import java.util.ArrayList;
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

/** How the P2P replies reach the screens as bus events (JOBS.md §3). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class P2PStreamCallTest {
    public static class Events {
        final List<ABusBase> posted = new ArrayList<>();

        @Subscribe
        public void on(ABusBase event) {
            posted.add(event);
        }
    }

    private final Events events = new Events();

    @Before
    public void setUp() {
        EventBus.getDefault().register(events);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(events);
    }

    @Test
    public void anOkReplyGoesOutUnderItsCommandErrno116AsksForTheCommandsAgainAnyOtherErrnoIsAnError() throws Exception {
        P2PStreamCall call = P2PStreamCall.getInstance();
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
}
