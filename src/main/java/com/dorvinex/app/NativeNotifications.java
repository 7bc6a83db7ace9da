package com.dorvinex.app;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One notification for each new report on La Réunion, with no GPS. A periodic job reads the same
 * reports service as TripService and posts what it has not seen before.
 */
public final class NativeNotifications extends JobService {
    private static final String CHANNEL = "signalements";
    private static final int JOB = 32;
    private static final String WANTED = "native_notifications";
    private static final String SEEN = "native_notifications_seen";

    static void channel(Context context) {
        NotificationChannel channel = new NotificationChannel(CHANNEL, "Nouveaux signalements", NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription("Chaque nouveau signalement à La Réunion, sans GPS.");
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    /** The wish is kept beside native_notifications_offer_seen. */
    private static SharedPreferences settings(Context context) { return context.getSharedPreferences("settings", Context.MODE_PRIVATE); }
    static boolean desired(Context context) { return settings(context).getBoolean(WANTED, false); }
    /** POST_NOTIFICATIONS is a runtime permission only from API 33. */
    private static boolean permitted(Context context) { return Build.VERSION.SDK_INT < 33 || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED; }
    /** The user may also block the app's notifications in the system settings. */
    private static boolean allowed(Context context) { return permitted(context) && context.getSystemService(NotificationManager.class).areNotificationsEnabled(); }

    static JSONObject state(Context context) {
        JSONObject state = new JSONObject();
        try { state.put("desired", desired(context)).put("allowed", allowed(context)); } catch (JSONException ignored) {}
        return state;
    }

    static void enable(Activity activity) {
        settings(activity).edit().putBoolean(WANTED, true).apply();
        // Request code 32 is answered in permissionResult.
        if (!permitted(activity)) activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 32);
        else refresh(activity);
    }

    /** What was seen goes too, so enabling again does not notify every report posted meanwhile. */
    static void disable(Context context) { settings(context).edit().remove(WANTED).remove(SEEN).apply(); refresh(context); }
    static void permissionResult(Activity activity) { refresh(activity); }

    /** The permission may have changed in the system settings while the app was away. */
    static void refresh(Context context) {
        JobScheduler jobs = context.getSystemService(JobScheduler.class);
        if (!desired(context) || !allowed(context)) jobs.cancel(JOB);
        // A pending job keeps its period. 15 minutes is the shortest one allowed.
        else if (jobs.getPendingJob(JOB) == null) jobs.schedule(new JobInfo.Builder(JOB, new ComponentName(context, NativeNotifications.class)).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPeriodic(15 * 60_000L).build());
        MainActivity.emitNotifications();
    }

    static void test(Context context) { post(context, 0, "Z’Info la Route 974", "Les nouveaux signalements s’afficheront ainsi.", null); }

    private static void post(Context context, int id, String title, String text, String report) {
        Notification notification = new Notification.Builder(context, CHANNEL).setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title).setContentText(text).setContentIntent(TripService.open(context, report)).setAutoCancel(true).build();
        context.getSystemService(NotificationManager.class).notify(CHANNEL, id, notification);
    }

    /** The fetch leaves the main thread. The job ends when the check does. */
    @Override public boolean onStartJob(JobParameters params) { new Thread(() -> { check(); jobFinished(params, false); }).start(); return true; }
    @Override public boolean onStopJob(JobParameters params) { return true; }

    private void check() {
        Set<String> seen = settings(this).getStringSet(SEEN, null), now = new HashSet<>();
        try {
            // The first check only records the reports already there. A failed fetch leaves what
            // was seen as it was.
            for (TripService.Hazard report : TripService.fetch()) {
                now.add(report.id);
                if (seen != null && !seen.contains(report.id) && report.expires > System.currentTimeMillis() / 1000) post(this, report.id.hashCode(), report.title, "Nouveau signalement à La Réunion", report.id);
            }
        } catch (Exception error) { return; }
        settings(this).edit().putStringSet(SEEN, now).apply();
    }
}
