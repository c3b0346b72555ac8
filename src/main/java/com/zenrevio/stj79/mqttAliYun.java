/*
 * Small MQTT console screen on the Eclipse Paho client. The connect button opens a client to the
 * broker from mqttServer, subscribes to TOPIC and appends incoming messages to a text view; the
 * send button publishes the typed text on the same topic. Blocking Paho calls run on new threads,
 * and callbacks return to the UI thread with runOnUiThread before touching the view. The
 * mqttClient field is set only after a successful connect and cleared before the old client is
 * closed, so null means no usable connection. onDestroy disconnects.
 */
package com.zenrevio.stj79;

import android.content.Context;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class mqttAliYun extends AppCompatActivity {
    public static Context context;
    TextView aLiYunRecMsgTv; //接收消息
    EditText aLiYunSendMsgEt; //发送消息
    Button aLiYunSendMsgBtn, aLiYunBackBtn, aLiYunConnectBtn;
    /**
     * The broker is a setting kept like the radar's address: FileSave "mqttServer", e.g.
     * "tcp://host:1883", else the default in strings.xml. The app subscribes to and publishes on
     * one topic.
     */
    private static final String TOPIC = "stj79";
    /**
     * Null until a connect succeeds and again after mqttDisconnect; written from worker threads
     * and read on the UI thread.
     */
    private MqttClient mqttClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mqtt);
        context = this;
        aLiYunRecMsgTv = findViewById(R.id.aLiYunRecMsgTv);
        aLiYunSendMsgEt = findViewById(R.id.aLiYunSendMsgEt);
        aLiYunSendMsgBtn = findViewById(R.id.aLiYunSendMsgBtn);
        aLiYunConnectBtn = findViewById(R.id.aliYunConnectBtn);
        aLiYunBackBtn = findViewById(R.id.aLiYunBackBtn);
        buttonClickListener();
    }
    private void buttonClickListener() {
        aLiYunSendMsgBtn.setOnClickListener(view -> {
            String msg = aLiYunSendMsgEt.getText().toString();
            publishMessage(msg);
        });
        aLiYunConnectBtn.setOnClickListener(view -> mqttConnect());
        aLiYunBackBtn.setOnClickListener(view -> finish());
    }

    private void mqttDisconnect() {
        if (mqttClient == null) return;
        MqttClient client = mqttClient;
        // Cleared before the background close, so a publish started afterwards finds no client
        // rather than one being shut down.
        mqttClient = null;
        new Thread(() -> {
            try {
                // Disconnects only while still connected; close releases the client in either
                // case, and a closed Paho client cannot be reused.
                if (client.isConnected()) client.disconnect();
                client.close();
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }).start();
    }
    private void mqttConnect() {
        // A connected client is kept; a non-null but disconnected one is treated as lost and
        // replaced.
        if (mqttClient != null && mqttClient.isConnected()) return;
        MqttClient lost = mqttClient;  // its connection was lost: closed before the new one is made
        mqttClient = null;
        String server = mqttServer();
        new Thread(() -> {
            try {
                if (lost != null) lost.close();
                // Uses a random client id and in-memory persistence, so no session state is kept
                // on disk.
                MqttClient client = new MqttClient(server, MqttClient.generateClientId(), new MemoryPersistence());
                client.setCallback(new MqttCallback() {
                    @Override
                    public void connectionLost(Throwable cause) {
                        runOnUiThread(() -> aLiYunRecMsgTv.append(formatStr(getString(R.string.mqttConnectionLost))));
                    }

                    @Override
                    public void messageArrived(String topic, MqttMessage message) {
                        // Payload bytes are decoded with the platform default charset.
                        String text = new String(message.getPayload());
                        runOnUiThread(() -> aLiYunRecMsgTv.append(formatStr(text)));
                    }

                    @Override
                    public void deliveryComplete(IMqttDeliveryToken token) {
                    }
                });
                // Blocks this worker until the broker accepts or refuses; on failure the catch
                // below reports the error and mqttClient stays null.
                client.connect();
                mqttClient = client;
                // Must follow the assignment above, because subscribeTopic works on the mqttClient
                // field.
                subscribeTopic(TOPIC);
                runOnUiThread(() -> aLiYunRecMsgTv.append(formatStr(getString(R.string.WiFiConnet) + server)));
            } catch (MqttException e) {
                runOnUiThread(() -> aLiYunRecMsgTv.append(formatStr(getString(R.string.WiFiConnetFail) + ": " + e.getMessage())));
            }
        }).start();
    }
    /** The saved broker, else the default that ships in strings.xml. */
    private String mqttServer() {
        try {
            // Any IOException from FileSave, such as no saved value, falls back to the default
            // string resource.
            return new FileSave(context).read("mqttServer");
        } catch (IOException e) {
            return getString(R.string.mqttServer);
        }
    }
    public void subscribeTopic(String topic) {
        try {
            // A failed subscribe is only printed; the connection is left as it is.
            mqttClient.subscribe(topic);
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }
    public void publishMessage(String payload) {
        // Copied to a local so the worker publishes on the client checked here even if the field
        // is cleared in the meantime.
        MqttClient client = mqttClient;
        if (client == null || !client.isConnected()) {
            aLiYunRecMsgTv.append(formatStr(getString(R.string.Tips_Not_Conn)));
            return;
        }
        new Thread(() -> {
            try {
                // QoS 0 and not retained: delivered at most once, and the broker keeps no copy for
                // later subscribers.
                client.publish(TOPIC, payload.getBytes(), 0, false);
            } catch (MqttException e) {
                runOnUiThread(() -> aLiYunRecMsgTv.append(formatStr(getString(R.string.mqttSendFailed) + ": " + e.getMessage())));
            }
        }).start();
    }
    /** One line of the receive view: the time, then the text. */
    private String formatStr(String str) {
        // For example, "hi" arriving at 14:05:09 becomes "14:05:09  hi" followed by a newline.
        return new SimpleDateFormat("HH:mm:ss").format(new Date()) + "  " + str + "\n";
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Hands the client to mqttDisconnect, which closes it on its own thread.
        mqttDisconnect();
    }
}
