/*
 * Hosts a WebView locked to one HTTPS origin and connects its page script to native trip tracking,
 * location and notifications. The page calls the NativeTraffic bridge, and native code answers by
 * calling window functions through emit. A trip start is held in pendingTrip while location and
 * then notification permissions are requested one phase at a time. The payload is then validated
 * and handed to TripService as a static field before that foreground service is started. A static
 * weak reference to the live instance lets other code push trip and notification state into the
 * page.
 */
package com.dorvinex.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    public static final String ORIGIN = "https://web-app.example";
    public static final String HOME = ORIGIN + "/app/index.html";
    /**
     * Set in onCreate and cleared in onDestroy only if it still points here, so an older instance
     * being destroyed never clears a newer one.
     */
    static WeakReference<MainActivity> current = new WeakReference<>(null);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private WebView web;
    private ValueCallback<Uri[]> fileCallback;
    /**
     * At most one of cancel and oldListener is set by a locate call, depending on API level; the
     * timeout compares against them by identity.
     */
    private CancellationSignal cancel;
    private LocationListener oldListener;
    /**
     * Raw trip JSON from the page, held until permissions are granted and it passes validation.
     */
    private String pendingTrip;
    private boolean resumed = false;
    /**
     * True while a trip permission request is outstanding, so onResume and prepareTrip do not
     * issue a second one.
     */
    private boolean asking = false;
    private boolean destroyed = false;
    /**
     * Tells which request 30 is answering: 1 for location, 2 for notifications.
     */
    private int requestPhase = 0;

    /**
     * JavascriptInterface methods run on a WebView background thread, so every method that changes
     * fields or starts UI work hops to the UI thread; state and notificationState only build JSON
     * and return it as a string.
     */
    public final class Bridge {
        @JavascriptInterface public String state() { return MainActivity.this.state(null).toString(); }
        @JavascriptInterface public void startTrip(String payload) { runOnUiThread(() -> { pendingTrip = payload; prepareTrip(); }); }
        @JavascriptInterface public void stopTrip() { runOnUiThread(() -> { pendingTrip = null; stopService(new Intent(MainActivity.this, TripService.class)); sendState(null); }); }
        @JavascriptInterface public void locate() { runOnUiThread(MainActivity.this::locate); }
        @JavascriptInterface public void close() { runOnUiThread(MainActivity.this::finish); }
        @JavascriptInterface public String notificationState() { return NativeNotifications.state(MainActivity.this).toString(); }
        @JavascriptInterface public void testNotifications() { runOnUiThread(() -> NativeNotifications.test(MainActivity.this)); }
        @JavascriptInterface public void openNotifications() {
            runOnUiThread(() -> { if (NativeNotifications.desired(MainActivity.this)) NativeNotifications.disable(MainActivity.this); else NativeNotifications.enable(MainActivity.this); });
        }
    }

    public static void emitState(String error) { MainActivity active = current.get(); if (active != null && !active.destroyed) active.sendState(error); }
    static void emitNotifications() { MainActivity active = current.get(); if (active != null && !active.destroyed) active.emit("nativeNotificationsState", NativeNotifications.state(active)); }

    /**
     * Resumes a trip start that prepareTrip skipped while not resumed; the notification offer is
     * shown only when no trip flow is in progress.
     */
    @Override public void onResume() { super.onResume(); resumed = true; if (pendingTrip != null && !asking) prepareTrip(); if (web != null) sendState(null); if (!asking && pendingTrip == null) offerNotifications(); NativeNotifications.refresh(this); }
    @Override public void onPause() { resumed = false; super.onPause(); }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"}) @Override public void onCreate(Bundle saved) {
        super.onCreate(saved); current = new WeakReference<>(this);
        deleteSharedPreferences("trip");
        NativeNotifications.channel(this);
        web = new WebView(this); web.setBackgroundColor(Color.rgb(12, 21, 30));
        WebSettings s = web.getSettings(); s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true); s.setAllowFileAccess(false); s.setAllowContentAccess(true); s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); s.setJavaScriptCanOpenWindowsAutomatically(false); s.setSupportMultipleWindows(false);
        CookieManager.getInstance().setAcceptCookie(true); CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        // The bridge name is also used in onDestroy to remove it.
        web.addJavascriptInterface(new Bridge(), "NativeTraffic");
        web.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView view, String url) { sendState(null); }
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl(); String origin = uri.getScheme() + "://" + uri.getHost();
                // Stays in the WebView only for https on the exact origin with the default or 443
                // port; for example, port 8443 is not kept.
                if ("https".equals(uri.getScheme()) && ORIGIN.equals(origin) && (uri.getPort() == -1 || uri.getPort() == 443)) return false;
                // Other main-frame https links go to an external app; everything else is simply
                // blocked by returning true.
                if (request.isForMainFrame() && "https".equals(uri.getScheme())) try { startActivity(new Intent(Intent.ACTION_VIEW, uri)); } catch (ActivityNotFoundException ignored) {}
                return true;
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // A previous callback is answered with null first, since the WebView waits for an
                // answer to every chooser request.
                if (fileCallback != null) fileCallback.onReceiveValue(null);
                fileCallback = callback;
                Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
                try { startActivityForResult(Intent.createChooser(pick, "Choisir une photo"), 40); return true; }
                catch (ActivityNotFoundException error) { fileCallback = null; callback.onReceiveValue(null); return false; }
            }
        });
        setContentView(web);
        String reported = getIntent().getStringExtra("report");
        // The report id is appended only if it is exactly 36 lowercase hex digits or hyphens, so
        // it needs no URL encoding.
        web.loadUrl(reported != null && reported.matches("[a-f0-9-]{36}") ? HOME + "?report=" + reported : HOME);
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent); setIntent(intent);
        String reported = intent.getStringExtra("report");
        if (reported != null && reported.matches("[a-f0-9-]{36}")) web.loadUrl(HOME + "?report=" + reported);
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request != 40 || fileCallback == null) return;
        // A cancelled or empty result sends null, which tells the WebView nothing was chosen; only
        // one image URI is ever returned.
        Uri[] files = result == RESULT_OK && data != null && data.getData() != null ? new Uri[]{data.getData()} : null;
        fileCallback.onReceiveValue(files); fileCallback = null;
    }

    private void emit(String event, JSONObject payload) {
        // Builds a script like window.nativeTripState&&window.nativeTripState({...}), so an
        // undefined handler is a no-op; the destroyed check skips WebViews already torn down.
        runOnUiThread(() -> { if (!destroyed) web.evaluateJavascript("window." + event + "&&window." + event + "(" + payload + ")", null); });
    }

    private JSONObject state(String error) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("active", TripService.active);
            String trip = TripService.payload;
            // The trip is included only while the service is active; a parse error is swallowed,
            // leaving a partial payload.
            if (TripService.active && trip != null) payload.put("trip", new JSONObject(trip));
            if (error != null) payload.put("error", error);
        } catch (JSONException ignored) {}
        return payload;
    }

    private void sendState(String error) { emit("nativeTripState", state(error)); }
    private boolean fine() { return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED; }
    /**
     * Below API 33 notifications need no runtime permission.
     */
    private boolean notification() { return Build.VERSION.SDK_INT < 33 || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED; }
    private void failTrip(String message) { pendingTrip = null; asking = false; sendState(message); }

    private void prepareTrip() {
        if (!resumed || pendingTrip == null || asking) return;
        // Location is requested first; on success onRequestPermissionsResult re-enters here to
        // check notifications as phase 2.
        if (!fine()) { requestPhase = 1; asking = true; requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 30); return; }
        if (!notification()) { requestPhase = 2; asking = true; requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 30); return; }
        try {
            JSONObject data = new JSONObject(pendingTrip); JSONArray route = data.getJSONArray("points");
            // Limits: 2 to 5000 points and at most 300000 characters of JSON; any failure,
            // including JSON errors, ends in failTrip.
            if (route.length() < 2 || route.length() > 5000 || pendingTrip.length() > 300000) throw new IllegalArgumentException();
            for (int index = 0; index < route.length(); index++) { JSONArray point = route.getJSONArray(index); if (!Geo.inside(point.getDouble(0), point.getDouble(1))) throw new IllegalArgumentException(); }
            // range must be 500–3000 and kinds non-empty.
            int range = data.getInt("range"); if (range < 500 || range > 3000 || data.getJSONArray("kinds").length() == 0) throw new IllegalArgumentException();
            // The payload is placed in TripService.pendingPayload before the service starts, and
            // pendingTrip is cleared so a later onResume does not start it again.
            TripService.pendingPayload = pendingTrip; pendingTrip = null;
            startForegroundService(new Intent(this, TripService.class));
        } catch (Exception error) { failTrip("Le trajet n’a pas pu démarrer. Vérifie les autorisations et réessaie."); }
    }

    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        // Request 32 is answered by NativeNotifications.
        if (request == 32) { NativeNotifications.permissionResult(this); return; }
        if (request == 30) {
            asking = false; String wanted = null;
            if (requestPhase == 1 && !fine()) wanted = "Autorise la position précise pour recevoir les alertes sur ton trajet.";
            else if (requestPhase == 2 && !notification()) wanted = "Autorise les notifications pour activer les alertes de trajet.";
            // The retry is posted to the main looper; if the activity is not resumed yet it
            // returns early, and onResume picks it up because asking is now false.
            if (wanted != null) failTrip(wanted); else handler.post(this::prepareTrip);
        } else if (request == 31) {
            // Request 31 comes from locate; either location permission lets it retry.
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED || fine()) locate();
            else locationError("Position non autorisée. Choisis un point sur la carte.");
        }
    }

    private void locationError(String message) {
        JSONObject error = new JSONObject(); try { error.put("error", message); } catch (JSONException ignored) {}
        emit("nativeLocation", error);
    }

    private void cancelLocation() {
        if (cancel != null) { cancel.cancel(); cancel = null; }
        if (oldListener != null) { try { ((LocationManager)getSystemService(LOCATION_SERVICE)).removeUpdates(oldListener); } catch (SecurityException ignored) {} oldListener = null; }
    }

    /**
     * Clearing the request fields first makes the pending timeout see a changed request and do
     * nothing.
     */
    private void gotLocation(Location location) {
        cancelLocation();
        if (location == null) { locationError("Position indisponible. Choisis un point sur la carte."); return; }
        JSONObject payload = new JSONObject(); try { payload.put("lat", location.getLatitude()).put("lon", location.getLongitude()); } catch (JSONException ignored) {}
        emit("nativeLocation", payload);
    }

    @SuppressLint("MissingPermission") private void locate() {
        if (!fine() && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 31); return;
        }
        cancelLocation(); LocationManager manager = (LocationManager)getSystemService(LOCATION_SERVICE);
        // The network provider is preferred even with only coarse permission; GPS is used only
        // when fine permission is held.
        String provider = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ? LocationManager.NETWORK_PROVIDER : manager.isProviderEnabled(LocationManager.GPS_PROVIDER) && fine() ? LocationManager.GPS_PROVIDER : null;
        if (provider == null) { locationError("Active le GPS ou choisis un point sur la carte."); return; }
        try {
            // Both paths deliver the result on the main thread.
            if (Build.VERSION.SDK_INT >= 30) { cancel = new CancellationSignal(); manager.getCurrentLocation(provider, cancel, getMainExecutor(), this::gotLocation); }
            else { oldListener = new LocationListener() { public void onLocationChanged(Location l){gotLocation(l);} public void onProviderEnabled(String p){} public void onProviderDisabled(String p){} public void onStatusChanged(String p,int s,Bundle e){} }; manager.requestSingleUpdate(provider, oldListener, Looper.getMainLooper()); }
            // 15 s timeout. If gotLocation already ran, or a newer request replaced this one, the
            // fields no longer hold this request and the timeout does nothing.
            Object request = cancel != null ? cancel : oldListener;
            handler.postDelayed(() -> { if (request == cancel || request == oldListener) { cancelLocation(); locationError("Le GPS tarde à répondre. Choisis un point sur la carte."); } }, 15000);
        } catch (SecurityException error) { locationError("Position non autorisée."); }
    }

    @Override public void onBackPressed() {
        if (web == null) { super.onBackPressed(); return; }
        // The page handles back first; evaluateJavascript reports its boolean as the string
        // "true". Otherwise WebView history is used, then the activity finishes.
        web.evaluateJavascript("(()=>{if(typeof window.appBack==='function'){window.appBack();return true;}return false;})()", value -> {
            if (!"true".equals(value)) { if (web.canGoBack()) web.goBack(); else finish(); }
        });
    }

    @Override protected void onDestroy() {
        // destroyed is set first so queued emit calls skip the WebView, and a pending file chooser
        // is answered with null.
        destroyed = true; cancelLocation(); if (fileCallback != null) fileCallback.onReceiveValue(null);
        if (current.get() == this) current.clear();
        if (web != null) { web.removeJavascriptInterface("NativeTraffic"); web.destroy(); }
        super.onDestroy();
    }

    private void offerNotifications() {
        if (!resumed || getSharedPreferences("settings", MODE_PRIVATE).getBoolean("native_notifications_offer_seen", false)) return;
        // The flag is written before the dialog shows, so the offer appears once even if it is
        // dismissed.
        getSharedPreferences("settings", MODE_PRIVATE).edit().putBoolean("native_notifications_offer_seen", true).apply();
        new AlertDialog.Builder(this)
                .setTitle("Les routes t’informent")
                .setMessage("Recevoir une notification directement dans cette application pour chaque nouveau signalement à La Réunion ? Aucun GPS n’est nécessaire. Tu pourras les désactiver dans Alertes.")
                .setPositiveButton("Activer", (dialog, which) -> NativeNotifications.enable(this))
                .setNegativeButton("Plus tard", null)
                .show();
    }
}
