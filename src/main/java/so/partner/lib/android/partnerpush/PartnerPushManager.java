package so.partner.lib.android.partnerpush;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Hashtable;

import org.json.JSONObject;

/**Partner Push Manager. 
 * You use this class to connect the Partner Push server and disconnect.
 * */
public class PartnerPushManager {
	/**
	 * Log tag for argument errors; it is taken from the class name.
	 */
	private static final String TAG = PartnerPushManager.class.getSimpleName();
	/**
	 * Shared map of app id to Connection. It is loaded lazily from PartnerPushConnectionsDB and
	 * then changed in place by the service. It is volatile so that the double-checked load below
	 * hands a fully built map to other threads.
	 */
	private static volatile Hashtable<String, Connection> connections;

	private PartnerPushManager() {

	}

	/**
	 * Returns the live shared map, not a copy. The first call reads it from the database, and
	 * every later call returns that same instance, so puts and removes here change what the
	 * service iterates over in onCreate and onDestroy. Only the first caller's context is used for
	 * the load.
	 */
	static Hashtable<String, Connection> getWritableConnections(Context context) {
		if( connections == null ) {
			synchronized(PartnerPushManager.class) {
				if( connections == null ) {
					connections = new PartnerPushConnectionsDB(context).getMqttConnections();
				}
			}
		}
		return connections;
	}

	/**
	 * Copy of the shared map, so adding or removing entries in the result does not touch the
	 * stored map. The Connection objects themselves are still shared.
	 */
	private static Hashtable<String, Connection> getConnections(Context context) {
		Hashtable<String, Connection> barricade = new Hashtable<String, Connection>();
		barricade.putAll(getWritableConnections(context));
		return barricade;
	}

	/**
	 * Connects to the Partner Push server.
	 * 
	 * @param context app context
	 * @param appId Server side app id.
	 * @param apiKey Server side api key.
	 * @param clientId MQTT client id.
	 * @param topicFilters MQTT topic filters. An empty array is sent when null.
	 * */
	public static void connect(Context context, String appId, String apiKey, String clientId, String[] topicFilters) {
		// Every request is handed to PartnerPushService as an intent, and nothing is sent on the
		// calling thread. Bad parameters are only logged, and the caller gets no result.
		if ( isAvailableToConnect( context, appId, apiKey, clientId ) ) {
			Intent i = new Intent(context, PartnerPushService.class);
			i.setAction(PartnerPushService.ACTION_CONNECT);
			i.putExtra(PartnerPushService.EXTRA_APP_ID, appId);
			i.putExtra(PartnerPushService.EXTRA_API_KEY, apiKey);
			i.putExtra(PartnerPushService.EXTRA_CLIENT_ID, clientId);
			// A null filter list becomes an empty array, so the service always reads a non-null
			// array from the extras.
			i.putExtra(PartnerPushService.EXTRA_TOPIC_FILTERS, topicFilters != null ? topicFilters : new String[0]);
			context.startService(i);
		} else {
			Log.e(TAG, "connect : check params");
		}
	}

	/**
	 * Connects to the Partner Push server.
	 * 
	 * @param context app context
	 * @param appId Server side app id.
	 * @param apiKey Server side api key.
	 * @param clientId MQTT client id.
	 * @param topicFilters MQTT topic filters. An empty array is sent when null.
	 * @param keepAlive MQTT keep alive time(sec.)
	 * */
	public static void connect(Context context, String appId, String apiKey, String clientId, String[] topicFilters, int keepAlive) {
		// Same as the overload above, plus keep alive. Without it the service falls back to 600
		// seconds.
		if ( isAvailableToConnect( context, appId, apiKey, clientId ) ) {
			Intent i = new Intent(context, PartnerPushService.class);
			i.setAction(PartnerPushService.ACTION_CONNECT);
			i.putExtra(PartnerPushService.EXTRA_APP_ID, appId);
			i.putExtra(PartnerPushService.EXTRA_API_KEY, apiKey);
			i.putExtra(PartnerPushService.EXTRA_CLIENT_ID, clientId);
			i.putExtra(PartnerPushService.EXTRA_TOPIC_FILTERS, topicFilters != null ? topicFilters : new String[0]);
			i.putExtra(PartnerPushService.EXTRA_KEEP_ALIVE, keepAlive);
			context.startService(i);
		} else {
			Log.e(TAG, "connect : check params");
		}
	}

	/**
	 * Add a topic filter to an established connection.
	 * @param context app context
	 * @param appId Server side app id.
	 * @param topicFilter MQTT topic filter
	 */
	public static void addTopic(Context context, String appId, String topicFilter) {
		// Wraps the single filter so both overloads share one validation and one intent.
		addTopic(context, appId, new String[]{topicFilter});
	}
	
	/**
	 * Add the topic filters of established connection.
	 * @param context app context
	 * @param appId Server side app id.
	 * @param topicFilters MQTT topic filters
	 */
	public static void addTopic(Context context, String appId, String[] topicFilters) {
		// Rejected when appId is null or empty or the filter array is null or empty. The elements
		// themselves are not checked.
		if ( isAvailableToHandleTopics( context, appId, topicFilters ) ) {
			Intent i = new Intent(context, PartnerPushService.class);
			i.setAction(PartnerPushService.ACTION_ADD_TOPIC);
			i.putExtra(PartnerPushService.EXTRA_APP_ID, appId);
			i.putExtra(PartnerPushService.EXTRA_TOPIC_FILTERS, topicFilters);
			context.startService(i);
		} else {
			Log.e(TAG, "addTopic : check params");
		}
	}

	/**
	 * Remove the topic filters of established connection.
	 * @param context app context
	 * @param appId Server side app id.
	 * @param topicFilters MQTT topic filters
	 */
	public static void removeTopic(Context context, String appId, String[] topicFilters) {
		if ( isAvailableToHandleTopics( context, appId, topicFilters ) ) {
			Intent i = new Intent(context, PartnerPushService.class);
			i.setAction(PartnerPushService.ACTION_REMOVE_TOPIC);
			i.putExtra(PartnerPushService.EXTRA_APP_ID, appId);
			i.putExtra(PartnerPushService.EXTRA_TOPIC_FILTERS, topicFilters);
			context.startService(i);
		} else {
			Log.e(TAG, "removeTopic : check params");
		}
	}

	/**
	 * To disconnect the connection
	 * @param context app context
	 * @param appId Server side app id.
	 * */
	public static void disconnect(Context context, String appId) {
		// Only context and appId are needed. The service both stops the live connection and
		// removes the stored one.
		if ( context == null || appId == null || appId.length() == 0 ) {
			Log.e(TAG, "disconnect : check params");
			return;
		}
		Intent i = new Intent(context, PartnerPushService.class);
		i.setAction(PartnerPushService.ACTION_DISCONNECT);
		i.putExtra(PartnerPushService.EXTRA_APP_ID, appId);
		context.startService(i);
	}

	/**
	 * To send message
	 * @param context app context
	 * @param appId Server side app id.
	 * @param topicFilter MQTT topic
	 * @param message MQTT message payload
	 * */
	public static void sendMessage(Context context, String appId, String topicFilter, String message) {
		// All convenience overloads send with QoS 1.
		sendMessage(context, appId, topicFilter, message, 1);
	}

	/**
	 * To send message
	 * @param context app context
	 * @param appId Server side app id.
	 * @param topicFilter MQTT topic
	 * @param message JSON type for MQTT message payload
	 * */
	public static void sendMessage(Context context, String appId, String topicFilter, JSONObject message) {
		sendMessage(context, appId, topicFilter, message, 1);
	}
	
	/**
	 * To send message
	 * @param context app context
	 * @param appId Server side app id.
	 * @param topicFilter MQTT topic
	 * @param message MQTT message payload
	 * */
	public static void sendMessage(Context context, String appId, String topicFilter, byte[] message) {
		sendMessage(context, appId, topicFilter, message, 1);
	}
	
	/**
	 * The type code must match the switch in PartnerPushService.onStartCommand. There only 11
	 * means a byte array, and every other value is read as a string.
	 */
	public static void sendMessage(Context context, String appId, String topicFilter, String message, int qos) {
		if ( isAvailableToPublish( context, appId, topicFilter, message ) ) {
			Intent i = new Intent(context, PartnerPushService.class);
			i.setAction(PartnerPushService.ACTION_SEND_MESSAGE);
			// 10 : string payload
			i.putExtra(PartnerPushService.EVENT_MESSAGE_TYPE, 10);
			i.putExtra(PartnerPushService.EXTRA_APP_ID, appId);
			i.putExtra(PartnerPushService.EXTRA_TOPIC_FILTERS, topicFilter);
			i.putExtra(PartnerPushService.EXTRA_MESSAGE, message);
			i.putExtra(PartnerPushService.EXTRA_QOS, qos);
			context.startService(i);
		} else {
			Log.e(TAG, "sendMessage : check params");
		}
	}
	
	public static void sendMessage(Context context, String appId, String topicFilter, JSONObject message, int qos) {
		if ( isAvailableToPublish( context, appId, topicFilter, message ) ) {
			Intent i = new Intent(context, PartnerPushService.class);
			i.setAction(PartnerPushService.ACTION_SEND_MESSAGE);
			// 10 : string payload
			i.putExtra(PartnerPushService.EVENT_MESSAGE_TYPE, 10);
			i.putExtra(PartnerPushService.EXTRA_APP_ID, appId);
			i.putExtra(PartnerPushService.EXTRA_TOPIC_FILTERS, topicFilter);
			// The JSON object travels as its string form with type 10, so the service handles it
			// exactly like a string payload.
			i.putExtra(PartnerPushService.EXTRA_MESSAGE, message.toString());
			i.putExtra(PartnerPushService.EXTRA_QOS, qos);
			context.startService(i);
		} else {
			Log.e(TAG, "sendMessage : check params");
		}
	}
	
	public static void sendMessage(Context context, String appId, String topicFilter, byte[] message, int qos) {
		if ( isAvailableToPublish( context, appId, topicFilter, message ) ) {
			Intent i = new Intent(context, PartnerPushService.class);
			i.setAction(PartnerPushService.ACTION_SEND_MESSAGE);
			// 11 : byte array payload
			i.putExtra(PartnerPushService.EVENT_MESSAGE_TYPE, 11);
			i.putExtra(PartnerPushService.EXTRA_APP_ID, appId);
			i.putExtra(PartnerPushService.EXTRA_TOPIC_FILTERS, topicFilter);
			i.putExtra(PartnerPushService.EXTRA_MESSAGE, message);
			i.putExtra(PartnerPushService.EXTRA_QOS, qos);
			context.startService(i);
		} else {
			Log.e(TAG, "sendMessage : check params");
		}
	}
	
	/**
	 * No message type is put in the intent, so the service reads 0 and takes the string path.
	 */
	public static void sendGcmApiKey(Context context, String appId, String gcmApiKey) {
		if ( isAvailableToPublish( context, appId, gcmApiKey ) ) {
			Intent i = new Intent(context, PartnerPushService.class);
			i.setAction(PartnerPushService.ACTION_SEND_MESSAGE);
			i.putExtra(PartnerPushService.EXTRA_APP_ID, appId);
			i.putExtra(PartnerPushService.EXTRA_MESSAGE, gcmApiKey);
			context.startService(i);
		} else {
			Log.e(TAG, "sendGcmApiKey : check params");
		}
	}
	
	/**
	 * All three ids must be non-null and non-empty.
	 */
	private static boolean isAvailableToConnect( Context context, String appId, String apiKey, String clientId ) {
		if ( context == null || appId == null || apiKey == null || clientId == null 
				|| appId.length() == 0 || apiKey.length() == 0 || clientId.length() == 0) 
			return false;
		return true;
	}
	
	private static boolean isAvailableToHandleTopics( Context context, String appId, String[] topics ) {
		if ( context == null || appId == null || topics == null 
				|| appId.length() == 0 || topics.length == 0 ) 
			return false;
		return true;
	}
	
	/**
	 * Empty strings and empty byte arrays are rejected. Any other payload type, such as a
	 * JSONObject, only has to be non-null.
	 */
	private static boolean isAvailableToPublish(Context context, String appId, String topic, Object message) {
		if ( context == null || appId == null || topic == null || message == null
				|| appId.length() == 0 || topic.length() == 0 ) 
			return false;
		if ( message instanceof String ) {
			if ( ((String) message).length() == 0 ) 
				return false;
		} else if ( message instanceof byte[] ) {
			if ( ((byte[]) message).length == 0 ) 
				return false;
		}
		return true;
	}
	
	private static boolean isAvailableToPublish(Context context, String appId, String gcmApiKey) {
		if ( context == null || appId == null || appId.length() == 0 
				|| gcmApiKey == null || gcmApiKey.length() == 0 ) {
			return false;
		}
		return true;
	}
}
