/*
 * Keeps one app's MQTT push connection alive, keeps its topic subscriptions in line with what
 * callers request, and reports connection, message and error events as Android broadcasts. The int
 * mState drives it all. start registers a connectivity receiver, and preConnect and connect open a
 * Paho async client with a timer that repeats the connect. close or connectionLost fall back
 * through reConnect to a delayed retry. Topic changes are queued in mWaitingTopicOrders and
 * drained by a handler task that subscribes, unsubscribes or edits mTopicFilters depending on the
 * state.
 */
package so.partner.lib.android.partnerpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttClientPersistence;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.eclipse.paho.client.mqttv3.persist.MqttDefaultFilePersistence;
import org.json.JSONArray;

import so.partner.lib.android.partnerpush.utils.CountDownTimer;
import so.partner.lib.android.partnerpush.utils.DeviceInfoUtils;

class PartnerPushConnection extends Connection {
	private static final String TAG = PartnerPushConnection.class
			.getSimpleName();

	/**
	 * Delays in milliseconds: RESET_DELAY before a restart from the stopped state, RECONNECT_DELAY
	 * before each retry, and TOPIC_MANAGE_DELAY between polls of the topic queue.
	 */
	private static final long RESET_DELAY = 2000;
	private static final long RECONNECT_DELAY = 500;
	private static final long TOPIC_MANAGE_DELAY = 1000;

	/**
	 * CONNACK reason code that makes a connect failure final: the connection is removed and
	 * stopped instead of retried.
	 */
	private static final int CONNACK_BANNED = 0xf0;

	private final String APP_ID;
	private final String CLIENT_ID;
	private final String API_KEY;
	private final boolean CLEAN_SESSION = false;
	private final int ALIVE_INTERVAL;
	/**
	 * Created in the constructor, so it posts to the Looper of the constructing thread, and both
	 * runnables below run there.
	 */
	private final Handler HANDLER;
	/**
	 * Retry task: it connects again only when the network is up; otherwise the connectivity
	 * receiver calls preConnect once the network returns.
	 */
	private final Runnable RESET_RUNNABLE = new Runnable() {

		@Override
		public void run() {
			if (DeviceInfoUtils.isNetworkAvailable(mContext)) {
				preConnect();
			}
		}
	};
	/**
	 * Drains the topic queue and reschedules itself. mPostedTopicRunnable is cleared only when the
	 * queue is found empty, so reserveTopicOrder does not post a second copy while one is pending.
	 */
	private final Runnable TOPIC_MANAGE_RUNNABLE = new Runnable() {

		@Override
		public void run() {
			if (0 == mWaitingTopicOrders.size()) {
				mPostedTopicRunnable = false;
				return;
			}

			// While a connect is in progress, the orders stay queued and are polled again every
			// TOPIC_MANAGE_DELAY.
			if (mState != STATE_CONNECTING) {
				if (mState == STATE_CONNECTED) {
					HashSet<String> subscribeTopicFilterSet = new HashSet<String>();
					HashSet<String> unSubscribeTopicFilterSet = new HashSet<String>();
					HashSet<String> formattedSubscribeTopicFilterSet = new HashSet<String>();
					HashSet<String> formattedUnsubscribeTopicFilterSet = new HashSet<String>();

					// Iterates over a copy so that entries can be removed from the live table,
					// which reserveTopicOrder and the Paho listeners also change.
					for (Map.Entry<String, Boolean> entry : new HashMap<String, Boolean>(
							mWaitingTopicOrders).entrySet()) {
						mWaitingTopicOrders.remove(entry.getKey());

						String topicFilter = entry.getKey();

						if (entry.getValue()) {
							addSubscribedTopic(subscribeTopicFilterSet,
									formattedSubscribeTopicFilterSet,
									topicFilter);
						} else {
							addUnsubscribedTopic(unSubscribeTopicFilterSet,
									formattedUnsubscribeTopicFilterSet,
									topicFilter);
						}
					}

					// Both calls are asynchronous. Failed filters are requeued by putTopicFilter,
					// and the delayed repost below picks them up.
					addTopic(formattedSubscribeTopicFilterSet,
							subscribeTopicFilterSet);

					removeTopic(formattedUnsubscribeTopicFilterSet,
							unSubscribeTopicFilterSet);

					HANDLER.postDelayed(TOPIC_MANAGE_RUNNABLE,
							TOPIC_MANAGE_DELAY);

				} else {
					// With no live connection, the orders are applied straight to mTopicFilters,
					// which the next successful connect subscribes in full. The immediate repost
					// then finds the queue empty and clears the flag.
					for (Map.Entry<String, Boolean> entry : new HashMap<String, Boolean>(
							mWaitingTopicOrders).entrySet()) {
						mWaitingTopicOrders.remove(entry.getKey());
						if (entry.getValue()) {
							mTopicFilters.add(entry.getKey());
						} else {
							mTopicFilters.remove(entry.getKey());
						}
					}

					HANDLER.post(TOPIC_MANAGE_RUNNABLE);
				}
			} else {
				HANDLER.postDelayed(TOPIC_MANAGE_RUNNABLE, TOPIC_MANAGE_DELAY);
			}
		}
	};

	private MqttAsyncClient mClient;
	private MqttConnectOptions mOpts;
	private AlarmPingSender mAlarmPingSender;
	private MqttClientPersistence mPersistence;
	/**
	 * Topic filters confirmed as wanted. It is a synchronized set because both the handler task
	 * and Paho action listeners change it.
	 */
	private Set<String> mTopicFilters;
	/**
	 * Filters reported by the broker on TOPIC_SUBSCRIPTIONS; this class only ever adds to it.
	 */
	private HashSet<String> mSubscriptions;
	/**
	 * Pending topic orders keyed by filter, where true means subscribe and false means
	 * unsubscribe. Each filter holds at most one order, the latest.
	 */
	private Hashtable<String, Boolean> mWaitingTopicOrders;
	private volatile boolean mPostedTopicRunnable;
	private volatile int mState;
	private Context mContext;
	/**
	 * Connect timer. isConnectionTimeOut stays true from the timer's start until
	 * onConnectingSuccess, and onFinish closes the client only while it is still true.
	 */
	private CountDownTimer mTimer;
	private boolean isConnectionTimeOut;

	PartnerPushConnection(final String appId, final String apiKey,
			final String clientId, final String[] topicFilters,
			final int aliveInterval) {
		APP_ID = appId;
		API_KEY = apiKey;
		CLIENT_ID = clientId;
		ALIVE_INTERVAL = aliveInterval;
		HANDLER = new Handler();
		mTopicFilters = Collections.synchronizedSet(new HashSet<String>());
		if (topicFilters != null) {
			for (String topicFilter : topicFilters) {
				// Null and empty filters are dropped.
				if (topicFilter != null && 0 != topicFilter.length()) {
					mTopicFilters.add(topicFilter);
				}
			}
		}
		mSubscriptions = new HashSet<String>();
		mWaitingTopicOrders = new Hashtable<String, Boolean>();
	}

	@Override
	public String getAppId() {
		return APP_ID;
	}

	@Override
	public String getClientId() {
		return CLIENT_ID;
	}

	@Override
	public String getApiKey() {
		return API_KEY;
	}

	@Override
	public String[] getTopic() {
		// Merges the confirmed filters with the pending orders to give the set expected once the
		// queue drains. For example, mTopicFilters {a, b} with orders {b=false, c=true} yields {a,
		// c}.
		HashSet<String> allTopicFilterSet = new HashSet<String>();
		Collections.addAll(allTopicFilterSet, mTopicFilters.toArray(new String[0]));
		for (Map.Entry<String, Boolean> entry : mWaitingTopicOrders.entrySet()) {
			if (entry.getValue()) {
				allTopicFilterSet.add(entry.getKey());
			} else {
				allTopicFilterSet.remove(entry.getKey());
			}
		}
		return allTopicFilterSet.toArray(new String[0]);
	}

	@Override
	public String[] getSubscriptions() {
		return mSubscriptions.toArray(new String[0]);
	}

	@Override
	public int getAliveInterval() {
		return ALIVE_INTERVAL;
	}

	@Override
	public int getState() {
		return mState;
	}

	@Override
	void start(final Context context, final MqttClientPersistence persistence) {
		// A null context is rejected before any state change.
		if (null == context) {
			Log.e(TAG, "start : context must not be null.");
			return;
		} else {
			mContext = context;
		}

		// First start: builds the persistence, connect options and receiver. The connect itself
		// happens later in preConnect, which the connectivity receiver calls.
		if (STATE_WAIT_START == mState) {
			mState = STATE_WAIT_CONNECTING;
			if (null == persistence) {
				try {
					// Persists to a private app directory; any exception falls back to in-memory
					// persistence.
					mPersistence = new MqttDefaultFilePersistence(context
							.getDir(PartnerPushService.TAG, Context.MODE_PRIVATE)
							.getAbsolutePath());
				} catch (Exception e) {
					e.printStackTrace();
					mPersistence = new MemoryPersistence();
				}
			} else {
				mPersistence = persistence;
			}
			mOpts = new MqttConnectOptions();
			// CLEAN_SESSION is false, so under MQTT the broker keeps this client's subscriptions
			// and queued messages across reconnects.
			mOpts.setCleanSession(CLEAN_SESSION);
			mOpts.setKeepAliveInterval(ALIVE_INTERVAL);
			// The app id is the MQTT user name and the API key is the password. A null key throws
			// on toCharArray, and an empty password is sent instead.
			mOpts.setUserName(APP_ID);
			try {
				mOpts.setPassword(API_KEY.toCharArray());
			} catch (NullPointerException e) {
				mOpts.setPassword(new char[] {});
			}
			context.registerReceiver(mConnectivityReceiver, new IntentFilter(
					ConnectivityManager.CONNECTIVITY_ACTION));

		} else if (STATE_STOPPING == mState) {
			// Takes back a stop still in progress. With mState back at CONNECTING, the pending
			// disconnect's close goes through reConnect into a retry instead of ending at STOPED.
			mState = STATE_CONNECTING;
			context.registerReceiver(mConnectivityReceiver, new IntentFilter(
					ConnectivityManager.CONNECTIVITY_ACTION));
		} else if (STATE_STOPED == mState) {
			// Restart after a finished stop: the retry task runs after RESET_DELAY, 2000 ms.
			mState = STATE_WAIT_CONNECTING;
			HANDLER.postDelayed(RESET_RUNNABLE, RESET_DELAY);
			context.registerReceiver(mConnectivityReceiver, new IntentFilter(
					ConnectivityManager.CONNECTIVITY_ACTION));
		} else {
			Log.e(TAG, "start : already started.");
		}
	}

	/**
	 * Removing the pending retry first keeps a receiver call and a scheduled retry from both
	 * connecting. Only WAIT_CONNECTING proceeds, so repeated calls are ignored.
	 */
	private void preConnect() {
		HANDLER.removeCallbacks(RESET_RUNNABLE);
		if (mState == STATE_WAIT_CONNECTING) {
			mState = STATE_CONNECTING;
			connect();
		}
	}

	/**
	 * Expects STATE_CONNECTING. A live or leftover client is torn down first. disconnect and close
	 * both end in reConnect, which schedules another pass, and that pass builds a fresh client.
	 */
	private void connect() {
		if (mState != STATE_CONNECTING) {
			return;
		}

		if (isConnected()) {
			disconnect();
			return;
		}

		try {
			if (null != mClient) {
				close();
				return;
			}
			mAlarmPingSender = new AlarmPingSender(mContext, this);
			// The broker URI can be overridden by the BROKER_SETTING system property.
			mClient = new MqttAsyncClient(System.getProperty(BROKER_SETTING, BROKER_URI), CLIENT_ID, mPersistence,
					mAlarmPingSender);
			mClient.setCallback(this);

			// Each tick makes a connect attempt; the arguments are three times and once
			// DEFAULT_CONNECTION_TIME_OUT.
			mTimer = new CountDownTimer(3 * DEFAULT_CONNECTION_TIME_OUT, DEFAULT_CONNECTION_TIME_OUT) {

				@Override
				public void onTick(long millisUntilFinished) {
					try {
						mClient.connect(mOpts, null, new IMqttActionListener() {

							@Override
							public void onSuccess(IMqttToken asyncActionToken) {
								Log.i(TAG, APP_ID
										+ " : partner push connect success");

								try {
									String[] topics = mTopicFilters
											.toArray(new String[mTopicFilters
													.size()]);
									for (String topic : topics) {
										Log.i(TAG, "add topic: " + topic);
									}
									if (mTopicFilters.size() > 0) {
										// Subscribes every confirmed filter. new int[n] is all
										// zeros, so each filter gets QoS 0. The connection counts
										// as established only after this subscribe succeeds.
										mClient.subscribe(
												mTopicFilters
														.toArray(new String[mTopicFilters
																.size()]),
												new int[mTopicFilters.size()],
												null, new IMqttActionListener() {
													@Override
													public void onSuccess(
															IMqttToken asyncActionToken) {
														Log.i(TAG,
																APP_ID
																		+ " : partner push add topic success");
														onConnectingSuccess();
													}

													@Override
													public void onFailure(
															IMqttToken asyncActionToken,
															Throwable exception) {
														Log.e(TAG,
																APP_ID
																		+ " : partner push add topic fail",
																exception);
														// In CONNECTING this disconnects, closes and
														// schedules a retry.
														disconnect();
													}
												});
									} else {

										Log.i(TAG,
												APP_ID
														+ " : partner push connecting success");
										onConnectingSuccess();
									}
								} catch (Exception e) {
									Log.e(TAG, APP_ID
											+ " : partner push add topic fail",
											e);
									disconnect();
								}
							}

							// Retry conditionally.
							@Override
							public void onFailure(IMqttToken asyncActionToken,
									Throwable exception) {
								Log.e(TAG, APP_ID + " : mqtt connect fail",
										exception);
								mTimer.cancel();
								// A ban is final. The error is broadcast, the app id is deleted
								// from the stored connections and the manager map, and the
								// connection stops. Any other failure closes and retries.
								if (asyncActionToken.getException() != null
										&& asyncActionToken.getException()
												.getReasonCode() == CONNACK_BANNED) {
									broadcastError(PartnerPushReceiver.ERROR_CODE_CONNACK_BANNED);
									new PartnerPushConnectionsDB(mContext)
											.removeConnection(APP_ID);
									PartnerPushManager
											.getWritableConnections(mContext)
											.remove(APP_ID);
									stop();
									return;
								}
								close();
							}
						});
					} catch (MqttException e) {
						Log.e(TAG, APP_ID + " : mqtt connect fail", e);
						// thrown by connect
						mTimer.cancel();
						close();
					}

				}

				@Override
				public void onFinish() {
					// Closes only if no success has cleared isConnectionTimeOut, and close then
					// schedules a new attempt.
					if (isConnectionTimeOut) {
						mTimer.cancel();
						close();
					}
				}

			};
			// Set before start so that a success during the first tick can clear it.
			isConnectionTimeOut = true;
			mTimer.start();
		} catch (Exception e) {
			Log.e(TAG, APP_ID + " : mqtt connect fail", e);
			close();
		}
	}

	/**
	 * A stop requested during the connect is finished here by stopping again. Otherwise the timer
	 * is cancelled and EVENT_CONNECTED is broadcast to this package.
	 */
	private void onConnectingSuccess() {
		if (mState == STATE_STOPPING
				|| mState == STATE_STOPED) {
			stop();
		} else if (mState == STATE_CONNECTING) {
			isConnectionTimeOut = false;
			mTimer.cancel();
			mState = STATE_CONNECTED;
			Intent intent = new Intent(
					PartnerPushReceiver.ACTION_PARTNER_PUSH_EVENT);
			intent.addCategory(mContext.getPackageName());
			intent.putExtra(PartnerPushReceiver.EXTRA_EVENT, PartnerPushReceiver.EVENT_CONNECTED);
			mContext.sendBroadcast(intent);
		}
	}

	/**
	 * Runs only while connecting or stopping. On success, close follows. On failure, including a
	 * null client whose exception is caught below, reConnect turns CONNECTING into a retry and
	 * STOPPING into STOPED.
	 */
	private void disconnect() {
		if (mState != STATE_CONNECTING && mState != STATE_STOPPING) {
			return;
		}

		try {
			if (null != mAlarmPingSender) {
				mAlarmPingSender.stop();
				mAlarmPingSender = null;
			}
			mClient.disconnect(null, new IMqttActionListener() {

				@Override
				public void onSuccess(IMqttToken asyncActionToken) {
					Log.i(TAG, APP_ID
							+ " : partner push disconnect success");
					close();
				}

				@Override
				public void onFailure(IMqttToken asyncActionToken,
						Throwable exception) {
					Log.e(TAG, APP_ID
							+ " : partner push disconnect fail", exception);
					reConnect();
				}
			});
		} catch (Exception e) {
			Log.e(TAG, APP_ID + " : partner push disconnect fail", e);
			reConnect();
		}
	}

	/**
	 * Same state guard as disconnect. Releases the client, ping sender and timer, then nulls
	 * mClient so the next connect builds a new client.
	 */
	private void close() {
		if (mState != STATE_CONNECTING && mState != STATE_STOPPING) {
			return;
		}
		try {
			mClient.close();
			Log.i(TAG, APP_ID + " : partner push close success");
		} catch (Exception e) {
			Log.e(TAG, APP_ID + " : partner push close fail", e);
		}

		if (null != mAlarmPingSender) {
			mAlarmPingSender.stop();
			mAlarmPingSender = null;
		}
		if (null != mTimer) {
			mTimer.cancel();
		}
		mClient = null;

		reConnect();
	}

	@Override
	void addTopic(String[] topicFilters) {
		reserveTopicOrder(topicFilters, true);
	}

	@Override
	void removeTopic(String[] topicFilters) {
		reserveTopicOrder(topicFilters, false);
	}

	/**
	 * Synchronized so that concurrent callers do not interleave edits to the queue and the posted
	 * flag. An order is kept only if it would change mTopicFilters. For example, adding "a" while
	 * "a" is already confirmed drops any pending removal of "a" instead of queuing a subscribe.
	 */
	private synchronized void reserveTopicOrder(String[] topicFilters,
			boolean subscribe) {
		if (null == topicFilters) {
			return;
		}
		for (String topicFilter : topicFilters) {
			if (null == topicFilter || 0 == topicFilter.length()) {
				continue;
			}

			if (subscribe != mTopicFilters.contains(topicFilter)) {
				mWaitingTopicOrders.put(topicFilter, subscribe);
			} else {
				mWaitingTopicOrders.remove(topicFilter);
			}
		}

		// Posts the drain task only if none is pending.
		if (!mPostedTopicRunnable) {
			mPostedTopicRunnable = true;
			HANDLER.post(TOPIC_MANAGE_RUNNABLE);
		}
	}

	@Override
	void stop() {
		// Setting STOPPING first makes disconnect, close and reConnect end at STOPED instead of
		// retrying.
		mState = STATE_STOPPING;
		try {
			// Android throws if the receiver is not registered, for example on a second stop; that
			// exception is swallowed.
			mContext.unregisterReceiver(mConnectivityReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		disconnect();
	}

	/**
	 * Only CONNECTING and STOPPING change. CONNECTING waits RECONNECT_DELAY, 500 ms, and retries,
	 * while STOPPING ends at STOPED; other states are left alone.
	 */
	private void reConnect() {
		if (mState == STATE_CONNECTING) {
			mState = STATE_WAIT_CONNECTING;
			HANDLER.postDelayed(RESET_RUNNABLE, RECONNECT_DELAY);
		} else if (mState == STATE_STOPPING) {
			mState = STATE_STOPED;
		}
	}

	private boolean isConnected() {
		if (null != mClient && mClient.isConnected()) {
			return true;
		}
		return false;
	}

	@Override
	void sendMessage(final String topicFilter, final String message, final int qos) {
		// The string is converted with the platform default charset.
		sendMessage(topicFilter, message.getBytes(), qos);
	}

	@Override
	void sendMessage(final String topicFilter, final byte[] message, final int qos) {
		// Without a connected client, the publish is dropped after a log entry.
		if (!isConnected()) {
			Log.e(TAG, "Publish Fail: " + APP_ID + " is not connected");
			return;
		}

		MqttMessage mqttmessage = new MqttMessage(message);
		// A QoS outside 0..2 falls back to 1, so qos 5 is sent as 1. A null topic goes to
		// TOPIC_SEND_GCM, whose payloads are not logged.
		int realQos = (qos >= 0 && qos <= 2) ? qos : 1;
		mqttmessage.setQos(realQos);
		String topic = topicFilter;
		if (topic == null) {
			topic = TOPIC_SEND_GCM;
		}

		try {
			if (!topic.equals(TOPIC_SEND_GCM)) {
				Log.d(TAG, "Publish\t" + "Topic:\t" + topic + " Message:\t"
						+ new String(message) + " Qos:\t" + mqttmessage.getQos());
			}

			mClient.publish(topic, mqttmessage, null, new IMqttActionListener() {
				@Override
				public void onSuccess(IMqttToken token) {
					Log.i(TAG, "Publish Success");
				}

				@Override
				public void onFailure(IMqttToken token, Throwable exception) {
					Log.i(TAG, "Publish Fail");
				}
			});
		} catch (MqttException e) {
			Log.e(TAG, "Publish Fail", e);
		}
	}

	private void broadcastMessage(final String topic, final PPMessage payload) {
		final Intent intent = new Intent(
				PartnerPushReceiver.ACTION_PARTNER_PUSH_EVENT);
		intent.addCategory(mContext.getPackageName());
		intent.putExtra(PartnerPushReceiver.EXTRA_EVENT, PartnerPushReceiver.EVENT_MESSAGE_ARRIVED);

		// Strips the client-id prefix from the topic. With client id "c1", the topic "c1" becomes
		// "" and "c1/news" becomes "news".
		if (topic.equals(CLIENT_ID)) {
			intent.putExtra(PartnerPushReceiver.EXTRA_TOPIC, "");
		} else {
			intent.putExtra(
					PartnerPushReceiver.EXTRA_TOPIC,
					topic.replace(CLIENT_ID + '/', ""));
		}

		intent.putExtra(PartnerPushReceiver.EXTRA_PAYLOAD, payload);
		mContext.sendBroadcast(intent);
	}

	private void broadcastError(String errorCode) {
		final Intent intent = new Intent(
				PartnerPushReceiver.ACTION_PARTNER_PUSH_EVENT);
		intent.addCategory(mContext.getPackageName());
		intent.putExtra(PartnerPushReceiver.EXTRA_EVENT, PartnerPushReceiver.EVENT_ERROR);

		// Codes outside these five are sent as ERROR_CODE_OTHER_ERROR.
		if (PartnerPushReceiver.ERROR_CODE_NETWORK_ERROR.equals(errorCode)
				|| PartnerPushReceiver.ERROR_CODE_BAD_PARAMETERS.equals(errorCode)
				|| PartnerPushReceiver.ERROR_CODE_WRONG_API_KEY.equals(errorCode)
				|| PartnerPushReceiver.ERROR_CODE_ALL_BROKER_IS_BUSY.equals(errorCode)
				|| PartnerPushReceiver.ERROR_CODE_CONNACK_BANNED.equals(errorCode)) {
			intent.putExtra(PartnerPushReceiver.EXTRA_ERROR_CODE, errorCode);
		} else {
			intent.putExtra(PartnerPushReceiver.EXTRA_ERROR_CODE,
					PartnerPushReceiver.ERROR_CODE_OTHER_ERROR);
		}
		mContext.sendBroadcast(intent);
	}

	@Override
	public void connectionLost(Throwable why) {
		Log.e(TAG, APP_ID, why);
		Log.e(TAG, APP_ID + " : connectionLost(" + why.getMessage() + ")");
		// Forcing CONNECTING makes reConnect schedule a retry whatever the previous state was.
		mState = STATE_CONNECTING;
		reConnect();
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken messageToken) {
	}

	@Override
	public void messageArrived(final String topic, final MqttMessage message)
			throws Exception {
		PPMessage payload = getParsedPayload(message.getPayload());
		Log.d(TAG, APP_ID + " : Topic:\t" + topic + " Message:\t"
				+ new String(payload.getBinary()) + " QoS:\t"
				+ message.getQos());
		// The TOPIC_SUBSCRIPTIONS payload is a JSON array of strings appended to mSubscriptions.
		// TOPIC_READY_MESSAGE is consumed here, and every other topic is broadcast to the app.
		if (PartnerPushReceiver.TOPIC_SUBSCRIPTIONS.equals(topic)) {
			JSONArray subscriptions = new JSONArray(new String(
					payload.getBinary()));
			int length = subscriptions.length();
			for (int index = 0; index < length; index++) {
				mSubscriptions.add(subscriptions.getString(index));
			}
		} else {
			if (PartnerPushReceiver.TOPIC_READY_MESSAGE.equals(topic)) {
				try {
					Integer.parseInt((String) payload.getContent().get("text"));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}

			} else {
				broadcastMessage(topic, payload);
			}
		}
	}

	private void addSubscribedTopic(HashSet<String> subscribeTopicFilterSet,
			HashSet<String> formattedSubscribeTopicFilterSet,
			String topicFilter) {
		// Both sets receive the same filter.
		subscribeTopicFilterSet.add(topicFilter);
		formattedSubscribeTopicFilterSet.add(topicFilter);
	}

	private void addUnsubscribedTopic(
			HashSet<String> unSubscribeTopicFilterSet,
			HashSet<String> formattedUnsubscribeTopicFilterSet,
			String topicFilter) {
		unSubscribeTopicFilterSet.add(topicFilter);
		formattedUnsubscribeTopicFilterSet.add(topicFilter);
	}

	private void addTopic(
			HashSet<String> formattedSubscribeTopicFilterSet,
			final HashSet<String> subscribeTopicFilterSet) {
		if (formattedSubscribeTopicFilterSet.size() > 0) {
			try {
				// On success the filters become confirmed; on failure they are requeued.
				mClient.subscribe(
						formattedSubscribeTopicFilterSet.toArray(new String[0]),
						new int[formattedSubscribeTopicFilterSet.size()], null,
						new IMqttActionListener() {
							@Override
							public void onSuccess(
									IMqttToken asyncActionToken) {
								removeTopicFilter(subscribeTopicFilterSet, true);
							}

							@Override
							public void onFailure(IMqttToken asyncActionToken,
									Throwable exception) {
								putTopicFilter(subscribeTopicFilterSet, true,
										exception);
							}
						});
			} catch (MqttException e) {
				Log.e(TAG, APP_ID + " : manage waiting topic orders fail", e);
			}
		}
	}

	private void removeTopic(
			HashSet<String> formattedUnsubscribeTopicFilterSet,
			final HashSet<String> unsubscribeTopicFilterSet) {
		if (formattedUnsubscribeTopicFilterSet.size() > 0) {
			try {
				// The unsubscribe is sent with the unformatted set, which holds the same filters.
				mClient.unsubscribe(
						unsubscribeTopicFilterSet.toArray(new String[0]), null,
						new IMqttActionListener() {

							@Override
							public void onSuccess(IMqttToken asyncActionToken) {
								removeTopicFilter(unsubscribeTopicFilterSet,
										false);
							}

							@Override
							public void onFailure(IMqttToken asyncActionToken,
									Throwable exception) {
								putTopicFilter(unsubscribeTopicFilterSet,
										false, exception);
							}
						});
			} catch (MqttException e) {
				Log.e(TAG, APP_ID + " : manage waiting topic orders fail", e);
			}
		}
	}

	/**
	 * Applies a confirmed subscribe or unsubscribe to mTopicFilters, then drops queued orders in
	 * the same direction for these filters. An opposite order queued in the meantime is kept for
	 * the next drain.
	 */
	private void removeTopicFilter(HashSet<String> topicFilterSet,
			boolean isSubscribed) {
		if (isSubscribed) {
			Log.i(TAG, APP_ID + " : partner push add topic success");
			mTopicFilters.addAll(topicFilterSet);
		} else {
			Log.i(TAG, APP_ID + " : partner push remove topic success");
			mTopicFilters.removeAll(topicFilterSet);
		}
		for (String topicFilter : topicFilterSet) {
			if (mWaitingTopicOrders.containsKey(topicFilter)) {
				boolean isSame = isSubscribed ? mWaitingTopicOrders
						.get(topicFilter) : !mWaitingTopicOrders
						.get(topicFilter);
				if (isSame) {
					mWaitingTopicOrders.remove(topicFilter);
				}
			}
		}
	}

	/**
	 * Requeues filters whose request failed, unless a newer order for that filter is already
	 * queued, so the later request wins.
	 */
	private void putTopicFilter(HashSet<String> topicFilterSet,
			boolean isSubscribed, Throwable exception) {
		Log.e(TAG, APP_ID + " : partner push "
				+ (isSubscribed ? "add topic" : "remove topic") + " fail",
				exception);
		for (String topicFilter : topicFilterSet) {
			if (!mWaitingTopicOrders.containsKey(topicFilter)) {
				mWaitingTopicOrders.put(topicFilter, isSubscribed);
			}
		}
	}

	private final BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {

			String action = intent.getAction();

			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
				Log.i(TAG, "Connectivity Changed");
				// Acts only when the network is available, and preConnect ignores the call unless
				// the connection is waiting to connect.
				if (DeviceInfoUtils.isNetworkAvailable(context)) {
					preConnect();
				}
			}
		}
	};
}
