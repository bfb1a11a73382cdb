/*
 * A SQLite outbox that holds queued trajectory points per owner until they are read back one at a
 * time. insertPoint adds a row with a fresh UUID point id, and nextPoint returns the owner's
 * lowest-id row as an OutboxPoint. Removing a row after upload is not done in this class.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.UUID;

/** The outbox of order trajectory points, waiting for upload. */
public final class TrajectoryDatabase extends SQLiteOpenHelper {

    public TrajectoryDatabase(Context context) {
        // Schema version 1. Raising it runs onUpgrade.
        super(context, "trajectory_outbox.db", null, 1);
    }

    public @Override void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT keeps ids rising and never reuses them, so ordering by id gives insertion
        // order. point_id, captured_at, sampled_at_elapsed and sample_gate may be NULL, which
        // OutboxPoint keeps as null.
        db.execSQL("CREATE TABLE points (id INTEGER PRIMARY KEY AUTOINCREMENT, owner TEXT NOT NULL,"
                + " order_id INTEGER NOT NULL, lat REAL NOT NULL, lng REAL NOT NULL, point_id TEXT,"
                + " captured_at INTEGER, sampled_at_elapsed INTEGER, sample_gate INTEGER)");
    }

    public @Override void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading drops the table and every queued point in it, then recreates it empty.
        db.execSQL("DROP TABLE IF EXISTS points");
        onCreate(db);
    }

    /** Queues one point under a new random point id. */
    public void insertPoint(String owner, int orderId, double lat, double lng, long capturedAtSeconds,
            long sampledAtElapsedMillis, int sampleGate) {
        var values = new ContentValues();
        values.put("owner", owner);
        values.put("order_id", orderId);
        values.put("lat", lat);
        values.put("lng", lng);
        // A random UUID per insert, so two rows with the same coordinates still get distinct point
        // ids.
        values.put("point_id", UUID.randomUUID().toString());
        values.put("captured_at", capturedAtSeconds);
        values.put("sampled_at_elapsed", sampledAtElapsedMillis);
        values.put("sample_gate", sampleGate);
        // insertOrThrow throws SQLException when the insert fails, rather than returning -1 as
        // insert does.
        getWritableDatabase().insertOrThrow("points", null, values);
    }

    /** The owner's oldest queued point, or null when none is left. */
    public OutboxPoint nextPoint(String owner) {
        // The selection is bound as an argument. Ordering by id with limit 1 picks the owner's
        // oldest row, for example id 3 before id 5.
        try (var cursor = getReadableDatabase().query("points", null, "owner = ?", new String[]{owner},
                null, null, "id", "1")) {
            // try-with-resources closes the cursor after OutboxPoint has copied the row. An owner
            // with no rows gives null.
            return cursor.moveToFirst() ? new OutboxPoint(cursor) : null;
        }
    }
}
