/*
 * Posts one coach position on the service's worker thread. The coordinates are fixed when the task
 * is made and are handed to uploadPoint with the session that was current then. The same values go
 * out no matter when the worker gets to the task.
 */
package unnamed;

import com.ralretro.anmoapp.LocationForegroundService;

/** Posts one coach position on the service's worker thread. */
public final class CoachPositionTask implements Runnable {

    /**
     * All four fields are final and set only in the constructor, so the task carries a snapshot of
     * one fix into the worker.
     */
    private final LocationForegroundService service;
    private final TrackingSession session;
    private final double latitude;
    private final double longitude;

    public CoachPositionTask(LocationForegroundService service, TrackingSession session, double latitude,
            double longitude) {
        this.service = service;
        this.session = session;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public @Override void run() {
        this.service.uploadPoint(this.session, this.latitude, this.longitude, true, 0, null);
    }
}
