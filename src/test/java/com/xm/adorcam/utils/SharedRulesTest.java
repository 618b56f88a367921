/*
 * Checks under a plain Application that ResultCode maps server codes and P2P codes to string
 * resources, with a fallback text that embeds an unknown code. It also checks that Format filters
 * names and recognises e-mails, and that TimeRuleView formats a time.
 */
package com.xm.adorcam.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.EditText;

import com.xm.adorcam.R;
import com.xm.adorcam.views.TimeRuleView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Error texts and the format rules of names, e-mails and playback times.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SharedRulesTest {

    @Test
    public void aCodeShowsItsOwnTextAndAnUnknownCodeIsNamed() {
        Application app = RuntimeEnvironment.getApplication();
        // init is called with the same application whose strings the expected texts are read from,
        // before any lookup.
        ResultCode.init(app);
        assertEquals(app.getString(R.string.sc_code_account_not_verified), ResultCode.getCodeMessage(201009));
        assertEquals(app.getString(R.string.sc_code_unknown, 123456), ResultCode.getCodeMessage(123456));
        assertEquals(app.getString(R.string.sc_p2p_device_offline), ResultCode.getP2PCodeMessage(-6));
        assertEquals(app.getString(R.string.sc_p2p_too_many_viewers), ResultCode.getP2PCodeMessage(114));
        assertEquals(app.getString(R.string.sc_p2p_unknown, -77), ResultCode.getP2PCodeMessage(-77));
    }

    @Test
    public void namesEmailsAndTimesFollowTheirFormats() {
        EditText name = new EditText(RuntimeEnvironment.getApplication());
        Format.setEditTextInhibitInputSpaChat(name);
        name.setText("Front Door #2");
        // The filter drops the spaces and the '#' as the text is set, so "Front Door #2" keeps
        // only "FrontDoor2".
        assertEquals("FrontDoor2", name.getText().toString());
        assertTrue(Format.isEmail("a.b@example.com"));
        assertFalse(Format.isEmail("a.b@example"));
        assertFalse(Format.isEmail("a b@example.com"));
        // 80000 is 22 hours (79200) plus 13 minutes (780) plus 20, so the argument counts seconds.
        assertEquals("22:13:20", TimeRuleView.formatTimeHHmmss(80000));
    }
}
