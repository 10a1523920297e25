// Stand-in for the phone around the app, under Robolectric: what Android does for it, no more.
// The run (PageRun) and the tests start the app through it.
package in.evvivia.nuvioive.host;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.ValueCallback;

import androidx.startup.InitializationProvider;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import in.evvivia.nuvioive.MainActivity;
import in.evvivia.nuvioive.NuvioBridge;
import in.evvivia.nuvioive.NuvioNotify;
import in.evvivia.nuvioive.NuvioSession;
import in.evvivia.nuvioive.NuvioState;
import in.evvivia.nuvioive.RustWebView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.LockSupport;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static org.robolectric.Shadows.shadowOf;

public final class Host {
    /** The clock at start: Monday 14 December 2026, 10:00 in Asia/Kolkata. */
    public static final long START = 1797222600000L;
    public static final File PORTAL_KEYS = new File("target/portal.p12");
    public static final char[] PORTAL_PASSWORD = "changeit".toCharArray();

    public final Application app = RuntimeEnvironment.getApplication();
    public ActivityController<MainActivity> controller;
    public MainActivity activity;
    public RustWebView webView;
    public NuvioBridge bridge;
    private ShadowActivity.PermissionsRequest answered;

    private Host() {
    }

    /**
     * A fresh process on a phone that has a key store and a calendar: WorkManager is started as
     * its start-up provider would, then MainActivity as the launcher starts it.
     */
    public static Host launch(Intent intent) {
        KeyStoreStub.install();
        // Statics of an earlier run in this JVM; a new process starts without them.
        NuvioSession.store = null;
        NuvioNotify.callback = null;
        Host host = new Host();
        SystemClock.setCurrentTimeMillis(START);
        Robolectric.setupContentProvider(InitializationProvider.class,
                host.app.getPackageName() + ".androidx-startup");
        // The same WorkManager, with work run only when the host says so (see runWork).
        WorkManagerTestInitHelper.initializeTestWorkManager(host.app, new Configuration.Builder()
                .setExecutor(new SynchronousExecutor()).setMinimumLoggingLevel(Log.ERROR).build());
        Robolectric.setupContentProvider(CalendarStub.class, "com.android.calendar");
        // As on a phone, an app targeting API 33+ may not post until the user allows it.
        shadowOf(host.app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        host.controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        host.activity = host.controller.get();
        // The app's start-up work runs on a thread of its own; it is done once the channels exist.
        NotificationManager nm = host.app.getSystemService(NotificationManager.class);
        for (int i = 0; i < 150 && nm.getNotificationChannels().size() < NuvioNotify.channelIds.size(); i++) {
            LockSupport.parkNanos(20_000_000L);
        }
        ShadowLooper.idleMainLooper();
        host.webView = (RustWebView) MainActivity.findWebView(host.activity.getWindow().getDecorView());
        host.bridge = (NuvioBridge) shadowOf(host.webView).getJavascriptInterface("NuvioAndroid");
        host.pageLoads();
        return host;
    }

    public static Host launch() {
        return launch(new Intent(Intent.ACTION_MAIN));
    }

    public ShadowWebView page() {
        return shadowOf(webView);
    }

    /** The page engine starts and finishes the page the web view last loaded, telling its client. */
    public void pageLoads() {
        String url = page().getLastLoadedUrl();
        page().getWebViewClient().onPageStarted(webView, url, null);
        page().getWebViewClient().onPageFinished(webView, url);
        ShadowLooper.idleMainLooper();
    }

    /** The page engine's answer to the last script that asked for one. */
    @SuppressWarnings("unchecked")
    public void answer(String value) {
        ValueCallback<String> callback = page().getLastEvaluatedJavascriptCallback();
        if (callback != null) callback.onReceiveValue(value);
        ShadowLooper.idleMainLooper();
    }

    /** Runs every check WorkManager holds, as the phone would once its constraints are met. */
    public int runWork() throws Exception {
        WorkManager wm = WorkManager.getInstance(app);
        int ran = 0;
        for (String name : new String[] {"nuvio-check-now", "nuvio-check"}) {
            for (WorkInfo info : wm.getWorkInfosForUniqueWork(name).get()) {
                if (info.getState() != WorkInfo.State.ENQUEUED) continue;
                UUID id = info.getId();
                WorkManagerTestInitHelper.getTestDriver(app).setAllConstraintsMet(id);
                if (name.equals("nuvio-check")) {
                    WorkManagerTestInitHelper.getTestDriver(app).setPeriodDelayMet(id);
                }
                ran++;
            }
        }
        ShadowLooper.idleMainLooper();
        return ran;
    }

    public List<WorkInfo> work(String name) throws Exception {
        return WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get();
    }

    public ShadowAlarmManager alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    /** Moves the clock to the earliest alarm and delivers it; the alarm, or null when none is set. */
    public ShadowAlarmManager.ScheduledAlarm fireNextAlarm() {
        List<ShadowAlarmManager.ScheduledAlarm> set = alarms().getScheduledAlarms();
        if (set.isEmpty()) return null;
        ShadowAlarmManager.ScheduledAlarm next =
                Collections.min(set, Comparator.comparingLong(ShadowAlarmManager.ScheduledAlarm::getTriggerAtMs));
        // The app's clock only moves forward: an alarm already due is delivered now.
        if (next.getTriggerAtMs() > ShadowSystem.currentTimeMillis()) {
            SystemClock.setCurrentTimeMillis(next.getTriggerAtMs());
        }
        alarms().fireAlarm(next);
        ShadowLooper.idleMainLooper();
        return next;
    }

    /** Grants permissions the way the user would, answering a pending system request. */
    public void grant(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
        if (Arrays.asList(permissions).contains(Manifest.permission.POST_NOTIFICATIONS)) {
            shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(true);
        }
        answerPermissionRequest();
    }

    /** The app's permission request that the system is showing, if any. */
    public ShadowActivity.PermissionsRequest pendingPermissionRequest() {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        return request == answered ? null : request;
    }

    /** Feeds the system's answer to the app's last permission request: granted or not, as now. */
    public boolean answerPermissionRequest() {
        ShadowActivity.PermissionsRequest request = pendingPermissionRequest();
        if (request == null) return false;
        answered = request;
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = app.checkSelfPermission(request.requestedPermissions[i]);
        }
        // The system's answer arrives as an activity result, which also ends the request.
        Intent data = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                ClassParameter.from(int.class, request.requestCode), ClassParameter.from(Intent.class, data));
        ShadowLooper.idleMainLooper();
        return true;
    }

    /** Boot: the phone forgets every alarm, then tells the app; waits for its restore thread. */
    public void boot() throws InterruptedException {
        for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms().getScheduledAlarms())) {
            app.getSystemService(AlarmManager.class).cancel(alarm.operation);
        }
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        // The receiver works on a thread of its own; up to 3 s of real time for it.
        for (int i = 0; i < 150 && alarms().getScheduledAlarms().isEmpty(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // It sets every alarm while holding this lock, so once it is free the restore is done.
        synchronized (NuvioState.LOCK) {
            ShadowLooper.idleMainLooper();
        }
    }
}
