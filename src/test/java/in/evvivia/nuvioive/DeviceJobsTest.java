/*
 * Checks the bridge's device jobs under Robolectric: publishing dynamic shortcuts, a biometric
 * unlock, and adding a calendar event after a permission request. The bridge posts its work to the
 * main looper, so each call is followed by idleMainLooper before anything is read. Answers reach
 * the page as a __nuvioNative(id, ok, message) script, which js rebuilds so it can be compared
 * with the WebView's last evaluated script.
 */
package in.evvivia.nuvioive;

import static android.Manifest.permission.READ_CALENDAR;
import static android.Manifest.permission.WRITE_CALENDAR;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;

import in.evvivia.nuvioive.host.Host;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
    /**
     * Event start in epoch milliseconds; EVENT ends an hour (3600000 ms) later and asks for a
     * reminder 15 minutes before.
     */
    private static final long START = 1797312600000L;
    private static final String EVENT = "{\"title\":\"Physics with Ravi Menon\",\"description\":\"Asha's class\",\"start\":"
            + START + ",\"end\":" + (START + 3600000) + ",\"remind\":15}";
    private Host host;

    @Before
    public void launch() {
        host = Host.launch();
    }

    @Test
    public void setShortcutsPublishesTheValidItems() {
        // Of four items only two are expected to be published: one id has a space and capitals and
        // one label is empty. An unknown icon name does not drop its item.
        host.bridge.setShortcuts("[{\"id\":\"lessons\",\"label\":\"My lessons\",\"icon\":\"missing\"},"
                + "{\"id\":\"Bad Id\",\"label\":\"Skipped\"},{\"id\":\"notes\",\"label\":\"\"},{\"id\":\"my-homework\",\"label\":\"Homework\"}]");
        ShadowLooper.idleMainLooper();
        // shortcuts sorts the entries, so the order of publishing does not matter.
        assertEquals("[lessons My lessons, my-homework Homework]", shortcuts());
    }

    @Test
    public void unlockSendsTheUsersAnswerToThePage() {
        assertEquals("ok", host.bridge.unlockState());
        host.bridge.unlock("u1", "Unlock NuViOIVE", "Confirm it's you");
        ShadowLooper.idleMainLooper();
        assertEquals("Unlock NuViOIVE|Confirm it's you", ShadowBiometricPrompt.getCurrentPrompt().getTitle() + "|"
                + ShadowBiometricPrompt.getCurrentPrompt().getSubtitle());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        ShadowLooper.idleMainLooper();
        assertEquals(js("u1", true, ""), host.page().getLastEvaluatedJavascript());
        host.bridge.unlock("u2", "Unlock NuViOIVE", "");
        ShadowLooper.idleMainLooper();
        // On an error the page gets false with the error's own text, while on success the message
        // is empty.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(10, "Authentication canceled by user");
        ShadowLooper.idleMainLooper();
        assertEquals(js("u2", false, "Authentication canceled by user"), host.page().getLastEvaluatedJavascript());
        host.bridge.unlock("u3", "", "");
        ShadowLooper.idleMainLooper();
        // With an empty title the prompt can't be built, and that error text is what the page
        // receives.
        assertEquals(js("u3", false, "Title must be set and non-empty."), host.page().getLastEvaluatedJavascript());
    }

    @Test
    public void addToCalendarAddsTheEventOnceAllowed() {
        host.bridge.addToCalendar("cal-1", EVENT);
        ShadowLooper.idleMainLooper();
        // Both calendar permissions are asked for together, before anything is written.
        assertArrayEquals(new String[] {READ_CALENDAR, WRITE_CALENDAR},
                host.pendingPermissionRequest().requestedPermissions);
        host.grant(READ_CALENDAR, WRITE_CALENDAR);
        String event = rows(Events.CONTENT_URI, "_id", "calendar_id", "title", "dtstart");
        String id = event.split(",")[0];
        // The row's own id is read back first, since the provider assigns it, and then the whole
        // row is compared.
        assertEquals(id + ",4,Physics with Ravi Menon," + START, event);
        assertEquals(id + ",15", rows(Reminders.CONTENT_URI, "event_id", "minutes"));
        // On success the message is the new event's id, the same one the reminder row points to.
        assertEquals(js("cal-1", true, id), host.page().getLastEvaluatedJavascript());
    }

    @Test
    public void addToCalendarReportsRefusalAndBadEvents() {
        host.bridge.addToCalendar("cal-2", EVENT);
        ShadowLooper.idleMainLooper();
        host.answerPermissionRequest();
        // Answering the request without granting reports denied and writes no event.
        assertEquals(js("cal-2", false, "denied"), host.page().getLastEvaluatedJavascript());
        assertEquals("", rows(Events.CONTENT_URI, "_id"));
        host.bridge.addToCalendar("cal-3", "{\"title\":");
        ShadowLooper.idleMainLooper();
        // Event JSON that can't be parsed is reported as bad_event.
        assertEquals(js("cal-3", false, "bad_event"), host.page().getLastEvaluatedJavascript());
    }

    private String shortcuts() {
        Set<String> all = new TreeSet<>();
        for (ShortcutInfo s : host.app.getSystemService(ShortcutManager.class).getDynamicShortcuts()) {
            all.add(s.getId() + " " + s.getShortLabel());
        }
        return all.toString();
    }

    /**
     * Joins each row's requested columns with commas and the rows with semicolons, so an empty
     * table gives the empty string.
     */
    private String rows(Uri uri, String... columns) {
        List<String> rows = new ArrayList<>();
        try (Cursor c = host.app.getContentResolver().query(uri, columns, null, null, null)) {
            while (c.moveToNext()) {
                List<String> row = new ArrayList<>();
                for (int i = 0; i < columns.length; i++) row.add(c.getString(i));
                rows.add(String.join(",", row));
            }
        }
        return String.join(";", rows);
    }

    private static String js(String id, boolean ok, String message) {
        return "window.__nuvioNative && window.__nuvioNative(\"" + id + "\", " + ok + ", \"" + message + "\")";
    }
}
