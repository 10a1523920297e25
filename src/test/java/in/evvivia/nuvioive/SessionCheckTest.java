/*
 * Robolectric tests that drive the app's session, background check and notification delivery
 * through the NuvioAndroid bridge on a launched Host. They then inspect NuvioSession, NuvioState,
 * the unique work "nuvio-check-now" and "nuvio-check", scheduled alarms and posted notifications.
 * Tests that need server data go through portalHost, which starts a local HTTPS PortalServer and
 * signs in; stopPortal shuts that server down after each test. Time moves only when a test sets
 * SystemClock from Host.START, and queued work runs only when runWork is called.
 */
package in.evvivia.nuvioive;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.SystemClock;

import androidx.work.WorkInfo;

import in.evvivia.nuvioive.host.Host;
import in.evvivia.nuvioive.host.PortalServer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionCheckTest {
    /**
     * Same host and port that portalHost starts the server on, so sessions with this origin reach
     * it.
     */
    private static final String ORIGIN = "https://localhost:8443";
    private static final String CHILD = "child:5f0c1a2e-3b4d-4e5f-8a9b-0c1d2e3f4a5b";
    private static final String PHYSICS = "9b2d6c1e-7a3f-4c8e-b1d2-3e4f5a6b7c8d";
    private static final String HOOK = "window.__nuvioNotificationsChanged && window.__nuvioNotificationsChanged()";
    private static final long MINUTE = 60_000L;
    /**
     * Set only by portalHost; tests that never start a server leave it null, which stopPortal
     * checks.
     */
    private PortalServer portal;

    @After
    public void stopPortal() {
        if (portal != null) portal.stop();
    }

    @Test
    public void signInStoresTheAccountEncryptedAndQueuesChecks() throws Exception {
        Host host = Host.launch();
        // The origin has a trailing slash here, but the expected account below has none, so the
        // stored origin is expected without it.
        host.bridge.setSession(session(ORIGIN + "/", "parent-token", "u-parent-1", "parent"));
        assertEquals(new NuvioAccount(ORIGIN, "parent-token", "u-parent-1", "Asia/Kolkata", "parent"),
                NuvioSession.getAccount(host.app));
        // The raw preference dump must not hold the token as plain text.
        assertFalse(host.app.getSharedPreferences("nuvio_session", 0).getAll().toString().contains("parent-token"));
        // Sign-in queues both the one-off check and the periodic one.
        assertTrue(queued(host, "nuvio-check-now") && queued(host, "nuvio-check"));
    }

    @Test
    public void signInRefusesHttpOrNoTokenAndAnotherUserClearsReminders() throws Exception {
        Host host = Host.launch();
        // Neither the plain-http origin here nor the token-less session on the next line may
        // produce an account or queue a check.
        host.bridge.setSession(session("http://localhost:8443", "parent-token", "u-parent-1", "parent"));
        host.bridge.setSession("{\"origin\":\"" + ORIGIN + "\",\"userId\":\"u-parent-1\",\"role\":\"parent\"}");
        assertNull(NuvioSession.getAccount(host.app));
        assertFalse(queued(host, "nuvio-check-now"));
        signInWithLesson(host);
        // A different userId must wipe the reminder and alarm that signInWithLesson set up for the
        // previous user.
        host.bridge.setSession(session(ORIGIN, "student-token", "u-student-1", "student"));
        assertEquals("u-student-1", NuvioSession.getAccount(host.app).userId);
        assertEquals(0, NuvioState.readReminders(host.app).length());
        assertTrue(host.alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void signOutDropsSessionRemindersAndChecks() throws Exception {
        Host host = Host.launch();
        signInWithLesson(host);
        host.bridge.endSession();
        assertNull(NuvioSession.getAccount(host.app));
        assertEquals(0, NuvioState.readReminders(host.app).length());
        assertTrue(host.alarms().getScheduledAlarms().isEmpty());
        assertFalse(queued(host, "nuvio-check-now") || queued(host, "nuvio-check"));
    }

    @Test
    public void checkNowQueuesACheckOnlyWhenSignedIn() throws Exception {
        Host host = Host.launch();
        host.bridge.checkNow();
        assertFalse(queued(host, "nuvio-check-now"));
        host.bridge.setSession(session(ORIGIN, "parent-token", "u-parent-1", "parent"));
        // runWork consumes the one-off check queued by sign-in, so the ENQUEUED state seen at the
        // end can only come from checkNow.
        host.runWork();
        assertFalse(queued(host, "nuvio-check-now"));
        host.bridge.checkNow();
        assertTrue(queued(host, "nuvio-check-now"));
    }

    @Test
    public void backgroundCheckStoresQuietHoursPostsNewAlertsAndSyncsLessons() throws Exception {
        Host host = portalHost();
        // Registers the child scope with no lessons, giving the check a scope to fetch for.
        host.bridge.setLessons(CHILD, "[]");
        host.runWork();
        JSONObject quiet = NuvioState.readQuiet(host.app);
        assertTrue(quiet.getBoolean("on"));
        assertEquals("22:00", quiet.getString("from"));
        // The first check only seeds: alerts the server already has are recorded, not shown.
        assertEquals(Collections.emptyList(), shown(host));
        JSONObject reminders = NuvioState.readReminders(host.app);
        assertTrue(reminders.has(PHYSICS) && reminders.has("c41e8f20-5d6b-4a7c-9e8f-1a2b3c4d5e6f"));
        assertFalse(host.alarms().getScheduledAlarms().isEmpty());
        // At 61 minutes a second check posts only what is new since the seed.
        SystemClock.setCurrentTimeMillis(Host.START + 61 * MINUTE);
        host.runWork();
        assertEquals(Arrays.asList("classes_v2 Class moved: Mathematics", "messages_v2 New message from Meera Iyer"),
                shown(host));
    }

    @Test
    public void checkDropsAnUnknownChildAndSignsOutOn401() throws Exception {
        Host host = portalHost();
        host.bridge.setLessons(CHILD, "[]");
        // A second scope the server does not know; after the check, only CHILD remains.
        host.bridge.setLessons("child:11111111-2222-4333-8444-555555555555", "[]");
        host.runWork();
        assertEquals(Collections.singleton(CHILD), NuvioState.readScopes(host.app));
        // The server refuses this token with 401, which must sign out and cancel the periodic
        // check.
        host.bridge.setSession(session(ORIGIN, "revoked-token", "u-parent-1", "parent"));
        host.runWork();
        assertNull(NuvioSession.getAccount(host.app));
        assertFalse(queued(host, "nuvio-check"));
    }

    @Test
    public void aCheckThatPostsTellsTheResumedPage() throws Exception {
        Host host = portalHost();
        host.runWork();
        SystemClock.setCurrentTimeMillis(Host.START + 21 * MINUTE);
        // While paused, a posting check must not evaluate HOOK in the page; after resume, the next
        // posting check at 61 minutes must.
        host.controller.pause();
        host.runWork();
        assertEquals(1, shown(host).size());
        assertNotEquals(HOOK, host.page().getLastEvaluatedJavascript());
        host.controller.resume();
        SystemClock.setCurrentTimeMillis(Host.START + 61 * MINUTE);
        host.runWork();
        assertEquals(HOOK, host.page().getLastEvaluatedJavascript());
    }

    @Test
    public void allowedOriginIsABareHttpsOrigin() {
        assertTrue(NuvioCheck.isAllowedOrigin(ORIGIN));
        assertTrue(NuvioCheck.isAllowedOrigin("https://portal.example/"));
        // Rejected in turn for plain http, a path, a query, user info, no scheme, and empty input.
        for (String o : new String[] {"http://localhost:8443", ORIGIN + "/api", ORIGIN + "?a=1",
                "https://me:pw@localhost:8443", "localhost:8443", ""}) {
            assertFalse(o, NuvioCheck.isAllowedOrigin(o));
        }
    }

    @Test
    public void deliverSeedsThenShowsFiveAndASummaryTakesDownReadAndSkipsReminders() throws Exception {
        Host host = Host.launch();
        host.grant(Manifest.permission.POST_NOTIFICATIONS);
        host.bridge.setSession(session(ORIGIN, "parent-token", "u-parent-1", "parent"));
        // Seed pass: s1 is recorded as posted and nothing is shown.
        deliver(host, new JSONArray().put(alert("s1", 1, false)));
        assertEquals(Collections.emptyList(), shown(host));
        assertTrue(NuvioState.readPosted(host.app).contains("s1"));
        // s1 is already posted and r1, r2 carry reminder kinds, so only a1 to a8 are new. Five are
        // shown singly and the other three are folded into one summary, which sorts first by
        // channel id.
        JSONArray batch = new JSONArray().put(alert("s1", 1, false))
                .put(alert("r1", 2, false).put("kind", "class_reminder_24h"))
                .put(alert("r2", 3, false).put("kind", "class_reminder_1h"));
        for (int i = 1; i <= 8; i++) batch.put(alert("a" + i, 10 + i, false));
        deliver(host, batch);
        List<String> expected = new ArrayList<>(Arrays.asList("account_v2 3 more notifications",
                "homework_v2 a1", "homework_v2 a2", "homework_v2 a3", "homework_v2 a4", "homework_v2 a5"));
        assertEquals(expected, shown(host));
        // a1 now carries read_at, so its notification is taken down while the others and the
        // summary stay.
        deliver(host, new JSONArray().put(alert("a1", 11, true)));
        expected.remove("homework_v2 a1");
        assertEquals(expected, shown(host));
    }

    /**
     * Trusts the server's key material, launches the app, and starts the server on the port in
     * ORIGIN. It then grants POST_NOTIFICATIONS so posts become visible and signs in as a parent.
     */
    private Host portalHost() throws Exception {
        PortalServer.trust(Host.PORTAL_KEYS, Host.PORTAL_PASSWORD);
        Host host = Host.launch();
        portal = PortalServer.start(8443, new File("stubs/portal.json"), Host.PORTAL_KEYS, Host.PORTAL_PASSWORD);
        host.grant(Manifest.permission.POST_NOTIFICATIONS);
        host.bridge.setSession(session(ORIGIN, "parent-token", "u-parent-1", "parent"));
        return host;
    }

    private static void signInWithLesson(Host host) {
        host.bridge.setSession(session(ORIGIN, "parent-token", "u-parent-1", "parent"));
        // The lesson slot is 1500 minutes (25 hours) after START, far enough ahead for a reminder
        // and an alarm to be set. The asserts confirm there is state for later steps to clear.
        host.bridge.setLessons(CHILD, "[{\"id\":\"" + PHYSICS + "\",\"status\":\"scheduled\",\"slot_start\":"
                + (Host.START + 1500 * MINUTE) + "}]");
        assertEquals(1, NuvioState.readReminders(host.app).length());
        assertFalse(host.alarms().getScheduledAlarms().isEmpty());
    }

    /**
     * Values go in unescaped, so they must not contain quotes.
     */
    private static String session(String origin, String token, String user, String role) {
        return "{\"origin\":\"" + origin + "\",\"token\":\"" + token + "\",\"userId\":\"" + user
                + "\",\"timezone\":\"Asia/Kolkata\",\"role\":\"" + role + "\"}";
    }

    /**
     * The title equals the id, so shown lists entries such as "homework_v2 a1"; created_at orders
     * alerts.
     */
    private static JSONObject alert(String id, long at, boolean read) throws Exception {
        JSONObject a = new JSONObject().put("id", id).put("kind", "homework_set").put("title", id)
                .put("body", "b").put("created_at", at);
        return read ? a.put("read_at", at) : a;
    }

    private static void deliver(Host host, JSONArray list) {
        // Calls NuvioCheck's delivery step directly with a ready alert list, with no server fetch.
        NuvioCheck.INSTANCE.deliver$nuvioive(host.app, list);
    }

    /**
     * WorkManager keeps finished and cancelled entries under the name, so only ENQUEUED counts as
     * queued.
     */
    private static boolean queued(Host host, String name) throws Exception {
        for (WorkInfo info : host.work(name)) {
            if (info.getState() == WorkInfo.State.ENQUEUED) return true;
        }
        return false;
    }

    /**
     * Channel id plus title, sorted so comparisons do not depend on posting order.
     */
    private static List<String> shown(Host host) {
        List<String> out = new ArrayList<>();
        for (Notification n : shadowOf(host.app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            out.add(n.getChannelId() + " " + n.extras.getCharSequence(Notification.EXTRA_TITLE));
        }
        Collections.sort(out);
        return out;
    }
}
