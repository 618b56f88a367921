// Stand-in for the Xiaomi push SDK (com.xiaomi.mipush.sdk, vendor only): a push message, read from the
// extras of the broadcast that carries it ("content", "title", "topic", "alias", "user_account", and a
// Bundle "extra" of strings).
package com.xiaomi.mipush.sdk;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class MiPushMessage {
    private final String content;
    private final String title;
    private final String topic;
    private final String alias;
    private final String userAccount;
    private final Map<String, String> extra = new HashMap<>();

    MiPushMessage(Bundle b) {
        content = b.getString("content");
        title = b.getString("title");
        topic = b.getString("topic");
        alias = b.getString("alias");
        userAccount = b.getString("user_account");
        Bundle e = b.getBundle("extra");
        if (e != null) {
            for (String key : e.keySet()) {
                extra.put(key, e.getString(key));
            }
        }
    }

    public String getContent() {
        return content;
    }

    public String getTitle() {
        return title;
    }

    public String getTopic() {
        return topic;
    }

    public String getAlias() {
        return alias;
    }

    public String getUserAccount() {
        return userAccount;
    }

    public Map<String, String> getExtra() {
        return extra;
    }
}
