package unnamed;

import com.ralretro.anmoapp.LocationForegroundService;

/**
 * Runs on the main thread once a flush found the outbox empty. The service stops itself when
 * nothing new came in since (its sequence still equals the snapshot), the session is still
 * valid and no mode is active.
 */
public final class OutboxDrainedTask implements Runnable {

    private final long snapshotSequence;
    private final LocationForegroundService service;
    private final TrackingSession session;

    public OutboxDrainedTask(long snapshotSequence, LocationForegroundService service, TrackingSession session) {
        this.snapshotSequence = snapshotSequence;
        this.service = service;
        this.session = session;
    }

    public @Override void run() {
        if (this.service.sequence == this.snapshotSequence && this.service.isSessionValid(this.session)
                && !this.service.coachMode && this.service.orderId <= 0) {
            this.service.stopSelf();
        }
    }
}
