package so.partner.lib.android.partnerpush;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The host's part under Robolectric, which records what the library asks of Android but runs
 * none of it: it hands each started service intent to the service, sends the sticky connectivity
 * broadcast, fires due keep-alive alarms and idles the main looper while the broker answers.
 */
public final class PushHost {
    /** The broker that the connections reach, as the library reads the setting. */
    public static final String BROKER = System.getProperty(Connection.BROKER_SETTING, Connection.BROKER_URI);

    public final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<PartnerPushService> service;
    private int startId;

    public PushHost() {
        // Sticky, so anything that registers for connectivity changes later gets it at once.
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** Registers an app's receiver for the library's events, as the app's manifest would. */
    public void register(PartnerPushReceiver receiver) {
        IntentFilter filter = new IntentFilter(PartnerPushReceiver.ACTION_PARTNER_PUSH_EVENT);
        // An intent matches only if each of its categories is in the filter, so events that carry
        // the package name as a category need this.
        filter.addCategory(app.getPackageName());
        app.registerReceiver(receiver, filter);
    }

    /** Runs each service start that was asked for, creating the service first as Android does. */
    public void runServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Created once and reused for later starts until destroyService.
            if (service == null) {
                service = Robolectric.buildService(PartnerPushService.class).create();
            }
            // Each start gets a higher start id, as Android gives them.
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** Ends the service as Android does when the app's process ends. */
    public void destroyService() {
        service.destroy();
        // The next start creates a fresh service.
        service = null;
    }

    /** Disconnects an app id through PartnerPushManager and waits until its connection stops. */
    public boolean disconnect(String appId, long timeoutMillis) {
        Connection connection = PartnerPushManager.getWritableConnections(app).get(appId);
        PartnerPushManager.disconnect(app, appId);
        // An app id with no connection counts as already stopped.
        return connection == null || await(() -> connection.getState() == Connection.STATE_STOPED, timeoutMillis);
    }

    /** Fires the keep-alive alarms whose time has come. */
    public void fireDuePingAlarms() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Only the library's ping alarms that are due are fired; any other alarm is left
            // alone.
            String action = shadowOf(alarm.operation).getSavedIntent().getAction();
            if (action != null && action.startsWith(PartnerPushService.TAG + "_AlarmPingSender")
                    && alarm.triggerAtTime <= System.currentTimeMillis()) {
                alarms.fireAlarm(alarm);
            }
        }
    }

    /**
     * Runs services and idles the main looper, 100 ms of its clock a round, until the condition
     * holds or the time is up.
     */
    public boolean await(BooleanSupplier condition, long timeoutMillis) {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            runServices();
            // The looper's clock moves 100 ms each round, ahead of the wall clock that the timeout
            // is measured in.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            try {
                // The short sleep gives the broker's threads time to answer between rounds.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Keep the interrupt flag set for the caller.
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** A push payload: 1 flag byte, the send date and the key as big-endian doubles, the body. */
    public static byte[] frame(int flags, double sendDate, double key, byte[] body) {
        // 17 bytes of header: 1 + 8 + 8. For example, frame(0x04, 1, 1, 3 bytes of body) is 20
        // bytes.
        return ByteBuffer.allocate(17 + body.length).put((byte) flags).putDouble(sendDate)
                .putDouble(key).put(body).array();
    }
}
