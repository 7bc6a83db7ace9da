/*
 * Drives MainActivity under Robolectric, with Page in place of the WebView, calling the JavaScript
 * bridge as the page would and reading the events it sends back through Page.last. Permission
 * prompts are played by answer, which must come after the call that asks, since it reads the
 * activity's last request. Each test follows one path: launch and report links, trip start and its
 * refusals, location, photo picking, link routing, back navigation and the first-run notification
 * offer.
 */
package com.dorvinex.app;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class) @Config(shadows = Page.class)
public class MainActivityTest {
    /**
     * A lowercase report id in the usual grouped layout; reportIdOpensThatReport derives its
     * rejected forms from it.
     */
    static final String ID = "0f8b6c1e-2d4a-4b7e-9c3f-5a6d7e8f9a0b";
    /**
     * A valid trip of two points on the same northbound road as GeoTest, range 1000 and one kind;
     * brokenTripsStartNothing makes each broken variant from this text by replacement.
     */
    static final String TRIP = "{\"points\":[[-21.1,55.45],[-21.0,55.45]],\"range\":1000,\"kinds\":[\"accident\"]}";
    final Application app = RuntimeEnvironment.getApplication();
    MainActivity activity;
    Page page;
    MainActivity.Bridge bridge;

    /**
     * setup runs create, start and resume, so the page is loaded and the bridge registered when
     * this returns.
     */
    static ActivityController<MainActivity> launch(Intent intent) { return Robolectric.buildActivity(MainActivity.class, intent).setup(); }
    static Intent report(String id) { return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("report", id); }
    /**
     * Fills the fields most tests share; the bridge is the object registered under the name
     * NativeTraffic.
     */
    ActivityController<MainActivity> open() { ActivityController<MainActivity> controller = launch(new Intent()); activity = controller.get(); page = Page.of(activity); bridge = Page.bridge(activity); return controller; }
    /**
     * Reads the error field of the last payload sent for that event.
     */
    String error(String event) throws Exception { return new JSONObject(page.last(event)).getString("error"); }

    /** Plays the system's permission dialog: checks what was asked, answers it, and lets the activity go on. */
    static void answer(Activity activity, int code, String permission, boolean granted) {
        // Idles first so that a request posted by the bridge call has reached the activity before
        // it is read.
        shadowOf(getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(code, request.requestCode); assertEquals(permission, request.requestedPermissions[0]);
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission); else shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(permission);
        // One result per requested permission, all set to the same answer.
        int[] results = new int[request.requestedPermissions.length]; java.util.Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Robolectric shows the permission dialog as an activity started for result, so the answer
        // travels back through receiveResult with the platform's permission extras.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
            new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        // Idles again so the activity's reaction, a further request or an event to the page, has
        // happened before the caller asserts.
        shadowOf(getMainLooper()).idle();
    }

    @Test public void launcherOpensHomeWithTheBridge() {
        // The launcher intent is resolved from the manifest, so this fails if another activity
        // becomes the launcher.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        MainActivity launched = launch(launcher).get();
        assertEquals(MainActivity.HOME, Page.of(launched).getLastLoadedUrl());
        assertNotNull(Page.bridge(launched));
    }

    @Test public void reportIdOpensThatReport() {
        // A well-formed id is appended to HOME as the report query.
        assertEquals(MainActivity.HOME + "?report=" + ID, Page.of(launch(report(ID)).get()).getLastLoadedUrl());
        // "../" plus the id without its first three characters keeps the length but breaks the
        // form, and plain HOME is loaded.
        ActivityController<MainActivity> controller = launch(report("../" + ID.substring(3))); Page shown = Page.of(controller.get());
        assertEquals(MainActivity.HOME, shown.getLastLoadedUrl());
        // A new intent to the running activity: the uppercase id leaves the page where it was,
        // while the lowercase one reloads it with the query.
        controller.newIntent(report(ID.toUpperCase()));
        assertEquals(MainActivity.HOME, shown.getLastLoadedUrl());
        controller.newIntent(report(ID));
        assertEquals(MainActivity.HOME + "?report=" + ID, shown.getLastLoadedUrl());
    }

    @Test public void startTripAsksLocationThenNotificationsAndTellsRefusals() throws Exception {
        open();
        assertFalse(new JSONObject(bridge.state()).getBoolean("active"));
        // Request code 30 belongs to trip start; location is asked first, and a refusal ends in an
        // error on nativeTripState.
        bridge.startTrip(TRIP); answer(activity, 30, ACCESS_FINE_LOCATION, false);
        assertEquals("Autorise la position précise pour recevoir les alertes sur ton trajet.", error("nativeTripState"));
        // Once location is granted, the notification request follows on the same code within the
        // same flow.
        bridge.startTrip(TRIP); answer(activity, 30, ACCESS_FINE_LOCATION, true); answer(activity, 30, POST_NOTIFICATIONS, false);
        assertEquals("Autorise les notifications pour activer les alertes de trajet.", error("nativeTripState"));
        // No service is started while notifications are refused.
        assertNull(shadowOf(app).getNextStartedService());
        // Location is granted by now, so only notifications are asked this time.
        bridge.startTrip(TRIP); answer(activity, 30, POST_NOTIFICATIONS, true);
        assertEquals(TripService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The raw trip JSON reaches TripService unchanged through pendingPayload.
        assertEquals(TRIP, TripService.pendingPayload);
    }

    @Test public void brokenTripsStartNothing() throws Exception {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, POST_NOTIFICATIONS); open();
        // Four breakages, in order: a single point, an end point off the island at longitude 57.5,
        // range 400, and an empty kinds list.
        for (String trip : new String[]{TRIP.replace("[-21.1,55.45],", ""), TRIP.replace("55.45]]", "57.5]]"), TRIP.replace("1000", "400"), TRIP.replace("\"accident\"", "")}) {
            bridge.startTrip(trip);
            assertEquals("Le trajet n’a pas pu démarrer. Vérifie les autorisations et réessaie.", error("nativeTripState"));
        }
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test public void tripAskedWhilePausedStartsOnResume() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, POST_NOTIFICATIONS);
        // Paused before the call, so the start waits for the next resume.
        ActivityController<MainActivity> controller = open().pause();
        bridge.startTrip(TRIP);
        assertNull(shadowOf(app).getNextStartedService());
        controller.resume();
        assertEquals(TripService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test public void locateAnswersOrSaysWhy() throws Exception {
        open(); LocationManager manager = app.getSystemService(LocationManager.class);
        // Request code 31 belongs to locate.
        bridge.locate(); answer(activity, 31, ACCESS_FINE_LOCATION, false);
        assertEquals("Position non autorisée. Choisis un point sur la carte.", error("nativeLocation"));
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        // With both providers off, the GPS error comes at once, with no wait.
        shadowOf(manager).setProviderEnabled(NETWORK_PROVIDER, false); shadowOf(manager).setProviderEnabled(GPS_PROVIDER, false);
        bridge.locate(); shadowOf(getMainLooper()).idle();
        assertEquals("Active le GPS ou choisis un point sur la carte.", error("nativeLocation"));
        shadowOf(manager).setProviderEnabled(GPS_PROVIDER, true);
        // GPS is on but sends no fix; idling 15 s gives the slow-GPS error.
        bridge.locate(); ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        assertEquals("Le GPS tarde à répondre. Choisis un point sur la carte.", error("nativeLocation"));
        bridge.locate(); shadowOf(getMainLooper()).idle();
        Location fix = new Location(GPS_PROVIDER); fix.setLatitude(-21.0); fix.setLongitude(55.5); fix.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(fix); shadowOf(getMainLooper()).idle();
        // org.json writes -21.0 as -21, hence the whole number in the payload.
        assertEquals("{\"lat\":-21,\"lon\":55.5}", page.last("nativeLocation"));
        // A second locate, twenty seconds after the first fix, must report the newer fix at -21.2.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS); bridge.locate(); ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        fix.setLatitude(-21.2); shadowOf(manager).simulateLocation(fix); shadowOf(getMainLooper()).idle();
        assertEquals("{\"lat\":-21.2,\"lon\":55.5}", page.last("nativeLocation"));
    }

    @Test public void closeFinishes() {
        open(); bridge.close(); shadowOf(getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test public void fileInputGetsThePickedPhoto() {
        open(); WebChromeClient chrome = page.getWebChromeClient();
        List<Uri[]> answers = new ArrayList<>(); Uri photo = Uri.parse("content://media/photo/1");
        // Returning true means the app takes the callback and will answer it.
        assertTrue(chrome.onShowFileChooser(Page.web(activity), answers::add, null));
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        // Request code 40 belongs to the photo chooser, whose wrapped intent asks for images.
        assertEquals(40, chooser.requestCode);
        assertEquals("image/*", chooser.intent.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getType());
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(photo));
        chrome.onShowFileChooser(Page.web(activity), answers::add, null);
        // A cancel answers the callback with null, which WebView needs to end the file input's
        // request.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertArrayEquals(new Uri[]{photo}, answers.get(0)); assertNull(answers.get(1));
    }

    /**
     * Minimal request for shouldOverrideUrlLoading; only the URL and the main-frame flag vary.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test public void linksStayOpenOutsideOrAreBlocked() {
        open(); WebViewClient client = page.getWebViewClient();
        // False means the WebView loads it: pages on ORIGIN stay inside the app.
        assertFalse(client.shouldOverrideUrlLoading(Page.web(activity), request(MainActivity.ORIGIN + "/app/carte", true)));
        // Other https main-frame links are intercepted and opened by an outside activity with the
        // same URL.
        assertTrue(client.shouldOverrideUrlLoading(Page.web(activity), request("https://meteo.example/vigilance", true)));
        assertEquals("https://meteo.example/vigilance", shadowOf(activity).getNextStartedActivity().getDataString());
        // The http link and the subframe load are intercepted too, but the final assertNull shows
        // that neither starts an activity.
        assertTrue(client.shouldOverrideUrlLoading(Page.web(activity), request("http://web-app.example/app/index.html", true)));
        assertTrue(client.shouldOverrideUrlLoading(Page.web(activity), request("https://meteo.example/cadre", false)));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test public void backGoesToThePageThenHistoryThenCloses() {
        open();
        // Back first asks the page through evaluateJavascript; "true" means the page handled it,
        // so neither goBack nor finish happens.
        activity.onBackPressed(); page.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertEquals(0, page.getGoBackInvocations()); assertFalse(activity.isFinishing());
        // "false" with history goes back one step.
        page.setCanGoBack(true); activity.onBackPressed(); page.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(1, page.getGoBackInvocations()); assertFalse(activity.isFinishing());
        // "false" with no history left finishes the activity.
        page.setCanGoBack(false); activity.onBackPressed(); page.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(activity.isFinishing());
    }

    @Test public void offerShowsOnFirstResumeOnly() {
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        ActivityController<MainActivity> controller = open();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(offer.isShowing());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); shadowOf(getMainLooper()).idle();
        // Accepting the offer stores the wish that NativeNotifications.desired reads.
        assertTrue(NativeNotifications.desired(app));
        // Neither a resume nor a fresh launch shows another dialog; the latest is still the first
        // offer.
        controller.pause().resume(); launch(new Intent());
        assertSame(offer, ShadowAlertDialog.getLatestAlertDialog());
    }
}
