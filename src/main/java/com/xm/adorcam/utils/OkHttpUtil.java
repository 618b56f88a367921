/*
 * Wraps one shared OkHttpClient in a lazily created singleton and sends asynchronous GET, POST,
 * PUT and DELETE calls, reporting each outcome through a NetCall or DownNetCall callback. The JSON
 * request methods add an Authorization header from the stored token unless isNeedToken excludes
 * the URL. They also replace User-Agent with a string built once from app and device details.
 * Their responses pass through getResult, which parses the body into a Result; on the first 401 it
 * clears the token, stops the MQTT client and opens the login screen, and it does this again only
 * after setInvalid(false). init must receive a Context before the first JSON request, because
 * building the User-Agent reads the package info from it. The download methods either re-encode an
 * image as JPEG or stream the raw body to disk with percent progress.
 */
package com.xm.adorcam.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.google.gson.Gson;
import com.xm.adorcam.activity.user.LoginActivity;
import com.xm.adorcam.entity.HttpErrorInfo;
import com.xm.adorcam.entity.Result;
import com.xm.adorcam.entity.resp.DownNetCall;
import com.xm.adorcam.service.MyMqttClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONObject;

public class OkHttpUtil {
    /**
     * Set by the first 401 that getResult sees, so later 401s skip the logout. It is read and
     * written under synchronized(this) there, so two concurrent 401s cannot both find it false;
     * only setInvalid clears it.
     */
    private volatile boolean isInvalid = false;
    /**
     * Built by getUserAgent on first use and never reset afterwards, so every later request in the
     * process sends the same string.
     */
    private String userAgent;
    /**
     * Set by init and kept by the singleton for the rest of the process; it stays null until init
     * is called.
     */
    private Context context;

    /**
     * For a network failure, failed is called and then error, both on the same thread. For any
     * HTTP response, success is called, even for a 4xx or 5xx status; downFile treats an answer
     * that is no image as a failure.
     */
    public interface NetCall {
        /**
         * result is null when putFileUpload calls this, because that method passes only the raw
         * body. Every other JSON method passes the non-null value from getResult.
         */
        void success(Result result, Call call, String responseString);

        void failed(Call call, IOException e);

        void error(HttpErrorInfo info);
    }

    /**
     * Monitor object for the double-checked creation in getInstance; a zero-length array serves
     * only as something to lock on.
     */
    private static final byte[] LOCKER = new byte[0];

    /**
     * volatile, so a thread that sees a non-null reference outside the lock also sees a fully
     * constructed instance.
     */
    private static volatile OkHttpUtil mInstance;
    /**
     * Built once in the constructor and shared by every request, so all calls use the same
     * timeouts, interceptors and connection pool.
     */
    private OkHttpClient mOkHttpClient;
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * 连接超时
     */
    public static final int CONNECT_TIMEOUT = 10;
    /**
     * 读取超时
     */
    public static final int READ_TIMEOUT = 30;
    /**
     * 写入超时
     */
    public static final int WRITE_TIMEOUT = 30;

    /**
     * The unsynchronised first check avoids locking once the instance exists. The second check
     * inside the lock stops two threads that both saw null from building two clients.
     */
    public static OkHttpUtil getInstance() {
        if (mInstance == null) {
            synchronized (LOCKER) {
                if (mInstance == null) {
                    mInstance = new OkHttpUtil();
                }
            }
        }
        return mInstance;
    }

    /**
     * Replaces any earlier context. The singleton then holds this reference for as long as the
     * process lives.
     */
    public void init(Context ctx) {
        context = ctx;
    }

    /**
     * Private, so getInstance is the only way to obtain the client.
     */
    private OkHttpUtil() {
        //log打印
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        //可以设置请求过滤的水平,body,基本,头部
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);

        // Timeouts are in seconds: 10 to connect, and 30 for each read and each write.
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        //设置超时
        builder.readTimeout(READ_TIMEOUT, TimeUnit.SECONDS);
        builder.connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS);
        builder.writeTimeout(WRITE_TIMEOUT, TimeUnit.SECONDS);

        LogPrint.print_s(1542 + "--->pem size");
        //添加拦截器
        if (AppLog.DEBUG) {
            // Body-level logging prints full headers and bodies, so it is added only when
            // AppLog.DEBUG is set.
            builder.addInterceptor(logging);
        }
        mOkHttpClient = builder.build();
    }

    /**
     * 根据url地址异步获取数据
     */
    public Call getDataAsyn(String url, final NetCall netCall) {
        LogPrint.print_s("url = " + url);
        Request.Builder request = new Request.Builder();
        // URLs accepted by isNeedToken carry the stored token exactly as getToken returns it, with
        // no scheme prefix added.
        if (isNeedToken(url)) {
            request.addHeader("Authorization", getToken());
        }
        // removeHeader comes before addHeader because addHeader appends; the pair leaves exactly
        // one User-Agent value.
        Request newRequest = request.get()
                .url(url)
                .removeHeader("User-Agent")
                .addHeader("User-Agent", getUserAgent(context))
                .build();
        Call call = mOkHttpClient.newCall(newRequest);
        // Wraps the normal enqueue so that Firebase Performance also times the call. Both
        // callbacks run on an OkHttp worker thread, not the main thread.
        FirebasePerfOkHttpClient.enqueue(call, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Records whether the device had any network at the moment of failure, so callers
                // can tell being offline apart from a server that cannot be reached. failed always
                // comes before error.
                HttpErrorInfo errorInfo = new HttpErrorInfo();
                errorInfo.setNetworkAvailable(NetWorkUtils.getInstance().isNetworkAvailable());
                netCall.failed(call, e);
                netCall.error(errorInfo);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // string() reads and closes the body, which can be read only once, so the same
                // text goes to both getResult and the caller.
                String str = response.body().string();
                // Any HTTP status reaches success. For example, a 503 yields an empty Result
                // without parsing, while a 404 yields whatever its JSON body parses to.
                Result result = getResult(str, response.code());
                netCall.success(result, call, str);
            }
        });
        // The returned Call lets the caller cancel the request; OkHttp then reports the
        // cancellation through onFailure.
        return call;
    }

    /**
     * Passing false re-arms the one-time 401 logout in getResult; no other code sets the flag back
     * to false.
     */
    public void setInvalid(boolean invalid) {
        this.isInvalid = invalid;
    }

    /**
     * Returns the versionName of this app's own package, or an empty string when the package
     * lookup throws.
     */
    public static String getLocalVersionName(Context ctx) {
        String localVersion = "";
        try {
            PackageInfo packageInfo = ctx.getApplicationContext()
                    .getPackageManager()
                    .getPackageInfo(ctx.getPackageName(), 0);
            localVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return localVersion;
    }

    /**
     * Produces Android/<versionName>/<brand>/<model>/<systemVersion>. Only the first call reads
     * the context; later calls return the cached string.
     */
    private String getUserAgent(Context context) {
        if (userAgent != null) {
            return userAgent;
        } else {
            String localVer = getLocalVersionName(context);
            String mobileModel = SystemUtil.getSystemModel();
            String systemVersion = SystemUtil.getSystemVersion();
            String deviceBrand = SystemUtil.getDeviceBrand();
            userAgent = "Android/" + localVer + "/" + deviceBrand + "/" +
                    mobileModel + "/" + systemVersion;
        }
        return userAgent;
    }

    /**
     * Always returns a non-null Result. A 401 runs the one-time logout and returns an empty
     * Result. A status of 500 or above returns an empty Result without parsing. Any other status
     * is parsed with Gson, and a parse failure also falls back to an empty Result.
     */
    private Result getResult(String content, int code) {
        Result result = new Result();
        if (code == 401) {
            boolean first;
            // Checking and setting the flag under one lock means exactly one of several concurrent
            // 401 responses sees first as true.
            synchronized (this) {
                first = !isInvalid;
                isInvalid = true;
            }
            // Only the first 401 does this work; later ones just return an empty Result until
            // setInvalid(false) is called.
            if (first) {
                DBUtils.getInstance().removeHeaderToken();
                // Without a context from init, the token is still removed, but the MQTT service is
                // not stopped and no login screen opens.
                if (context != null) {
                    MyMqttClient.getInstance().stopService();
                    Intent intent = new Intent(context, LoginActivity.class);
                    // NEW_TASK is required when the context is not an Activity, and CLEAR_TASK
                    // drops the existing back stack. The launch is marked with the extra
                    // invalid=1.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtra("invalid", 1);
                    context.startActivity(intent);
                }
            }
        } else if (code < 500) {
            try {
                // Gson returns null for an empty body; the null check on return replaces that with
                // a new Result.
                result = new Gson().fromJson(content, Result.class);
            } catch (Exception e) {
                LogPrint.print_s(e.toString());
            }
        }
        return result == null ? new Result() : result;
    }

    /**
     * @param filePath 需要下载的文件保存的路径
     */
    public Call downFile(String url, final String filePath, final NetCall netCall) {
        LogPrint.print_s("url = " + url + "\n filePath = " + filePath);
        // No Authorization or User-Agent header is set here, unlike the JSON helpers.
        Request request = new Request.Builder().get().url(url).build();
        Call call = mOkHttpClient.newCall(request);
        FirebasePerfOkHttpClient.enqueue(call, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                HttpErrorInfo errorInfo = new HttpErrorInfo();
                errorInfo.setNetworkAvailable(NetWorkUtils.getInstance().isNetworkAvailable());
                netCall.failed(call, e);
                netCall.error(errorInfo);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Bitmap bitmap;
                try {
                    // The whole body is decoded into one in-memory Bitmap. The finally block
                    // closes the response whether decoding returns or throws.
                    bitmap = BitmapFactory.decodeStream(response.body().byteStream());
                } finally {
                    response.close();
                }
                // A body that is not an image, such as an error page, decodes to null. It is
                // reported through failed and then error, with the status in the message, for
                // example "HTTP 404: no image"; the status code is still readable after close.
                if (bitmap == null) {
                    HttpErrorInfo errorInfo = new HttpErrorInfo();
                    errorInfo.setNetworkAvailable(NetWorkUtils.getInstance().isNetworkAvailable());
                    netCall.failed(call, new IOException("HTTP " + response.code() + ": no image"));
                    netCall.error(errorInfo);
                    return;
                }
                File file = new File(filePath);
                // createNewFile returns false when the file already exists and that result is
                // ignored; FileOutputStream then truncates the existing file.
                file.createNewFile();
                FileOutputStream fos = new FileOutputStream(file);
                try {
                    // The image is re-encoded as JPEG at quality 100, so the saved file differs
                    // byte for byte from the download and any transparency is lost.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    fos.flush();
                } finally {
                    fos.close();
                }
                Result result = new Result();
                result.setResult(true);
                netCall.success(result, call, "");
            }
        });
        return call;
    }

    /**
     * 下载文件并回调进度: the body is written to filePath as it is, with onDownProgress in percent.
     */
    public Call downFileProgress(String url, final String filePath, final DownNetCall netCall) {
        LogPrint.print_s("url = " + url + "\n filePath = " + filePath);
        // Like downFile, this request carries no token and no custom User-Agent.
        Request request = new Request.Builder().get().url(url).build();
        Call call = mOkHttpClient.newCall(request);
        FirebasePerfOkHttpClient.enqueue(call, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                HttpErrorInfo errorInfo = new HttpErrorInfo();
                errorInfo.setNetworkAvailable(NetWorkUtils.getInstance().isNetworkAvailable());
                // DownNetCall listeners get onDownFail first, then the NetCall-style failed and
                // error.
                netCall.onDownFail();
                netCall.failed(call, e);
                netCall.error(errorInfo);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Only 200 counts as a download. Any other status, including other 2xx codes, ends
                // with onDownFail and then success carrying getResult of the body, so a 401 here
                // also triggers the logout.
                if (response.code() != 200) {
                    netCall.onDownFail();
                    netCall.success(getResult(response.body().string(), response.code()), call, "");
                    return;
                }
                netCall.onDownStart();
                // contentLength is -1 when the server sends no length; in that case no progress is
                // reported at all.
                long total = response.body().contentLength();
                long sum = 0;
                byte[] buf = new byte[8192];
                // try-with-resources closes both streams even when a read or write throws. An
                // existing file at filePath is overwritten.
                try (InputStream is = response.body().byteStream();
                     FileOutputStream fos = new FileOutputStream(new File(filePath))) {
                    int len;
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                        sum += len;
                        if (total > 0) {
                            // The percent is computed in long arithmetic before the cast; for
                            // example, 4096 of 10000 bytes gives 40. The callback fires once per
                            // chunk, so the same percent can repeat.
                            netCall.onDownProgress((int) (sum * 100 / total));
                        }
                    }
                } catch (IOException e) {
                    // A read or write error part way through reports onDownFail and failed, but
                    // not error.
                    netCall.onDownFail();
                    netCall.failed(call, e);
                    return;
                }
                // Runs only after the loop ends and both streams are closed, so the file is
                // complete when onDownDone fires.
                netCall.onDownDone();
                Result result = new Result();
                result.setResult(true);
                netCall.success(result, call, "");
            }
        });
        return call;
    }

    /**
     * 删除数据的请求
     */
    public Call deleteDateAsyn(String url, final NetCall netCall) {
        LogPrint.print_s("url = " + url);
        Request.Builder request = new Request.Builder();
        if (isNeedToken(url)) {
            request.addHeader("Authorization", getToken());
        }
        // DELETE with no body; token and User-Agent are handled as in getDataAsyn.
        Request newRequest = request
                .delete()
                .url(url)
                .removeHeader("User-Agent")
                .addHeader("User-Agent", getUserAgent(context))
                .build();
        Call call = mOkHttpClient.newCall(newRequest);
        FirebasePerfOkHttpClient.enqueue(call, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                HttpErrorInfo errorInfo = new HttpErrorInfo();
                errorInfo.setNetworkAvailable(NetWorkUtils.getInstance().isNetworkAvailable());
                netCall.failed(call, e);
                netCall.error(errorInfo);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String str = response.body().string();
                AppLog.log(response.code() + "---->code");
                Result result = getResult(str, response.code());
                netCall.success(result, call, str);

            }
        });
        return call;
    }

    /**
     * 删除数据的请求
     */
    public Call deleteDateAsyn(String url, JSONObject param, final NetCall netCall) {
        LogPrint.print_s("url = " + url + "\n json = " + param);
        // The JSONObject travels as its toString() text in the DELETE body.
        RequestBody requestBody = RequestBody.create(JSON, param.toString());
        Request.Builder request = new Request.Builder();
        if (isNeedToken(url)) {
            request.addHeader("Authorization", getToken());
        }
        Request newRequest = request
                .delete(requestBody)
                .url(url)
                .removeHeader("User-Agent")
                .addHeader("User-Agent", getUserAgent(context))
                .build();
        Call call = mOkHttpClient.newCall(newRequest);
        FirebasePerfOkHttpClient.enqueue(call, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                HttpErrorInfo errorInfo = new HttpErrorInfo();
                errorInfo.setNetworkAvailable(NetWorkUtils.getInstance().isNetworkAvailable());
                netCall.failed(call, e);
                netCall.error(errorInfo);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String str = response.body().string();
                AppLog.log(response.code() + "---->code");
                Result result = getResult(str, response.code());
                netCall.success(result, call, str);

            }
        });
        return call;
    }

    /**
     * 删除数据的请求
     */
    public Call deleteDateAsyn(String url, String json, final NetCall netCall) {
        LogPrint.print_s("url = " + url + "\n json = " + json);
        // Takes JSON that is already serialised and sends the text unchanged.
        RequestBody requestBody = RequestBody.create(JSON, json);
        Request.Builder request = new Request.Builder();
        if (isNeedToken(url)) {
            request.addHeader("Authorization", getToken());
        }
        Request newRequest = request
                .delete(requestBody)
                .url(url)
                .removeHeader("User-Agent")
                .addHeader("User-Agent", getUserAgent(context))
                .build();
        Call call = mOkHttpClient.newCall(newRequest);
        FirebasePerfOkHttpClient.enqueue(call, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                HttpErrorInfo errorInfo = new HttpErrorInfo();
                errorInfo.setNetworkAvailable(NetWorkUtils.getInstance().isNetworkAvailable());
                netCall.failed(call, e);
                netCall.error(errorInfo);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String str = response.body().string();
                AppLog.log(response.code() + "---->code");
                Result result = getResult(str, response.code());
                netCall.success(result, call, str);

            }
        });
        return call;
    }

    /**
     * 文件的上传
     */
    public Call putFileUpload(String url, String fileName, final NetCall netCall) {
        LogPrint.print_s("url = " + url + "\n filePath = " + fileName);
        RequestBody fileBody = RequestBody.create(MediaType.parse("image/*"), new File(fileName));
        Request request = new Request.Builder()
                .url(url)
                .put(fileBody)
                .build();
        Call call = mOkHttpClient.newCall(request);
        FirebasePerfOkHttpClient.enqueue(call, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                HttpErrorInfo errorInfo = new HttpErrorInfo();
                errorInfo.setNetworkAvailable(NetWorkUtils.getInstance().isNetworkAvailable());
                netCall.failed(call, e);
                netCall.error(errorInfo);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String content = response.body().string();
                // Neither the status code nor getResult is used here. success receives a null
                // Result and the raw body for every response, and a 401 does not trigger the
                // logout.
                netCall.success(null, call, content);
            }
        });
        return call;
    }

    //-----------post-------
    public Call postJsonAsyn(String url, String json, final NetCall netCall) {
        LogPrint.print_s("url = " + url + "\n json = " + json);
        RequestBody requestBody = RequestBody.create(JSON, json);
        Request.Builder request = new Request.Builder();
        if (isNeedToken(url)) {
            request.addHeader("Authorization", getToken());
        }
        // Same token and User-Agent handling as getDataAsyn, with the JSON string sent as the POST
        // body.
        Request newRequest = request.post(requestBody)
                .url(url)
                .removeHeader("User-Agent")
                .addHeader("User-Agent", getUserAgent(context))
                .build();
        Call call = mOkHttpClient.newCall(newRequest);
        FirebasePerfOkHttpClient.enqueue(call, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                HttpErrorInfo errorInfo = new HttpErrorInfo();
                errorInfo.setNetworkAvailable(NetWorkUtils.getInstance().isNetworkAvailable());
                netCall.failed(call, e);
                netCall.error(errorInfo);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String str = response.body().string();
                AppLog.log(response.code() + "---->code");
                Result result = getResult(str, response.code());
                netCall.success(result, call, str);

            }
        });
        return call;
    }

    //-----------put-------
    public Call putJsonAsyn(String url, JSONObject json, final NetCall netCall) {
        LogPrint.print_s("url = " + url + "\n json = " + json);
        // The JSONObject is serialised with toString() before the request is built.
        RequestBody requestBody = RequestBody.create(JSON, json.toString());
        Request.Builder request = new Request.Builder();
        if (isNeedToken(url)) {
            request.addHeader("Authorization", getToken());
        }
        Request newRequest = request.put(requestBody)
                .url(url)
                .removeHeader("User-Agent")
                .addHeader("User-Agent", getUserAgent(context))
                .build();
        Call call = mOkHttpClient.newCall(newRequest);
        FirebasePerfOkHttpClient.enqueue(call, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                HttpErrorInfo errorInfo = new HttpErrorInfo();
                errorInfo.setNetworkAvailable(NetWorkUtils.getInstance().isNetworkAvailable());
                netCall.failed(call, e);
                netCall.error(errorInfo);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String str = response.body().string();
                AppLog.log(response.code() + "---->code");
                Result result = getResult(str, response.code());
                netCall.success(result, call, str);

            }
        });
        return call;
    }

    /**
     * Same as the String overload except that param is serialised with toString() and the response
     * is logged through LogPrint rather than AppLog.
     */
    public Call postJsonAsyn(String url, final JSONObject param, final NetCall netCall) {
        LogPrint.print_s("url = " + url + "\n json = " + param);
        RequestBody requestBody = RequestBody.create(JSON, param.toString());
        Request.Builder request = new Request.Builder();
        if (isNeedToken(url)) {
            request.addHeader("Authorization", getToken());
        }
        Request newRequest = request.post(requestBody)
                .url(url)
                .removeHeader("User-Agent")
                .addHeader("User-Agent", getUserAgent(context))
                .build();
        Call call = mOkHttpClient.newCall(newRequest);
        FirebasePerfOkHttpClient.enqueue(call, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                HttpErrorInfo errorInfo = new HttpErrorInfo();
                errorInfo.setNetworkAvailable(NetWorkUtils.getInstance().isNetworkAvailable());
                netCall.failed(call, e);
                netCall.error(errorInfo);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Logs the status line and the full body before parsing.
                LogPrint.print_s(response.toString());
                String str = response.body().string();
                LogPrint.print_s(str);
                Result result = getResult(str, response.code());
                netCall.success(result, call, str);
            }
        });
        return call;
    }

    public Call putFileAsyn(String url, String filePath, final NetCall netCall) {
        LogPrint.print_s("url = " + url + "\n filePath = " + filePath);
        RequestBody fileBody = RequestBody.create(MediaType.parse("text/*"), new File(filePath));
        Request request = new Request.Builder()
                .url(url)
                .put(fileBody)
                .build();
        Call call = mOkHttpClient.newCall(request);
        FirebasePerfOkHttpClient.enqueue(call, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                HttpErrorInfo errorInfo = new HttpErrorInfo();
                errorInfo.setNetworkAvailable(NetWorkUtils.getInstance().isNetworkAvailable());
                netCall.failed(call, e);
                netCall.error(errorInfo);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String content = response.body().string();
                Result result = getResult(content, response.code());
                // A 200 forces result to true whatever the body parsed to, so an empty or non-JSON
                // 200 reply still reports success. Other codes keep the parsed value.
                if (response.code() == 200) {
                    result.setResult(true);
                }
                netCall.success(result, call, content);
            }
        });
        return call;
    }

    //返回 true 是需要 头部token验证
    public boolean isNeedToken(String url) {
        // Matches by suffix only. For example, a URL ending in /user/login goes out without a
        // token, but /user/login?x=1 or /user/login/ gets the header.
        return (!url.endsWith("/user/register/email")) && (!url.endsWith("/user/login"))
                && (!url.endsWith("/user/register/token")) && (!url.endsWith("/user/verify/email"))
                && (!url.endsWith("/v1/api/app/host")) && (!url.endsWith("/user/guests/chat"))
                && (!url.endsWith("/user/register/verify")) && (!url.endsWith("/user/forget/password"));
    }

    public String getToken() {
        // The concatenation always yields a non-null String for addHeader; when no token is
        // stored, the header carries the text null.
        return "" + DBUtils.getInstance().getReqHeaderToken();
    }

    public void setHeaderToken(String token) {
        // Stores the token in the same DBUtils entry that getToken reads and that the 401 path
        // clears.
        DBUtils.getInstance().saveReqHeaderToken(token);
    }

    class TrustAllCerts implements X509TrustManager {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {

        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }
}
