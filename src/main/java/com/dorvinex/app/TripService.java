/*
 * Runs a foreground location service that follows a chosen route and alerts on community hazard
 * reports found ahead of the user within a set range. A start command takes the JSON request
 * handed over in pendingPayload, checks permissions and the route, then registers location updates
 * and starts a scheduler that fetches the reports list every 20 seconds. Location callbacks on the
 * main thread and each fetch on the scheduler thread both call evaluate, which projects the latest
 * fix onto the route and alerts once per report id. Clearing the static active flag in onDestroy
 * ends the run, whether from the Stop action, arrival, the four-hour limit or a failed start.
 */
package com.dorvinex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TripService extends Service implements LocationListener {
    private static final int ONGOING = 974;
    private static final String STATUS = "trajet";
    private static final String ALERT = "alertes";
    /**
     * Written on start and destroy and read on the scheduler thread, hence volatile; poll and
     * evaluate stop acting once it is false.
     */
    static volatile boolean active;
    static volatile String payload;
    /**
     * onStartCommand takes this value and clears it, so each request is used once, and copies it
     * into payload only after every check has passed.
     */
    static volatile String pendingPayload;

    /**
     * One report; expires is compared with the current time in seconds, so it holds a Unix time in
     * seconds.
     */
    static final class Hazard {
        String id, title, kind;
        double lat, lon;
        long expires;
    }

    /**
     * Report ids already alerted in this run; it is synchronized because evaluate runs on both the
     * main thread and the scheduler thread.
     */
    private final Set<String> notified = Collections.synchronizedSet(new HashSet<>());
    private volatile List<Hazard> hazards = Collections.emptyList();
    private volatile Location latest;
    private volatile long lastUpdate;
    private NotificationManager notifications;
    private ScheduledExecutorService scheduler;
    /**
     * Route as [lat, lon] pairs, holding 2 to 5000 of them.
     */
    private double[][] line;
    private int range;
    private long started;
    private Set<String> kinds;

    @Override public void onCreate() {
        super.onCreate();
        notifications = getSystemService(NotificationManager.class);
        NotificationChannel trip = new NotificationChannel(STATUS, "Surveillance du trajet", NotificationManager.IMPORTANCE_LOW);
        trip.setDescription("Notification permanente pendant le suivi GPS choisi.");
        notifications.createNotificationChannel(trip);
        NotificationChannel hazard = new NotificationChannel(ALERT, "Dangers sur mon trajet", NotificationManager.IMPORTANCE_HIGH);
        hazard.setDescription("Signalements situés devant vous sur l’itinéraire actif.");
        hazard.enableVibration(true);
        notifications.createNotificationChannel(hazard);
    }

    /**
     * The report id's hash is the request code, so each report keeps a distinct intent, while the
     * status notification uses 0; FLAG_UPDATE_CURRENT replaces the extras of an existing intent
     * with the same code.
     */
    static PendingIntent open(Context context, String id) {
        Intent intent = new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (id != null) intent.putExtra("report", id);
        return PendingIntent.getActivity(context, id == null ? 0 : id.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private Notification status(String text) {
        // The Stop button sends this action back to onStartCommand, which stops the service.
        Intent stop = new Intent(this, TripService.class).setAction("STOP");
        return new Notification.Builder(this, STATUS)
            .setSmallIcon(R.drawable.ic_notification).setContentTitle("Z’Info la Route 974 · trajet actif").setContentText(text)
            .setOngoing(true).setOnlyAlertOnce(true).setContentIntent(open(this, null))
            .addAction(new Notification.Action.Builder(null, "Arrêter", PendingIntent.getService(this, 1, stop, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)).build()).build();
    }

    @Override public int onStartCommand(Intent intent, int flags, int start) {
        if (intent != null && "STOP".equals(intent.getAction())) { stopSelf(); return START_NOT_STICKY; }
        try {
            // A missing permission throws, which lands in the catch below and reports a failed
            // start.
            if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || (Build.VERSION.SDK_INT >= 33 && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)) throw new SecurityException();
            String request = pendingPayload; pendingPayload = null; if (request == null) throw new IllegalArgumentException(); JSONObject data = new JSONObject(request); JSONArray points = data.getJSONArray("points");
            if (points.length() < 2 || points.length() > 5000) throw new IllegalArgumentException();
            // Every point must pass Geo.inside, or the whole route is rejected.
            line = new double[points.length()][2]; for (int i = 0; i < line.length; i++) { JSONArray point = points.getJSONArray(i); line[i] = new double[]{point.getDouble(0), point.getDouble(1)}; if (!Geo.inside(line[i][0], line[i][1])) throw new IllegalArgumentException(); }
            // Range is in metres and is accepted from 500 to 3000 inclusive.
            range = data.getInt("range"); if (range < 500 || range > 3000) throw new IllegalArgumentException();
            // An empty kinds list is accepted, but then no report matches and none is alerted.
            kinds = new HashSet<>(); JSONArray selectedKinds = data.getJSONArray("kinds"); for (int i = 0; i < selectedKinds.length(); i++) kinds.add(selectedKinds.getString(i));
            // startForeground runs before any location request; on API 29 and above it declares
            // the location service type.
            if (Build.VERSION.SDK_INT >= 29) startForeground(ONGOING, status("Recherche de la position GPS…"), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            else startForeground(ONGOING, status("Recherche de la position GPS…"));
            // notified is cleared so a restarted trip can alert again for reports seen in an
            // earlier one.
            payload = request; active = true; started = System.currentTimeMillis(); notified.clear();
            LocationManager manager = getSystemService(LocationManager.class); String[] providers = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
            // Each enabled provider among GPS and network is registered for updates at most every
            // 3 s or 10 m on the main looper; with neither enabled no fix arrives, and evaluate
            // returns early.
            for (String provider : providers) if (manager.isProviderEnabled(provider)) manager.requestLocationUpdates(provider, 3000, 10f, this, Looper.getMainLooper());
            // Any scheduler from an earlier start is shut down first so only one poll loop runs;
            // polls start at once, then 20 s after each one ends.
            if (scheduler != null) scheduler.shutdownNow(); scheduler = Executors.newSingleThreadScheduledExecutor(); scheduler.scheduleWithFixedDelay(this::poll, 0, 20, TimeUnit.SECONDS);
            MainActivity.emitState(null);
        } catch (Exception error) { active = false; MainActivity.emitState("Le suivi n’a pas démarré. Vérifie le GPS et les notifications."); stopSelf(); }
        return START_NOT_STICKY;
    }

    /**
     * The four-hour limit is 14,400,000 ms counted from started.
     */
    private void poll() {
        // Tracking ends on its own after four hours
        if (!active || System.currentTimeMillis() - started > 4 * 3_600_000L) { if (active) stopSelf(); return; }
        try {
            // On failure, hazards and lastUpdate keep their old values, so evaluate stops alerting
            // once the last good fetch is more than 90 s old.
            hazards = fetch(); lastUpdate = System.currentTimeMillis();
            if (active) { notifications.notify(ONGOING, status("GPS actif · alertes jusqu’à " + range + " m devant vous")); evaluate(); }
        } catch (Exception error) { if (active) notifications.notify(ONGOING, status("Connexion interrompue · nouvelles alertes non actualisées")); }
    }

    /**
     * The reports list, also read by NativeNotifications. The system property reports.url points
     * it at another server.
     */
    static List<Hazard> fetch() throws Exception {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(System.getProperty("reports.url", "https://reports-service.example/api/reports")).openConnection();
            connection.setConnectTimeout(8000); connection.setReadTimeout(12000); connection.setRequestProperty("User-Agent", "DorviNex/0.1 Android");
            // A non-200 response, a body over 1,500,000 bytes or any report missing a field
            // throws, so a single bad entry fails the whole fetch.
            if (connection.getResponseCode() != 200) throw new IOException();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) { byte[] buffer = new byte[8192]; int count; while ((count = input.read(buffer)) != -1) { if (output.size() + count > 1_500_000) throw new IOException(); output.write(buffer, 0, count); } }
            JSONArray reports = new JSONObject(output.toString(StandardCharsets.UTF_8.name())).getJSONArray("reports"); ArrayList<Hazard> next = new ArrayList<>();
            // Only the first 500 reports are read, and those outside Geo.inside are dropped.
            for (int i = 0; i < Math.min(500, reports.length()); i++) { JSONObject report = reports.getJSONObject(i); Hazard hazard = new Hazard(); hazard.id = report.getString("id"); hazard.title = report.getString("title"); hazard.kind = report.getString("kind"); hazard.lat = report.getDouble("lat"); hazard.lon = report.getDouble("lon"); hazard.expires = report.getLong("expires"); if (Geo.inside(hazard.lat, hazard.lon)) next.add(hazard); }
            return Collections.unmodifiableList(next);
        } finally { if (connection != null) connection.disconnect(); }
    }

    private void evaluate() {
        // Skips fixes with accuracy worse than 250 m or older than 30 s, and skips entirely when
        // reports were last fetched more than 90 s ago.
        Location fix = latest; if (!active || fix == null || fix.getAccuracy() > 250 || System.currentTimeMillis() - fix.getTime() > 30_000 || System.currentTimeMillis() - lastUpdate > 90_000) return;
        // Index 1 of a projection serves as the position along the route, since the alert distance
        // below is a difference of two such values.
        double[] user = {fix.getLatitude(), fix.getLongitude()}, projection = Geo.project(user, line);
        // Close to the end of the route: the trip is over
        if (projection[2] - projection[1] < 100 && Geo.distance(user, line[line.length - 1]) < 150) { stopSelf(); return; }
        for (Hazard hazard : hazards) {
            if (!kinds.contains(hazard.kind) || hazard.expires <= System.currentTimeMillis() / 1000 || notified.contains(hazard.id)) continue;
            // notified.add returns false if the other thread added the id meanwhile, so each
            // report alerts at most once per run.
            double[] point = {hazard.lat, hazard.lon}; if (!Geo.ahead(user, point, line, range) || !notified.add(hazard.id)) continue;
            // Rounds the gap to the nearest 50 m, with a floor of 0: a hazard at 1830 and a user
            // at 1200 give 630 / 50 = 12.6, rounded to 13, which makes 650 m.
            int distance = (int) Math.max(0, Math.round((Geo.project(point, line)[1] - projection[1]) / 50) * 50);
            Notification notification = new Notification.Builder(this, ALERT).setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("Sur votre trajet · à environ " + distance + " m").setContentText(hazard.title)
                .setStyle(new Notification.BigTextStyle().bigText(hazard.title + "\nSignalement de la communauté, non vérifié."))
                .setContentIntent(open(this, hazard.id)).setAutoCancel(true).setGroup("info-trafic-974").build();
            // The id's hash is the notification id; active is checked again because the service
            // may have stopped while this loop ran.
            if (active) notifications.notify(hazard.id.hashCode(), notification);
        }
    }

    @Override public void onLocationChanged(Location location) { latest = location; evaluate(); }
    @Override public void onProviderEnabled(String provider) { }
    /**
     * Only the status text changes; tracking goes on and alerts resume once a fresh fix arrives
     * from another provider.
     */
    @Override public void onProviderDisabled(String provider) { if (active) notifications.notify(ONGOING, status("GPS indisponible · alertes suspendues sans position récente")); }
    @Override public void onStatusChanged(String provider, int status, Bundle extras) { }
    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onDestroy() {
        // active goes false first so a poll or evaluate already running stops posting
        // notifications.
        active = false; payload = null; pendingPayload = null; latest = null;
        if (scheduler != null) scheduler.shutdownNow();
        // A SecurityException here is ignored so the rest of the teardown still runs.
        try { getSystemService(LocationManager.class).removeUpdates(this); } catch (SecurityException ignored) { }
        stopForeground(STOP_FOREGROUND_REMOVE); notifications.cancel(ONGOING); MainActivity.emitState(null); super.onDestroy();
    }
}
