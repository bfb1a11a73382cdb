/*
 * Runs as a foreground service that collects device locations for a logged-in technician while an
 * order mode (orderId > 0) or a coach mode is on. Order fixes are queued in a local trajectory
 * database and later posted over HTTP; coach fixes are posted directly. onStartCommand checks the
 * token and role in the Flutter preferences, hashes the token into an owner key, restores and
 * updates the modes saved in "location_worker", and starts or stops location updates.
 * onLocationChanged throttles and checks each fix, then hands network work to one scheduled worker
 * thread. A TrackingSession binds work to a token and a generation, and isSessionValid is checked
 * again during uploads, so a logout or role change halts pending work.
 */
package com.ralretro.anmoapp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteException;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import unnamed.ByteArrayJoiner;
import unnamed.ByteFormatter;
import unnamed.CoachPositionTask;
import unnamed.ForegroundStarter;
import unnamed.IterableJoiner;
import unnamed.LazyValue;
import unnamed.ListFactory;
import unnamed.NotificationChannels;
import unnamed.ObjectChecks;
import unnamed.OutboxDrainedTask;
import unnamed.OutboxPoint;
import unnamed.ServiceInitializer;
import unnamed.ServiceTask;
import unnamed.StringChecks;
import unnamed.TrackingSession;
import unnamed.TrajectoryDatabase;
import unnamed.UploadResult;

public final class LocationForegroundService extends Service implements LocationListener {

    /**
     * Initial value of the global session generation.
     */
    public static final int DEFAULT_VALUE = 0;

    /**
     * Current session generation; a session stays valid only while its generation matches this value.
     */
    public static volatile long sessionId = DEFAULT_VALUE;

    /**
     * A single thread runs the periodic task, the coach posts and the queue work one at a time, in
     * the order they are submitted.
     */
    public final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    /**
     * Carries OutboxDrainedTask back to the main thread. onDestroy clears its queue.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Built through ServiceInitializer on the first getValue, so the database helper is created
     * only when first needed.
     */
    public final LazyValue dbHelperLazy;
    /**
     * Read as a Number and stored with each point. At upload time it decides whether sample_age_ms
     * is sent.
     */
    public final LazyValue sampleGateLazy;
    /**
     * Callbacks copy this field into a local once, so one run keeps working against a single
     * session even if the field is replaced.
     */
    public volatile TrackingSession trackSession;
    /**
     * Increases on each new session and each saved point. flushOutbox passes a snapshot of it to
     * OutboxDrainedTask.
     */
    public volatile long sequence;
    public int orderId;
    public boolean coachMode;
    /**
     * True once at least one provider is registered; this stops onStartCommand from registering
     * twice.
     */
    public boolean listening;

    /** Elapsed realtime of the last accepted location update. */
    public Long lastUpdateMillis;
    public LocationManager locationManager;

    public LocationForegroundService() {
        this.dbHelperLazy = new LazyValue(new ServiceInitializer(this, 1));
        this.sampleGateLazy = new LazyValue(new ServiceInitializer(this, 0));
    }

    public @Override final IBinder onBind(Intent intent) {
        return null;
    }

    public @Override final void onCreate() {
        super.onCreate();
        this.locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Notification channels exist only from API 26, and the channel must be created before the
        // notification that uses it is posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannels.prepare();
            var channel = NotificationChannels.createChannel();
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        // Enters the foreground in onCreate, before onStartCommand runs.
        showForegroundNotification();

        // First run comes after 5 s, and each later run starts 5 s after the previous one ends, so
        // runs never overlap.
        this.executor.scheduleWithFixedDelay(new ServiceTask(this, 1), 5L, 5L, TimeUnit.SECONDS);
    }

    public @Override final void onDestroy() {
        // Clearing the session first makes isSessionValid fail for any task still queued or
        // running.
        this.trackSession = null;
        this.mainHandler.removeCallbacksAndMessages(null);
        try {
            this.locationManager.removeUpdates(this);
        } catch (Exception ignored) {}
        this.listening = false;
        // shutdownNow interrupts the running task. The database is closed only after that.
        this.executor.shutdownNow();
        getDatabaseHelper().close();
        super.onDestroy();
    }

    public @Override final void onLocationChanged(Location location) {
        var session = this.trackSession;
        // Ignores fixes unless the session is still valid and at least one mode is on.
        if (session == null || !isSessionValid(session) || !(this.coachMode || this.orderId > 0)) {
            return;
        }
        var nowMillis = SystemClock.elapsedRealtime();
        var lastAcceptedMillis = this.lastUpdateMillis;
        // Both gps and network deliver to this listener, so the 12 s window covers both. Example:
        // last accepted at 100000 ms, a fix at 110000 is dropped, and a fix at 112000 is kept.
        if (lastAcceptedMillis != null && nowMillis - lastAcceptedMillis < 12000L) {
            return;
        }
        var latitude = location.getLatitude();
        var longitude = location.getLongitude();
        // Out-of-range coordinates are rejected, and so is NaN, because every comparison with it
        // is false.
        if (!(-90 <= latitude && latitude <= 90 && -180 <= longitude && longitude <= 180)) {
            return;
        }
        // The window restarts only for fixes that passed the checks, and it restarts even if the
        // database insert below fails.
        this.lastUpdateMillis = nowMillis;
        if (this.orderId > 0) {
            // Converts nanoseconds to ms, e.g. 5,000,000,000 ns becomes 5000 ms. The value is used
            // only if it lies in [1, now]; otherwise, for example 0 when unset, the current
            // elapsed time is used.
            var fixInElapsedRealtime = location.getElapsedRealtimeNanos() / 1000000L;
            var capturedAtMillis = 1 <= fixInElapsedRealtime && fixInElapsedRealtime <= nowMillis
                    ? fixInElapsedRealtime
                    : nowMillis;
            var locationTime = location.getTime();
            var capturedAtTimestamp =
                    (locationTime > 0L ? locationTime : System.currentTimeMillis()) / 1000L;
            try {
                getDatabaseHelper().insertPoint(session.owner, this.orderId, latitude, longitude, capturedAtTimestamp, capturedAtMillis,
                        ((Number) this.sampleGateLazy.getValue()).intValue());
                // Counts only points that were actually stored.
                this.sequence += 1L;
            } catch (SQLiteException e) {
                Log.w("AnmoLocation", "Could not save the trajectory point", e);
            }
        }
        if (this.coachMode) {
            // Each accepted fix is posted as a coach position when coach mode is on, whether or
            // not an order is active.
            this.executor
                    .execute(new CoachPositionTask(this, session, latitude,
                            longitude));
        }
        if (this.orderId > 0) {
            // Runs on the same worker after the coach task when both modes are on.
            this.executor.execute(new ServiceTask(this, 0));
        }
    }

    public @Override final void onStatusChanged(String provider, int status, Bundle extras) {}

    public @Override final void onProviderEnabled(String provider) {
    }

    public @Override final void onProviderDisabled(String provider) {
    }

    public @Override final int onStartCommand(Intent intent, int flags, int startId) {
        var preferences = getSharedPreferences("FlutterSharedPreferences", MODE_PRIVATE);
        var token = preferences.getString("flutter.autograph", "");
        // Without a token or the technician role the service stops and returns START_NOT_STICKY,
        // so it is not restarted.
        if (token == null || StringChecks.isBlank(token)
                || !ObjectChecks.areEqual(preferences.getString("flutter.appRole", ""), "technician")) {
            stopSelf();
            return START_NOT_STICKY;
        }
        MessageDigest sha256;
        try {
            sha256 = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            // Rethrows the checked exception unchecked through sneakyThrow.
            throw sneakyThrow(e);
        }
        var bytes = token.getBytes(StandardCharsets.UTF_8);
        // The owner key comes from the SHA-256 of the UTF-8 token. It tags database rows and the
        // saved modes.
        var owner = ByteArrayJoiner.join(sha256.digest(bytes), "", new ByteFormatter(4),
                30);
        // The new session captures the current global generation. Raising sessionId later
        // invalidates it.
        this.trackSession = new TrackingSession(sessionId, token, owner);
        this.sequence += 1L;
        final var workerPreferences = getSharedPreferences("location_worker", MODE_PRIVATE);
        // Saved modes only carry over while the stored owner matches the current login.
        var storedOwner = workerPreferences.getString("owner", null);
        // A missing stored owner (first run) counts as the same owner. A different owner starts
        // with orderId 0 and coach mode off.
        var sameOwner = storedOwner == null || storedOwner.equals(owner);
        this.orderId = sameOwner ? workerPreferences.getInt("order_id", 0) : 0;
        this.coachMode = sameOwner && workerPreferences.getBoolean("coach_mode", false);
        // A stop action with stop_mode "coach" turns off coach mode only; any other stop_mode
        // clears the order. intent is non-null here because its action matched.
        if (ObjectChecks.areEqual(intent != null ? intent.getAction() : null, "com.ralretro.anmoapp.STOP_LOCATION_MODE")) {
            if (ObjectChecks.areEqual(intent.getStringExtra("stop_mode"), "coach")) {
                this.coachMode = false;
            } else {
                this.orderId = 0;
            }
        } else if (intent != null) {
            // A start that sets coach_mode leaves the order as it was. Otherwise order_id replaces
            // orderId, and a missing extra gives 0, which ends order mode. A null intent keeps the
            // restored modes.
            if (intent.getBooleanExtra("coach_mode", false)) {
                this.coachMode = true;
            } else {
                this.orderId = intent.getIntExtra("order_id", 0);
            }
        }
        // Saved so a restart with a null intent restores the same modes.
        workerPreferences.edit().putString("owner", owner).putInt("order_id", this.orderId)
                .putBoolean("coach_mode", this.coachMode).apply();
        try {
            // Queued points of any other owner are deleted, so a new login never uploads them.
            getDatabaseHelper().getWritableDatabase().delete("points", "owner != ?", new String[]{owner});
        } catch (SQLiteException e) {
            Log.w("AnmoLocation", "Could not clean the trajectory outbox", e);
        }

        // The notification text depends on the current modes.
        showForegroundNotification();

        // Without an active mode no location updates are needed.
        if (!this.coachMode && this.orderId <= 0) {
            try {
                this.locationManager.removeUpdates(this);
            } catch (Exception ignored) {}
            this.listening = false;
        } else {
            // Registers only when not already listening.
            if (!this.listening) {
                // The service stops only when both fine and coarse
                // location are denied.
                if (checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED
                        && checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                    stopSelf();
                } else {
                    try {
                        if (this.locationManager.isProviderEnabled("gps")) {
                            // Asks for at most one update every 15 s or 20 m, per enabled
                            // provider. If neither provider is enabled, listening stays false and
                            // the next start tries again.
                            this.locationManager.requestLocationUpdates("gps", 15000L, 20.0f, this);
                            this.listening = true;
                        }
                        if (this.locationManager.isProviderEnabled("network")) {
                            this.locationManager.requestLocationUpdates("network", 15000L, 20.0f, this);
                            this.listening = true;
                        }
                    } catch (SecurityException e) {
                        Log.w("AnmoLocation", "location permission was revoked", e);
                        stopSelf();
                    }
                }
            }
        }

        // Queued on every start, after the modes and listeners have been updated.
        this.executor.execute(new ServiceTask(this, 2));
        // The system may restart the service with a null intent.
        return START_STICKY;
    }

    /**
     * Uploads up to 32 queued trajectory points of the current session and removes the handled ones.
     */
    public final
    void flushOutbox() {
        // Does nothing unless the current session is valid.
        var track = this.trackSession;
        if (track == null || !isSessionValid(track)) {
            return;
        }
        // Taken before draining and handed with the session to OutboxDrainedTask, which runs on
        // the main thread once the queue is found empty.
        var snapshotSequence = this.sequence;
        try {
            for (int attempted = 0; attempted < 32; attempted++) {
                // Checked before each point, so a logout stops the batch at once.
                if (!isSessionValid(track)) {
                    return;
                }
                // Queries the owner's queue afresh each time, so rows deleted in earlier passes
                // are not seen again.
                var point = getDatabaseHelper().nextPoint(track.owner);
                if (point == null) {
                    this.mainHandler
                            .post(new OutboxDrainedTask(snapshotSequence, this, track));
                    return;
                }
                var result = uploadPoint(track, point.latitude, point.longitude, false, point.orderId, point);
                // ACCEPTED and POINT_REJECTED delete that one row, and ORDER_INACTIVE deletes
                // every queued row of that order. RETRY ends the batch and leaves the point
                // queued; at most 32 uploads run per call.
                switch (result) {
                    case ACCEPTED:
                        getDatabaseHelper().getWritableDatabase().delete("points", "owner = ? AND id = ?",
                                new String[]{track.owner, point.id + ""});
                        break;
                    case POINT_REJECTED:
                        getDatabaseHelper().getWritableDatabase().delete("points", "owner = ? AND id = ?",
                                new String[]{track.owner, point.id + ""});
                        Log.i("AnmoLocation", "The server rejected one trajectory point");
                        break;
                    case ORDER_INACTIVE:
                        getDatabaseHelper().getWritableDatabase().delete("points", "owner = ? AND order_id = ?",
                                new String[]{track.owner, point.orderId + ""});
                        Log.i("AnmoLocation", "The server no longer accepts trajectory points for an order");
                        break;
                    case RETRY:
                        return;
                }
            }
        } catch (SQLiteException e) {
            Log.w("AnmoLocation", "Could not read or update the trajectory outbox", e);
        }
    }

    public final
    TrajectoryDatabase getDatabaseHelper() {
        return (TrajectoryDatabase) this.dbHelperLazy.getValue();
    }

    public final
    boolean isSessionValid(TrackingSession track) {
        // A session is valid only if it is still the current one, its generation equals sessionId,
        // and the stored token and role still match. Preferences are read on every check.
        if (ObjectChecks.areEqual(this.trackSession, track) && track.generation == sessionId) {
            var preferences = getSharedPreferences("FlutterSharedPreferences", MODE_PRIVATE);
            return ObjectChecks.areEqual(preferences.getString("flutter.autograph", ""), track.autograph)
                    && ObjectChecks.areEqual(preferences.getString("flutter.appRole", ""), "technician");
        }
        return false;
    }

    public final
    UploadResult uploadPoint(TrackingSession track, double lat, double lng, boolean coachPosition, int orderId,
                    OutboxPoint point) {
        try {
            // An invalid session returns RETRY, so the caller keeps the point queued.
            if (!isSessionValid(track)) return UploadResult.RETRY;
            var coachCode = getSharedPreferences("FlutterSharedPreferences", MODE_PRIVATE).getString("flutter.coachCodeText", "");
            if (coachCode == null) coachCode = "";

            var path = coachPosition ? "massage/app/IndexCoach/coachUpdate" : "massage/app/IndexCoach/coachTrajectoryAdd";
            // The base URL comes from the trajectory.url system property, with a default, and the
            // parameters are joined with "&". The path is URL-encoded, so "/" becomes "%2F", and
            // the same value is sent as both s and urls.
            var encodedURL = System.getProperty("trajectory.url", "https://trajectory.example/index.php?").concat(IterableJoiner.join(
                    ListFactory.listOf(new String[]{"i=666", "m=anmo_mscity",
                            "s=" + URLEncoder.encode(path, StandardCharsets.UTF_8.toString()),
                            "urls=" + URLEncoder.encode(path, StandardCharsets.UTF_8.toString())}),
                    "&", null, null, null, 62));
            var connection = (HttpURLConnection) new URL(encodedURL).openConnection();
            var requestJSONString = "";
            var readJSONString = "";
            try {
                connection.setRequestMethod("POST");
                // A timeout throws inside the inner try and becomes RETRY.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("isapp", "1");
                connection.setRequestProperty("autograph", track.autograph);
                // The Cookie header is sent only when a non-blank coach code is saved.
                if (!StringChecks.isBlank(coachCode)) {
                    connection.setRequestProperty("Cookie", coachCode);
                }
                if (coachPosition) {
                    // The coach body is built by string concatenation, with the doubles written as
                    // Double.toString renders them.
                    requestJSONString = "{\"coach_position\":1,\"lat\":" + lat + ",\"lng\":" + lng + "}";
                } else {
                    var requestJSON = new JSONObject();
                    requestJSON.put("order_id", orderId);
                    requestJSON.put("text", new JSONObject().put("lat", lat).put("lng", lng).put("address", ""));
                    // point_id and captured_at are sent only for a queued point that has both
                    // fields.
                    if (point != null && point.pointId != null && point.capturedAt != null) {
                        requestJSON.put("point_id", point.pointId);
                        requestJSON.put("captured_at", point.capturedAt.longValue());
                        // sample_age_ms is sent only when the current gate is >= 0 and equals the
                        // gate stored with the point. Example: 50000 - 47000 gives 3000. A
                        // negative age, as after the elapsed clock resets, is left out.
                        if (((Number) this.sampleGateLazy.getValue()).intValue() >= 0) {
                            var sampleGate = point.sampleGate;
                            var currentGate = ((Number) this.sampleGateLazy.getValue()).intValue();
                            if (sampleGate != null && sampleGate.intValue() == currentGate) {
                                var sampleElapsedMs = point.sampledAtElapsed;
                                var ageMs = sampleElapsedMs != null ? SystemClock.elapsedRealtime()
                                                - sampleElapsedMs.longValue()
                                : null;
                                if (ageMs != null && ageMs >= 0L) {
                                    requestJSON.put("sample_age_ms", ageMs);
                                }
                            }
                        }
                    }
                    requestJSONString = requestJSON.toString();
                }
                try (BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(connection.getOutputStream(), StandardCharsets.UTF_8))) {
                    writer.write(requestJSONString);
                }
                var code = connection.getResponseCode();
                // Any non-2xx status is treated as a temporary failure.
                if (!(200 <= code && code < 300)) return UploadResult.RETRY;
                // Coach updates count any 2xx response as accepted without reading the body.
                if (coachPosition) return UploadResult.ACCEPTED;

                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8), 8192)) {
                    var body = new StringWriter();
                    var buffer = new char[8192];
                    // Reads the whole body in 8192-char chunks until read returns -1.
                    for (var read = reader.read(buffer); read >= 0; read = reader.read(buffer)) {
                        body.write(buffer, 0, read);
                    }
                    readJSONString = body.toString();
                }
                var readJSON = new JSONObject(readJSONString);
                // optInt gives 0 when "code" is missing, so such a body also means RETRY.
                if (readJSON.optInt("code") != 200) return UploadResult.RETRY;
                var resultValue = readJSON.opt("data");
                if (ObjectChecks.areEqual(resultValue, false)) {
                    return UploadResult.ORDER_INACTIVE;
                }
                if (ObjectChecks.areEqual(resultValue, "point_rejected")) {
                    return UploadResult.POINT_REJECTED;
                }
                // Example: data true or 1 means ACCEPTED, while 0, null or other text means RETRY.
                var accepted = ObjectChecks.areEqual(resultValue, true);
                if (!accepted && resultValue instanceof Number) {
                    accepted = ((Number) resultValue).doubleValue() > 0.0;
                }
                return accepted ? UploadResult.ACCEPTED : UploadResult.RETRY;
            } catch (Exception e) {
                return UploadResult.RETRY;
            } finally {
                connection.disconnect();
            }
        } catch (Throwable t) {
            // Failures while building the URL or opening the connection are rethrown unchecked to
            // the caller.
            throw sneakyThrow(t);
        }
    }

    public final
    void showForegroundNotification() {
        // Tapping the notification opens MainActivity. FLAG_IMMUTABLE is required for
        // PendingIntents on recent Android versions.
        var contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Coach mode gets its own title and text. Otherwise the text shows whether an order is
        // uploading live or only older queued points are being sent.
        var notification = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? NotificationChannels.newBuilder(this)
                : new Notification.Builder(this))
                .setContentTitle(this.coachMode ? "技师实时定位"
                : "预约实时定位")
                .setContentText(this.coachMode ? "正在后台同步技师当前位置"
                        : (this.orderId > 0 ? "正在为当前订单上传位置" : "正在补传尚未发送的订单轨迹"))
                .setSmallIcon(getApplicationInfo().icon)
                .setContentIntent(contentIntent).setOngoing(true).build();

        // API 29 and above go through ForegroundStarter; older versions call startForeground with
        // id 6661.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundStarter.startLocationForeground(this, notification);
            return;
        }

        startForeground(6661, notification);
    }

    /** Rethrows a checked exception without wrapping it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so checked exceptions escape without being declared.
        // The return type lets callers write "throw sneakyThrow(e)".
        throw (T) thrown;
    }

}
