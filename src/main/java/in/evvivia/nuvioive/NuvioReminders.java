/*
 * Keeps the alarms and stored records behind per-lesson class reminders. replaceScope takes one
 * scope's list of lesson slots and filters, sorts and trims it. It then merges the result with the
 * stored reminders of every other scope, cancels alarms of this scope's lessons that vanished or
 * moved, arms new or moved ones through schedule, and saves the merged object. rescheduleAll
 * re-arms every stored reminder still in the future, and cancelAllAlarms tears them all down. Each
 * read-modify-write of the stored reminders runs under NuvioState.LOCK. pendingIntent derives a
 * request code from lesson, lead and alarm kind, so schedule and cancel always address the same
 * PendingIntents.
 */
package in.evvivia.nuvioive;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;
import kotlin.sequences.SequencesKt;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NuvioReminders {

    /** Minutes before a lesson at which a reminder fires. */
    public static final int[] LEAD_MINUTES = {1440, 60, 10};

    /**
     * A slot is only turned into a reminder when its "status" is one of these two values.
     */
    public static final Set ACTIVE_STATUSES = SetsKt.setOf(new String[]{"scheduled", "confirmed"});

    /**
     * A lesson id must consist of 1 to 64 hex digits or hyphens as a whole, because replaceScope
     * matches it with matches() and not find().
     */
    public static final Regex LESSON_ID = new Regex("[0-9a-fA-F-]{1,64}");

    /** 0: the exact or windowed alarm, 1: the inexact fallback alarm. */
    public static final int[] ALARM_KINDS = {0, 1};

    /**
     * Sets up three reminders per lesson, one for each LEAD_MINUTES entry, each backed by two
     * alarm kinds. For the 1440 lead, the goal is start minus 86,400,000 ms. Kind 0 is the exact
     * or windowed alarm and kind 1 is the inexact fallback. With FLAG_UPDATE_CURRENT,
     * calling again for the same lesson updates the existing PendingIntents instead of adding new
     * ones.
     */
    public static void schedule(Context context, String lesson, JSONObject reminder, long now) {
        AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
        if (alarmManager == null) {
            return;
        }
        long start = reminder.optLong("start");
        boolean allowed = true;
        boolean canExact = true;
        // Below API 31 there is no exact-alarm permission check, so canExact stays true and the
        // exact path is tried.
        if (Build.VERSION.SDK_INT >= 31) {
            AlarmManager exactManager = context.getSystemService(AlarmManager.class);
            if (exactManager == null) {
                allowed = false;
            } else if (!exactManager.canScheduleExactAlarms()) {
                allowed = false;
            }
            canExact = allowed;
        }
        // The bound 3 matches the length of LEAD_MINUTES, and i picks the lead. For a 60-minute
        // lead the goal is start minus 3,600,000 ms.
        for (int i = 0; i < 3; i++) {
            int minutesBefore = LEAD_MINUTES[i];
            long goalTime = start - minutesBefore * 60000L;
            PendingIntent exactIntent = pendingIntent(context, lesson, minutesBefore, 0, PendingIntent.FLAG_UPDATE_CURRENT);
            if (exactIntent != null) {
                PendingIntent fallbackIntent = pendingIntent(context, lesson, minutesBefore, 1, PendingIntent.FLAG_UPDATE_CURRENT);
                if (fallbackIntent != null) {
                    // A goal already past, or less than 5 seconds away, gets no alarm, and any
                    // alarm left from an earlier call is cancelled instead.
                    if (goalTime <= now + 5000) {
                        alarmManager.cancel(exactIntent);
                        alarmManager.cancel(fallbackIntent);
                    } else if (!canExact) {
                        // The window opens 10 minutes before the goal and lasts 10 minutes, so it
                        // ends at the goal. If that is under a second away it opens at now + 1000
                        // instead. For example, a goal at now + 300,000 gives a window from now +
                        // 1000 to now + 601,000.
                        alarmManager.setWindow(AlarmManager.RTC_WAKEUP, Math.max(now + 1000, goalTime - 600000L), 600000L, exactIntent);
                        alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, goalTime, fallbackIntent);
                    } else {
                        try {
                            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, goalTime, exactIntent);
                            // With the exact alarm armed, the fallback is dropped, which also
                            // clears one left by an earlier windowed schedule.
                            alarmManager.cancel(fallbackIntent);
                        } catch (SecurityException e) {
                            // If the exact call is refused with SecurityException, the same
                            // windowed-plus-inexact pair as the !canExact branch is set.
                            alarmManager.setWindow(AlarmManager.RTC_WAKEUP, Math.max(now + 1000, goalTime - 600000L), 600000L, exactIntent);
                            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, goalTime, fallbackIntent);
                        }
                    }
                }
            }
        }
    }

    /**
     * With FLAG_NO_CREATE, only PendingIntents that already exist come back; the rest
     * are null and skipped. intent.cancel() also invalidates the PendingIntent itself, not just
     * the alarm.
     */
    public static void cancel(Context context, String lesson) {
        AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
        if (alarmManager == null) {
            return;
        }
        // Tries all six lead and kind pairs for the lesson.
        for (int minutesBefore : LEAD_MINUTES) {
            for (int kind : ALARM_KINDS) {
                PendingIntent intent = pendingIntent(context, lesson, minutesBefore, kind, PendingIntent.FLAG_NO_CREATE);
                if (intent != null) {
                    alarmManager.cancel(intent);
                    intent.cancel();
                }
            }
        }
        // Removes the notification already posted for this lesson.
        String key = "r:".concat(lesson);
        NotificationManagerCompat notifications = NotificationManagerCompat.from(context);
        // The notification id is the hash of "r:" plus the lesson id, with Integer.MIN_VALUE
        // mapped to 0. Any code that posts the notification must derive its id the same way for
        // this cancel to match.
        int hashCode = key.hashCode();
        int notificationId = hashCode != Integer.MIN_VALUE ? hashCode : 0;
        notifications.cancel(null, notificationId);
    }

    public static void cancelAllAlarms(Context context) {
        synchronized (NuvioState.LOCK) {
            Iterator<String> keys = NuvioState.readReminders(context).keys();
            // The keys are copied into a list first. Each lesson's alarms and notification are
            // cancelled, then the store is replaced by an empty object while the lock is still
            // held.
            for (String lesson : (List<String>) SequencesKt.toList(SequencesKt.asSequence(keys))) {
                cancel(context, lesson);
            }
            NuvioState.writeReminders(context, new JSONObject());
        }
    }

    // FLAG_IMMUTABLE is always added to the given flags.
    public static PendingIntent pendingIntent(Context context, String lesson, int minutesBefore, int kind, int flags) {
        // For lesson "ab12", a 60-minute lead and kind 0, the key is "ab12|60|0". The same triple
        // always yields the same request code and the same action and extras, so getBroadcast
        // hands back the same PendingIntent.
        String requestKey = lesson + '|' + minutesBefore + '|' + kind;
        int requestCode = requestKey.hashCode();
        Intent intent = new Intent(context, NuvioReminderReceiver.class)
                .setAction("in.evvivia.nuvioive.CLASS_REMINDER").putExtra("lesson", lesson).putExtra("before", minutesBefore);
        return PendingIntent.getBroadcast(context, requestCode, intent, flags | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Re-arms every stored reminder whose start is still ahead and returns how many remain.
     * Checked exceptions from the JSON calls are rethrown through sneakyThrow.
     */
    public static int rescheduleAll(Context context) {
        try {
            int count;
            synchronized (NuvioState.LOCK) {
                long now = System.currentTimeMillis();
                JSONObject stored = NuvioState.readReminders(context);
                JSONObject upcoming = new JSONObject();
                Iterator<String> keys = stored.keys();
                for (String lesson : (List<String>) SequencesKt.toList(SequencesKt.asSequence(keys))) {
                    JSONObject reminder = stored.optJSONObject(lesson);
                    // Entries that are not JSON objects, or whose start is not after now, are
                    // dropped and get no alarm.
                    if (reminder != null && reminder.optLong("start") > now) {
                        upcoming.put(lesson, reminder);
                        schedule(context, lesson, reminder, now);
                    }
                }
                // Storage is rewritten only when at least one entry was dropped, since otherwise
                // upcoming holds the same lessons.
                if (upcoming.length() != stored.length()) {
                    NuvioState.writeReminders(context, upcoming);
                }
                count = upcoming.length();
            }
            return count;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Rebuilds the reminders of one scope from the given slots and tags each with that scope and
     * role. Lessons stored under other scopes are left untouched.
     */
    public static void replaceScope(Context context, String scope, JSONArray slots, String role) {
        try {
            synchronized (NuvioState.LOCK) {
                long now = System.currentTimeMillis();
                JSONObject stored = NuvioState.readReminders(context);
                LinkedHashMap<String, JSONObject> upcoming = new LinkedHashMap<>();
                // Indexes whose element is not a JSON object are skipped.
                int length = slots.length();
                IntRange range = RangesKt.until(0, length);
                ArrayList<JSONObject> entries = new ArrayList<>();
                Iterator iterator = range.iterator();
                while (iterator.hasNext()) {
                    JSONObject slot = slots.optJSONObject(((IntIterator) iterator).nextInt());
                    if (slot != null) {
                        entries.add(slot);
                    }
                }
                ArrayList<JSONObject> candidates = new ArrayList<>();
                for (JSONObject slot : entries) {
                    String id = slot.optString("id");
                    // A slot qualifies only with a well-formed id, an active status and a
                    // slot_start after now.
                    if (LESSON_ID.toPattern().matcher(id).matches() && ACTIVE_STATUSES.contains(slot.optString("status"))
                            && slot.optLong("slot_start") > now) {
                        candidates.add(slot);
                    }
                }
                Comparator<JSONObject> bySlotStart =
                        (first, second) -> Long.compare(first.optLong("slot_start"), second.optLong("slot_start"));
                // Only the 40 earliest lessons get reminders.
                for (JSONObject slot : (List<JSONObject>) CollectionsKt.take(CollectionsKt.sortedWith(candidates, bySlotStart), 40)) {
                    String id = slot.optString("id");
                    JSONObject reminder = new JSONObject().put("scope", scope).put("role", role)
                            .put("start", slot.optLong("slot_start")).put("kind", slot.optString("kind"));
                    // Text fields are cut to 60 characters, and the student's first name to 40. A
                    // teacher or student field that is missing or JSON null becomes "".
                    reminder.put("subject", StringsKt.take(slot.optString("subject_name"), 60));
                    String teacher;
                    if (slot.isNull("teacher_name")) {
                        teacher = "";
                    } else {
                        teacher = StringsKt.take(slot.optString("teacher_name"), 60);
                    }
                    reminder.put("teacher", teacher);
                    String student;
                    if (slot.isNull("student_first_name")) {
                        student = "";
                    } else {
                        student = StringsKt.take(slot.optString("student_first_name"), 40);
                    }
                    reminder.put("student", student);
                    // If two slots share an id, the later one in sorted order replaces the earlier
                    // one in the map.
                    upcoming.put(id, reminder);
                }
                JSONObject merged = new JSONObject();
                Iterator<String> keys = stored.keys();
                for (String lesson : (List<String>) SequencesKt.toList(SequencesKt.asSequence(keys))) {
                    JSONObject previous = stored.optJSONObject(lesson);
                    if (previous != null) {
                        if (!Intrinsics.areEqual(previous.optString("scope"), scope)) {
                            // Reminders of other scopes are copied over as they are. Same-scope
                            // reminders are not copied here; only those still in upcoming are
                            // added back below.
                            merged.put(lesson, previous);
                        } else {
                            // Lessons of this scope that are gone or moved lose their alarms.
                            JSONObject current = upcoming.get(lesson);
                            if (current == null || current.optLong("start") != previous.optLong("start")) {
                                cancel(context, lesson);
                            }
                        }
                    }
                }
                for (Map.Entry<String, JSONObject> entry : upcoming.entrySet()) {
                    String lesson = entry.getKey();
                    JSONObject reminder = entry.getValue();
                    merged.put(lesson, reminder);
                    JSONObject previous = stored.optJSONObject(lesson);
                    // "fired" is carried over only when the start time is unchanged, so a moved
                    // lesson starts with no fired record.
                    if (previous != null && previous.optLong("start") == reminder.optLong("start") && previous.has("fired")) {
                        reminder.put("fired", previous.optInt("fired"));
                    }
                    // Alarms are armed for new lessons, moved lessons and lessons that were stored
                    // under another scope. An unchanged lesson keeps the alarms it already has.
                    if (previous == null || previous.optLong("start") != reminder.optLong("start")
                            || !Intrinsics.areEqual(previous.optString("scope"), scope)) {
                        schedule(context, lesson, reminder, now);
                    }
                }
                NuvioState.writeReminders(context, merged);
                LinkedHashSet<String> scopes = NuvioState.readScopes(context);
                // The scope is added to the stored scope list, which is only written when the
                // scope was not already present.
                if (scopes.add(scope)) {
                    NuvioState.writeScopes(context, scopes);
                }
                Log.i("NuvioNotify", "reminders: " + upcoming.size() + " upcoming "
                        + (scope.length() == 0 ? "lessons" : "lessons of a child") + ", " + merged.length() + " in all");
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /** Rethrows a checked exception without wrapping it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets a checked Throwable leave a method that declares none. The
        // method never returns normally.
        throw (T) thrown;
    }
}
