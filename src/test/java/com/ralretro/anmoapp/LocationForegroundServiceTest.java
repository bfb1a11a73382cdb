/*
 * Drives the location service under Robolectric against a local trajectory stub server. The tests
 * cover the login gate, saved modes, queuing, upload and deletion of order points, coach positions
 * and the foreground notification. Each test starts the service through start and feeds fixes
 * through the shadow LocationManager with fix. It waits with settle, which runs the main looper
 * and the service's worker executor so posted work finishes before any assert. The outbox is read
 * straight from its SQLite table with queued, and the server address is switched through the
 * trajectory.url system property.
 */
package com.ralretro.anmoapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.TrajectoryServer;
import unnamed.NotificationChannels;
import unnamed.ServiceTask;

@RunWith(RobolectricTestRunner.class)
public class LocationForegroundServiceTest {

    /**
     * The autograph written by login. Coach positions on the stub server are keyed by it.
     */
    private static final String TOKEN = "token-a";
    private Application app;
    private TrajectoryServer server;
    private LocationForegroundService service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Logs in as a technician with fine location granted and both providers on, which the
        // start in most tests expects.
        login(TOKEN, "technician");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled("gps", true);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled("network", true);
        // Boot count 4 becomes the sample gate that ServiceInitializer kind 0 reads, which is why
        // each queued row is expected to carry 4.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.BOOT_COUNT, 4);
        // The stub server runs, but serverUp(false) points uploads elsewhere, so fixes stay queued
        // until a test calls serverUp(true).
        server = new TrajectoryServer(0, List.of(7));
        serverUp(false);
    }

    @After
    public void tearDown() {
        if (service != null) {
            // onDestroy is called by hand because Robolectric does not tear down a service built
            // with buildService.
            service.onDestroy();
        }
        server.stop();
        // Clears the URL property so the next test starts from setUp's own choice.
        System.clearProperty("trajectory.url");
    }

    @Test
    public void loginGateOwnerKeyAndSavedModes() throws Exception {
        // An empty token and then a customer role are each expected to return START_NOT_STICKY and
        // make the service stop itself.
        login("", "technician");
        assertEquals(Service.START_NOT_STICKY, start(orderIntent(7)));
        assertTrue(shadowOf(service).isStoppedBySelf());
        login(TOKEN, "customer");
        assertEquals(Service.START_NOT_STICKY, start(orderIntent(7)));
        assertTrue(shadowOf(service).isStoppedBySelf());

        login(TOKEN, "technician");
        // A technician with a token gets START_STICKY, and the owner and order are saved in the
        // location_worker preferences.
        assertEquals(Service.START_STICKY, start(orderIntent(7)));
        var saved = app.getSharedPreferences("location_worker", Context.MODE_PRIVATE);
        var digest = MessageDigest.getInstance("SHA-256").digest(TOKEN.getBytes("UTF-8"));
        // BigInteger(1, digest) reads the hash as unsigned and %064x pads it to 64 hex digits,
        // matching the SHA-256 hex owner in TrackingSession.
        assertEquals(String.format("%064x", new BigInteger(1, digest)), saved.getString("owner", null));
        assertEquals(7, saved.getInt("order_id", 0));
        fix("gps", 31.2, 121.4, 0);
        assertEquals(1, queued().size());

        // A null intent stands for a sticky restart. The saved order 7 is expected back, with
        // coach mode off.
        start(null);
        assertEquals(7, service.orderId);
        assertFalse(service.coachMode);

        login("token-b", "technician");
        start(new Intent().putExtra("coach_mode", true));
        assertEquals(0, service.orderId);
        assertTrue(service.coachMode);
        // queued reads rows of every owner, so 0 means token-a's queued row was removed after
        // token-b started coach mode, not merely hidden.
        assertEquals(0, queued().size());
    }

    @Test
    public void orderFixesAreQueuedThenUploadedWhenTheServerAnswers() throws Exception {
        start(orderIntent(7));
        fix("gps", 31.2, 121.4, 0);
        fix("network", 31.21, 121.41, 0);
        // Longitude 190.0 is outside -180..180. The test expects this fix and the network fix to
        // be left out, keeping only the first and fourth.
        fix("gps", 31.25, 190.0, 0);
        fix("gps", 31.3, 121.5, 0);
        var points = queued();
        assertEquals(2, points.size());
        for (var point : points) {
            assertEquals(7L, point[0]);
            assertNotNull(point[3]);
            // captured_at is in seconds and must lie within a minute of the wall clock.
            // sampled_at_elapsed must be positive.
            assertTrue(Math.abs((Long) point[4] - System.currentTimeMillis() / 1000L) < 60);
            assertTrue((Long) point[5] > 0);
            assertEquals(4L, point[6]);
        }
        assertEquals(31.2, (Double) points.get(0)[1], 1e-9);
        // Longitude 121.5 in the second row shows it is the fourth fix, so rows keep fix order.
        assertEquals(121.5, (Double) points.get(1)[2], 1e-9);

        serverUp(true);
        // Kind 1 only tags the task. Like any ServiceTask it runs flushOutbox, here with the
        // server reachable.
        settle(new ServiceTask(service, 1));
        assertEquals(0, queued().size());
        // The server is expected to have received the point ids in queue order, and each uploaded
        // body to carry the queued order, coordinates and captured_at.
        assertEquals(List.of(points.get(0)[3], points.get(1)[3]), new ArrayList<>(server.points.keySet()));
        var uploaded = server.points.get((String) points.get(1)[3]);
        assertEquals(7, uploaded.get("order_id"));
        assertEquals(31.3, (Double) uploaded.get("lat"), 1e-9);
        assertEquals(121.5, (Double) uploaded.get("lng"), 1e-9);
        assertEquals(points.get(1)[4], uploaded.get("captured_at"));
        assertTrue((Long) uploaded.get("sample_age_ms") >= 0);
    }

    @Test
    public void aStartWithEveryProviderOffListensOnceOneIsOn() throws Exception {
        var locations = shadowOf(app.getSystemService(LocationManager.class));
        locations.setProviderEnabled("gps", false);
        locations.setProviderEnabled("network", false);
        start(orderIntent(7));
        // With no provider enabled the start does not begin listening. A later start after gps is
        // switched on does, and its fix is queued.
        assertFalse(service.listening);
        locations.setProviderEnabled("gps", true);
        start(orderIntent(7));
        fix("gps", 31.2, 121.4, 0);
        assertEquals(1, queued().size());
    }

    @Test
    public void inactiveOrderAndRejectedPointAreDeleted() throws Exception {
        serverUp(true);
        // Order 9's two fixes are expected to be neither queued nor uploaded, even with the server
        // reachable.
        start(orderIntent(9));
        fix("gps", 31.2, 121.4, 0);
        fix("gps", 31.3, 121.5, 0);
        assertEquals(0, queued().size());
        start(orderIntent(7));
        // A fix dated an hour ahead for order 7 is also expected to leave no row and no upload.
        fix("gps", 31.4, 121.6, 3600);
        assertEquals(0, queued().size());
        assertTrue(server.points.isEmpty());
    }

    @Test
    public void coachModePostsTheLivePosition() throws Exception {
        serverUp(true);
        start(new Intent().putExtra("coach_mode", true));
        // In coach mode a fix goes to the server's coach positions under TOKEN, nothing is queued,
        // and the service keeps running.
        fix("gps", 31.25, 121.45, 0);
        var position = server.coachPositions.get(TOKEN);
        assertEquals(31.25, position[0], 1e-9);
        assertEquals(121.45, position[1], 1e-9);
        assertEquals(0, queued().size());
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void stoppingModesDrainsTheOutboxThenStopsTheService() throws Exception {
        start(orderIntent(7));
        start(new Intent().putExtra("coach_mode", true));
        // Stopping coach mode alone keeps the order mode and listening.
        start(stopIntent("coach"));
        assertEquals(7, service.orderId);
        assertTrue(service.listening);
        fix("gps", 31.2, 121.4, 0);
        // Stopping the order ends listening, but the queued point keeps the service alive, showing
        // the catch-up notification text.
        start(stopIntent("order"));
        assertFalse(service.listening);
        assertEquals("正在补传尚未发送的订单轨迹", text(Notification.EXTRA_TEXT));
        assertEquals(1, queued().size());
        assertFalse(shadowOf(service).isStoppedBySelf());

        serverUp(true);
        settle(new ServiceTask(service, 1));
        assertEquals(0, queued().size());
        // Once the flush empties the outbox, OutboxDrainedTask runs on the main looper. Because no
        // new fix came, the session is still valid and no mode is active, the service stops
        // itself.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void queuedPointsAreNotUploadedAfterTheTokenChanges() throws Exception {
        start(orderIntent(7));
        fix("gps", 31.2, 121.4, 0);
        // The row stays stored under token-a's owner. After the login changes, the flush is
        // expected to neither upload nor delete it.
        login("token-b", "technician");
        serverUp(true);
        settle(new ServiceTask(service, 1));
        assertEquals(1, queued().size());
        assertTrue(server.points.isEmpty());
    }

    @Test
    public void foregroundNotificationFollowsTheModesAndOpensMainActivity() throws Exception {
        start(orderIntent(7));
        // The title and text are expected to switch when coach mode is added to the running order
        // mode.
        assertEquals("预约实时定位", text(Notification.EXTRA_TITLE));
        assertEquals("正在为当前订单上传位置", text(Notification.EXTRA_TEXT));
        start(new Intent().putExtra("coach_mode", true));
        assertEquals("技师实时定位", text(Notification.EXTRA_TITLE));
        assertEquals("正在后台同步技师当前位置", text(Notification.EXTRA_TEXT));

        var notification = shadowOf(service).getLastForegroundNotification();
        // Id 6661 is the one ForegroundStarter passes to startForeground. The channel must be the
        // low-importance CHANNEL_ID one, and tapping must open MainActivity.
        assertEquals(6661, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(R.drawable.ic_launcher, notification.getSmallIcon().getResId());
        var channel = app.getSystemService(NotificationManager.class).getNotificationChannel(notification.getChannelId());
        assertEquals(NotificationChannels.CHANNEL_ID, channel.getId());
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.getImportance());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    /**
     * Writes the token and role keys that the tests vary to change the login, committed
     * synchronously before the next start.
     */
    private void login(String token, String role) {
        app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
                .putString("flutter.autograph", token).putString("flutter.appRole", role).commit();
    }

    private void serverUp(boolean up) {
        // Nothing is expected to listen on port 1 of the loopback address, so uploads fail and
        // points stay queued.
        System.setProperty("trajectory.url", up ? server.url() : "http://127.0.0.1:1/index.php?");
    }

    private static Intent orderIntent(int orderId) {
        return new Intent().putExtra("order_id", orderId);
    }

    private static Intent stopIntent(String mode) {
        // The stop action carries "coach" or "order" in stop_mode to end one mode.
        return new Intent("com.ralretro.anmoapp.STOP_LOCATION_MODE").putExtra("stop_mode", mode);
    }

    /** Starts the running service again, or a new one as Android would, and waits for its work. */
    private int start(Intent intent) throws Exception {
        // A self-stopped service is replaced by a fresh instance, destroying the old one first,
        // the way the system would start it anew.
        if (service == null || shadowOf(service).isStoppedBySelf()) {
            if (service != null) {
                service.onDestroy();
            }
            service = Robolectric.buildService(LocationForegroundService.class).create().get();
        }
        // Flags 0 and start id 1 are passed on every call, fresh or not.
        var result = service.onStartCommand(intent, 0, 1);
        // An empty task only waits for the work the start command queued.
        settle(() -> {});
        return result;
    }

    /** Delivers a fix 16 s (gps) or 5 s (network) after the last, its fix time aheadSeconds in the future. */
    private void fix(String provider, double lat, double lng, long aheadSeconds) throws Exception {
        // Advancing the main looper's clock also runs anything that falls due on it in between.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(provider.equals("gps") ? 16 : 5));
        var location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // The wall-clock fix time can be pushed into the future, while the elapsed-realtime stamp
        // comes from the current Robolectric clock.
        location.setTime(System.currentTimeMillis() + aheadSeconds * 1000L);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        settle(() -> {});
    }

    /** Runs the task on the service's worker thread after what is queued there, then the main looper. */
    private void settle(Runnable task) throws Exception {
        // The first idle lets main-thread callbacks hand their work to the executor before the
        // task is queued behind it.
        shadowOf(Looper.getMainLooper()).idle();
        // get waits up to 20 s and rethrows a task failure as ExecutionException, which fails the
        // test.
        service.executor.submit(task).get(20, TimeUnit.SECONDS);
        // The second idle runs what the worker posted back, such as OutboxDrainedTask.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(String key) {
        return shadowOf(service).getLastForegroundNotification().extras.getCharSequence(key).toString();
    }

    /** The queued points: order_id, lat, lng, point_id, captured_at, sampled_at_elapsed, sample_gate. */
    private List<Object[]> queued() {
        var rows = new ArrayList<Object[]>();
        // Reads through the service's own helper, so it sees the same database file. ORDER BY id
        // gives insertion order across all owners.
        try (var cursor = service.getDatabaseHelper().getReadableDatabase().rawQuery("SELECT order_id, lat, lng,"
                + " point_id, captured_at, sampled_at_elapsed, sample_gate FROM points ORDER BY id", null)) {
            while (cursor.moveToNext()) {
                rows.add(new Object[]{cursor.getLong(0), cursor.getDouble(1), cursor.getDouble(2),
                        cursor.getString(3), cursor.getLong(4), cursor.getLong(5), cursor.getLong(6)});
            }
        }
        return rows;
    }
}
