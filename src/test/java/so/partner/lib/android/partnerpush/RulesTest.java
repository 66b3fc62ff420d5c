/*
 * Unit checks that need no broker. PartnerPushConnection.getParsedPayload must decode PushHost
 * frames, including short, null and malformed ones. PartnerPushConnectionsDB must follow its rules
 * for adding rows and topics. PartnerPushManager calls with an empty or missing field must start
 * no service.
 */
package so.partner.lib.android.partnerpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the jobs rest on: payload decoding, the connections table and the call checks. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void payloadHeaderDecoding() {
        // A connection is built only for its decoder. It is never connected.
        Connection decoder = new PartnerPushConnection("app", "key", "client", null, 60);

        // 0x0B is expected to decode as XML, special and mine. The doubles are truncated toward
        // zero: a send date of -5.9 becomes -5 and a key of 7.9 becomes "7".
        PPMessage flagged = decoder.getParsedPayload(PushHost.frame(0x0B, -5.9, 7.9, new byte[0]));
        assertTrue(flagged.isSpecial());
        assertEquals(PPMessage.XML, flagged.getMsgType());
        assertTrue(flagged.isMine());
        assertEquals(-5, flagged.getSendDate());
        assertEquals("7", flagged.getMsgKey());
        // The high four bits are not read.
        PPMessage high = decoder.getParsedPayload(PushHost.frame(0xF2, 0, 0, "x".getBytes()));
        assertFalse(high.isSpecial());
        assertEquals(1, high.getMsgType());
        assertFalse(high.isMine());

        // 16 bytes is one short of the 17-byte header, so the result is null, as it is for a null
        // payload.
        assertNull(decoder.getParsedPayload(new byte[16]));
        assertNull(decoder.getParsedPayload(null));

        // A body that is not valid JSON still yields a JSON-type message with empty content, not
        // null.
        PPMessage badJson = decoder.getParsedPayload(PushHost.frame(0x04, 0, 0, "{not json".getBytes()));
        assertEquals(PPMessage.JSON, badJson.getMsgType());
        assertTrue(badJson.getContent().isEmpty());
    }

    @Test
    public void connectionsTableRules() {
        PartnerPushConnectionsDB db = new PartnerPushConnectionsDB(app);

        // Empty and null topics are dropped and the duplicate "t/1" collapses, so the row stores
        // only "t/1" and "t/2".
        assertTrue(db.addConnection("a1", "k1", "c1", new String[] {"t/1", "", null, "t/1", "t/2"}, 30));
        // The existing row keeps its first values, which the checks on "a1" below confirm: k1, c1
        // and 30.
        assertFalse("an existing app id is kept", db.addConnection("a1", "other", "c9", null, 90));
        assertTrue(db.addConnection("a2", "k2", "c2", null, 60));
        assertTrue(db.addConnection("a3", "k3", "c3", null, 60));
        assertFalse("a fourth row is refused", db.addConnection("a4", "k4", "c4", null, 60));
        // This add is refused and also deletes the existing "a3" row, which leaves only "a1" and
        // "a2".
        assertFalse("a full table drops the app id given", db.addConnection("a3", "k3", "c3", null, 60));

        Hashtable<String, Connection> rows = db.getMqttConnections();
        assertEquals(Set.of("a1", "a2"), rows.keySet());
        Connection first = rows.get("a1");
        assertEquals("k1", first.getApiKey());
        assertEquals("c1", first.getClientId());
        assertEquals(30, first.getAliveInterval());
        assertEquals(Arrays.asList("t/1", "t/2"), sorted(first.getTopic()));
        assertEquals(0, rows.get("a2").getTopic().length);

        // addTopic skips the duplicate and the empty topic, and removeTopic ignores "t/missing".
        db.addTopic("a1", new String[] {"t/3", "t/1", ""});
        db.removeTopic("a1", new String[] {"t/2", "t/missing"});
        assertEquals(Arrays.asList("t/1", "t/3"), sorted(db.getMqttConnections().get("a1").getTopic()));
    }

    private static java.util.List<String> sorted(String[] topics) {
        // Sorts a clone, so the array the Connection returned is not reordered.
        String[] copy = topics.clone();
        Arrays.sort(copy);
        return Arrays.asList(copy);
    }

    @Test
    public void callsWithAnEmptyFieldStartNoService() {
        // Each call below has an empty, null or zero-length field, so none of them may queue a
        // service start.
        Context context = app;
        PartnerPushManager.connect(context, "", "key", "client", null);
        PartnerPushManager.connect(context, "app", null, "client", null, 60);
        PartnerPushManager.connect(context, "app", "key", "", null);
        PartnerPushManager.addTopic(context, "app", new String[0]);
        PartnerPushManager.removeTopic(context, "", new String[] {"t"});
        PartnerPushManager.disconnect(context, "");
        PartnerPushManager.sendMessage(context, "app", "", "text");
        PartnerPushManager.sendMessage(context, "app", "t", "");
        PartnerPushManager.sendMessage(context, "app", "t", new byte[0]);
        PartnerPushManager.sendMessage(context, "app", "t", (JSONObject) null);
        PartnerPushManager.sendGcmApiKey(context, "app", "");

        // A null result means no start intent was recorded at all.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
