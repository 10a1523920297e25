/*
 * Exercises notifications through the bridge and NuvioNotify: the state JSON, test notifications
 * under quiet hours, the permission prompt flow, the settings screens, channel choice by type, and
 * quiet-hour parsing and windows. The bridge tests launch a Host and change permission and
 * exact-alarm state through Robolectric shadows between calls. The last two tests call the static
 * helpers directly, with quiet hours written through NuvioState.
 */
package in.evvivia.nuvioive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import in.evvivia.nuvioive.host.Host;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private static final String PERM = Manifest.permission.POST_NOTIFICATIONS;

    private static String reply(String id, boolean ok, String message) {
        return "window.__nuvioNative && window.__nuvioNative(\"" + id + "\", " + ok + ", \"" + message + "\")";
    }

    /**
     * Idles the main looper first, since activity starts are posted, then takes the next started
     * intent, or null if there is none.
     */
    private static Intent started(Host host) {
        ShadowLooper.idleMainLooper();
        return shadowOf(host.activity).getNextStartedActivity();
    }

    private static Notification posted(Host host) {
        // Reads the first posted notification; get(0) throws if nothing was posted.
        return shadowOf(host.app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
    }

    // Host.START is 10:00 in Asia/Kolkata.
    private static long at(int h, int m) {
        // Turns minutes from 10:00 into milliseconds from START. For example, at(23, 30) is START
        // + (1410 - 600) * 60000, which is 810 minutes later, and at(6, 59) is 181 minutes
        // earlier.
        return Host.START + ((h * 60 + m) - 600) * 60_000L;
    }

    @Test
    public void notificationStateReportsPermissionExactAlarmsAndChannels() throws Exception {
        Host host = Host.launch();
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        JSONObject before = new JSONObject(host.bridge.notificationState());
        // Before any request the permission reads prompt, and exact follows whether exact alarms
        // can be scheduled.
        assertEquals("prompt", before.getString("permission"));
        assertFalse(before.getBoolean("exact"));

        host.grant(PERM);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        JSONObject after = new JSONObject(host.bridge.notificationState());
        assertEquals("granted", after.getString("permission"));
        assertTrue(after.getBoolean("exact"));
        JSONArray channels = after.getJSONArray("channels");
        // Channels come back in the order of NuvioNotify.channelIds. Only the first uses the chime
        // sound, and all are expected to be on with vibration.
        String[] sounds = {"chime", "default", "default", "default"};
        assertEquals(4, channels.length());
        for (int i = 0; i < 4; i++) {
            JSONObject c = channels.getJSONObject(i);
            assertEquals(NuvioNotify.channelIds.get(i), c.getString("id"));
            assertEquals(sounds[i], c.getString("sound"));
            assertTrue(c.getBoolean("on"));
            assertTrue(c.getBoolean("vibrate"));
        }
    }

    @Test
    public void testNotificationIsOffShownOrQuietPerQuietHours() throws Exception {
        Host host = Host.launch();
        String window = "{\"on\":true,\"from\":\"09:30\",\"to\":\"10:30\"}";
        // Before the permission is granted the answer is off.
        assertEquals("off", host.bridge.testNotification());
        host.grant(PERM);
        // Without an account the quiet hours are not stored.
        host.bridge.setQuietHours(window);
        assertEquals("shown", host.bridge.testNotification());
        // GROUP_ALERT_ALL means the shown notification alerts as usual.
        assertEquals(Notification.GROUP_ALERT_ALL, posted(host).getGroupAlertBehavior());

        host.bridge.setSession("{\"origin\":\"https://localhost:8443\",\"token\":\"t\",\"userId\":\"u1\","
                + "\"timezone\":\"Asia/Kolkata\",\"role\":\"parent\"}");
        // No timezone given: the account's (Asia/Kolkata) is used, where it is 10:00.
        host.bridge.setQuietHours(window);
        // 10:00 falls inside 09:30-10:30, so the notification is still posted but marked quiet.
        assertEquals("quiet", host.bridge.testNotification());
        Notification n = posted(host);
        assertEquals("classes_v2", n.getChannelId());
        assertEquals("This is a test notification", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // A quiet notification uses GROUP_ALERT_SUMMARY instead of GROUP_ALERT_ALL.
        assertEquals(Notification.GROUP_ALERT_SUMMARY, n.getGroupAlertBehavior());

        host.bridge.setQuietHours("{\"on\":true,\"from\":\"10:30\",\"to\":\"11:00\",\"timezone\":\"Asia/Kolkata\"}");
        // 10:00 is before a 10:30-11:00 window, so the notification is shown again.
        assertEquals("shown", host.bridge.testNotification());
        assertEquals(Notification.GROUP_ALERT_ALL, posted(host).getGroupAlertBehavior());
    }

    @Test
    public void requestNotificationsPromptsThenSettingsThenGrants() {
        Host host = Host.launch();
        // With no rationale and no earlier ask, the system prompt is still requested.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(PERM, false);
        host.bridge.requestNotifications("a");
        ShadowLooper.idleMainLooper();
        assertEquals(PERM, host.pendingPermissionRequest().requestedPermissions[0]);
        host.answerPermissionRequest();
        assertEquals(reply("a", false, "denied"), host.page().getLastEvaluatedJavascript());

        // Asked once and refused, no rationale: the system would not prompt again.
        shadowOf(host.activity).clearNextStartedActivities();
        host.bridge.requestNotifications("b");
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", started(host).getAction());
        assertNull(host.pendingPermissionRequest());
        assertEquals(reply("b", false, "settings"), host.page().getLastEvaluatedJavascript());

        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(PERM, true);
        host.bridge.requestNotifications("c");
        ShadowLooper.idleMainLooper();
        host.grant(PERM);
        // With a rationale the prompt is used again, and a grant answers true with granted.
        assertEquals(reply("c", true, "granted"), host.page().getLastEvaluatedJavascript());

        shadowOf(host.activity).clearNextStartedActivities();
        host.bridge.requestNotifications("d");
        ShadowLooper.idleMainLooper();
        // Once the permission is granted there is no prompt and no settings screen, and the page
        // is answered at once.
        assertNull(host.pendingPermissionRequest());
        assertNull(started(host));
        assertEquals(reply("d", true, "granted"), host.page().getLastEvaluatedJavascript());
    }

    @Test
    public void openSettingsStartsChannelAppAndExactAlarmScreens() {
        Host host = Host.launch();
        host.grant(PERM);
        host.bridge.openNotificationSettings("messages_v2");
        Intent channel = started(host);
        assertEquals("android.settings.CHANNEL_NOTIFICATION_SETTINGS", channel.getAction());
        assertEquals("in.evvivia.nuvioive", channel.getStringExtra("android.provider.extra.APP_PACKAGE"));
        // A known channel id opens that channel's screen with both the package and channel extras.
        assertEquals("messages_v2", channel.getStringExtra("android.provider.extra.CHANNEL_ID"));

        host.bridge.openNotificationSettings("");
        Intent app = started(host);
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", app.getAction());
        assertEquals("in.evvivia.nuvioive", app.getStringExtra("android.provider.extra.APP_PACKAGE"));

        host.bridge.openNotificationSettings("classes");
        // An id not among the channel ids, such as classes without its suffix, opens nothing.
        assertNull(started(host));

        host.bridge.openExactAlarmSettings();
        Intent exact = started(host);
        assertEquals("android.settings.REQUEST_SCHEDULE_EXACT_ALARM", exact.getAction());
        // The exact-alarm screen gets the package as a package: data URI rather than as an extra.
        assertEquals("package:in.evvivia.nuvioive", exact.getDataString());
    }

    @Test
    public void channelForOrdersItsTests() {
        // These cases pin down which rule wins when a type contains more than one word: notes
        // beats class, and message beats homework.
        assertEquals("homework_v2", NuvioNotify.channelFor("class_notes_added"));
        assertEquals("classes_v2", NuvioNotify.channelFor("class_reminder_1h"));
        assertEquals("messages_v2", NuvioNotify.channelFor("homework_message"));
        assertEquals("messages_v2", NuvioNotify.channelFor("message"));
        assertEquals("homework_v2", NuvioNotify.channelFor("homework_due"));
        assertEquals("account_v2", NuvioNotify.channelFor("consent_request"));
    }

    @Test
    public void quietHoursParseAndWindows() throws Exception {
        // 21:30 is 21 * 60 + 30 = 1290 minutes after midnight.
        assertEquals(Integer.valueOf(1290), NuvioNotify.parseMinutes("21:30"));
        // An hour of 24, a missing colon or non-digits give null.
        for (String bad : new String[] {"24:00", "7", "a:b"}) assertNull(bad, NuvioNotify.parseMinutes(bad));

        Context ctx = RuntimeEnvironment.getApplication();
        quiet(ctx, true, "21:00", "07:00");
        // The window 21:00-07:00 wraps midnight: 23:30 and 06:59 are inside, and the end, 07:00,
        // is not.
        assertTrue(NuvioNotify.inQuietHours(ctx, at(23, 30)));
        assertTrue(NuvioNotify.inQuietHours(ctx, at(6, 59)));
        assertFalse(NuvioNotify.inQuietHours(ctx, at(7, 0)));
        quiet(ctx, true, "08:00", "08:00");
        // Equal from and to values make an empty window, not a whole day.
        assertFalse(NuvioNotify.inQuietHours(ctx, at(8, 0)));
        quiet(ctx, false, "21:00", "07:00");
        assertFalse(NuvioNotify.inQuietHours(ctx, at(23, 30)));
    }

    private static void quiet(Context ctx, boolean on, String from, String to) throws Exception {
        // Writes the setting straight into NuvioState with Asia/Kolkata, the zone that at() counts
        // in.
        NuvioState.writeQuiet(ctx, new JSONObject().put("on", on).put("from", from).put("to", to)
                .put("timezone", "Asia/Kolkata"));
    }
}
