package unnamed;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

public final class ForegroundStarter {

    /** Starts the service in the foreground as a location service (API 29+). */
    public static void startLocationForeground(Service service, Notification notification) {
        service.startForeground(6661, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
    }
}
