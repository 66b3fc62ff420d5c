/*
 * Keeps one SQLite row per push connection, holding its app id, API key, client id, subscribed
 * topics and alive interval, and rebuilds PartnerPushConnection objects from those rows. Topic
 * lists are stored as a JSON string array written with Gson, deduplicated through a HashSet with
 * null and empty names dropped. The two topic methods read that array, merge into it or subtract
 * from it, and write it back. Every method opens the database itself and closes it before
 * returning. Rows are read by column position, which ties the indexes to the column order in the
 * CREATE TABLE statement.
 */
package so.partner.lib.android.partnerpush;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.google.gson.Gson;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

/**
 * Local database for Partner Push MQTT Connection.
 */

class PartnerPushConnectionsDB extends SQLiteOpenHelper {
    private final static String TAG = PartnerPushConnectionsDB.class.getSimpleName();

    private final static String DATABASE_NAME = "mqtt_connections_db";

    /**
     * SQLiteOpenHelper calls onUpgrade when this number grows, and that method only logs.
     */
    private final static int DATABASE_VERSION = 1;

    private final static String TABLE_CONNECTION = "pp3_connection";

    private final static String CONNECTION_ATTRIBUTE_APP_ID = "app_id";
    private final static String CONNECTION_ATTRIBUTE_API_KEY = "api_key";
    private final static String CONNECTION_ATTRIBUTE_CLIENT_ID = "client_id";
    private final static String CONNECTION_ATTRIBUTE_TOPIC_FILTERS = "topic_filters";
    private final static String CONNECTION_ATTRIBUTE_ALIVE_INTERVAL = "alive_interval";

    PartnerPushConnectionsDB(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.i(TAG, "onCreate");

        // IF NOT EXISTS lets the statement run against a file that already holds the table. The
        // column order here is the order SELECT * returns, which the index reads elsewhere rely
        // on: 0 app id, 1 API key, 2 client id, 3 topic filters, 4 alive interval. The alive
        // interval defaults to 600 when an insert omits it.
        String SQL = "CREATE TABLE IF NOT EXISTS "
            + TABLE_CONNECTION + " ("
                + CONNECTION_ATTRIBUTE_APP_ID + " TEXT" + " PRIMARY KEY NOT NULL, "
                + CONNECTION_ATTRIBUTE_API_KEY + " TEXT, "
                + CONNECTION_ATTRIBUTE_CLIENT_ID + " TEXT NOT NULL, "
                + CONNECTION_ATTRIBUTE_TOPIC_FILTERS + " TEXT, "
                + CONNECTION_ATTRIBUTE_ALIVE_INTERVAL + " INTEGER DEFAULT(600)"
        + ");";

        Log.d(TAG, "createTable: SQL=" + SQL);
        db.execSQL(SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(TAG, "onUpgrade");
    }

    /**
     * addConnection to local database.
     * @param appId application Id
     * @param apiKey certificate key infomation between application and partner server.
     * @param clientId MQTT client id
     * @param topicFilter MQTT topic names
     * @param aliveInterval MQTT Connection alive check interval.
     */
    boolean addConnection(String appId, String apiKey, String clientId, String[] topicFilter, int aliveInterval) {
        // Returns true only when a new row was inserted; an existing app id, a table with three or
        // more rows, or an exception all yield false.
        boolean ret = false;

        SQLiteDatabase db = this.getWritableDatabase();
        // The transaction keeps the row count check, the existence check and the insert or delete
        // together as one unit.
        db.beginTransaction();
        try {
            Cursor c = db.rawQuery("SELECT * FROM " + TABLE_CONNECTION, null);
            // A row is added only while fewer than three exist; otherwise the row for this app id
            // is deleted and false is returned. For example, with three stored rows, a call for a
            // stored app id removes that row, and a later call for it can insert again.
            if(c.getCount() < 3) {
                c.close();
                c = db.rawQuery("SELECT * FROM " + TABLE_CONNECTION + " WHERE " + CONNECTION_ATTRIBUTE_APP_ID + "=?",
                        new String[]{String.valueOf(appId)});
                // An existing row for the app id is left as it is, including its key, client id
                // and topics.
                if(!c.moveToNext()) {
                    ContentValues tuple = new ContentValues();
                    tuple.put(CONNECTION_ATTRIBUTE_APP_ID, appId);
                    tuple.put(CONNECTION_ATTRIBUTE_API_KEY, apiKey);
                    tuple.put(CONNECTION_ATTRIBUTE_CLIENT_ID, clientId);

                    // For example, filters {"a", "", "a", null} are stored as ["a"], and a null
                    // array is stored as [], so column 3 holds a JSON array for every row written
                    // here.
                    if(topicFilter != null) {
                        Set<String> topic = new HashSet<>();
                        for (String filter : topicFilter)
                            if(filter != null && filter.length() != 0) topic.add(filter);
                        tuple.put(CONNECTION_ATTRIBUTE_TOPIC_FILTERS, new Gson().toJson(topic.toArray(new String[0])));
                    }
                    else {
                        tuple.put(CONNECTION_ATTRIBUTE_TOPIC_FILTERS, new Gson().toJson(new String[0]));
                    }
                    tuple.put(CONNECTION_ATTRIBUTE_ALIVE_INTERVAL, aliveInterval);

                    Log.d(TAG, "insertTuple: tableName=" + TABLE_CONNECTION + ", row=" + tuple.toString());
                    db.insert(TABLE_CONNECTION, null, tuple);
                    ret = true;
                }
            } else {
                // Deleted through the open transaction: removeConnection() would close the
                // database under it.
                db.delete(TABLE_CONNECTION, CONNECTION_ATTRIBUTE_APP_ID + "=?", new String[]{String.valueOf(appId)});
            }

            c.close();

            // Marking success before endTransaction commits the insert or delete; if an exception
            // skips this line, endTransaction rolls the changes back.
            db.setTransactionSuccessful();
        }
        catch(Exception e) {
            Log.e(TAG, "insertTuple: failed for appId=" + appId, e);
            ret = false;
        }
        finally {
            db.endTransaction();
        }

        db.close();
        return ret;
    }

    /**
     * addTopic to local database.
     * @param appId application Id
     * @param topicFilters MQTT topic names
     */
    synchronized void addTopic(String appId, String[] topicFilters) {
        // A null array leaves the row untouched and opens no database.
        if(topicFilters == null) return;

        // Both topic methods are synchronized on this helper, so their read, merge and write of
        // the topic column cannot interleave with each other.
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor c = db.rawQuery("SELECT * FROM " + TABLE_CONNECTION + " WHERE " + CONNECTION_ATTRIBUTE_APP_ID + "=?",
                new String[]{String.valueOf(appId)});
        // Nothing happens when no row exists for the app id.
        if(c.moveToNext()) {
            Set<String> topicSet = new HashSet<>();
            // Stored topics and new ones are merged in a HashSet, so duplicates collapse and null
            // or empty names are dropped; for example, stored ["a","b"] plus ["b","","c"] becomes
            // a, b and c, in whatever order the set yields.
            String[] before = new Gson().fromJson(c.getString(3), String[].class);
            for(String topic : before) if(topic != null && topic.length() != 0) topicSet.add(topic);
            for(String topic : topicFilters) if(topic != null && topic.length() != 0) topicSet.add(topic);

            String SQL = "UPDATE " + TABLE_CONNECTION + " SET " + CONNECTION_ATTRIBUTE_TOPIC_FILTERS + "=?"
                            + " WHERE " + CONNECTION_ATTRIBUTE_APP_ID + "=?;";
            Log.d(TAG, "updateTuple: SQL=" + SQL);
            db.execSQL(SQL, new Object[]{new Gson().toJson(topicSet.toArray(new String[0])), String.valueOf(appId)});
        }
        c.close();
        db.close();
    }

    /**
     * removeTopic to local database.
     * @param appId application Id
     * @param topicFilters MQTT topic names
     */
    synchronized void removeTopic(String appId, String[] topicFilters) {
        if(topicFilters == null) return;

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor c = db.rawQuery("SELECT * FROM " + TABLE_CONNECTION + " WHERE " + CONNECTION_ATTRIBUTE_APP_ID + "=?",
                new String[]{String.valueOf(appId)});
        if(c.moveToNext()) {
            Set<String> topicSet = new HashSet<>();
            String[] before = new Gson().fromJson(c.getString(3), String[].class);
            for(String topic : before) if(topic != null && topic.length() != 0) topicSet.add(topic);
            // Removal is by exact name, and names that are not stored are ignored; for example,
            // stored ["a","b"] minus ["b","x"] leaves ["a"].
            for(String topic : topicFilters) if(topic != null && topic.length() != 0) topicSet.remove(topic);

            String SQL = "UPDATE " + TABLE_CONNECTION + " SET " + CONNECTION_ATTRIBUTE_TOPIC_FILTERS + "=?"
                    + " WHERE " + CONNECTION_ATTRIBUTE_APP_ID + "=?;";
            Log.d(TAG, "updateTuple: SQL=" + SQL);
            db.execSQL(SQL, new Object[]{new Gson().toJson(topicSet.toArray(new String[0])), String.valueOf(appId)});
        }
        c.close();
        db.close();
    }

    /**
     * removeConnection to local database.
     * @param appId application Id
     */
    void removeConnection(String appId) {
        // Deleting an app id that has no row changes nothing.
        SQLiteDatabase db = this.getWritableDatabase();
        String SQL = "DELETE FROM " + TABLE_CONNECTION + " where " + CONNECTION_ATTRIBUTE_APP_ID + "=?;";
        Log.d(TAG, "deleteTuple: SQL=" + SQL);
        db.execSQL(SQL, new Object[]{String.valueOf(appId)});
        db.close();
    }

    /**
     * get all stored MQTT connections in database.
     * @return connection list
     */
    Hashtable<String, Connection> getMqttConnections() {
        Hashtable<String, Connection> result = new Hashtable<>();

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT * FROM " + TABLE_CONNECTION, null);

        while (c.moveToNext()) {
            // Each row becomes a PartnerPushConnection built from columns 0 to 4 in table order,
            // with the stored JSON turned back into a String array; the result is keyed by app id,
            // which the primary key keeps unique.
            Connection con = new PartnerPushConnection(c.getString(0), c.getString(1), c.getString(2),
                                                            new Gson().fromJson(c.getString(3), String[].class), c.getInt(4));
            result.put(c.getString(0), con);
        }
        c.close();
        db.close();

        return result;
    }
}
