package com.xm.sdk.net;

import com.xm.sdk.bean.p2p.WakeupRequest;
import com.xm.sdk.log.XMLog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts a signed wake-up request as JSON. The server is the one the system property
 * p2p.wakeup.url names; the app names no wake-up server of its own, so without the property
 * nothing is posted.
 */
public class HttpsPoster {

    public static int postSignedJson(WakeupRequest request) throws Exception {
        String url = System.getProperty("p2p.wakeup.url");
        if (url == null || url.isEmpty()) {
            return -1;
        }
        byte[] body = request.toJson().getBytes("utf-8");
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
            int code = connection.getResponseCode();
            XMLog.log("wake-up post --->" + code);
            return code;
        } finally {
            connection.disconnect();
        }
    }
}
