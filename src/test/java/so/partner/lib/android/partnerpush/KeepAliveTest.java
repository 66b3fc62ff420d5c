/*
 * Checks keep-alive with a 1-second interval while the host fires due ping alarms. Against the
 * real broker, pings are answered, so the connection stays up and connects only once. Against a
 * FakeBroker that accepts the CONNECT and then never answers, the connection must be reported lost
 * and connect again.
 */
package so.partner.lib.android.partnerpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.PowerManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowPowerManager;

public class KeepAliveTest extends PushTestBase {

    @Test
    public void alarmPingsCompleteAndKeepTheConnection() {
        // A ping left unanswered would make the next alarm report the connection lost.
        Connection connection = connect("app-ping", "client-ping", new String[0], 1);
        // For over four seconds of wall time, each round fires the due alarms. The return value is
        // ignored because the round only ends on time.
        long start = System.currentTimeMillis();

        host.await(() -> {
            host.fireDuePingAlarms();
            return System.currentTimeMillis() - start > 4000;
        }, TIMEOUT);

        assertEquals(Connection.STATE_CONNECTED, connection.getState());
        // A single onPPConnected means the pings never caused a reconnect.
        assertEquals(1, receiver.connected.get());
        // The most recent wake lock is taken as the ping's. It must exist and must have been
        // released after the ping finished.
        PowerManager.WakeLock pingLock = ShadowPowerManager.getLatestWakeLock();
        assertNotNull("a ping was sent", pingLock);
        assertFalse(pingLock.isHeld());
    }

    @Test
    public void unansweredPingsReportTheConnectionLostAndItConnectsAgain() throws Exception {
        // Return code 0 accepts the connection, but the fake broker answers nothing after that, so
        // no ping gets a reply.
        FakeBroker silent = fakeBroker(0);
        connect("app-silent", "client-silent", new String[0], 1);

        assertTrue(host.await(() -> {
            host.fireDuePingAlarms();
            return receiver.connected.get() == 2;
        }, TIMEOUT));
        // Two CONNECTs reached the fake broker: the first one and the reconnect after the pings
        // went unanswered.
        assertEquals(2, silent.connects.get());
    }
}
