/*
 * Runs one round trip the way an app would, against the broker that the partnerpush.broker setting
 * names. The app connects with two topics, then a plain MQTT client pushes two framed messages and
 * receives the app's reply on an outbox topic, and the app disconnects at the end. Each step waits
 * through PushHost.await, which runs pending service starts and idles the main looper until its
 * condition holds or TIMEOUT passes.
 */
package so.partner.example;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import so.partner.lib.android.partnerpush.PPMessage;
import so.partner.lib.android.partnerpush.PartnerPushManager;
import so.partner.lib.android.partnerpush.PartnerPushReceiver;
import so.partner.lib.android.partnerpush.PushHost;

/**
 * An app that uses the library, run under Robolectric against the broker that the
 * partnerpush.broker setting names. A plain MQTT client plays the push server's sending side.
 * Run it with: mvn test -Dtest=PartnerPushExample
 */
@RunWith(RobolectricTestRunner.class)
public class PartnerPushExample {
    private static final String APP_ID = "example-app";
    private static final String CLIENT_ID = "example-client";
    /**
     * Milliseconds of wall-clock time allowed for each await.
     */
    private static final long TIMEOUT = 15000;

    /** The app's receiver. It prints each event. */
    public static class ExampleReceiver extends PartnerPushReceiver {
        /**
         * The final wait expects a size of 3: "connected" plus one entry for each of the two
         * pushes.
         */
        final List<String> events = new CopyOnWriteArrayList<>();

        private void print(String event) {
            System.out.println("[example app] " + event);
            events.add(event);
        }

        @Override
        protected void onPPReceived(Context context, String topic, PPMessage message) {
            print("message on '" + topic + "': type " + message.getMsgType() + ", key "
                    + message.getMsgKey() + ", content " + message.getContent());
        }

        @Override
        protected void onPPFailed(Context context, String errorCode) {
            print("failed: " + errorCode);
        }

        @Override
        protected void onPPConnected(Context context) {
            print("connected");
        }
    }

    @Test
    public void run() throws Exception {
        PushHost host = new PushHost();
        Context app = host.app;
        ExampleReceiver receiver = new ExampleReceiver();
        host.register(receiver);

        // Both topics start with CLIENT_ID, so the server's publishes to the same names below
        // reach this connection.
        PartnerPushManager.connect(app, APP_ID, "example-key", CLIENT_ID,
                new String[] {CLIENT_ID + "/news", CLIENT_ID + "/chat"});
        assertTrue(host.await(() -> receiver.events.contains("connected"), TIMEOUT));

        // The server uses its own client id because an MQTT broker drops an existing session when
        // a second client connects with the same id.
        MqttClient server = new MqttClient(PushHost.BROKER, "example-push-server", new MemoryPersistence());
        server.connect();
        List<String> sent = new CopyOnWriteArrayList<>();
        // The subscription is made before the app sends anything. The outbox message is not
        // retained, so it would be lost if the subscription came later. Paho calls this listener
        // on its own thread, so sent is a concurrent list.
        server.subscribe(CLIENT_ID + "/outbox", (topic, message) -> {
            System.out.println("[push server] got on '" + topic + "': " + new String(message.getPayload()));
            sent.add(topic);
        });
        long now = System.currentTimeMillis();
        // The frame has flag byte 0x00, the current time as send date and key 1001. It is
        // published at QoS 1 and not retained.
        server.publish(CLIENT_ID + "/news", PushHost.frame(0x00, now, 1001, "Hello from the push server".getBytes()), 1, false);
        server.publish(CLIENT_ID + "/chat", PushHost.frame(0x04, now, 1002, "{\"from\":\"server\",\"text\":\"hi\"}".getBytes()), 1, false);
        assertTrue(host.await(() -> receiver.events.size() == 3, TIMEOUT));

        PartnerPushManager.sendMessage(app, APP_ID, CLIENT_ID + "/outbox", "Hello from the app");
        assertTrue(host.await(() -> !sent.isEmpty(), TIMEOUT));

        // The call returns true once the connection reaches STATE_STOPED, or at once if the
        // manager had no connection for APP_ID.
        assertTrue(host.disconnect(APP_ID, TIMEOUT));
        System.out.println("[example app] disconnected");
        server.disconnect();
        server.close();
    }
}
