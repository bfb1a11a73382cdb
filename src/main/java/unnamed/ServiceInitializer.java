package unnamed;

import android.provider.Settings;

import com.ralretro.anmoapp.LocationForegroundService;

import java.util.function.Supplier;

/**
 * Makes the service's lazy values. Kind 1 makes the TrajectoryDatabase; kind 0 gives the sample
 * gate, the device's boot count (-1 when unknown), since elapsed-realtime ages compare only
 * within one boot.
 */
public final class ServiceInitializer implements Supplier<Object> {

    private final LocationForegroundService service;
    private final int kind;

    public ServiceInitializer(LocationForegroundService service, int kind) {
        this.service = service;
        this.kind = kind;
    }

    public @Override Object get() {
        if (this.kind == 1) {
            return new TrajectoryDatabase(this.service);
        }
        return Settings.Global.getInt(this.service.getContentResolver(), Settings.Global.BOOT_COUNT, -1);
    }
}
