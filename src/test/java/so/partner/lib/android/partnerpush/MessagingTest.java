/*
 * Checks message flow in both directions over the real broker. Pushed frames must reach the
 * receiver decoded by type, flags, date and key. Topics added and removed at run time must change
 * what arrives. Outgoing string, JSON and byte messages must keep their QoS, and a server
 * subscription list must be kept whole. The receiver gets each topic without its client-id prefix,
 * so "client-in/text" arrives as "text" and "client-in" arrives as "".
 */
package so.partner.lib.android.partnerpush;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONObject;
import org.junit.Test;

public class MessagingTest extends PushTestBase {

    /**
     * Returns the first message on the topic. The receiver appends topics and messages in the same
     * callback, so the two lists share indexes.
     */
    private PPMessage awaitMessage(String topic) {
        assertTrue("message on " + topic, host.await(() -> receiver.topics.contains(topic), TIMEOUT));
        return receiver.messages.get(receiver.topics.indexOf(topic));
    }

    @Test
    public void pushedPayloadsReachTheReceiverDecoded() throws Exception {
        connect("app-in", "client-in", new String[] {"client-in/#"}, 60);

        // Flags 0x09 are expected to decode as TEXT, special and mine, 0x04 as JSON with neither
        // flag, and 0x06 as BINARY.
        publish("client-in/text", PushHost.frame(0x09, 1.7e12, 42, "hello".getBytes()));
        publish("client-in/json", PushHost.frame(0x04, 1.7e12, 43, "{\"a\":1,\"b\":\"two\"}".getBytes()));
        publish("client-in/raw", PushHost.frame(0x06, 1.7e12, 44, new byte[] {1, 2, 3}));
        publish("client-in", PushHost.frame(0x00, 1.7e12, 45, "direct".getBytes()));

        PPMessage text = awaitMessage("text");
        assertEquals(PPMessage.TEXT, text.getMsgType());
        assertTrue(text.isSpecial());
        assertTrue(text.isMine());
        // The send date 1.7e12, framed as a double, comes back as the long 1700000000000. The key
        // 42.0 comes back as the string "42".
        assertEquals(1700000000000L, text.getSendDate());
        assertEquals("42", text.getMsgKey());
        assertEquals("hello", text.getContent().get("text"));

        PPMessage json = awaitMessage("json");
        assertEquals(PPMessage.JSON, json.getMsgType());
        assertFalse(json.isSpecial());
        assertFalse(json.isMine());
        assertEquals(1, json.getContent().get("a"));
        assertEquals("two", json.getContent().get("b"));

        PPMessage raw = awaitMessage("raw");
        assertEquals(PPMessage.BINARY, raw.getMsgType());
        assertArrayEquals(new byte[] {1, 2, 3}, raw.getBinary());

        assertEquals("direct", awaitMessage("").getContent().get("text"));
    }

    @Test
    public void anAddedTopicDeliversUntilItIsRemoved() throws Exception {
        connect("app-topic", "client-topic", new String[] {"client-topic/a"}, 60);
        byte[] probe = PushHost.frame(0, 1, 1, "probe".getBytes());

        PartnerPushManager.addTopic(context, "app-topic", "client-topic/b");
        // A condition that is already true returns after exactly one round: one runServices call
        // and 100 ms of looper time.
        host.await(() -> true, 0); // One round: the service runs and the connection subscribes.
        assertEquals(Set.of("client-topic/a", "client-topic/b"), storedTopics("app-topic"));
        // The connection's own message goes out after its SUBSCRIBE, so it comes back on b.
        PartnerPushManager.sendMessage(context, "app-topic", "client-topic/b", probe);
        awaitMessage("b");

        PartnerPushManager.removeTopic(context, "app-topic", new String[] {"client-topic/b"});
        host.await(() -> true, 0); // One round: the service runs and the connection takes the order.
        // The add set the next topic round a second on, and the removal waits for it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Set.of("client-topic/a"), storedTopics("app-topic"));
        // Once a message sent after the UNSUBSCRIBE is back on a, the broker has removed b.
        PartnerPushManager.sendMessage(context, "app-topic", "client-topic/a", probe);
        awaitMessage("a");
        // Clearing the list makes the final check see only the two publishes that follow. b is
        // sent before a from the same client, so once a arrives, a delivery on b would have come
        // first. A list holding only "a" shows b is unsubscribed.
        receiver.topics.clear();
        publish("client-topic/b", probe);
        publish("client-topic/a", probe);
        awaitMessage("a");
        assertEquals(List.of("a"), receiver.topics);
    }

    /**
     * Reads the topics back from the database. A set ignores the order in which they are stored.
     */
    private Set<String> storedTopics(String appId) {
        Connection stored = new PartnerPushConnectionsDB(context).getMqttConnections().get(appId);
        return new HashSet<>(Arrays.asList(stored.getTopic()));
    }

    @Test
    public void stringJsonAndByteMessagesArePublishedWithTheirQos() throws Exception {
        connect("app-out", "client-out", new String[0], 60);
        // The observers subscribe at QoS 2. A broker delivers at the lower of the publish and
        // subscription QoS, so the delivered QoS shows the QoS the app published with.
        List<MqttMessage> text = observe("client-out/text");
        List<MqttMessage> json = observe("client-out/json");
        List<MqttMessage> bytes = observe("client-out/bytes");
        JSONObject object = new JSONObject().put("k", "v");
        byte[] raw = {0, -1, 7, 127};

        PartnerPushManager.sendMessage(context, "app-out", "client-out/text", "hi", 0);
        PartnerPushManager.sendMessage(context, "app-out", "client-out/json", object, 2);
        // The byte overload takes no QoS, and the assertions expect it to publish at QoS 1.
        PartnerPushManager.sendMessage(context, "app-out", "client-out/bytes", raw);
        assertTrue(host.await(() -> !text.isEmpty() && !json.isEmpty() && !bytes.isEmpty(), TIMEOUT));

        assertEquals("hi", new String(text.get(0).getPayload()));
        assertEquals(0, text.get(0).getQos());
        assertEquals(object.toString(), new String(json.get(0).getPayload()));
        assertEquals(2, json.get(0).getQos());
        assertArrayEquals(raw, bytes.get(0).getPayload());
        assertEquals(1, bytes.get(0).getQos());
    }

    @Test
    public void theGcmKeyIsPublishedToSendToken() throws Exception {
        connect("app-gcm", "client-gcm", new String[0], 60);
        // The observer is subscribed before the key is sent, so the non-retained message cannot be
        // missed.
        List<MqttMessage> tokens = observe(Connection.TOPIC_SEND_GCM);

        PartnerPushManager.sendGcmApiKey(context, "app-gcm", "gcm-key-1");

        assertTrue(host.await(() -> !tokens.isEmpty(), TIMEOUT));
        assertEquals("gcm-key-1", new String(tokens.get(0).getPayload()));
    }

    @Test
    public void theServersSubscriptionListIsKeptWhole() throws Exception {
        Connection connection = connect("app-subs", "client-subs",
                new String[] {PartnerPushReceiver.TOPIC_SUBSCRIPTIONS}, 60);

        // A JSON-flagged frame whose body is an array of three topics.
        publish(PartnerPushReceiver.TOPIC_SUBSCRIPTIONS,
                PushHost.frame(0x04, 1, 1, "[\"t/one\",\"t/two\",\"t/three\"]".getBytes()));

        // Waits until all three topics are held, so a list that came through short would time out
        // here.
        assertTrue(host.await(() -> connection.getSubscriptions().length == 3, TIMEOUT));
        assertEquals(Set.of("t/one", "t/two", "t/three"), new HashSet<>(Arrays.asList(connection.getSubscriptions())));
    }
}
