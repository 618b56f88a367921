/*
 * Maps numeric error codes to localized strings from the app's resources. Two static tables of
 * string ids are filled once in the static block and only read after that. Both public lookups go
 * through message, which reads the string through the context that init stored. Any lookup before
 * init finds mContext null and throws NullPointerException.
 */
package com.xm.adorcam.utils;

import android.content.Context;

import com.xm.adorcam.R;

import java.util.HashMap;
import java.util.Map;

/**
 * The user-facing text of an error code: getCodeMessage for the cloud's result codes,
 * getP2PCodeMessage for P2P connect results (negative) and the cameras' errno replies. A code
 * with no text of its own gets a general message that names it. init must run first
 * (MyApplication).
 */
public class ResultCode {
    /**
     * Holds the application context rather than the one passed in, so this static field keeps no
     * activity alive.
     */
    private static Context mContext;
    private static final Map<Integer, Integer> CODE_MESSAGES = new HashMap<>();
    private static final Map<Integer, Integer> P2P_CODE_MESSAGES = new HashMap<>();

    static {
        // Cloud result codes to string ids; 0 and 200001 share the same request-failed text.
        CODE_MESSAGES.put(0, R.string.sc_code_request_failed);
        CODE_MESSAGES.put(200001, R.string.sc_code_request_failed);
        CODE_MESSAGES.put(201001, R.string.sc_code_account_not_found);
        CODE_MESSAGES.put(201002, R.string.sc_code_wrong_password);
        CODE_MESSAGES.put(201003, R.string.sc_code_email_registered);
        CODE_MESSAGES.put(201004, R.string.sc_code_wrong_verification_code);
        CODE_MESSAGES.put(201006, R.string.sc_code_invalid_email_or_password);
        CODE_MESSAGES.put(201009, R.string.sc_code_account_not_verified);
        CODE_MESSAGES.put(202001, R.string.sc_code_device_waiting);
        CODE_MESSAGES.put(202002, R.string.sc_code_bind_stopped);
        CODE_MESSAGES.put(202003, R.string.sc_code_device_not_found);
        CODE_MESSAGES.put(202004, R.string.sc_code_device_no_permission);
        CODE_MESSAGES.put(202005, R.string.sc_code_device_bound_elsewhere);
        CODE_MESSAGES.put(203001, R.string.sc_code_share_user_not_found);
        CODE_MESSAGES.put(203002, R.string.sc_code_share_not_found);
        CODE_MESSAGES.put(203003, R.string.sc_code_share_exists);
        CODE_MESSAGES.put(204001, R.string.sc_code_event_not_found);
        CODE_MESSAGES.put(205001, R.string.sc_code_message_not_found);

        // Negative keys are P2P connect results and positive keys are camera replies; 9999 points
        // to the not-supported string from the xmp2p set.
        P2P_CODE_MESSAGES.put(-1, R.string.sc_p2p_not_initialized);
        P2P_CODE_MESSAGES.put(-3, R.string.sc_p2p_time_out);
        P2P_CODE_MESSAGES.put(-4, R.string.sc_p2p_invalid_id);
        P2P_CODE_MESSAGES.put(-5, R.string.sc_p2p_invalid_parameter);
        P2P_CODE_MESSAGES.put(-6, R.string.sc_p2p_device_offline);
        P2P_CODE_MESSAGES.put(-7, R.string.sc_p2p_resolve_failed);
        P2P_CODE_MESSAGES.put(-10, R.string.sc_p2p_no_relay);
        P2P_CODE_MESSAGES.put(-11, R.string.sc_p2p_invalid_session);
        P2P_CODE_MESSAGES.put(-12, R.string.sc_p2p_closed_remote);
        P2P_CODE_MESSAGES.put(-13, R.string.sc_p2p_closed_timeout);
        P2P_CODE_MESSAGES.put(-14, R.string.sc_p2p_closed);
        P2P_CODE_MESSAGES.put(-15, R.string.sc_p2p_buffer_full);
        P2P_CODE_MESSAGES.put(-17, R.string.sc_p2p_max_session);
        P2P_CODE_MESSAGES.put(-19, R.string.sc_p2p_connect_break);
        P2P_CODE_MESSAGES.put(5, R.string.sc_p2p_no_record_day);
        P2P_CODE_MESSAGES.put(9, R.string.sc_p2p_no_record);
        P2P_CODE_MESSAGES.put(12, R.string.sc_p2p_file_lost);
        P2P_CODE_MESSAGES.put(18, R.string.sc_p2p_no_card_data);
        P2P_CODE_MESSAGES.put(114, R.string.sc_p2p_too_many_viewers);
        P2P_CODE_MESSAGES.put(115, R.string.sc_p2p_camera_off);
        P2P_CODE_MESSAGES.put(116, R.string.sc_p2p_playback_busy);
        P2P_CODE_MESSAGES.put(9999, R.string.xmp2p_errtype_nosupport);
    }

    public static void init(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Example: 201002 gives the wrong-password text, while 123456 has no entry and gives
     * sc_code_unknown formatted with 123456.
     */
    public static String getCodeMessage(int code) {
        return message(CODE_MESSAGES.get(code), R.string.sc_code_unknown, code);
    }

    /**
     * Only the P2P table is searched, so a cloud code passed here falls through to sc_p2p_unknown;
     * -2, for instance, has no entry.
     */
    public static String getP2PCodeMessage(int code) {
        return message(P2P_CODE_MESSAGES.get(code), R.string.sc_p2p_unknown, code);
    }

    /**
     * A known id is read as plain text; otherwise code becomes the format argument of the fallback
     * string, and that is how the general message names it.
     */
    private static String message(Integer resId, int unknownResId, int code) {
        if (resId != null) {
            return mContext.getString(resId);
        }
        return mContext.getString(unknownResId, code);
    }
}
