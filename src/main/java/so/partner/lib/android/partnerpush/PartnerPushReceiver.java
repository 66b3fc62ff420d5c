package so.partner.lib.android.partnerpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/** 
 * Receives Partner Push events and dispatches them to the event handlers.
 * 
 * You need to inherit this class and implement the abstract methods.
 * <p>
 * Handled intent actions:
 * <ul>
 * <li>android.intent.action.BOOT_COMPLETED : starts the Partner Push service.</li>
 * <li>Partner Push event action : dispatches message arrived, error and connected events.</li>
 * </ul>
 */
public abstract class PartnerPushReceiver extends BroadcastReceiver {
	private static final String TAG = PartnerPushService.class.getSimpleName();
	/**
	 * The event action is built from this package name, giving
	 * so.partner.lib.android.partnerpush.PARTNER_PUSH_EVENT. Anything broadcasting events must use
	 * the same constant.
	 */
	private static final String PACKAGE = PartnerPushService.class.getPackage().getName();
	public static final String ACTION_MESSAGE_ARRIVED = "so.partner.lib.android.partnerpush.action.MESSAGE_ARRIVED";
	
	/** Partner Push event processing intent.*/
	static final String ACTION_PARTNER_PUSH_EVENT = PACKAGE + ".PARTNER_PUSH_EVENT";
	/** Event item intent strings*/
	static final String EXTRA_EVENT = "event";
	static final String EXTRA_APP_ID = "app_id";
	static final String EXTRA_TOPIC = "topic";
	static final String EXTRA_PAYLOAD = "payload";
	static final String EXTRA_ERROR_CODE = "error_code";
	/** Event types */
	static final String EVENT_MESSAGE_ARRIVED = "message_arrived";
	static final String EVENT_ERROR = "error";
	static final String EVENT_CONNECTED = "connected";
	
	/** Error codes that can be received with error events*/
	public static final String ERROR_CODE_NETWORK_ERROR = "NETWORK_ERROR";
	public static final String ERROR_CODE_BAD_PARAMETERS = "BAD_PARAMETERS";
	public static final String ERROR_CODE_WRONG_API_KEY = "WRONG_API_KEY";
	public static final String ERROR_CODE_ALL_BROKER_IS_BUSY = "ALL_BROKER_IS_BUSY";
	public static final String ERROR_CODE_CONNACK_BANNED = "CONNACK_BANNED";
	public static final String ERROR_CODE_OTHER_ERROR = "OTHER_ERROR";
	
	/** Partner Push predefined string */
	protected static final String TOPIC_SUBSCRIPTIONS = "$CMD/subscriptions";
	protected static final String TOPIC_READY_MESSAGE = "$CMD/readyMessage";
	
	/**
	 * In here, handle events that you want to receive from the Partner Push service.
	 * */
	public final void onReceive(Context context, Intent intent) {
		// Final, so subclasses receive events only through the three abstract callbacks. Actions
		// and event names other than those below are ignored.
		String action = intent.getAction();
		Log.d(TAG, "onReceive Action : " + action);
		
		// After boot the service is started with no action. Its onCreate then restarts every
		// connection stored in the database.
		if (Intent.ACTION_BOOT_COMPLETED.equals(action))
			context.startService(new Intent(context, PartnerPushService.class));
		else if ( ACTION_PARTNER_PUSH_EVENT.equals(action) ) {
			Bundle b = intent.getExtras();
			String event = b.getString(EXTRA_EVENT);
			Log.d(TAG, "onReceive Event : " + event);
			
			if ( EVENT_MESSAGE_ARRIVED.equals(event) ) {
				// The payload extra must hold a serialized PPMessage, otherwise the cast throws.
				onPPReceived( context, b.getString(EXTRA_TOPIC), (PPMessage) b.getSerializable(EXTRA_PAYLOAD) );
			} else if ( EVENT_ERROR.equals(event) ) {
				onPPFailed( context, b.getString(EXTRA_ERROR_CODE) );
			}else if ( EVENT_CONNECTED.equals(event) ) {
				onPPConnected( context );
			}
		}
	}
	
	/**
	 * Called when a message arrives.
	 * */
	protected abstract void onPPReceived( Context context, String topic, PPMessage message );
	
	/**
	 * Called when an error event is received.
	 * @param context 
	 * @param error_code error code
	 */
	protected abstract void onPPFailed( Context context, String error_code );
	
	/**
	 * Called when a connection is established.
	 * @param context 
	 */
	protected abstract void onPPConnected( Context context );
}
