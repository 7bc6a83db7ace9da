/*
 * Checks the notifications switch and the periodic job behind it: the bridge toggles the wish, the
 * answer on request code 32 decides whether the job is scheduled, and run plays that job against
 * the Reports server. The page's state JSON is compared as exact text, so key order counts. The
 * first job run only records the reports it finds; later runs post those not yet seen.
 */
package com.dorvinex.app;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Intent;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class) @Config(shadows = Page.class)
public class NativeNotificationsTest {
    /**
     * The report that appears only after the first check.
     */
    static final String NEW = "7c1d2e3f-4a5b-4c6d-8e9f-0a1b2c3d4e5f";
    @Rule public Reports reports = new Reports();
    final Application app = RuntimeEnvironment.getApplication();
    final JobScheduler jobs = app.getSystemService(JobScheduler.class);
    final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    /** Plays JobScheduler: runs the job's service until it says that it has finished. */
    void run(JobInfo job) throws Exception {
        // onStartJob returns at once and finishes on its own thread, hence the polling; null
        // params suffice since NativeNotifications only passes them on to jobFinished.
        JobService service = Robolectric.buildService(Class.forName(job.getService().getClassName()).asSubclass(JobService.class)).create().get();
        service.onStartJob(null);
        // Waits at most 1000 × 10 ms, about ten seconds.
        for (int wait = 0; wait < 1000 && !shadowOf(service).getIsJobFinished(); wait++) Thread.sleep(10);
        assertTrue(shadowOf(service).getIsJobFinished());
    }

    @Test public void openNotificationsTogglesAndFollowsThePermission() {
        ActivityController<MainActivity> controller = MainActivityTest.launch(new Intent()); MainActivity activity = controller.get(); MainActivity.Bridge bridge = Page.bridge(activity);
        bridge.openNotifications();
        // A refusal keeps the wish but schedules no job.
        MainActivityTest.answer(activity, 32, POST_NOTIFICATIONS, false);
        assertEquals("{\"desired\":true,\"allowed\":false}", Page.of(activity).last("nativeNotificationsState"));
        assertTrue(jobs.getAllPendingJobs().isEmpty());
        // A second call while desired turns the switch off and clears the wish.
        bridge.openNotifications(); shadowOf(getMainLooper()).idle();
        assertEquals("{\"desired\":false,\"allowed\":false}", bridge.notificationState());
        bridge.openNotifications();
        // A third call enables it again, and the grant schedules the one job.
        MainActivityTest.answer(activity, 32, POST_NOTIFICATIONS, true);
        assertEquals("{\"desired\":true,\"allowed\":true}", Page.of(activity).last("nativeNotificationsState"));
        assertEquals(1, jobs.getAllPendingJobs().size());
        // Refused later in the system settings: the next resume tells the page and stops the checks.
        shadowOf(app).denyPermissions(POST_NOTIFICATIONS); controller.pause().resume();
        assertEquals("{\"desired\":true,\"allowed\":false}", Page.of(activity).last("nativeNotificationsState"));
        assertTrue(jobs.getAllPendingJobs().isEmpty());
    }

    @Test public void testNotificationIsPosted() {
        MainActivity activity = MainActivityTest.launch(new Intent()).get();
        Page.bridge(activity).testNotifications(); shadowOf(getMainLooper()).idle();
        assertEquals("signalements", shadowOf(notifications).getAllNotifications().get(0).getChannelId());
    }

    @Test public void eachNewReportGivesOneNotificationThatOpensIt() throws Exception {
        // One hour ahead, in seconds, the unit check compares expires in.
        long later = System.currentTimeMillis() / 1000 + 3600;
        String known = Reports.report(MainActivityTest.ID, "Accident à Saint-Paul", "accident", -21.01, 55.27, later);
        reports.write(known);
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        Page.bridge(MainActivityTest.launch(new Intent()).get()).openNotifications(); shadowOf(getMainLooper()).idle();
        JobInfo job = jobs.getAllPendingJobs().get(0);
        // The first run only records the known report as seen, so nothing is posted.
        run(job);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        // Adds the new report and one whose expires is 1 s after the epoch, long past, so it is
        // never posted.
        reports.write(known, Reports.report(NEW, "Radier submergé", "inondation", -21.2, 55.6, later), Reports.report("3b4c5d6e-7f80-4192-a3b4-c5d6e7f80912", "Ancien", "bouchon", -21.2, 55.6, 1));
        // The second run finds the new report in the stored seen set and posts nothing more.
        run(job); run(job);
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Radier submergé", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        // The content intent carries the report id to MainActivity, which loads it as the report
        // query.
        posted.get(0).contentIntent.send();
        assertEquals(MainActivity.HOME + "?report=" + NEW, Page.of(MainActivityTest.launch(shadowOf(app).getNextStartedActivity()).get()).getLastLoadedUrl());
    }
}
