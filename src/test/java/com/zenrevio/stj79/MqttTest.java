/*
 * Drives the mqttAliYun screen under Robolectric against two real mosquitto processes on loopback,
 * one on the default port and one on 18830. The single test walks the screen through a fixed
 * sequence. It sends while unconnected, connects to the default broker, and trades two messages
 * each way with a separate Paho client on topic "stj79". It then loses the connection by killing
 * that broker, fails a reconnect, and connects to the second broker once its address is saved.
 * awaitLine gives each step up to five seconds for its text to appear in the received view.
 */
package com.zenrevio.stj79;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Cloud messages (options "aliyun") against Debian's mosquitto brokers started on loopback. */
@RunWith(RobolectricTestRunner.class)
public class MqttTest {
    private static final String DEFAULT_BROKER = "tcp://127.0.0.1:1883";
    private static final String OTHER_BROKER = "tcp://127.0.0.1:18830";
    /**
     * Kept in fields so stopBrokers can end the processes after the test body has started them.
     */
    private Process broker;
    private Process otherBroker;

    @After
    public void stopBrokers() {
        // broker is already destroyed mid-test; destroy on a Process that has ended takes no
        // action.
        broker.destroy();
        otherBroker.destroy();
    }

    @Test
    public void connectReceiveSendReconnectAndBack() throws Exception {
        broker = new ProcessBuilder("/usr/sbin/mosquitto").redirectErrorStream(true).start();  // its default port
        otherBroker = new ProcessBuilder("/usr/sbin/mosquitto", "-p", "18830").redirectErrorStream(true).start();
        // Gives both mosquitto processes time to open their ports before the app tries to connect.
        Thread.sleep(500);
        ActivityController<mqttAliYun> controller = Robolectric.buildActivity(mqttAliYun.class).setup();
        mqttAliYun screen = controller.get();
        TextView received = screen.findViewById(R.id.aLiYunRecMsgTv);

        // Sending before any connect must not publish; the screen answers with the not-connected
        // tip instead.
        screen.findViewById(R.id.aLiYunSendMsgBtn).performClick();
        assertTrue(received.getText().toString().contains(screen.getString(R.string.Tips_Not_Conn)));
        screen.findViewById(R.id.aliYunConnectBtn).performClick();  // no setting saved: the default broker
        // The success line is the WiFiConnet text followed directly by the broker URI it connected
        // to.
        awaitLine(received, screen.getString(R.string.WiFiConnet) + DEFAULT_BROKER);

        // A second client on the same broker; MemoryPersistence keeps its session state in memory
        // only.
        MqttClient other = new MqttClient(DEFAULT_BROKER, "other", new MemoryPersistence());
        // Paho runs the message callback on its own thread while the test thread reads the list,
        // hence a concurrent list.
        List<String> atOther = new CopyOnWriteArrayList<>();
        other.connect();
        // Must be subscribed before the two clicks below, since QoS-0 messages sent earlier would
        // not reach it.
        other.subscribe("stj79", (topic, message) -> atOther.add(new String(message.getPayload())));
        for (String text : new String[]{"from the app 1", "from the app 2"}) {
            ((EditText) screen.findViewById(R.id.aLiYunSendMsgEt)).setText(text);
            screen.findViewById(R.id.aLiYunSendMsgBtn).performClick();
        }
        // Waits for both, then checks they arrived in send order.
        RadarLink.idleUntil(() -> atOther.size() == 2, 5000);
        assertEquals(List.of("from the app 1", "from the app 2"), atOther);
        other.publish("stj79", "from the cloud 1".getBytes(), 0, false);
        other.publish("stj79", "from the cloud 2".getBytes(), 0, false);
        awaitLine(received, "from the cloud 1");
        awaitLine(received, "from the cloud 2");

        // With the default broker gone, the app must report the lost connection, and the next
        // connect to 1883 must fail.
        broker.destroy();
        awaitLine(received, screen.getString(R.string.mqttConnectionLost));
        screen.findViewById(R.id.aliYunConnectBtn).performClick();
        awaitLine(received, screen.getString(R.string.WiFiConnetFail) + ": ");

        // Saving under the key "mqttServer" makes the next connect use the second broker.
        new FileSave(RuntimeEnvironment.getApplication()).savePrivate("mqttServer", OTHER_BROKER);
        screen.findViewById(R.id.aliYunConnectBtn).performClick();
        awaitLine(received, screen.getString(R.string.WiFiConnet) + OTHER_BROKER);

        screen.findViewById(R.id.aLiYunBackBtn).performClick();
        controller.destroy();
        assertTrue(screen.isFinishing());
    }

    /**
     * Matches by substring within the whole view text, waiting at most 5000 ms through
     * RadarLink.idleUntil.
     */
    private static void awaitLine(TextView view, String text) {
        RadarLink.idleUntil(() -> view.getText().toString().contains(text), 5000);
    }
}
