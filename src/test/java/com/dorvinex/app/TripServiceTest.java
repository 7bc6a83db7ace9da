/*
 * Runs TripService end to end: the activity starts a trip through the bridge, the service is built
 * from the intent it asked for, the Reports server supplies hazards and simulated fixes drive the
 * alerts. The ongoing notification 974 carries the status text, and alerts are the notifications
 * on the "alertes" channel. Tests use await for work done off the main thread, and end destroys
 * any service still running.
 */
package com.dorvinex.app;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import java.io.IOException;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class) @Config(shadows = Page.class)
public class TripServiceTest {
    /**
     * An hour ahead, in seconds.
     */
    static final long LATER = System.currentTimeMillis() / 1000 + 3600;
    /**
     * Latitude -21.085 is 0.015° north of the road's start, about 1668 m along it.
     */
    static final String AHEAD = Reports.report(MainActivityTest.ID, "Accident sur la route du Littoral", "accident", -21.085, 55.45, LATER);
    @Rule public Reports reports = new Reports();
    final Application app = RuntimeEnvironment.getApplication();
    final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    final LocationManager location = app.getSystemService(LocationManager.class);
    MainActivity activity;
    ServiceController<TripService> service;
    int fixes;

    /** The page asks for the trip, and the host starts the service that the activity asked for. */
    void startTrip() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, POST_NOTIFICATIONS);
        activity = MainActivityTest.launch(new Intent()).get();
        Page.bridge(activity).startTrip(MainActivityTest.TRIP); shadowOf(getMainLooper()).idle();
        // The service is fed start command 1; stopActionEndsTheTrip later feeds command 2.
        service = Robolectric.buildService(TripService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    @After public void end() { if (service != null) service.destroy(); }

    /**
     * An empty string when there is no ongoing notification, so startsWith checks never throw.
     */
    String status() { Notification ongoing = shadowOf(notifications).getNotification(974); return ongoing == null ? "" : ongoing.extras.getString(Notification.EXTRA_TEXT); }
    List<Notification> alerts() { return shadowOf(notifications).getAllNotifications().stream().filter(n -> "alertes".equals(n.getChannelId())).collect(Collectors.toList()); }
    static String shown(Notification alert) { return alert.extras.getString(Notification.EXTRA_TITLE) + " | " + alert.extras.getString(Notification.EXTRA_TEXT); }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 600 × 50 ms, about 30 s.
        for (int wait = 0; wait < 600 && !condition.getAsBoolean(); wait++) Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }

    /**
     * age is taken off the current time, so 31_000 makes a fix 31 s old.
     */
    void fix(String provider, double lat, long age, float accuracy) {
        Location fix = new Location(provider); fix.setLatitude(lat); fix.setLongitude(55.45); fix.setAccuracy(accuracy); fix.setTime(System.currentTimeMillis() - age);
        // The location manager passes on fixes at least 3 s apart, as TripService asks.
        fix.setElapsedRealtimeNanos(++fixes * 5_000_000_000L);
        shadowOf(location).simulateLocation(fix); shadowOf(getMainLooper()).idle();
    }

    @Test public void tripAlertsOnceForTheReportAheadUntilStopped() throws Exception {
        // Only the first report can alert: Travaux is ahead but its kind is not among the trip's
        // kinds, and the other accident at -21.095 is about 556 m along, behind the user's fix at
        // 1112 m.
        reports.write(AHEAD, Reports.report("a1b2c3d4-e5f6-4789-8abc-def012345678", "Travaux", "travaux", -21.086, 55.45, LATER),
            Reports.report("b2c3d4e5-f6a7-4890-9bcd-ef0123456789", "Accident derrière", "accident", -21.095, 55.45, LATER));
        startTrip();
        JSONObject state = new JSONObject(Page.bridge(activity).state());
        assertTrue(state.getBoolean("active")); assertEquals(1000, state.getJSONObject("trip").getInt("range"));
        assertEquals(state.toString(), Page.of(activity).last("nativeTripState"));
        await(() -> status().startsWith("GPS actif"));
        // The fix at -21.09 puts the user about 1112 m up the road; AHEAD, at 1668 m, is 556 m
        // further, shown as about 550 m.
        fix(GPS_PROVIDER, -21.09, 0, 10);
        assertEquals(1, alerts().size()); Notification alert = alerts().get(0);
        assertEquals("Sur votre trajet · à environ 550 m | Accident sur la route du Littoral", shown(alert));
        // The next poll brings one more report ahead, and the first is not posted again.
        reports.write(AHEAD, Reports.report("c3d4e5f6-a7b8-4901-8cde-f01234567890", "Éboulis", "accident", -21.082, 55.45, LATER));
        // Éboulis at -21.082 is about 890 m along past the user, shown as about 900 m.
        await(() -> alerts().size() == 2);
        assertTrue(alerts().stream().anyMatch(n -> n == alert)); assertTrue(alerts().stream().anyMatch(n -> shown(n).equals("Sur votre trajet · à environ 900 m | Éboulis")));
        // With the server stopped, the next poll fails and the status line changes.
        reports.stop();
        await(() -> status().startsWith("Connexion interrompue"));
        // The alert still opens its report after the connection is lost.
        alert.contentIntent.send();
        assertEquals(MainActivity.HOME + "?report=" + MainActivityTest.ID, Page.of(MainActivityTest.launch(shadowOf(app).getNextStartedActivity()).get()).getLastLoadedUrl());
        Page.bridge(activity).stopTrip(); shadowOf(getMainLooper()).idle();
        assertEquals(TripService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy(); service = null;
        assertEquals("{\"active\":false}", Page.of(MainActivity.current.get()).last("nativeTripState"));
    }

    @Test public void fixRulesAndLostGps() throws Exception {
        reports.write(AHEAD);
        // The network provider is enabled so that the later network fix is delivered.
        shadowOf(location).setProviderEnabled(NETWORK_PROVIDER, true);
        startTrip();
        await(() -> status().startsWith("GPS actif"));
        // A fix 31 s old gives no alert, nor one with 300 m accuracy; only the third, fresh and
        // accurate, alerts.
        fix(GPS_PROVIDER, -21.09, 31_000, 10);
        fix(GPS_PROVIDER, -21.0901, 0, 300);
        assertTrue(alerts().isEmpty());
        fix(GPS_PROVIDER, -21.0902, 0, 10);
        assertEquals(1, alerts().size());
        // With GPS off, alerts are suspended but the service keeps running.
        shadowOf(location).setProviderEnabled(GPS_PROVIDER, false); shadowOf(getMainLooper()).idle();
        assertEquals("GPS indisponible · alertes suspendues sans position récente", status());
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        // This fix lies about 56 m short of the road's north end, and the service then stops
        // itself.
        fix(NETWORK_PROVIDER, -21.0005, 0, 10);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test public void stopActionEndsTheTrip() throws Exception {
        startTrip();
        // The first action of the ongoing notification is the stop button.
        Notification.Action stop = shadowOf(notifications).getNotification(974).actions[0];
        assertEquals("Arrêter", stop.title.toString());
        // Sending the action asks for the service again; that intent is fed in as start command 2.
        stop.actionIntent.send();
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy(); service = null;
        // Once the service is destroyed, the page hears that the trip is over.
        assertFalse(new JSONObject(Page.of(activity).last("nativeTripState")).getBoolean("active"));
    }

    @Test public void oversizedOrMalformedListsAreRefused() throws Exception {
        reports.write(AHEAD);
        assertEquals(MainActivityTest.ID, TripService.fetch().get(0).id);
        // A title of 1.5 million characters makes fetch throw IOException.
        reports.write(AHEAD.replace("Accident", "x".repeat(1_500_000)));
        assertThrows(IOException.class, TripService::fetch);
        // A latitude given as a string fails parsing with JSONException.
        reports.write(AHEAD.replace("\"lat\":-21.085", "\"lat\":\"nord\""));
        assertThrows(JSONException.class, TripService::fetch);
    }
}
