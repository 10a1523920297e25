/*
 * Tests lesson reminders end to end: setLessons stores reminders for a scope and sets three alarms
 * per lesson, a fired alarm posts the class reminder, boot sets the stored alarms again, and a new
 * list for a scope replaces that scope only. Each test starts signed in as a parent in
 * Asia/Kolkata, with exact alarms allowed and notifications granted. All times are minutes after
 * Host.START, through m.
 */
package in.evvivia.nuvioive;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.SystemClock;

import in.evvivia.nuvioive.host.Host;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystem;

@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
    private static final String CHILD = "child:5f0c1a2e-3b4d-4e5f-8a9b-0c1d2e3f4a5b";
    private static final long MIN = 60000L;
    private Host host;

    @Before
    public void signIn() {
        host = Host.launch();
        session("Asia/Kolkata");
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        host.grant(Manifest.permission.POST_NOTIFICATIONS);
    }

    @Test
    public void setLessonsStoresRemindersWithThreeAlarmsEach() throws Exception {
        // Two lessons start 1500 and 1560 minutes after START. Each stored entry keeps the scope,
        // the session's role and the lesson fields.
        host.bridge.setLessons(CHILD, "[" + lesson("9b2d", m(1500)) + "," + lesson("c41e", m(1560)) + "]");
        JSONObject r = NuvioState.readReminders(host.app).getJSONObject("9b2d");
        assertEquals(CHILD + "|parent|" + m(1500) + "|Physics|Ravi Menon|Asha", String.join("|", r.getString("scope"),
                r.getString("role"), r.getString("start"), r.getString("subject"), r.getString("teacher"), r.getString("student")));
        // Each lesson gets alarms 24 hours, 1 hour and 10 minutes before its start, as leads
        // builds them.
        Map<String, Set<Long>> set = Map.of("9b2d", leads(m(1500)), "c41e", leads(m(1560)));
        assertEquals(set, alarms());
        // A teacher scope under this parent session stores nothing and leaves the existing
        // reminders and alarms as they were.
        host.bridge.setLessons("teacher:x", "[" + lesson("dd", m(2000)) + "]");
        assertEquals(Set.of("9b2d", "c41e"), keys(NuvioState.readReminders(host.app)));
        assertEquals(set, alarms());
    }

    @Test
    public void reminderAlarmPostsTheClassReminderOnce() throws Exception {
        host.bridge.setLessons("", "[" + lesson("ab", m(1500)) + "]");
        // The earliest alarm is the day-before one, at 1500 - 1440 = 60 minutes after START. It is
        // kept so it can be sent again below.
        ScheduledAlarm first = Collections.min(host.alarms().getScheduledAlarms());
        host.fireNextAlarm();
        // START is 10:00, so 1500 minutes later is 11:00 the next day.
        assertEquals("classes_v2|Physics lesson tomorrow at 11:00 AM|With Ravi Menon at 11:00 AM.", shown());
        host.app.getSystemService(NotificationManager.class).cancelAll();
        first.operation.send();
        ShadowLooper.idleMainLooper();
        // Sending the same alarm again shows nothing, because each reminder is posted once.
        assertEquals("", shown());
    }

    @Test
    public void bootSetsTheAlarmsOfStoredRemindersAgain() throws Exception {
        host.bridge.setLessons(CHILD, "[" + lesson("ab", m(1500)) + "]");
        host.boot();
        // The alarms come back from the stored reminders after boot.
        assertEquals(Map.of("ab", leads(m(1500))), alarms());
    }

    @Test
    public void reminderTextSaysWhenAndForWhom() throws Exception {
        List<String> got = new ArrayList<>();
        // The start is 15 minutes away and the alarm fires at 5, so 10 minutes are left.
        got.add(remind("", m(15), m(5)));
        // 30 seconds left reads as a minute, and a child scope puts the student's name before the
        // subject.
        got.add(remind(CHILD, m(30), m(30) - MIN / 2));
        // 55 minutes left still reads as 1 hour, while 54 minutes in the next case reads as
        // minutes.
        got.add(remind("", m(120), m(65)));
        got.add(remind("", m(130), m(76)));
        // With an at of 0 the alarm fires when due: 1560 - 1440 = 120 minutes after START, so the
        // lesson is tomorrow at 12:00 PM.
        got.add(remind("", m(1560), 0));
        // A day before Fri 1 Jan 2027, 11:00 in Kolkata is the year's last day.
        got.add(remind("", Instant.parse("2027-01-01T05:30:00Z").toEpochMilli(), 0));
        // London's clocks go forward on Sun 28 Mar 2027: 24 h before Mon 00:30 is Sat 23:30.
        session("Europe/London");
        got.add(remind("", Instant.parse("2027-03-28T23:30:00Z").toEpochMilli(), 0));
        String with = "|With Ravi Menon at ";
        assertEquals(List.of(
                "classes_v2|Physics lesson starts in 10 minutes" + with + "10:15 AM.",
                "classes_v2|Asha's Physics lesson starts in a minute" + with + "10:30 AM.",
                "classes_v2|Physics lesson starts in 1 hour" + with + "12:00 PM.",
                "classes_v2|Physics lesson starts in 54 minutes" + with + "12:10 PM.",
                "classes_v2|Physics lesson tomorrow at 12:00 PM" + with + "12:00 PM.",
                "classes_v2|Physics lesson tomorrow at 11:00 AM" + with + "11:00 AM.",
                "classes_v2|Physics lesson on Mon 29 Mar at 12:30 AM" + with + "12:30 AM."), got);
    }

    @Test
    public void replaceScopeKeepsTheFortyEarliestActiveLessonsOfItsScope() throws Exception {
        host.bridge.setLessons(CHILD, "[" + lesson("cc", m(3000)) + "]");
        // The bad id, the cancelled lesson and the lesson that started 5 minutes ago are all
        // expected to be dropped.
        StringBuilder json = new StringBuilder("[" + lesson("Bad Id", m(100)) + ","
                + lesson("ba", m(100)).replace("scheduled", "cancelled") + "," + lesson("bb", m(-5)));
        // cc belongs to another scope and must survive the replacement.
        Set<String> kept = new TreeSet<>(Set.of("cc"));
        for (int i = 0; i < 42; i++) {
            // i runs from 0 to 41, so starts go from 2000 minutes down to 1590. The forty earliest
            // are i = 2 to 41, so 100 and 101 are dropped.
            json.append(',').append(lesson("" + (100 + i), m(2000 - 10 * i)));
            if (i >= 2) kept.add("" + (100 + i));
        }
        host.bridge.setLessons("", json + "]");
        assertEquals(kept, keys(NuvioState.readReminders(host.app)));
        assertEquals(kept, alarms().keySet());
        // A new list replaces the whole empty scope, leaving only 141 beside cc.
        host.bridge.setLessons("", "[" + lesson("141", m(2500)) + "]");
        assertEquals(Set.of("cc", "141"), keys(NuvioState.readReminders(host.app)));
        assertEquals(Map.of("cc", leads(m(3000)), "141", leads(m(2500))), alarms());
    }

    private void session(String zone) {
        host.bridge.setSession("{\"origin\":\"https://localhost:8443\",\"token\":\"t\",\"userId\":\"u1\",\"timezone\":\""
                + zone + "\",\"role\":\"parent\"}");
    }

    /** Stores one lesson, delivers its earliest alarm at `at` (or when it is due) and returns what was shown. */
    private String remind(String scope, long start, long at) {
        host.app.getSystemService(NotificationManager.class).cancelAll();
        host.bridge.setLessons(scope, "[" + lesson("ab", start) + "]");
        // The clock only moves forward, so an at of 0 leaves it alone and the alarm fires when
        // due.
        if (at > ShadowSystem.currentTimeMillis()) SystemClock.setCurrentTimeMillis(at);
        host.fireNextAlarm();
        return shown();
    }

    private String shown() {
        List<String> all = new ArrayList<>();
        for (Notification n : shadowOf(host.app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            all.add(n.getChannelId() + "|" + n.extras.getCharSequence(Notification.EXTRA_TITLE) + "|"
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        return String.join("\n", all);
    }

    /**
     * Groups trigger times by the lesson id carried in each alarm's intent.
     */
    private Map<String, Set<Long>> alarms() {
        Map<String, Set<Long>> map = new TreeMap<>();
        for (ScheduledAlarm a : host.alarms().getScheduledAlarms()) {
            map.computeIfAbsent(shadowOf(a.operation).getSavedIntent().getStringExtra("lesson"), k -> new TreeSet<>())
                    .add(a.getTriggerAtMs());
        }
        return map;
    }

    private static Set<String> keys(JSONObject o) {
        Set<String> keys = new TreeSet<>();
        o.keys().forEachRemaining(keys::add);
        return keys;
    }

    private static Set<Long> leads(long start) {
        return Set.of(start - 1440 * MIN, start - 60 * MIN, start - 10 * MIN);
    }

    private static long m(long minutes) {
        return Host.START + minutes * MIN;
    }

    private static String lesson(String id, long start) {
        return "{\"id\":\"" + id + "\",\"status\":\"scheduled\",\"slot_start\":" + start + ",\"kind\":\"lesson\","
                + "\"subject_name\":\"Physics\",\"teacher_name\":\"Ravi Menon\",\"student_first_name\":\"Asha\"}";
    }
}
