// Stand-in for Firebase Performance's OkHttp wrapper (needs a Firebase project): runs the call as it is,
// without timing it.
package com.google.firebase.perf.network;

import okhttp3.Call;
import okhttp3.Callback;

public class FirebasePerfOkHttpClient {
    public static void enqueue(Call call, Callback callback) {
        call.enqueue(callback);
    }
}
