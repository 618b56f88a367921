/*
 * Runs an MQTT client inside an Android service and turns broker messages into app events and
 * stored device updates. onSubscribeTopic is the entry point: it either fetches broker details
 * over HTTP through init or reuses the ones it already has, then initMqttAndroidClient builds the
 * client and doClientConnection connects it on the thread pool. After each successful connect or
 * automatic reconnect, setSubMQTT replaces the subscriptions with one topic per serial in the
 * stored layout index. Incoming messages pass through messageArrived to topicProcessing, which
 * dispatches on the command id to BusUtils posts, DBUtils device records and MMKV counters. The
 * client lives in a static field, so the static helpers act on whichever client the latest
 * instance built.
 */
package com.xm.halo.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.blankj.utilcode.util.BusUtils;
import com.google.gson.Gson;
import com.xm.halo.entity.DeviceInfo;
import com.xm.halo.entity.HttpErrorInfo;
import com.xm.halo.entity.MqttResult;
import com.xm.halo.entity.Result;
import com.xm.halo.entity.resp.RespLayoutInfo;
import com.xm.halo.utils.DBUtils;
import com.xm.halo.utils.LogPrint;
import com.xm.halo.utils.OkHttpUtil;
import com.xm.halo.utils.ThreadPoolUtils;
import com.xm.halo.utils.XMAccountController;
import com.xm.halo.utils.cache.MMKVUtils;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONObject;

/**
 * The instance fields hold the broker address, the credentials and the current topic list, and
 * they keep their values between calls.
 */
public class MyMqttService extends Service {
    /**
     * This field is shared by all instances and the static methods, and it is replaced whenever
     * initMqttAndroidClient rebuilds the client.
     */
    private static MqttAndroidClient mqttAndroidClient;
    private MqttConnectOptions mMqttConnectOptions;
    private String host;
    private String clientId;
    private String userName;
    private String password;
    private long userId;
    /**
     * This holds the last subscribed topic list, and setSubMQTT unsubscribes it before it builds
     * the new list.
     */
    String[] topic;
    int id;
    /**
     * Only onSubscribeTopic() sets this flag, and the HTTP callback in init builds the client only
     * while it is true.
     */
    private boolean isSubMQTT;
    /**
     * This listener receives the result of the first connect call; reconnects made by paho report
     * through connectComplete.
     */
    private IMqttActionListener iMqttActionListener = new IMqttActionListener() {
        @Override
        public void onSuccess(IMqttToken iMqttToken) {
            // 连接成功
            ThreadPoolUtils.execute(new Runnable() {

                @Override
                public void run() {
                    LogPrint.print_s("连接成功 ");
                    // setSubMQTT posts its own task to the pool, so the subscription work runs one
                    // hop later than this log line.
                    setSubMQTT();
                }
            });

        }

        @Override
        public void onFailure(IMqttToken iMqttToken, Throwable throwable) {
            // 连接失败
            LogPrint.print_s("连接失败 " + throwable.getLocalizedMessage());
        }
    };
    private MqttCallback mqttCallback = new MqttCallbackExtended() {

        @Override
        public void connectComplete(boolean reconnect, String serverURI) {
            // The first connect is handled in iMqttActionListener; automatic reconnects resubscribe here.
            if (reconnect) {
                setSubMQTT();
            }
        }

        @Override
        public void messageArrived(String topic, MqttMessage message) throws Exception {
            // subscribe后得到的消息会执行到这里面
            String messageBody = new String(message.getPayload(), "utf-8");
            // The topic parameter hides the topic field here, and topicProcessing takes the
            // command id from the body, not from the topic.
            topicProcessing(topic, messageBody);
        }

        @Override
        public void connectionLost(Throwable cause) {
            // Only logs the loss, because the automatic reconnect set in the connect options
            // retries and then calls connectComplete with reconnect true.
            LogPrint.print_s("连接断开 ");
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
        }
    };

    private boolean run = false;

    /**
     * An alternative to the thread pool for running doClientConnection on its own thread.
     */
    public class ConnectThread extends Thread {
        @Override
        public void run() {
            doClientConnection();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    public static void startService(Context context) {
    }

    /**
     * Disconnects only a connected client and keeps the object in the static field. A later
     * initMqttAndroidClient sees it as not connected and rebuilds it.
     */
    public static void stopService(Context context) {
        try {
            if (mqttAndroidClient != null && mqttAndroidClient.isConnected()) {
                mqttAndroidClient.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static Intent intent;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Returns without a request when no base URL is set; otherwise the broker details arrive later
     * in the success callback.
     */
    private void init() {
        LogPrint.print_s("MQTT 初始化 获取信息------>init ");
        if (TextUtils.isEmpty(XMAccountController.getURL())) {
            return;
        }
        XMAccountController.getMqttInfo(XMAccountController.getURL() + "/mqtt/info", new OkHttpUtil.NetCall() {

            @Override
            public void success(Result result, Call call, String response) {
                try {
                    // When the result flag is false the fields keep their earlier values, and the
                    // client is still built below if isSubMQTT is set and every field is present.
                    if (result.isResult()) {
                        // The payload object is written back to a JSON string so org.json can read
                        // single fields. A missing key throws here, the catch below swallows it,
                        // and no client is built.
                        String payload = new Gson().toJson(result.getPayload());
                        JSONObject jsonObject = new JSONObject(payload);
                        String address = jsonObject.getString("mqtt_address");
                        int port = jsonObject.getInt("mqtt_port");
                        host = address + ":" + port;
                        userName = jsonObject.getString("user_name");
                        password = jsonObject.getString("password");
                        clientId = jsonObject.getString("client_id");
                        userId = jsonObject.getLong("t");
                    }
                    if (isSubMQTT) {
                        if (host == null || userName == null || password == null || clientId == null) {
                            LogPrint.print_s("MQTT info missing, not connecting");
                        }
                        else {
                            initMqttAndroidClient();
                        }
                    }

                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failed(Call call, IOException e) {
                LogPrint.print_s("MqttService failed");
                LogPrint.print_s(e.toString());
            }

            @Override
            public void error(HttpErrorInfo error) {

            }
        });

    }

    /**
     * A client that is already connected is kept as it is, and only the connect task is queued,
     * which then goes straight to resubscribing.
     */
    private void initMqttAndroidClient() {
        String serverURI = host;
        if (mqttAndroidClient == null || !mqttAndroidClient.isConnected()) {
            LogPrint.print_s("serverURI = " + serverURI + " | clientId = " + clientId + " | userName = " + userName);
            if (mqttAndroidClient != null) {
                try {
                    // Detaches the old client from the paho service so it stops delivering
                    // callbacks before the new client replaces it.
                    mqttAndroidClient.unregisterResources();
                    // The paho service keeps one connection per server and client id and hands it
                    // to the new client, so it is closed only when either of them changed.
                    if (!serverURI.equals(mqttAndroidClient.getServerURI()) || !clientId.equals(mqttAndroidClient.getClientId())) {
                        mqttAndroidClient.close();
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Callers check that host, clientId, userName and password are set first, because
            // password.toCharArray below needs a non-null password.
            mqttAndroidClient = new MqttAndroidClient(this, serverURI, clientId);
            mqttAndroidClient.setCallback(mqttCallback); // 设置MQTT监听并且接受消息
            mMqttConnectOptions = new MqttConnectOptions();
            // A clean session means the broker forgets subscriptions on every new session, which
            // is why setSubMQTT runs after each connect and reconnect.
            mMqttConnectOptions.setCleanSession(true);
            mMqttConnectOptions.setAutomaticReconnect(true);
            mMqttConnectOptions.setConnectionTimeout(10); // 设置超时时间，单位：秒
            mMqttConnectOptions.setKeepAliveInterval(60); // 设置会话心跳时间 单位：秒
            mMqttConnectOptions.setUserName(userName); // 用户名
            mMqttConnectOptions.setPassword(password.toCharArray()); // 密码
        }
        // The connect runs off the caller's thread, which may be the HTTP callback thread.
        ThreadPoolUtils.execute(new Runnable() {

            @Override
            public void run() {
                doClientConnection();
            }
        });
    }

    // 连接MQTT服务器
    private void doClientConnection() {
        // When the client is already connected, this resubscribes instead of connecting a second
        // time.
        try {
            if (mqttAndroidClient != null && !mqttAndroidClient.isConnected()) {
                LogPrint.print_s("准备连接--->");
                try {
                    // The connect is asynchronous, and its outcome arrives in iMqttActionListener.
                    mqttAndroidClient.connect(mMqttConnectOptions, null, iMqttActionListener);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

            }
            else {
                LogPrint.print_s("建立连接失败, 已经在连接");
                setSubMQTT();
            }
        }
        catch (Exception e) {

        }
    }

    /**
     * Runs on the thread pool. It unsubscribes the previous topics, then subscribes one topic per
     * layout entry at QoS 2; for example, serial A1 gives "/topic/adorcam/device/A1/sub". An empty
     * layout list subscribes an empty array, and a null list leaves the old array unsubscribed but
     * still stored.
     */
    private void setSubMQTT() {
        ThreadPoolUtils.execute(new Runnable() {

            @Override
            public void run() {
                LogPrint.print_s("重新订阅");
                if (topic != null && topic.length > 0) {
                    try {
                        // Without a client, this exits before the layout lookup, so the topic list
                        // stays as it was.
                        if (mqttAndroidClient == null) {
                            return;
                        }
                        mqttAndroidClient.unsubscribe(topic);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                List<RespLayoutInfo> layoutIndex = DBUtils.getInstance().getLayoutIndex();
                if (layoutIndex != null) {
                    topic = new String[layoutIndex.size()];
                    int[] qos = new int[layoutIndex.size()];
                    for (int i = 0; i < layoutIndex.size(); i++) {
                        // QoS 2 asks the broker for exactly-once delivery on every device topic.
                        qos[i] = 2;
                        topic[i] = "/topic/adorcam/device/" + layoutIndex.get(i).getSn() + "/sub";
                    }
                    try {
                        if (mqttAndroidClient != null && topic != null) {
                            mqttAndroidClient.subscribe(topic, qos);
                        }
                        DBUtils.getInstance().getUserInfo();          //取用户信息
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        LogPrint.print_s(e.toString());
                    }
                }
            }
        });
    }

    public void onSubscribeTopic(String user) {

    }

    /**
     * The flag must be set before init runs, because the HTTP callback checks it. If any
     * credential is missing, the details are fetched again; otherwise the stored ones are reused.
     */
    public void onSubscribeTopic() {
        // 订阅topic话题
        LogPrint.print_s("MQTT 开始订阅");
        isSubMQTT = true;
        if (host == null || userName == null || password == null || clientId == null) {
            init();
        }
        else {
            initMqttAndroidClient();
        }
    }

    /**
     * Unsubscribes the same topic first, so calling this twice for one topic leaves a single
     * subscription at the new QoS. Nothing happens while no client exists.
     */
    public static void subscribeTopic(String topic, int qos) {
        try {
            if (mqttAndroidClient != null) {
                unSubscribeTopic(topic);
                mqttAndroidClient.subscribe(topic, qos);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            LogPrint.print_s(e.toString());
        }
    }

    /**
     * Null or empty topics are skipped. With no client yet, the call throws inside the try and the
     * error is only logged.
     */
    public static void unSubscribeTopic(String topic) {
        if (!TextUtils.isEmpty(topic)) {
            try {
                mqttAndroidClient.unsubscribe(topic);
            }
            catch (Exception e) {
                LogPrint.print_s(e.toString());
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Gson returns null for an empty body, which ends processing here. Messages whose result flag
     * is false are ignored.
     */
    private void topicProcessing(String topic, String messageBody) {
        MqttResult mqttResult = new Gson().fromJson(messageBody, MqttResult.class);
        if (mqttResult == null) {
            return;
        }
        if (mqttResult.isResult()) {
            String payload = new Gson().toJson(mqttResult.getPayload());
            int cmdId = mqttResult.getCmdId();
            switch (cmdId) {
                case 103001:
                    BusUtils.post("bus_mqtt_camera_update", payload);
                    break;
            }
            // Both switches run on every message, and each reads a different id field of
            // MqttResult.
            int cmdId2 = mqttResult.getCmd_id();
            switch (cmdId2) {
                case 103001:
                    BusUtils.post("bus_mqtt_camera_update", payload);
                    break;
                // The stored card fields change only when card_state is present and not negative,
                // but the payload is posted in every case, even when reading it failed.
                case 1003004://sd卡信息
                    //修改当前sd卡状态
                    try {
                        JSONObject jsonObj = new JSONObject(payload);
                        if (!jsonObj.isNull("card_state")) {
                            int cardState = jsonObj.getInt("card_state");
                            if (cardState >= 0) {
                                String sn = jsonObj.getString("device_sn");
                                DeviceInfo deviceInfo = DBUtils.getInstance().getDeviceInfo(sn);
                                deviceInfo.setCardState(cardState);
                                deviceInfo.setCardUsed(jsonObj.getInt("used"));
                                deviceInfo.setCardFree(jsonObj.getInt("free"));
                                deviceInfo.setCardTotal(jsonObj.getInt("total"));
                                DBUtils.getInstance().saveDeviceInfo(deviceInfo.getDeviceSn(), deviceInfo);
                            }
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    BusUtils.post("sd_card_info", payload);
                    break;
                // Marks the camera's stored record as USB-connected and adds usb_status 1 to the
                // posted JSON. The post is inside the try, so any lookup or parse error skips it.
                case 1003005: // usb连接
                    try {
                        JSONObject json = new JSONObject(payload);
                        json.put("usb_status", 1);
                        String sn = json.getString("camera_sn");
                        DeviceInfo deviceInfo = DBUtils.getInstance().getDeviceInfo(sn);
                        deviceInfo.setUsbStatus(1);
                        DBUtils.getInstance().saveDeviceInfo(deviceInfo.getDeviceSn(), deviceInfo);
                        BusUtils.post("usb_info", json.toString());
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;
                // Mirrors the connect case with status 0, and here too an error skips the post.
                case 1003006: // usb断开消息
                    try {
                        JSONObject jsonObj = new JSONObject(payload);
                        String sn = jsonObj.getString("camera_sn");
                        DeviceInfo deviceInfo = DBUtils.getInstance().getDeviceInfo(sn);
                        deviceInfo.setUsbStatus(0);
                        jsonObj.put("usb_status", 0);
                        DBUtils.getInstance().saveDeviceInfo(deviceInfo.getDeviceSn(), deviceInfo);
                        BusUtils.post("usb_info", jsonObj.toString());
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // Stores the event count under the camera serial and sets the tab_badge flag, then
                // posts new_event with no data.
                case 1003007: // 新事件
                    try {
                        JSONObject jsonObj = new JSONObject(payload);
                        String sn = jsonObj.getString("camera_sn");
                        int newNo = jsonObj.getInt("event_num");
                        MMKVUtils.getNewEventNumInstant().encode(sn, newNo);
                        MMKVUtils.getNewEventNumInstant().encode("tab_badge", true);
                        BusUtils.post("new_event");
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }
}
