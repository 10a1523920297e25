package `in`.evvivia.nuvioive

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.text.format.DateFormat
import android.util.Log

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

import org.json.JSONObject

/**
 * Shows a class reminder when its alarm fires. The reminder's state and the account are read
 * fresh each time.
 */
class NuvioReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val id = intent.getStringExtra("lesson") ?: return
        // A missing extra reads as 0 minutes.
        val before = intent.getIntExtra("before", 0)
        val now = System.currentTimeMillis()
        val r: JSONObject
        synchronized(NuvioState.LOCK) {
            val all = NuvioState.readReminders(context)
            r = all.optJSONObject(id) ?: return
            // A reminder this close to the start or closer already fired.
            if (r.optInt("fired", Int.MAX_VALUE) <= before) return
            // Marked fired before the account and start checks, so a reminder skipped below is not
            // retried.
            r.put("fired", before)
            NuvioState.writeReminders(context, all)
        }
        val account = NuvioSession.getAccount(context) ?: return
        // A lesson that has already started needs no reminder.
        if (r.optLong("start") <= now) return
        // An unknown zone id gives GMT, not the device zone.
        val zone = if (account.timezone.isEmpty()) TimeZone.getDefault()
            else TimeZone.getTimeZone(account.timezone)
        val start = r.optLong("start")
        val what = if (r.optString("kind") == "demo") "demo" else "lesson"
        val subject = r.optString("subject").trim()
        val forChild = r.optString("scope").startsWith("child:")
        val child = r.optString("student")
        val teacher = r.optString("teacher")
        val time = SimpleDateFormat(
            if (DateFormat.is24HourFormat(context)) "HH:mm" else "h:mm a", Locale.getDefault(),
        ).apply { timeZone = zone }.format(start)
        // Rounded up to whole minutes: 61 seconds away reads as 2 minutes.
        val minutes = ((start - now + 59_999L) / 60_000L).toInt()
        val away = when {
            minutes <= 1 -> "starts in a minute"
            minutes < 55 -> "starts in $minutes minutes"
            // From 55 to 89 minutes the text reads "1 hour".
            minutes < 90 -> "starts in 1 hour"
            else -> {
                // The calendar day in the account's zone, never epoch-difference
                // arithmetic: across a clock change a day is 23 or 25 hours.
                fun ymd(ms: Long) = Calendar.getInstance(zone).apply { timeInMillis = ms }
                val a = ymd(now); val b = ymd(start)
                // Within one year the day gap is the difference of the days of the year; into the
                // next year, the days left in now's year come first, so 31 Dec to 1 Jan is 1.
                val dayGap = (b.get(Calendar.YEAR) - a.get(Calendar.YEAR)) * a.getActualMaximum(Calendar.DAY_OF_YEAR) +
                    b.get(Calendar.DAY_OF_YEAR) - a.get(Calendar.DAY_OF_YEAR)
                val which = when (dayGap) {
                    0 -> "today"
                    1 -> "tomorrow"
                    // The weekday is spelled out in the pattern itself.
                    else -> "on " + SimpleDateFormat("EEE d MMM", Locale.getDefault())
                        .apply { timeZone = zone }.format(start)
                }
                "$which at $time"
            }
        }
        // "Physics lesson starts in 1 hour": subject first, then what this is, then when.
        val name = listOf(subject, what).filter { it.isNotEmpty() }.joinToString(" ")
        // A reminder for a child names the child first, as in "Asha's lesson starts in 1 hour".
        val rest = if (forChild && child.isNotEmpty()) "$child's $name $away"
            else "${name.replaceFirstChar { it.uppercase() }} $away"
        // Who the class is with: the student for a teacher, otherwise the teacher.
        val who = when {
            r.optString("role") == "teacher" && child.isNotEmpty() -> "With $child"
            teacher.isNotEmpty() -> "With $teacher"
            else -> ""
        }
        val body = if (who.isEmpty()) "At $time." else "$who at $time."
        val quiet = NuvioNotify.inQuietHours(context, now)
        val shown = NuvioNotify.show(context, NuvioNotify.Item(
            "r:$id", rest, body,
            "classes_v2", "lesson/$id",
        ), quiet)
        Log.i("NuvioNotify", "class reminder (" + before + " min before): " +
            if (shown) "shown" else "notifications are off")
    }
}
