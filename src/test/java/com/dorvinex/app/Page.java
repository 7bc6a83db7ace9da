/*
 * Takes WebView's place in the tests through Robolectric's shadow mechanism, recording each bridge
 * registration and each script while the base shadow keeps its own bookkeeping. The static helpers
 * find the activity's WebView as the first child of the content view, then reach its shadow and
 * the NativeTraffic bridge. Tests and Start read bridges and calls directly.
 */
package com.dorvinex.app;

import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/** Plays the page's part: keeps the bridges that the app offers and each call that it makes into the page. */
@Implements(WebView.class)
public class Page extends ShadowWebView {
    final Map<String, Object> bridges = new ConcurrentHashMap<>();
    final List<String> calls = new CopyOnWriteArrayList<>();

    @Implementation @Override protected void addJavascriptInterface(Object bridge, String name) { bridges.put(name, bridge); super.addJavascriptInterface(bridge, name); }
    @Implementation @Override protected void evaluateJavascript(String script, ValueCallback<String> callback) { calls.add(script); super.evaluateJavascript(script, callback); }

    static WebView web(MainActivity activity) { return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0); }
    static Page of(MainActivity activity) { return Shadow.extract(web(activity)); }
    static MainActivity.Bridge bridge(MainActivity activity) { return (MainActivity.Bridge) of(activity).bridges.get("NativeTraffic"); }

    /** The payload of the last call to window.event. */
    String last(String event) {
        // Scans from the newest call; for a script window.event&&window.event(payload) it returns
        // what lies between the first "(" and the final character.
        for (int index = calls.size() - 1; index >= 0; index--) if (calls.get(index).startsWith("window." + event + "&&")) { String call = calls.get(index); return call.substring(call.indexOf('(') + 1, call.length() - 1); }
        return null;
    }
}
