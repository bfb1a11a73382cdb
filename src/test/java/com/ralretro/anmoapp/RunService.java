package com.ralretro.anmoapp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the service as Android would, playing only the app's other side (its login preferences)
 * and the device (location permission, the gps provider, the fixes). Not a test; run it as
 * mvn -B test -Dtest=RunService -Dtrajectory.url=http://127.0.0.1:PORT/index.php? -Dtoken=T
 * (-Dorder=N | -Dcoach=true) -Dfixes="lat,lng;lat,lng" [-Dstop=coach|order]
 */
@RunWith(RobolectricTestRunner.class)
public class RunService {

    @Test
    public void run() throws Exception {
        var app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
                .putString("flutter.autograph", System.getProperty("token", ""))
                .putString("flutter.appRole", "technician").commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        var locations = shadowOf(app.getSystemService(LocationManager.class));
        locations.setProviderEnabled("gps", true);
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.BOOT_COUNT, 1);

        var service = Robolectric.buildService(LocationForegroundService.class).create().get();
        var start = Boolean.getBoolean("coach") ? new Intent().putExtra("coach_mode", true)
                : new Intent().putExtra("order_id", Integer.getInteger("order", 0));
        System.out.println("start command returned " + service.onStartCommand(start, 0, 1));
        // The service asks for at most one gps fix per 15 s, so the fixes come 16 s apart.
        for (var fix : System.getProperty("fixes", "").split(";")) {
            if (fix.isBlank()) {
                continue;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
            var location = new Location("gps");
            location.setLatitude(Double.parseDouble(fix.split(",")[0].trim()));
            location.setLongitude(Double.parseDouble(fix.split(",")[1].trim()));
            location.setTime(System.currentTimeMillis());
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            locations.simulateLocation(location);
            settle(service);
        }
        if (System.getProperty("stop") != null) {
            service.onStartCommand(new Intent("com.ralretro.anmoapp.STOP_LOCATION_MODE")
                    .putExtra("stop_mode", System.getProperty("stop")), 0, 2);
        }
        settle(service);

        var notification = shadowOf(service).getLastForegroundNotification();
        System.out.println("notification: " + notification.extras.getCharSequence("android.title") + " / "
                + notification.extras.getCharSequence("android.text"));
        System.out.println("points still queued: "
                + DatabaseUtils.queryNumEntries(service.getDatabaseHelper().getReadableDatabase(), "points"));
        System.out.println("service stopped itself: " + shadowOf(service).isStoppedBySelf());
    }

    /** Waits for the worker thread, then runs what it posted to the main looper. */
    private static void settle(LocationForegroundService service) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        service.executor.submit(() -> {}).get(30, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
