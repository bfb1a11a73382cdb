/*
 * Copies one cursor row of the points table into final fields, so the values stay valid after the
 * cursor closes. Columns are looked up by name. A missing column throws, while a NULL in a
 * nullable column becomes a null field.
 */
package unnamed;

import android.database.Cursor;

/** One queued row of the points table; NULL columns stay null. */
public final class OutboxPoint {

    public final long id;
    public final int orderId;
    public final double latitude;
    public final double longitude;
    public final String pointId;
    public final Long capturedAt;
    public final Integer sampleGate;
    public final Long sampledAtElapsed;

    public OutboxPoint(Cursor row) {
        this.id = row.getLong(row.getColumnIndexOrThrow("id"));
        // order_id is stored as INTEGER but read as an int.
        this.orderId = row.getInt(row.getColumnIndexOrThrow("order_id"));
        this.latitude = row.getDouble(row.getColumnIndexOrThrow("lat"));
        this.longitude = row.getDouble(row.getColumnIndexOrThrow("lng"));
        this.pointId = row.getString(row.getColumnIndexOrThrow("point_id"));
        this.capturedAt = nullableLong(row, "captured_at");
        var gate = nullableLong(row, "sample_gate");
        // The gate is read as a long and narrowed with intValue, so a stored value outside the int
        // range would wrap.
        this.sampleGate = gate != null ? gate.intValue() : null;
        this.sampledAtElapsed = nullableLong(row, "sampled_at_elapsed");
    }

    /**
     * The isNull check is needed because Cursor.getLong returns 0 for a NULL column, which would
     * be indistinguishable from a real 0.
     */
    private static Long nullableLong(Cursor row, String column) {
        var index = row.getColumnIndexOrThrow(column);
        return row.isNull(index) ? null : row.getLong(index);
    }
}
