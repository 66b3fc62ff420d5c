/*
 * Gives each test a fresh PushHost with a RecordingReceiver registered, and helpers that connect
 * through PartnerPushManager and wait for the receiver. Plain Paho clients publish to the real
 * broker or observe it. A FakeBroker on loopback can take its place through the BROKER_SETTING
 * system property. After each test, every connection still in the manager's table is disconnected,
 * the setting is restored and every client and fake server is closed, so no test inherits
 * another's connections or broker.
 */
package so.partner.lib.android.partnerpush;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's side of the tests: its receiver, a plain MQTT client and the connections it made. */
@RunWith(RobolectricTestRunner.class)
public abstract class PushTestBase {
    /**
     * Milliseconds of wall-clock time given to each await.
     */
    static final long TIMEOUT = 15000;

    /** An app's receiver that keeps every event it gets. */
    static class RecordingReceiver extends PartnerPushReceiver {
        /**
         * topics and messages are appended together in the same callback, so the same index in
         * each list refers to one event. Concurrent lists let the tests read them while events are
         * still being added.
         */
        final List<String> topics = new CopyOnWriteArrayList<>();
        final List<PPMessage> messages = new CopyOnWriteArrayList<>();
        final List<String> errors = new CopyOnWriteArrayList<>();
        /**
         * Counts onPPConnected calls. Tests compare the count before and after a step to see
         * whether a connect or a reconnect happened.
         */
        final AtomicInteger connected = new AtomicInteger();

        @Override
        protected void onPPReceived(Context context, String topic, PPMessage message) {
            topics.add(topic);
            messages.add(message);
        }

        @Override
        protected void onPPFailed(Context context, String errorCode) {
            errors.add(errorCode);
        }

        @Override
        protected void onPPConnected(Context context) {
            connected.incrementAndGet();
        }
    }

    protected PushHost host;
    protected Context context;
    protected RecordingReceiver receiver;
    /**
     * The first client here also serves as the publisher in publish.
     */
    private final List<MqttClient> clients = new CopyOnWriteArrayList<>();
    private final List<FakeBroker> fakeBrokers = new CopyOnWriteArrayList<>();

    @Before
    public void setUpHost() {
        host = new PushHost();
        context = host.app;
        receiver = new RecordingReceiver();
        host.register(receiver);
    }

    @After
    public void disconnectAll() throws Exception {
        // Iterates over a copy, so entries leaving the manager's table during a disconnect don't
        // disturb the loop.
        for (String appId : new ArrayList<>(PartnerPushManager.getWritableConnections(context).keySet())) {
            host.disconnect(appId, TIMEOUT);
        }
        // Undoes any fakeBroker redirect, so the next test's connections reach BROKER again.
        System.setProperty(Connection.BROKER_SETTING, PushHost.BROKER);
        for (MqttClient client : clients) {
            // disconnect is skipped for a client that is already disconnected, but close runs for
            // every client.
            if (client.isConnected()) {
                client.disconnect();
            }
            client.close();
        }
        for (FakeBroker broker : fakeBrokers) {
            // Closing the server socket makes accept throw, which ends the accept thread.
            broker.server.close();
        }
    }

    /** Connects an app id through PartnerPushManager and waits for onPPConnected. */
    protected Connection connect(String appId, String clientId, String[] topicFilters, int keepAlive) {
        // Compares against the count taken before the call, so a second connect in the same test
        // waits for its own event.
        int before = receiver.connected.get();
        PartnerPushManager.connect(context, appId, "key-" + appId, clientId, topicFilters, keepAlive);
        assertTrue("connected", host.await(() -> receiver.connected.get() > before, TIMEOUT));
        return PartnerPushManager.getWritableConnections(context).get(appId);
    }

    /** A plain MQTT client on the broker, as the push server's sending side or an observer. */
    protected MqttClient plainClient() throws Exception {
        // A generated client id keeps plain clients from taking over each other's session on the
        // broker.
        MqttClient client = new MqttClient(PushHost.BROKER, MqttClient.generateClientId(), new MemoryPersistence());
        client.connect();
        clients.add(client);
        return client;
    }

    /** Subscribes a plain client to a topic and keeps what arrives there. */
    protected List<MqttMessage> observe(String topic) throws Exception {
        List<MqttMessage> received = new CopyOnWriteArrayList<>();
        plainClient().subscribe(topic, 2, (t, message) -> received.add(message));
        return received;
    }

    protected void publish(String topic, byte[] payload) throws Exception {
        // Reuses the first plain client when there is one. Otherwise a new client is made and
        // added to clients.
        MqttClient publisher = clients.isEmpty() ? plainClient() : clients.get(0);
        publisher.publish(topic, payload, 1, false);
    }

    /**
     * A push server of a few lines that answers every CONNECT with the given CONNACK return code
     * and then stays silent; the setting points the next connections at it.
     */
    protected FakeBroker fakeBroker(int connackCode) throws IOException {
        FakeBroker broker = new FakeBroker(connackCode);
        fakeBrokers.add(broker);
        System.setProperty(Connection.BROKER_SETTING, "tcp://127.0.0.1:" + broker.server.getLocalPort());
        return broker;
    }

    static final class FakeBroker {
        /**
         * Port 0 lets the system pick a free port, which is then read back with getLocalPort. The
         * socket listens on loopback only, with a backlog of 5.
         */
        final ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        final AtomicInteger connects = new AtomicInteger();

        FakeBroker(int connackCode) throws IOException {
            // One daemon thread accepts connections and serves each socket on its own thread, so
            // several reconnects can be handled at once and the JVM can exit without joining them.
            Thread thread = new Thread(() -> {
                while (!server.isClosed()) {
                    try {
                        Socket socket = server.accept();
                        new Thread(() -> serve(socket, connackCode)).start();
                    } catch (IOException closed) {
                        return;
                    }
                }
            });
            thread.setDaemon(true);
            thread.start();
        }

        private void serve(Socket socket, int connackCode) {
            try (Socket s = socket) {
                DataInputStream in = new DataInputStream(s.getInputStream());
                // The first packet is taken to be the CONNECT. Its fixed-header byte is read and
                // not checked.
                in.readUnsignedByte();
                // Skips the CONNECT's variable header and payload, whose length comes from
                // remainingLength.
                in.readFully(new byte[remainingLength(in)]);
                connects.incrementAndGet();
                // A CONNACK: packet type 0x20, remaining length 2, session-present flag 0, then
                // the given return code.
                s.getOutputStream().write(new byte[] {0x20, 0x02, 0x00, (byte) connackCode});
                // Reads until the client closes the connection, answering nothing, so no PINGREQ
                // ever gets a PINGRESP.
                while (in.read() >= 0) {
                    // Silent: nothing more is answered.
                }
            } catch (IOException ignored) {
                // The client went away.
            }
        }

        /**
         * Decodes the MQTT remaining-length field: 7 bits per byte with the low group first, and a
         * set high bit means another byte follows. For example, bytes 0xC1 and 0x02 give 0x41 | (2
         * << 7) = 65 + 256 = 321.
         */
        private static int remainingLength(InputStream in) throws IOException {
            int length = 0;
            int shift = 0;
            int digit;
            do {
                digit = in.read();
                length |= (digit & 0x7f) << shift;
                shift += 7;
            } while ((digit & 0x80) != 0);
            return length;
        }
    }
}
