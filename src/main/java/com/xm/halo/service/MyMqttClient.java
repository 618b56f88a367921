/*
 * Keeps one process-wide MQTT connection for device updates. init fetches broker details from the
 * server's /mqtt/info endpoint, initMqttAndroidClient builds a paho MqttAndroidClient, and the
 * connection is opened on a pool thread. After the first connect, and after each automatic
 * reconnect, setSubMQTT subscribes one topic per device serial from the local layout list. Each
 * incoming message is parsed as an MqttResult and dispatched by command id to update stored device
 * info or MMKV counters and to post bus events. The client is static and shared, and init connects
 * only after onSubscribeTopic has set isSubMQTT.
 */
package com.xm.halo.service;

import android.content.Context;
import android.text.TextUtils;

import com.blankj.utilcode.util.BusUtils;
import com.google.gson.Gson;
import com.xm.halo.entity.DeviceInfo;
import com.xm.halo.entity.HttpErrorInfo;
import com.xm.halo.entity.MqttResult;
import com.xm.halo.entity.Result;
import com.xm.halo.entity.resp.RespLayoutInfo;
import com.xm.halo.utils.AppLog;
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

public class MyMqttClient {

    /**
     * This is the lazily created singleton. closeClient only clears this reference, so the static
     * client and its connection remain.
     */
    public static MyMqttClient myMqttClient;

    /**
     * The client is static so that the static subscribeTopic and unSubscribeTopic can reach it and
     * so that it outlives singleton instances. It is replaced only in initMqttAndroidClient.
     */
    private static MqttAndroidClient mqttAndroidClient;
    /**
     * These options are built together with each new client, and doClientConnection reuses them on
     * every connect attempt.
     */
    private MqttConnectOptions mMqttConnectOptions;

    /**
     * Holds "address:port" as composed in init, and is passed unchanged to paho as the server URI.
     */
    private String host;
    private String userName;
    private String password;
    private String clientId;
    private long userId;
    /**
     * Set to true only by onSubscribeTopic. It decides whether a completed info fetch goes on to
     * connect, and nothing here resets it.
     */
    private boolean isSubMQTT;

    public void stopService() {
        try {
            // Disconnects only an open connection. The client object and its callback stay in
            // place, and initMqttAndroidClient rebuilds the client later because it is no longer
            // connected.
            if (mqttAndroidClient != null && mqttAndroidClient.isConnected()) {
                mqttAndroidClient.disconnect();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static MyMqttClient getInstance() {
        if (myMqttClient == null) {
            myMqttClient = new MyMqttClient();
        }
        return myMqttClient;
    }

    public static void closeClient() {
        myMqttClient = null;
    }

    // 初始化MQTT
    public void init(final Context context) {
        AppLog.log("MQTT 初始化 获取信息------>init ");

        // With no base URL, nothing is fetched and no retry is scheduled, so the next
        // onSubscribeTopic call has to try again.
        if (TextUtils.isEmpty(XMAccountController.getURL())) {
            return;
        }
        //从服务器获取MQTT连接信息
        String url = XMAccountController.getURL() + "/mqtt/info";
        XMAccountController.getMqttInfo(url, new OkHttpUtil.NetCall() {
            @Override
            public void success(Result result, Call call, String response) {
                LogPrint.print_s(response);
                try {
                    JSONObject jsonObject;
                    // On a failed result the fields keep their earlier values, and the connect
                    // below still runs if isSubMQTT is set and every connection field is present.
                    if (result.isResult()) {
                        // The payload is serialized with Gson and re-read with org.json. A missing
                        // key makes getString or getInt throw; the exception is caught below after
                        // the earlier fields were already assigned. For example, mqtt_address A
                        // with mqtt_port 1883 gives host "A:1883", so the address must carry the
                        // scheme paho expects.
                        String result_ = new Gson().toJson(result.getPayload());

                        jsonObject = new JSONObject(result_);//MQTT连接信息
                        String host_ = jsonObject.getString("mqtt_address");
                        String port = jsonObject.getInt("mqtt_port") + ""; //端口号
                        host = host_ + ":" + port;
                        userName = jsonObject.getString("user_name");
                        password = jsonObject.getString("password");
                        clientId = jsonObject.getString("client_id");
                        userId = jsonObject.getLong("t");
                    }

                    if (isSubMQTT) {
                        if (host == null || userName == null || password == null || clientId == null) {
                            LogPrint.print_s("MQTT info missing, not connecting");
                        } else {
                            initMqttAndroidClient(context);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void failed(Call call, IOException e) {
                // A network failure is only logged. isSubMQTT stays set, so a later
                // onSubscribeTopic call fetches again.
                LogPrint.print_s("MqttService failed");
                LogPrint.print_s(e.toString());
            }

            @Override
            public void error(HttpErrorInfo error) {

            }
        });
    }

    /**
     * When a client exists and is connected, the rebuild is skipped and doClientConnection goes
     * straight to resubscribing. Otherwise, the old client is detached and a new one is built from
     * the fields filled by init. Callers check that password is non-null before calling, because
     * of toCharArray.
     */
    private void initMqttAndroidClient(Context context) {
        if (context == null) {
            AppLog.log("MQTT ----> return context null");
            return;
        }
        String serverURI = host; //服务器地址
        if (mqttAndroidClient == null || !mqttAndroidClient.isConnected()) {
            AppLog.log("serverURI = " + serverURI + " | clientId = " + clientId + " | userName = " + userName);
            if (mqttAndroidClient != null) {
                try {
                    // Detaches the old client's receiver from the paho service before the field is
                    // pointed at a new client.
                    mqttAndroidClient.unregisterResources();
                    // The paho service keeps one connection per server and client id and hands it
                    // to the new client, so it is closed only when either of them changed.
                    if (!serverURI.equals(mqttAndroidClient.getServerURI()) || !clientId.equals(mqttAndroidClient.getClientId())) {
                        mqttAndroidClient.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            mqttAndroidClient = new MqttAndroidClient(context, serverURI, clientId);
            mqttAndroidClient.setCallback(mqttCallback); //设置监听订阅消息的回调
            mMqttConnectOptions = new MqttConnectOptions();
            mMqttConnectOptions.setAutomaticReconnect(true); // 自动重连
            // With a clean session, the broker drops subscriptions on every reconnect. That is why
            // connectComplete calls setSubMQTT on reconnects.
            mMqttConnectOptions.setCleanSession(true); //清除缓存 重连不订阅上一次消息
            mMqttConnectOptions.setConnectionTimeout(10); //设置连接超时时间，单位为 秒
            mMqttConnectOptions.setKeepAliveInterval(60); //设置心跳包频率
            mMqttConnectOptions.setUserName(userName); //设置用户名
            mMqttConnectOptions.setPassword(password.toCharArray()); //设置密码
        }

        // Connecting is done off the caller's thread, because init's callback and onSubscribeTopic
        // can run on threads that should not wait for the broker.
        ThreadPoolUtils.execute(new Runnable() {
            @Override
            public void run() {
                doClientConnection();
            }
        });
    }

    /**
     * A client that is not connected starts an asynchronous connect, and iMqttActionListener then
     * resubscribes on success. A connected or null client goes directly to setSubMQTT.
     */
    private void doClientConnection() {
        try {
            if (mqttAndroidClient != null && !mqttAndroidClient.isConnected()) {
                LogPrint.print_s("准备连接--->");
                try {
                    // Exceptions thrown while starting the connect are only printed. Connection
                    // failures are reported later through onFailure.
                    mqttAndroidClient.connect(mMqttConnectOptions, null, iMqttActionListener);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                LogPrint.print_s("建立连接失败, 已经在连接");
                setSubMQTT();
            }
        } catch (Exception e) {
        }
    }

     /**
      * Holds the topics from the last setSubMQTT run, so that the next run can unsubscribe them
      * first. It is read and replaced only inside the synchronized block.
      */
     String topic[];
     /**
      * Replaces all device subscriptions. The previous topics are unsubscribed, then one topic per
      * layout serial is subscribed at QoS 2. For example, serials A and B give
      * "/topic/adorcam/device/A/sub" and "/topic/adorcam/device/B/sub" with Qos {2,2}.
      */
     private void setSubMQTT(){
          ThreadPoolUtils.execute(new Runnable() {
              @Override
              public void run() {
                  // Several triggers (onSuccess, connectComplete and the already-connected path)
                  // can queue runs at once. Locking the instance makes them take turns, so one run
                  // never swaps the topic array while another is using it.
                  synchronized (MyMqttClient.this) {
                  LogPrint.print_s("重新订阅");
                  if(topic != null && topic.length >  0){
                      try {
                          if(mqttAndroidClient == null){
                              return;
                          }
                          mqttAndroidClient.unsubscribe(topic);
                      }catch (Exception e){
                          e.printStackTrace();
                      }
                  }

                  List<RespLayoutInfo> layoutIndex = DBUtils.getInstance().getLayoutIndex();
                  // A null layout list keeps the previous topic array and subscribes nothing new,
                  // even though those topics were just unsubscribed.
                  if (layoutIndex != null) {
                      topic = new String[layoutIndex.size()];
                      int[] Qos = new int[layoutIndex.size()];

                      for (int i = 0; i < layoutIndex.size(); i++) {
                          Qos[i] = 2;
                          String sn = layoutIndex.get(i).getSn();
                          topic[i] = "/topic/adorcam/device/" + sn + "/sub";
                      }

                      try {
                          if (mqttAndroidClient != null && topic != null) {
                              mqttAndroidClient.subscribe(topic, Qos);
                          }
                          DBUtils.getInstance().getUserInfo();
                      }catch (Exception e){
                          e.printStackTrace();
                          LogPrint.print_s(e.toString());
                      }
                  }
                  }
              }
          });
     }

    //订阅主题接下来在MQTT回调方法中处理逻辑
    public void onSubscribeTopic(Context context) {
        // This is the entry point for starting subscriptions. Without complete connection details,
        // init fetches them and then connects because isSubMQTT is already true; otherwise the
        // client is built or reused immediately.
        LogPrint.print_s("MQTT 开始订阅");
        isSubMQTT = true;
        if (host == null || userName == null || password == null || clientId == null) {
            init(context);
        } else {
            initMqttAndroidClient(context);
        }

    }

    /**
     * Unsubscribes the topic before subscribing it again, so repeated calls do not stack
     * subscriptions. It does nothing when no client exists yet.
     */
    public static void subscribeTopic(String topic, int Qos) {
        try {
            if(mqttAndroidClient != null){
                unSubscribeTopic(topic);
                mqttAndroidClient.subscribe(topic, Qos);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogPrint.print_s(e.toString());
        }
    }

    //取消订阅主题
    public static void unSubscribeTopic(String topic) {
        // Empty or null topics are ignored, and any exception from the client is logged and
        // swallowed.
        if (!TextUtils.isEmpty(topic)) {
            try {

                mqttAndroidClient.unsubscribe(topic);
            } catch (Exception e) {
                LogPrint.print_s(e.toString());
                e.printStackTrace();
            }
        }
    }

    //检测连接状态 成功 失败
    private IMqttActionListener iMqttActionListener = new IMqttActionListener() {
        @Override
        public void onSuccess(IMqttToken iMqttToken) {
            // Moves the resubscription onto a pool thread, off the thread that delivers paho
            // callbacks.
            ThreadPoolUtils.execute(new Runnable() {
                @Override
                public void run() {
                    LogPrint.print_s("连接成功 ");
                    setSubMQTT();
                }
            });
        }

        @Override
        public void onFailure(IMqttToken iMqttToken, Throwable throwable) {
            // Only logs. paho's automatic reconnect applies only after a connection has succeeded
            // once, so a failed first connect stays down until the next onSubscribeTopic call.
            LogPrint.print_s("连接失败 " + throwable.getLocalizedMessage());
        }
    };

    //监听服务器下发的所有消息
    private MqttCallback mqttCallback = new MqttCallbackExtended() {
        @Override
        public void connectionLost(Throwable throwable) {
            LogPrint.print_s("连接断开 ");
        }

        @Override
        public void connectComplete(boolean reconnect, String serverURI) {
            // The first connect is already resubscribed by iMqttActionListener. Handling only
            // reconnects here avoids subscribing twice on the first connect.
            if (reconnect) {
                setSubMQTT();
            }
        }

        @Override
        public void messageArrived(String topic, MqttMessage message) throws Exception {
            // The payload bytes are decoded as UTF-8 before being parsed as JSON.
            String msg = new String(message.getPayload(), "utf-8");
            //接收消息后处理逻辑
            topicProcessing(topic, msg);
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {

        }
    };

    private boolean run = false;

    /**
     * Runs doClientConnection on its own thread when started, rather than on the thread pool.
     */
    public class ConnectThread extends Thread {
        @Override
        public void run() {
            doClientConnection();
        }
    }

    /**
     * The topic argument is not used for routing; only the command ids inside the message decide
     * what happens. Messages whose result flag is false, or that parse to null, are dropped.
     */
    private void topicProcessing(String topic, String msg) {
        Gson gson = new Gson();
        MqttResult mqttResult = gson.fromJson(msg, MqttResult.class);
        if (mqttResult != null && mqttResult.isResult()) {
            String payload = new Gson().toJson(mqttResult.getPayload());
            // This check reads getCmdId and is independent of the switch below, which reads
            // getCmd_id.
            if (mqttResult.getCmdId() == 103001) {
                try {
                    BusUtils.post("bus_mqtt_camera_update", payload);
                }catch (Exception e){

                }
            }
            int cmd_id = mqttResult.getCmd_id();
            switch (cmd_id) {
                // Command 1003004 stores card figures only when card_state is present and at least
                // 0, but it always posts sd_card_info. For example, card_state -1 posts the event
                // and leaves the stored device unchanged.
                case 1003004:
                    try {
                        JSONObject jsonObject1 = new JSONObject(payload);
                        if(!jsonObject1.isNull("card_state")) {
                            int state = jsonObject1.getInt("card_state");
                            if(state >= 0) {
                                String deviceSn = jsonObject1.getString("device_sn");
                                DeviceInfo deviceInfo = DBUtils.getInstance().getDeviceInfo(deviceSn);
                                deviceInfo.setCardState(state);
                                deviceInfo.setCardUsed(jsonObject1.getInt("used"));
                                deviceInfo.setCardFree(jsonObject1.getInt("free"));
                                deviceInfo.setCardTotal(jsonObject1.getInt("total"));
                                DBUtils.getInstance().saveDeviceInfo(deviceInfo.getDeviceSn(), deviceInfo);
                            }
                        }
                        BusUtils.post("sd_card_info", payload);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // Command 1003005 sets USB status 1 both in the stored device and in the posted
                // JSON, so listeners see usb_status added to the original payload.
                case 1003005:
                    try {
                        JSONObject jsonObject = new JSONObject(payload);
                        jsonObject.put("usb_status", 1);
                        String sn = jsonObject.getString("camera_sn");
                        DeviceInfo deviceInfo = DBUtils.getInstance().getDeviceInfo(sn);
                        deviceInfo.setUsbStatus(1);
                        DBUtils.getInstance().saveDeviceInfo(deviceInfo.getDeviceSn(), deviceInfo);
                        BusUtils.post("usb_info", jsonObject.toString());

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // Command 1003006 mirrors 1003005 but with USB status 0.
                case 1003006:
                    try {
                        JSONObject jsonObject = new JSONObject(payload);
                        String sn = jsonObject.getString("camera_sn");

                        DeviceInfo deviceInfo = DBUtils.getInstance().getDeviceInfo(sn);
                        deviceInfo.setUsbStatus(0);
                        jsonObject.put("usb_status", 0);
                        DBUtils.getInstance().saveDeviceInfo(deviceInfo.getDeviceSn(), deviceInfo);
                        BusUtils.post("usb_info", jsonObject.toString());

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // Command 1003007 stores the event count in MMKV under the camera serial and sets
                // tab_badge to true. The new_event post carries no data, so the count is available
                // only from MMKV.
                case 1003007:
                    try {
                        JSONObject jsonObject = new JSONObject(payload);
                        String sn = jsonObject.getString("camera_sn");
                        int eventNum = jsonObject.getInt("event_num");
                        MMKVUtils.getNewEventNumInstant().encode(sn, eventNum);
                        MMKVUtils.getNewEventNumInstant().encode("tab_badge", true);
                        BusUtils.post("new_event");

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // Command 103001 forwards the raw payload unchanged on bus_mqtt_camera_update.
                case 103001:
                    try {
                        BusUtils.post("bus_mqtt_camera_update", payload);
                    }catch (Exception e){

                    }
            }
        }
    }
}
