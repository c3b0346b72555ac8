package com.zenrevio.stj79;

import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Cloud messages (options "aliyun") against Debian's mosquitto broker started on loopback. */
@RunWith(RobolectricTestRunner.class)
public class MqttTest {
    private static final int PORT = 18830;
    private Process broker;

    @Before
    public void startBroker() throws Exception {
        broker = new ProcessBuilder("/usr/sbin/mosquitto", "-p", String.valueOf(PORT)).redirectErrorStream(true).start();
        Thread.sleep(500);
    }

    @After
    public void stopBroker() {
        broker.destroy();
    }

    @Test
    public void connectReceiveSendAndBack() throws Exception {
        ActivityController<mqttAliYun> controller = Robolectric.buildActivity(mqttAliYun.class).setup();
        mqttAliYun screen = controller.get();
        TextView received = screen.findViewById(R.id.aLiYunRecMsgTv);

        screen.findViewById(R.id.aLiYunSendMsgBtn).performClick();
        assertTrue(received.getText().toString().contains("not connected"));
        screen.findViewById(R.id.aliYunConnectBtn).performClick(); // no broker set yet
        RadarLink.idleUntil(() -> received.getText().toString().contains("connect failed"), 5000);

        new FileSave(RuntimeEnvironment.getApplication()).savePrivate("mqttServer", "tcp://127.0.0.1:" + PORT);

        screen.findViewById(R.id.aliYunConnectBtn).performClick();
        RadarLink.idleUntil(() -> received.getText().toString().contains("connected tcp://127.0.0.1:" + PORT), 5000);

        MqttClient other = new MqttClient("tcp://127.0.0.1:" + PORT, "other", new MemoryPersistence());
        other.connect();
        other.publish("stj79", "from the cloud".getBytes(), 0, false);
        RadarLink.idleUntil(() -> received.getText().toString().contains("from the cloud"), 5000);

        ((EditText) screen.findViewById(R.id.aLiYunSendMsgEt)).setText("from the app");
        screen.findViewById(R.id.aLiYunSendMsgBtn).performClick();
        RadarLink.idleUntil(() -> received.getText().toString().contains("from the app"), 5000);

        screen.findViewById(R.id.aLiYunBackBtn).performClick();
        controller.destroy();
        assertTrue(screen.isFinishing());
        other.disconnect();
    }
}
