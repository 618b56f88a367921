/*
 * Keeps one process-wide MQTT connection: it fetches broker credentials over HTTP, connects with
 * automatic reconnect, subscribes one topic per stored device, and turns incoming device
 * notifications into database writes and EventBus posts. onSubscribeTopic sets the subscribe flag
 * and then either runs init or goes straight to initMqttAndroidClient; init's callback also calls
 * initMqttAndroidClient once credentials are cached. That method rebuilds the client when it is
 * not connected and schedules doClientConnection on the thread pool. A successful connect or an
 * automatic reconnect runs setSubMQTT, which swaps the shared topic array, and each message goes
 * through messageArrived to topicProcessing.
 */
package com.xm.adorcam.service;

import android.content.Context;
import android.text.TextUtils;

import com.blankj.utilcode.util.SPUtils;
import com.google.gson.Gson;
import com.xm.adorcam.entity.DeviceInfo;
import com.xm.adorcam.entity.HttpErrorInfo;
import com.xm.adorcam.entity.MqttResult;
import com.xm.adorcam.entity.Result;
import com.xm.adorcam.entity.bus.ABusBase;
import com.xm.adorcam.entity.resp.RespLayoutInfo;
import com.xm.adorcam.utils.AppLog;
import com.xm.adorcam.utils.DBUtils;
import com.xm.adorcam.utils.DateUtlis;
import com.xm.adorcam.utils.OkHttpUtil;
import com.xm.adorcam.utils.ThreadPoolUtils;
import com.xm.adorcam.utils.XMAccountController;
import com.xm.adorcam.utils.XMActivityManager;
import com.xm.adorcam.utils.cache.MMKVUtils;
import com.xm.adorcam.views.RechargeDialog;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class MyMqttClient {
    /**
     * Created lazily by getInstance; closeClient only clears this reference and leaves any
     * existing client as it was, so stopService is what disconnects.
     */
    public static MyMqttClient myMqttClient;
    private MqttConnectOptions mMqttConnectOptions;
    private MqttAsyncClient mqttAndroidClient;
    private String host;
    private String userName;
    private String password;
    private String clientId;
    private long userId;
    /**
     * Set by onSubscribeTopic and read in init's success callback to decide whether fetched
     * credentials should also start a connection; nothing shown resets it.
     */
    private boolean isSubMQTT;
    private boolean run = false;

    /**
     * Disconnects only a connected client, and Paho's disconnect returns without waiting. The
     * client object and topic array are kept, so a later initMqttAndroidClient sees it as not
     * connected and builds a new one.
     */
    public void stopService() {
        try {
            if (mqttAndroidClient != null) {
                if (mqttAndroidClient.isConnected()) {
                    mqttAndroidClient.disconnect();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Synchronized so concurrent first calls cannot create two instances.
     */
    public static synchronized MyMqttClient getInstance() {
        if (myMqttClient == null) {
            myMqttClient = new MyMqttClient();
        }
        return myMqttClient;
    }

    public static void closeClient() {
        myMqttClient = null;
    }

    public void init(Context context) {
        AppLog.log("MQTT 初始化 获取信息------>init ");
        // With no base URL, nothing is fetched and no connection is attempted.
        if (TextUtils.isEmpty(XMAccountController.getURL())) {
            return;
        }
        XMAccountController.getMqttInfo(XMAccountController.getURL() + "/mqtt/info", new OkHttpUtil.NetCall() {
            @Override
            public void success(Result result, Call call, String body) {

                AppLog.log(body);
                try {

                    if (result.isResult()) {
                        // The payload is serialized back to JSON with Gson so org.json can read
                        // its fields. A missing key throws at that getter and jumps to the catch,
                        // so fields assigned before it keep their new values, later ones keep
                        // their old values, and no connect happens.
                        String json = new Gson().toJson(result.getPayload());
                        JSONObject object = new JSONObject(json);
                        String mqtt_address = object.getString("mqtt_address");
                        int mqtt_port = object.getInt("mqtt_port");
                        host = mqtt_address + ":" + mqtt_port;
                        userName = object.getString("user_name");
                        password = object.getString("password");
                        clientId = object.getString("client_id");
                        userId = object.getLong("t");
                    }

                    // Credentials are only cached here unless onSubscribeTopic has set the flag.
                    // On a false result the fields keep their earlier values, and connecting still
                    // goes ahead when the flag is set and every connection field is present.
                    if (isSubMQTT) {
                        if (host == null || userName == null || password == null || clientId == null) {
                            AppLog.log("MQTT info missing, not connecting");
                        } else {
                            // 初始化连接
                            initMqttAndroidClient(context);
                        }
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failed(Call call, IOException e) {
                // Only logged; isSubMQTT stays set, so a later onSubscribeTopic retries the fetch.
                AppLog.log("MqttService failed");
                AppLog.log(e.toString());
            }

            @Override
            public void error(HttpErrorInfo errorInfo) {
            }
        });
    }

    /**
     * Returns without connecting for a null context, even though the context is not otherwise used
     * here.
     */
    private void initMqttAndroidClient(Context context) {
        if (context == null) {
            AppLog.log("MQTT ----> return context null");
            return;
        }

        // Built earlier by init from the fetched address and port.
        String serverURI = host; //服务器地址（协议+地址+端口号）
        try {
            // 已连接时不重建客户端，仍继续走连接流程（会重新订阅）
            if (mqttAndroidClient == null || !mqttAndroidClient.isConnected()) {
                AppLog.log("serverURI = " + serverURI + " | clientId = " + clientId + " | userName = " + userName);
                // A client that is disconnected but not null is force-disconnected and closed
                // before it is replaced, so its resources are released and it cannot act alongside
                // the new instance.
                if (mqttAndroidClient != null) {
                    try {
                        // Zero quiesce and disconnect timeouts, and no DISCONNECT packet is sent.
                        mqttAndroidClient.disconnectForcibly(0, 0, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        mqttAndroidClient.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // With in-memory persistence and a clean session, no subscription or in-flight QoS
                // state survives a new client or a process restart.
                mqttAndroidClient = new MqttAsyncClient(serverURI, clientId, new MemoryPersistence());

                mqttAndroidClient.setCallback(mqttCallback); //设置监听订阅消息的回调
                mMqttConnectOptions = new MqttConnectOptions();

                // After a lost connection Paho reconnects on its own and calls connectComplete
                // with reconnect true. Subscriptions are redone there because the clean session
                // drops them on the broker.
                mMqttConnectOptions.setAutomaticReconnect(true);
                mMqttConnectOptions.setCleanSession(true); //设置是否清除缓存
                mMqttConnectOptions.setConnectionTimeout(10); //设置超时时间，单位：秒
                mMqttConnectOptions.setKeepAliveInterval(60); //设置心跳包发送间隔，单位：秒
                mMqttConnectOptions.setUserName(userName); //设置用户名
                mMqttConnectOptions.setPassword(password.toCharArray()); //设置密码
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The connection is started off the caller's thread, so the HTTP callback or UI thread is
        // not blocked. It is scheduled even if building the client above threw.
        ThreadPoolUtils.execute(new Runnable() {
            @Override
            public void run() {
                doClientConnection();
            }
        });

    }

    /**
     * 连接MQTT服务器
     */
    private void doClientConnection() {


        try {
            // When the client is already connected, or is null, the else branch goes straight to
            // resubscribing.
            if (mqttAndroidClient != null && !mqttAndroidClient.isConnected()) {
                AppLog.log("MQTT准备连接--->");
                try {
                    // Asynchronous: the outcome arrives in iMqttActionListener. An exception here,
                    // such as a connect already in progress, is only printed.
                    mqttAndroidClient.connect(mMqttConnectOptions, null, iMqttActionListener);
                } catch (Exception e) {
                    e.printStackTrace();
                }


            } else {
                // With a null client, setSubMQTT either returns early or rebuilds topic without
                // subscribing.
                AppLog.log("MQTT建立连接失败, 已经在连接");
                setSubMQTT();
            }
        } catch (Exception e) {


        }

    }

    /**
     * Replaces the whole subscription set: it unsubscribes the previous topic array, rebuilds it
     * from the stored layout list, and subscribes every entry at QoS 2.
     */
    private void setSubMQTT() {
        ThreadPoolUtils.execute(new Runnable() {
            @Override
            public void run() {
                // Locked on the instance, so a connect-success run and a reconnect run cannot
                // interleave their unsubscribe and subscribe on the shared topic array.
                synchronized (MyMqttClient.this) {

                AppLog.log("MQTT重新订阅");

                // topic is null before the first subscription, so the first run skips
                // unsubscribing.
                if (topic != null && topic.length > 0) {

                    try {
                        // Returns before the rebuild, so topic keeps the old names.
                        if (mqttAndroidClient == null) {
                            return;
                        }
                        mqttAndroidClient.unsubscribe(topic);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                // If the list is null, topic still holds names that were just unsubscribed, and
                // they are unsubscribed again on the next run.
                List<RespLayoutInfo> layoutIndex = DBUtils.getInstance().getLayoutIndex();
                if (layoutIndex != null) {


                    topic = new String[layoutIndex.size()];
                    int[] qos = new int[layoutIndex.size()];
                    for (int i = 0; i < layoutIndex.size(); i++) {
                        qos[i] = 2;
                        // For example, serial "A1" gives "/topic/adorcam/device/A1/sub".
                        topic[i] = "/topic/adorcam/device/" + layoutIndex.get(i).getSn() + "/sub";
                    }

                    try {
                        if (mqttAndroidClient != null && topic != null) {
                            mqttAndroidClient.subscribe(topic, qos);
                        }

                        DBUtils.getInstance().getUserInfo();

                    } catch (Exception e) {
                        e.printStackTrace();
                        AppLog.log(e.toString());
                    }

                    AppLog.log("MQTT topic:" + topic.length);
                }
                }
            }
        });


    }

    /**
     * Topics from the last setSubMQTT run, kept so the next run can unsubscribe them first; it is
     * only written inside setSubMQTT's lock.
     */
    String[] topic;

    public void onSubscribeTopic(Context context) {

        AppLog.log("MQTT开始订阅");
        isSubMQTT = true;
        // Before the first successful fetch the credentials are null, so init runs and connects in
        // its callback because the flag is now set; afterwards the cached values are reused
        // directly.
        if (host == null || userName == null || password == null || clientId == null) {
            // 初始化连接
            init(context);
        } else {
            initMqttAndroidClient(context);
        }

    }


    /**
     * Removes any existing subscription to the name before subscribing again at the given QoS. The
     * topic is not added to the topic array, so setSubMQTT does not restore it after a reconnect.
     */
    public void subscribeTopic(String topicName, int qos) {

        try {
            if (mqttAndroidClient != null) {
                unSubscribeTopic(topicName);
                mqttAndroidClient.subscribe(topicName, qos);

            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.log(e.toString());
        }
    }

    /**
     * An empty name is ignored. A null client fails inside the try and is only logged.
     */
    public void unSubscribeTopic(String topicName) {
        if (TextUtils.isEmpty(topicName)) {
            return;
        }

        try {
            mqttAndroidClient.unsubscribe(topicName);
        } catch (Exception e) {
            AppLog.log(e.toString());
            e.printStackTrace();
        }
    }


    /**
     * Set on every newly built client, so a replacement client gets the same handling.
     */
    private MqttCallback mqttCallback = new MqttCallbackExtended() {
        @Override
        public void messageArrived(String topic, MqttMessage message) throws Exception {
            // The payload bytes are decoded as UTF-8 before dispatch.
            String res = new String(message.getPayload(), "utf-8"); //收到的消息
            topicProcessing(topic, res);
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
        }

        @Override
        public void connectComplete(boolean reconnect, String serverURI) {
            // Only automatic reconnects resubscribe here. The first connect subscribes through
            // iMqttActionListener.onSuccess, so each connect subscribes once.
            if (reconnect) {
                setSubMQTT();
            }
        }

        //连接丢失
        @Override
        public void connectionLost(Throwable cause) {
            // No action; recovery is left to automatic reconnect.
            AppLog.log("连接断开 ");
        }
    };

    /**
     * Parses the message into MqttResult and, when it reports success, dispatches on the command
     * id. Each branch catches its own exceptions, but a Gson parse error propagates out to
     * messageArrived.
     */
    private void topicProcessing(String topic, String res) {
        AppLog.log("MQTT收到消息：" + res);

        MqttResult mqttResult = new Gson().fromJson(res, MqttResult.class);
        if (mqttResult != null) {
            //通过EventBus通讯
            if (mqttResult.isResult()) {

                String json = new Gson().toJson(mqttResult.getPayload());

                // Command 103001 is checked here through getCmdId, while the switch below reads
                // getCmd_id and has its own 103001 case.
                if (mqttResult.getCmdId() == 103001) {

                    try {
                        EventBus.getDefault().post(ABusBase.newInstance("bus_mqtt_camera_update", json));

                    } catch (Exception e) {


                    }

                }
                switch (mqttResult.getCmd_id()) {
                    //新事件通知
                    case 1003007:

                        // New-event notice: for {"camera_sn":"A","event_num":3}, it stores 3 under
                        // key "A", sets the tab badge flag, and then posts new_event.
                        try {
                            JSONObject object = new JSONObject(json);
                            String sn = object.getString("camera_sn");
                            int event_num = object.getInt("event_num");

                            MMKVUtils.getNewEventNumInstant().encode(sn, event_num);
                            MMKVUtils.getNewEventNumInstant().encode("tab_badge", true);
                            EventBus.getDefault().post(ABusBase.newInstance("new_event"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                        break;
                    //SD卡通知
                    case 1003004:

                        try {
                            JSONObject object = new JSONObject(json);
                            // When card_state is null or negative, nothing is saved but
                            // sd_card_info is still posted. If getDeviceInfo yields null, the
                            // exception skips the post.
                            if (!object.isNull("card_state")) {

                                int card_state = object.getInt("card_state");
                                if (card_state >= 0) {

                                    String sn = object.getString("device_sn");
                                    DeviceInfo deviceInfo = DBUtils.getInstance().getDeviceInfo(sn);
                                    deviceInfo.setCardState(card_state);

                                    int used = object.getInt("used");
                                    deviceInfo.setCardUsed(used);

                                    int free = object.getInt("free");
                                    deviceInfo.setCardFree(free);

                                    int total = object.getInt("total");
                                    deviceInfo.setCardTotal(total);
                                    // Saved under the stored record's own serial, not the one read
                                    // from the message.
                                    DBUtils.getInstance().saveDeviceInfo(deviceInfo.getDeviceSn(), deviceInfo);
                                }

                            }

                            EventBus.getDefault().post(ABusBase.newInstance("sd_card_info", json));

                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                        break;
                    //usb 插入通知
                    case 1003005:

                        try {

                            JSONObject object = new JSONObject(json);
                            // usb_status is added to the forwarded JSON so subscribers get the new
                            // state along with the payload.
                            object.put("usb_status", 1);

                            String sn = object.getString("camera_sn");
                            DeviceInfo deviceInfo = DBUtils.getInstance().getDeviceInfo(sn);
                            deviceInfo.setUsbStatus(1);
                            DBUtils.getInstance().saveDeviceInfo(deviceInfo.getDeviceSn(), deviceInfo);
                            EventBus.getDefault().post(ABusBase.newInstance("usb_info", object.toString()));


                            // The recharge dialog is skipped if it is hidden for this serial,
                            // already marked with today's date, there is no top activity, or the
                            // device's charge mode is nonzero. Each return leaves topicProcessing
                            // after the USB event has been posted.
                            String tag_recharge = SPUtils.getInstance().getString("tag_recharge" + sn, "");
                            if (tag_recharge.equals("hide")) {

                                return;
                            }

                            if (tag_recharge.equals(DateUtlis.getDateString())) {

                                return;
                            }
                            if (XMActivityManager.getInstance().getTopActivity() == null) {
                                return;
                            }

                            if (deviceInfo.getChargeMode() != 0) {
                                return;
                            }

                            // Shown on the UI thread, because this code runs on the MQTT callback
                            // thread.
                            XMActivityManager.getInstance().getTopActivity().runOnUiThread(() -> RechargeDialog.get().sn(sn).show());

                        } catch (Exception e) {

                            e.printStackTrace();
                        }

                        break;
                    //usb 拔出通知
                    case 1003006:


                        try {
                            // The dialog is released first, even if parsing the payload then
                            // fails.
                            RechargeDialog.release();
                            JSONObject object = new JSONObject(json);
                            String sn = object.getString("camera_sn");
                            DeviceInfo deviceInfo = DBUtils.getInstance().getDeviceInfo(sn);
                            deviceInfo.setUsbStatus(0);
                            object.put("usb_status", 0);
                            DBUtils.getInstance().saveDeviceInfo(deviceInfo.getDeviceSn(), deviceInfo);
                            EventBus.getDefault().post(ABusBase.newInstance("usb_info", object.toString()));
                        } catch (Exception e) {

                            e.printStackTrace();
                        }

                        break;

                    //服务器下发升级通知
                    case 103001:

                        try {
                            EventBus.getDefault().post(ABusBase.newInstance("bus_mqtt_camera_update", json));
                        } catch (Exception e) {


                        }
                        break;

                    // Only logged; no event is posted and no state is changed.
                    case 1003100:


                        AppLog.log(mqttResult.getPayload().toString());
                        break;


                }
            }
        }
    }

    /**
     * Runs the same connect step on a dedicated thread instead of the pool.
     */
    public class ConnectThread extends Thread {

        @Override
        public void run() {
            doClientConnection();
        }
    }

    /**
     * Listener for the explicit connect call; automatic reconnects report through connectComplete
     * instead.
     */
    private IMqttActionListener iMqttActionListener = new IMqttActionListener() {
        @Override
        public void onSuccess(IMqttToken iMqttToken) {
            //连接成功
            ThreadPoolUtils.execute(new Runnable() {
                @Override
                public void run() {
                    AppLog.log("MQTT连接成功");
                    // Subscribing waits until the connection is confirmed, because subscribing on
                    // a disconnected client fails.
                    setSubMQTT();

                }
            });
        }

        // Nothing retries here. Paho's automatic reconnect covers only connections that were once
        // established, so the client stays disconnected until onSubscribeTopic runs again.
        @Override
        public void onFailure(IMqttToken iMqttToken, Throwable throwable) {
            //连接失败
            AppLog.log("MQTT连接失败：" + throwable.getLocalizedMessage());
        }
    };

    /**
     * Publishes the string's bytes in the platform default charset to the literal topic "topic" at
     * MqttMessage's default QoS. Only MqttException is caught here.
     */
    public void sendMessage(String str) {
        try {
            MqttMessage message = new MqttMessage(str.getBytes());
            mqttAndroidClient.publish("topic", message);

        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

}
