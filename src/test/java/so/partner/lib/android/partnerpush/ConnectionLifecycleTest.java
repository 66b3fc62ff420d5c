/*
 * Covers the connection lifecycle driven through PartnerPushManager, against the real broker or a
 * FakeBroker that answers every CONNECT with a fixed return code. A connect must end in
 * onPPConnected with a stored row. A disconnect must remove the row and stop delivery. A stored
 * row must connect again after a boot broadcast. A banned CONNACK must be reported once and
 * removed. A refused connect must keep waiting without new attempts once the network is gone.
 */
package so.partner.lib.android.partnerpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.junit.Test;

public class ConnectionLifecycleTest extends PushTestBase {

    /**
     * Reads the database and not the manager's table, so it shows what would outlast the process.
     */
    private boolean stored(String appId) {
        return new PartnerPushConnectionsDB(context).getMqttConnections().containsKey(appId);
    }

    @Test
    public void connectEndsInOnPPConnectedWithTheConnectionStored() {
        Connection connection = connect("app-connect", "client-connect", new String[] {"client-connect/news"}, 60);

        assertEquals(Connection.STATE_CONNECTED, connection.getState());
        assertTrue(stored("app-connect"));
    }

    @Test
    public void disconnectRemovesTheRowAndNoMessageArrivesAnyMore() throws Exception {
        Connection connection = connect("app-bye", "client-bye", new String[] {"client-bye/#"}, 60);
        // An observer on the same topic proves the broker really delivered the late message. The
        // receiver's empty list then shows that the stopped connection ignored it, and not that
        // the message was lost.
        List<MqttMessage> observed = observe("client-bye/news");

        PartnerPushManager.disconnect(context, "app-bye");
        assertTrue(host.await(() -> connection.getState() == Connection.STATE_STOPED, TIMEOUT));
        assertFalse(stored("app-bye"));

        publish("client-bye/news", PushHost.frame(0, 1, 2, "late".getBytes()));
        assertTrue(host.await(() -> !observed.isEmpty(), TIMEOUT));
        // The condition never holds, so this gives 300 ms of extra rounds for any late delivery to
        // reach the receiver before the check.
        host.await(() -> false, 300);
        assertTrue(receiver.messages.isEmpty());
    }

    @Test
    public void aStoredConnectionConnectsAgainAfterBootCompleted() throws Exception {
        Connection before = connect("app-boot", "client-boot", new String[0], 60);

        // The process ends: the service is destroyed and the manager's table is gone with it.
        host.destroyService();
        assertTrue(host.await(() -> before.getState() == Connection.STATE_STOPED, TIMEOUT));
        // Clearing the manager's static table by reflection makes the boot path rebuild its
        // connection from the database instead of reusing the old object.
        Field table = PartnerPushManager.class.getDeclaredField("connections");
        table.setAccessible(true);
        table.set(null, null);

        // The boot intent is delivered by calling onReceive directly, since nothing under
        // Robolectric broadcasts it.
        receiver.onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // A count of 2 means the first connect plus the connection rebuilt after boot.
        assertTrue(host.await(() -> receiver.connected.get() == 2, TIMEOUT));
        Connection after = PartnerPushManager.getWritableConnections(context).get("app-boot");
        assertEquals(Connection.STATE_CONNECTED, after.getState());
        assertEquals("client-boot", after.getClientId());
    }

    @Test
    public void aBannedConnectionFailsAndIsRemoved() throws Exception {
        // Every CONNECT gets return code 0xf0, which the assertions below expect to be reported as
        // ERROR_CODE_CONNACK_BANNED.
        fakeBroker(0xf0);

        PartnerPushManager.connect(context, "app-banned", "key", "client-banned", null);
        // The row goes from the database before the connection leaves the manager's table.
        assertTrue(host.await(() -> !receiver.errors.isEmpty()
                && !PartnerPushManager.getWritableConnections(context).containsKey("app-banned"), TIMEOUT));

        // Exactly one entry, so the refusal is reported once and not on every retry.
        assertEquals(List.of(PartnerPushReceiver.ERROR_CODE_CONNACK_BANNED), receiver.errors);
        assertFalse(stored("app-banned"));
    }

    @Test
    public void aRefusedConnectWaitsWithoutFailingOnItsClosedClient() throws Exception {
        // Return code 5 is a refusal in MQTT 3.1.1, so the connection should move to
        // STATE_WAIT_CONNECTING.
        FakeBroker broker = fakeBroker(5);

        PartnerPushManager.connect(context, "app-refused", "key", "client-refused", null);
        assertTrue(host.await(() -> broker.connects.get() > 0 && PartnerPushManager.getWritableConnections(context)
                .get("app-refused").getState() == Connection.STATE_WAIT_CONNECTING, TIMEOUT));
        // Snapshot of the CONNECT count. The final assertion requires that no further attempt
        // reached the fake broker.
        int attempts = broker.connects.get();
        // A message while no client is open is dropped, and the network going leaves it waiting.
        PartnerPushManager.sendMessage(context, "app-refused", "client-refused/out", "text");
        // Handles the start intent that sendMessage queued while no client is open.
        host.runServices();
        // After this, the ConnectivityManager has no active network, so
        // DeviceInfoUtils.isNetworkAvailable returns false.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // The refused attempt's connect timer would tick again after a minute.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));

        assertEquals(attempts, broker.connects.get());
    }
}
