/*
 * Builds the activity from the launcher intent and prints the loaded URL, the registered bridge
 * names and every script the activity ran. It asserts nothing and fails only if the start itself
 * throws.
 */
package com.dorvinex.app;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The app's start, outside the tests: launches the launcher activity as Android's launcher does and prints what it shows. */
@RunWith(RobolectricTestRunner.class) @Config(shadows = Page.class)
public class Start {
    @Test public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class comes from the manifest and is cast to MainActivity, so the run fails if the
        // launcher is another type.
        MainActivity activity = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName()).asSubclass(MainActivity.class), launcher).setup().get();
        Page page = Page.of(activity);
        System.out.println("URL chargée : " + page.getLastLoadedUrl());
        System.out.println("Pont JavaScript : " + page.bridges.keySet());
        for (String call : page.calls) System.out.println("Appel de la page : " + call);
    }
}
