package so.partner.lib.android.partnerpush;

import android.content.Context;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClientPersistence;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for one push connection per app id. It also decodes the binary message payload that arrives
 * over MQTT.
 */
abstract class Connection implements MqttCallback {
    public static final int STATE_WAIT_START = 0;
    public static final int STATE_WAIT_CONNECTING = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;
    public static final int STATE_STOPPING = 4;
    public static final int STATE_STOPED = 5;
    protected static final long DEFAULT_CONNECTION_TIME_OUT = 60000;

    static final String BROKER_URI = "tcp://push-broker.example:1883";
    /** System property that points the connections at another broker; BROKER_URI by default. */
    static final String BROKER_SETTING = "partnerpush.broker";

    protected static final String TOPIC_SEND_GCM = "$CMD/sendToken";

    protected Connection() {}

    /**
     * Returns this Connection's App ID.
     *
     * @return App ID
     */
    public abstract String getAppId();

    /**
     * Returns this Connection's Client ID.
     *
     * @return Client ID
     */
    public abstract String getClientId();

    /**
     * Returns this Connection's API KEY.
     *
     * @return API KEY
     */
    public abstract String getApiKey();

    /**
     * Returns topic to subscribe.
     *
     * @return topic
     */
    public abstract String[] getTopic();

    /**
     * Returns topic already subscribed.
     *
     * @return topic
     */
    public abstract String[] getSubscriptions();

    /**
     * Returns this Connection's alive interval.
     *
     * @return alive interval
     */
    public abstract int getAliveInterval();

    /**
     * Get Connection State.
     *
     * @return Connection State
     */
    public abstract int getState();

    /**
     * Start MQTT Connection.
     *
     * @param context Application's context
     * @param dataStore local datastore
     */
    abstract void start(Context context, MqttClientPersistence dataStore);

    /**
     * Stop MQTT Connection Connection.
     */
    abstract void stop();


    /**
     * Add subscribe topic.
     *
     * @param topicFilters Mqtt SubscribeTopic names
     */
    abstract void addTopic(String[] topicFilters);


    /**
     * Remove subscribe topic.
     *
     * @param topicFilters Mqtt Unsubscribe names
     */
    abstract void removeTopic(String[] topicFilters);

    /**
     * Publish String type message to Topic.
     *
     * @param topic   topic to which send message
     * @param message message to send
     * @param qos     qos to send message
     */
    abstract void sendMessage(final String topic, final String message, final int qos);

    /**
     * Publish byte array type message to Topic.
     *
     * @param topic   topic to which send message
     * @param message message to send
     * @param qos     qos to send message
     */
    abstract void sendMessage(final String topic, final byte[] message, final int qos);

    /**
     * Parsing Payload for PartnerPush3 Type.
     *
     * @param payload MQTT message payload
     * @return Parsed message
     */

    protected PPMessage getParsedPayload(byte[] payload) {
        // The header needs 17 bytes: 1 flag byte, 8 bytes for the send date and 8 for the key.
        // Shorter or null payloads yield null.
        if(payload == null || payload.length < 1 + 8 + 8) return null;

        PPMessage result = new PPMessage();
        int position = 0;

        // Only the low four bits of the flag byte are read. Bit 3 is special, bits 2 to 1 are the
        // type and bit 0 is mine. For example, 0x0B gives "00001011", which is special, type "01"
        // and mine.
        String bits = byteToBinaryString(payload[position]);
        boolean isSpecial = Integer.parseInt(bits.substring(4, 5)) == 1;
        // The two bits are joined as decimal digits, so the type is 0, 1, 10 or 11. These match
        // TEXT, XML, JSON (0x0a) and BINARY (0x0b) in PPMessage.
        short msgType = Short.parseShort(bits.substring(5, 6) + bits.substring(6, 7));
        boolean isMine = Integer.parseInt(bits.substring(7, 8)) == 1;
        position++;

        // The date and key are big-endian IEEE doubles truncated to long, not raw longs.
        long sendDate = (long) ByteBuffer.wrap(payload, position, 8).getDouble();
        position += 8;

        String msgKey = String.valueOf((long) ByteBuffer.wrap(payload, position, 8).getDouble());
        position += 8;

        // Everything after the 17-byte header is the body, possibly empty. The binary copy is set
        // for every type.
        byte[] byteMessage = getParsedMessage(payload, position);
        result.setBinary(byteMessage);
        if(msgType == PPMessage.TEXT) {
            Map<String, Object> message = new HashMap<>();
            // The platform default charset decodes the text.
            message.put("text", new String(byteMessage));
            result.setContent(message);
        } else if(msgType == PPMessage.JSON) {
            Map<String, Object> message = getParsedMessage(new String(byteMessage));
            result.setContent(message);
        }

        result.setSpecial(isSpecial);
        result.setMsgType(msgType);
        result.setMine(isMine);
        result.setSendDate(sendDate);
        result.setMsgKey(msgKey);

        return result;
    }

    /**
     * Returns exactly 8 characters, most significant bit first. The sign bit therefore shows as
     * '1' for negative bytes.
     */
    private String byteToBinaryString(byte data) {
        StringBuilder result = new StringBuilder("00000000");
        for(int i=0; i<8; i++)
            if((data>>i&1) > 0) result.setCharAt(7-i, '1');
        return result.toString();
    }

    private byte[] getParsedMessage(byte[] payload, int startPosition) {
        return Arrays.copyOfRange(payload, startPosition, payload.length);
    }

    private Map<String, Object> getParsedMessage(String message) {
        Map<String, Object> result = new HashMap<>();
        JSONObject json = null;

        try{
            // Invalid JSON yields an empty map, never null.
            json = new JSONObject(message);
        } catch(JSONException ignored){ }

        if(json != null) {
            Iterator iter = json.keys();

            while(iter.hasNext()) {
                String key = (String) iter.next();
                // A key whose value cannot be read is stored as an empty string.
                Object value = "";
                try{
                    value = json.get(key);
                } catch(JSONException e) {
                    e.printStackTrace();
                }
                result.put(key, value);
            }
        }

        return result;
    }
}
