/*
 * Holds one lazily made low-importance channel under CHANNEL_ID and builds notifications against
 * that id. This class only creates the channel object and never registers it with
 * NotificationManager.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

/** The service's one low-importance notification channel (API 26+). */
public final class NotificationChannels {

    public static final String CHANNEL_ID = "anmo_location";
    /**
     * Cached, shared instance, guarded by the class lock in both synchronized methods.
     */
    private static NotificationChannel channel;

    /** Makes the channel once; later calls keep it. */
    public static synchronized void prepare() {
        if (channel == null) {
            channel = new NotificationChannel(CHANNEL_ID, "实时定位", NotificationManager.IMPORTANCE_LOW);
        }
    }

    /**
     * Every call returns the same instance after the first.
     */
    public static synchronized NotificationChannel createChannel() {
        prepare();
        return channel;
    }

    public static Notification.Builder newBuilder(Context context) {
        // Only the id links the builder to the channel, so no channel object has to exist when
        // this is called.
        return new Notification.Builder(context, CHANNEL_ID);
    }
}
