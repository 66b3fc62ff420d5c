/*
 * Runs the push connections in the background, driven by intents that PartnerPushManager builds.
 * onStartCommand reads each action's extras and routes them to a private method, which updates the
 * stored records in PartnerPushConnectionsDB and the in-memory table shared through
 * PartnerPushManager.getWritableConnections, then calls the matching Connection. onCreate starts
 * every stored connection with one shared persistence store, and onDestroy stops them all. A
 * repeating alarm and a one-shot alarm on destroy both target this service again, so it is
 * restarted after being killed.
 */
package so.partner.lib.android.partnerpush;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.util.Map;

import org.eclipse.paho.client.mqttv3.MqttClientPersistence;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.eclipse.paho.client.mqttv3.persist.MqttDefaultFilePersistence;

public class PartnerPushService extends Service {
	static final String TAG = PartnerPushService.class.getSimpleName();
	
	static final String ACTION_CONNECT = TAG + "_connect";
	static final String ACTION_ADD_TOPIC = TAG + "_add_topic";
	static final String ACTION_REMOVE_TOPIC = TAG + "_remove_topic";
	static final String ACTION_DISCONNECT = TAG + "_disconnect";
	static final String ACTION_SEND_MESSAGE = TAG + "_send_message";
	
	static final String EVENT_MESSAGE_TYPE = "event_type";
	
	static final String EXTRA_APP_ID = "app_id";
	static final String EXTRA_API_KEY = "api_key";
	static final String EXTRA_CLIENT_ID = "client_id";
	static final String EXTRA_TOPIC_FILTERS = "topic_filters";
	static final String EXTRA_KEEP_ALIVE = "keep_alive";
	static final String EXTRA_MESSAGE = "message";
	static final String EXTRA_QOS = "qos";
	
	/**
	 * Keep-alive in seconds (600), used only when a connect intent carries no keep-alive extra.
	 */
	private static final int DEFAULT_ALIVE_INTERVAL = 10 * 60;
	/**
	 * Alarm period in milliseconds, so the service is restarted every 10 seconds.
	 */
	private static final int REVIVE_INTERVAL = 10 * 1000;

	private AlarmManager mAlarmManager;
	private PendingIntent mPendingIntent;

	private MqttClientPersistence persistence;

	@Override
	public void onCreate() {
		super.onCreate();

		mAlarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		// Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on each onCreate,
		// so setRepeating replaces the earlier alarm instead of stacking another. The intent has
		// no action, so onStartCommand matches no branch and only keeps the service alive.
		mPendingIntent = PendingIntent.getService(this, 0, new Intent(this, PartnerPushService.class), PendingIntent.FLAG_UPDATE_CURRENT);
		mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + REVIVE_INTERVAL, REVIVE_INTERVAL, mPendingIntent);
		
		try {
			// File persistence goes in a private app directory; if it cannot be created, messages
			// are kept in memory only and are lost when the process dies.
			persistence = new MqttDefaultFilePersistence(getDir(TAG, MODE_PRIVATE).getAbsolutePath());
		} catch (Exception e) {
			e.printStackTrace();
			persistence = new MemoryPersistence();
		}

		// Loading the table here reads the stored connections on first use, so connections saved
		// before a restart resume without a new connect call.
		for (Map.Entry<String, Connection> entry : PartnerPushManager.getWritableConnections(this).entrySet()) {
			entry.getValue().start(this, persistence);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

		// The intent is null when the system restarts a sticky service; nothing is dispatched
		// then.
		if (intent != null) {
			String action = intent.getAction();
			Log.d(TAG, "Received action of " + action);

			if (ACTION_CONNECT.equals(action)) {
				Bundle b = intent.getExtras();
				connect(b.getString(EXTRA_APP_ID), 
						b.getString(EXTRA_API_KEY), 
						b.getString(EXTRA_CLIENT_ID), 
						b.getStringArray(EXTRA_TOPIC_FILTERS),
						b.getInt(EXTRA_KEEP_ALIVE, DEFAULT_ALIVE_INTERVAL));
			} else if (ACTION_ADD_TOPIC.equals(action)) {
				Bundle b = intent.getExtras();
				addTopic(b.getString(EXTRA_APP_ID),
						b.getStringArray(EXTRA_TOPIC_FILTERS));
			} else if (ACTION_REMOVE_TOPIC.equals(action)) {
				Bundle b = intent.getExtras();
				removeTopic(b.getString(EXTRA_APP_ID),
						b.getStringArray(EXTRA_TOPIC_FILTERS));
			} else if (ACTION_DISCONNECT.equals(action)) {
				Bundle b = intent.getExtras();
				disconnect(b.getString(EXTRA_APP_ID));
			} else if (ACTION_SEND_MESSAGE.equals(action)) {
				Bundle b = intent.getExtras();
				// A missing type reads as 0 and takes the string path.
				int eventType = b.getInt(EVENT_MESSAGE_TYPE);
				switch ( eventType ) {
				// 11 : byte array payload, otherwise string payload
				case 11:
					sendMessage(b.getString(EXTRA_APP_ID),
							b.getString(EXTRA_TOPIC_FILTERS), 
							b.getByteArray(EXTRA_MESSAGE), 
							b.getInt(EXTRA_QOS, 1));
					break;
				default:
					sendMessage(b.getString(EXTRA_APP_ID),
							b.getString(EXTRA_TOPIC_FILTERS), 
							b.getString(EXTRA_MESSAGE), 
							b.getInt(EXTRA_QOS, 1));
				}
			}
		}

		// START_STICKY asks the system to recreate the service after it is killed, which re-runs
		// onCreate and restarts the stored connections.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		for (Map.Entry<String, Connection> entry : PartnerPushManager.getWritableConnections(this).entrySet()) {
			entry.getValue().stop();
		}
		// A single alarm 1.5 seconds later restarts the service after it is destroyed.
		mAlarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1500, mPendingIntent);
		super.onDestroy();
	}

	private void connect(String appId, String apiKey, String clientId, String[] topicFilters, int interval) {
		//If no connection exist, make connection, add, and start
		PartnerPushConnectionsDB db = new PartnerPushConnectionsDB(this);
		// addConnection returns false when the app id is already stored; the live connection is
		// then left as it is, and new parameters are ignored.
		if (db.addConnection(appId, apiKey, clientId, topicFilters, interval)) {
			Connection connection = new PartnerPushConnection(appId, apiKey, clientId, topicFilters, interval);
			// The record is put in the shared table before start so later intents for this app id
			// can find it.
			PartnerPushManager.getWritableConnections(this).put(appId, connection);

			connection.start(this, persistence);
		} else {
			Log.e(TAG, "connect : app id '" + appId + "' is already exist.");
		}
	}
	
	private void addTopic(String appId, String[] topics) {
		PartnerPushConnectionsDB db = new PartnerPushConnectionsDB(this);
		// The stored topics change even when no live connection exists, so they take effect when
		// the connection next starts.
		db.addTopic(appId, topics);
		Connection connection = PartnerPushManager.getWritableConnections(this).get(appId);
		if (connection != null) {
			connection.addTopic(topics);
		} else {
			Log.e(TAG, "addTopic : app id '" + appId + "' is not exist.");
		}
	}

	private void removeTopic(String appId, String[] topics) {
		PartnerPushConnectionsDB db = new PartnerPushConnectionsDB(this);
		db.removeTopic(appId, topics);
		Connection connection = PartnerPushManager.getWritableConnections(this).get(appId);
		if (connection != null) {
			connection.removeTopic(topics);
		} else {
			Log.e(TAG, "removeTopic : app id '" + appId + "' is not exist.");
		}
	}
	
	private void disconnect(String appId) {
		PartnerPushConnectionsDB db = new PartnerPushConnectionsDB(this);
		db.removeConnection(appId);
		// Removing from the table returns the live connection, so it is both dropped and stopped
		// in one step.
		Connection connection = PartnerPushManager.getWritableConnections(this).remove(appId);
		if (connection != null) {
			connection.stop();
		} else {
			Log.e(TAG, "disconnect : app id '" + appId + "' is not exist.");
		}
	}

	private void sendMessage(String appId, String topic, String message, int qos) {
		// Messages are not stored; without a live connection for the app id they are dropped with
		// only a log line.
		Connection connection = PartnerPushManager.getWritableConnections(this).get(appId);
		if (connection != null) {
			connection.sendMessage(topic, message, qos);
		} else {
			Log.e(TAG, "sendMessage : app id '" + appId + "' is not exist.");
		}
	}
	
	private void sendMessage(String appId, String topic, byte[] message, int qos) {
		Connection connection = PartnerPushManager.getWritableConnections(this).get(appId);
		if (connection != null) {
			connection.sendMessage(topic, message, qos);
		} else {
			Log.e(TAG, "sendMessage : app id '" + appId + "' is not exist.");
		}
	}
}
