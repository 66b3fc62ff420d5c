/*
 * Drives MQTT keep-alive pings for one connection through AlarmManager alarms. init stores the
 * comms and builds the broadcast PendingIntent. start registers a receiver for that broadcast and
 * arms the first alarm. On each alarm the receiver asks the comms for a ping and polls the
 * returned token while holding a partial wake lock. Two failures with no completed ping between
 * them stop the sender and report the connection lost through Connection.connectionLost. init must
 * run before start, and stop may be called more than once.
 */
package so.partner.lib.android.partnerpush;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.util.Log;

import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttPingSender;
import org.eclipse.paho.client.mqttv3.internal.ClientComms;

import so.partner.lib.android.partnerpush.utils.CountDownTimer;

class AlarmPingSender implements MqttPingSender
{
    private static final String TAG = AlarmPingSender.class.getSimpleName();

    private final Context mContext;
    private final Connection mConnection;
    private final String mAppId;
    private final String mBroadcastAction;

    private ClientComms mComms;
    private BroadcastReceiver mAlarmReceiver;
    private AlarmManager mAlarmManager;
    private PendingIntent mPendingIntent;
    /**
     * Set by start and cleared by stop, so the teardown in stop runs only once per start.
     */
    private volatile boolean mHasStarted;
    /**
     * Once true, onCheckForActivityFailed neither counts nor reports further failures; nothing
     * here sets it back to false.
     */
    private volatile boolean mIsConnectionLost;
    /**
     * Failures since the last completed ping; only onCheckForActivityFailed raises it, and a
     * completed token resets it to zero.
     */
    private int mFailCount;
    /**
     * Used only to log the gap between alarms.
     */
    private long mLastPingTime;

    /**
     * Token of the latest ping, read by the timer callbacks that onReceive creates for it.
     */
    private IMqttToken token;

    /**
     * Created on the first successful ping send and reused afterwards.
     */
    private PowerManager.WakeLock wakelock;
    private final String wakeLockTag;

    private final static String PING_SENDER = PartnerPushService.TAG + "_"+ TAG;
    static final String PING_FAILED = "ping failed";
    /**
     * Extra milliseconds added to each alarm, and also the polling interval of the completion
     * timer.
     */
    private final static int SAFE_PING_DELAY = 100;

    AlarmPingSender(Context context, Connection connection) {
        if (context == null)
        {
            throw new IllegalArgumentException("context can be null.");
        }

        this.mContext = context;
        this.mConnection = connection;

        mAppId = connection.getAppId();
        // Suffixing the app id gives each connection its own broadcast action, so senders for
        // different app ids don't receive each other's alarms.
        mBroadcastAction = PING_SENDER + "_" + mAppId;
        wakeLockTag = TAG + "_" + "WakeLock_" + mAppId;

        this.mHasStarted = false;
        mIsConnectionLost = false;
        mFailCount = 0;
    }

    @Override
    public void init(ClientComms comms) {
        Log.i(TAG, "Init AlarmPingSender : " + mAppId);

        this.mComms = comms;
        this.mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        this.mAlarmReceiver = new AlarmReceiver();

        // The intent carries the same action and package category as the filter registered in
        // start, which is what lets the alarm reach AlarmReceiver; with request code 0 and
        // FLAG_UPDATE_CURRENT, a later init for the same app id gets the same PendingIntent back,
        // so the cancel in stop covers it.
        Intent intent = new Intent(mBroadcastAction);
        intent.addCategory(mContext.getPackageName());
        mPendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void start() {
        Log.i(TAG, "Start AlarmPingSender : " + mAppId);

        IntentFilter intentFilter = new IntentFilter(mBroadcastAction);
        intentFilter.addCategory(mContext.getPackageName());
        mContext.registerReceiver(mAlarmReceiver, intentFilter);

        mHasStarted = true;
        mLastPingTime = System.currentTimeMillis();

        // The first ping is due one keep-alive interval after start.
        schedule(mComms.getKeepAlive());
    }

    @Override
    public void stop() {
        if(mHasStarted) {
            mHasStarted = false;
            this.mAlarmManager.cancel(mPendingIntent);
            try{
                Log.i(TAG, "Unregister alarmreceiver : " + mBroadcastAction);
                mContext.unregisterReceiver(mAlarmReceiver);
            }catch(IllegalArgumentException e){
                // Ignore unregister errors.
            }
            Log.i(TAG, "Stop AlarmPingSender : " + mAppId);
        }
    }

    @Override
    public void schedule(long delayInMilliseconds) {
        // RTC_WAKEUP fires by wall-clock time and wakes the device, and the 100 ms margin puts the
        // alarm just past the keep-alive; for example, a 60000 ms delay set at time T fires at T +
        // 60100.
        mAlarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayInMilliseconds + SAFE_PING_DELAY, mPendingIntent);
    }

    private class AlarmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            long now = System.currentTimeMillis();
            Log.i(TAG, "Elapsed time from last ping : " + (now - mLastPingTime));
            mLastPingTime = now;

            try {
                // A ping that could not be sent counts as a failed ping; the previous token is
                // not checked again.
                token = mComms.checkForActivity();
            }catch(Exception e){
                Log.e(TAG, "Ping Send Failed", e);
                onCheckForActivityFailed();
                return;
            }

            // A null token means no ping was sent; this returns without counting a failure,
            // resetting the count or taking the wake lock.
            if(token == null) {
                Log.e(TAG, "Ping Send Failed");
                return;
            }
            Log.i(TAG, "Ping Sended");

            if(wakelock == null) {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                wakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, wakeLockTag);
            }
            // The lock keeps the CPU awake while the timer below waits for the ping response; the
            // timer callbacks release it once the token completes or time runs out.
            wakelock.acquire();

            // Waits at most the keep-alive or 5 seconds, whichever is shorter, checking the token
            // every 100 ms; with a 60000 ms keep-alive it gives up after 5000 ms, about 50 checks.
            new CountDownTimer(Math.min(mComms.getKeepAlive(), 5000), SAFE_PING_DELAY)
            {
                /**
                 * Callback fired on regular interval.
                 *
                 * @param millisUntilFinished The amount of time until finished.
                 */
                @Override
                public void onTick(long millisUntilFinished) {
                    // A completed token ends the wait early: the counter is cleared, the timer is
                    // cancelled and the lock is released.
                    if(token.isComplete()){
                        mFailCount = 0;
                        cancel();
                        Log.i(TAG, "Success Ping. Elapsed time : " + (System.currentTimeMillis() - now));
                        if(wakelock != null && wakelock.isHeld()) {
                            wakelock.release();
                        }
                    }
                }

                /**
                 * Callback fired when the time is up.
                 */
                @Override
                public void onFinish() {
                    // Checks once more at the deadline, so a response arriving after the last tick
                    // still counts as success; otherwise the ping counts as failed.
                    if(token.isComplete()) {
                        mFailCount = 0;
                        Log.i(TAG, "Success Ping. Elapsed time : " + (System.currentTimeMillis() - now));
                    } else {
                        Log.e(TAG, "Failure Ping. Elapsed time : " + (System.currentTimeMillis() - now));
                        onCheckForActivityFailed();
                    }
                    // The isHeld check keeps release from running on a lock that is no longer
                    // held.
                    if(wakelock != null && wakelock.isHeld()) {
                        wakelock.release();
                    }
                }

            }.start();
        }
    }

    /**
     * Synchronized because failures arrive both from the receiver and from timer callbacks. For
     * example, the first failure raises the count to 1 and does nothing more; the second raises it
     * to 2, marks the connection lost, stops the sender and passes the connection a Throwable
     * carrying PING_FAILED.
     */
    private synchronized void onCheckForActivityFailed() {
        if(!mIsConnectionLost && ++mFailCount > 1) {
            mIsConnectionLost = true;
            stop();
            mConnection.connectionLost(new Throwable(PING_FAILED));
        }
    }
}
