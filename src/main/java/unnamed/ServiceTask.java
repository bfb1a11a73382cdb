package unnamed;

import com.ralretro.anmoapp.LocationForegroundService;

/**
 * Flushes the service's outbox on its worker thread. The kind tells who queued it: 0 after a
 * saved point, 1 the 5 s schedule, 2 after a start command; each flushes the same way.
 */
public final class ServiceTask implements Runnable {

    private final LocationForegroundService service;
    public final int kind;

    public ServiceTask(LocationForegroundService service, int kind) {
        this.service = service;
        this.kind = kind;
    }

    public @Override void run() {
        this.service.flushOutbox();
    }
}
