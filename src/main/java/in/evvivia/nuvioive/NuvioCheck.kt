package `in`.evvivia.nuvioive

import android.content.Context
import android.util.Log

import androidx.core.app.NotificationManagerCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit

import org.json.JSONArray
import org.json.JSONObject

/**
 * The background check: read the account's alert list from the server, post the unread ones
 * not posted before, and keep the class reminders in step. The set of alerts already posted is
 * kept, so an alert is posted once.
 */
object NuvioCheck {
    val lock = Any()

    /**
     * Alerts of these kinds are still added to the posted set, so they are never shown from the
     * server list later either.
     */
    internal val reminderKinds = setOf("class_reminder_24h", "class_reminder_1h")

    /** Every check needs a network connection. */
    val constraints = Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build()

    /** The server origin must be a bare https origin. */
    @JvmStatic
    fun isAllowedOrigin(origin: String): Boolean {
        // A string that does not parse as a URL, or names an unknown protocol, gives false rather
        // than an exception.
        return try {
            val u = URL(origin)
            // No path, query or user info; https only.
            (u.path.isEmpty() || u.path == "/") && u.query == null && u.userInfo == null &&
                u.protocol == "https"
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Ask for a check right now, under its own name so the periodic check keeps its schedule.
     * While one is still pending, a second request is ignored.
     */
    @JvmStatic
    fun scheduleCheckNow(context: Context, why: String) {
        // With KEEP, a second request made while the first is pending is dropped, and its why with
        // it.
        val req = OneTimeWorkRequestBuilder<NuvioCheckWorker>()
            .setConstraints(constraints)
            .setInputData(workDataOf("why" to why))
            .build()
        WorkManager.getInstance(context).enqueueUniqueWork(
            "nuvio-check-now", ExistingWorkPolicy.KEEP, req,
        )
    }

    /** Post only the unread alerts we have not posted before. Returns how many were shown. */
    internal fun deliver(context: Context, list: JSONArray): Int {
        var posted = 0
        // Nothing to do without a signed-in account.
        synchronized(NuvioState.LOCK) {
            NuvioSession.getAccount(context) ?: return posted
            val all = ArrayList<JSONObject>()
            for (i in 0 until list.length()) {
                // Entries that are not JSON objects are skipped.
                all.add(list.optJSONObject(i) ?: continue)
            }
            // Alerts without an id are dropped. Oldest first, so the five shown are the oldest new
            // ones; a missing created_at reads as 0 and sorts first.
            val items = all.filter { !it.optString("id").isNullOrEmpty() }
                .sortedBy { it.optLong("created_at") }
            val postedIds = NuvioState.readPosted(context)
            val prefs = context.applicationContext
                .getSharedPreferences("nuvio_notify", Context.MODE_PRIVATE)
            // The flag defaults to true, so a preference file without it counts as a first check.
            if (prefs.getBoolean("seed", true)) {
                // The first check after sign-in records what is already there and shows none.
                for (item in items) postedIds.add(item.optString("id"))
                NuvioState.writePosted(context, postedIds)
                prefs.edit().putBoolean("seed", false).apply()
                Log.i("NuvioNotify", "first check after sign-in: ${items.size} already there, none shown")
                return posted
            }
            val fresh = ArrayList<JSONObject>()
            for (item in items) {
                val id = item.optString("id")
                // isNull is true both for a JSON null and for a missing read_at.
                if (!item.isNull("read_at")) {
                    // Read somewhere: take down the notification if we posted it.
                    if (postedIds.contains(id)) {
                        // The cancel only hits if this id matches the one derived from the same
                        // "n:<id>" key when the alert was posted.
                        val key = "n:$id"
                        // Notification id from the key's hash, Int.MIN_VALUE mapped to 0.
                        val notificationId = key.hashCode().let { if (it == Int.MIN_VALUE) 0 else it }
                        NotificationManagerCompat.from(context).cancel(null, notificationId)
                    }
                    continue
                }
                // New to the set; class reminder kinds are not posted from this list.
                if (postedIds.add(id) && item.optString("kind") !in reminderKinds) fresh.add(item)
            }
            // One quiet-hours decision covers the whole batch and the summary.
            val quiet = NuvioNotify.inQuietHours(context, System.currentTimeMillis())
            // Every fresh id is already in the set, so alerts beyond five are never posted one by
            // one. With 8 fresh, 5 are posted and the summary says "3 more notifications".
            for (item in fresh.take(5)) {
                val shown = NuvioNotify.show(
                    context, NuvioNotify.Item(
                        "n:${item.optString("id")}",
                        item.optString("title").ifBlank { "NuViOIVE" },
                        item.optString("body"),
                        NuvioNotify.channelFor(item.optString("kind")),
                        if (item.isNull("target")) null else item.optString("target"),
                        item.optLong("created_at").takeIf { it > 0 }
                            ?: System.currentTimeMillis(),
                    ), quiet)
                // Only notifications actually shown are counted; the summary counts as one.
                if (shown) posted++
            }
            val extra = fresh.size - 5
            if (extra > 0) {
                // Beyond five, one summary says how many more there are.
                if (NuvioNotify.show(context, NuvioNotify.Item(
                        "summary",
                        if (extra == 1) "1 more notification" else "$extra more notifications",
                        "Open NuViOIVE to see them all.",
                        "account_v2",
                        "notifications",
                    ), quiet)) posted++
            }
            // Saved even when nothing was shown, so read and reminder ids stay recorded.
            NuvioState.writePosted(context, postedIds)
            return posted
        }
    }

    /** GET a path and read the reply; all of the connection hardening, once. */
    private fun fetchJson(account: NuvioAccount, path: String): String {
        // The origin is checked before the bearer token is attached to any request.
        if (!isAllowedOrigin(account.origin)) throw IOException("origin not allowed")
        val url = URL(account.origin.trimEnd('/') + path)
        val conn = url.openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "GET"
            conn.connectTimeout = 15_000
            conn.readTimeout = 30_000
            // Redirects are not followed, so the token goes to this origin only; a 3xx ends as an
            // HttpError.
            conn.instanceFollowRedirects = false
            conn.useCaches = false
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("Authorization", "Bearer ${account.token}")
            val status = conn.responseCode
            // A 401 means the server ended this session.
            if (status == 401) throw SignedOut()
            if (status !in 200..299) throw HttpError(status)
            return conn.inputStream.use { input ->
                val out = ByteArrayOutputStream()
                val buf = ByteArray(16 * 1024)
                var total = 0
                while (true) {
                    val read = input.read(buf)
                    if (read < 0) break
                    total += read
                    // The cap is checked before writing, so a reply over 2 MiB (2,097,152 bytes)
                    // fails instead of filling memory.
                    if (total > 2 * 1024 * 1024) throw IOException("reply too large")
                    out.write(buf, 0, read)
                }
                out.toString("UTF-8")
            }
        } finally {
            // Runs on every path, including the SignedOut and HttpError throws.
            conn.disconnect()
        }
    }

    /** A child's lesson scope; group 1 is the child's id. */
    internal val childScopePattern = Regex("child:([0-9a-f-]{36})")

    /** Refresh the class reminders of every lesson scope, at most once an hour. */
    private fun syncLessonReminders(context: Context, account: NuvioAccount) {
        val memory = context.applicationContext
            .getSharedPreferences("nuvio_notify", Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        // The stamp is written even when some scopes failed, so a failed timetable waits an hour
        // before it is retried.
        if (now - memory.getLong("lessons_at", 0L) < 60L * 60_000L) return
        val scopes = NuvioState.readScopes(context)
        // The empty scope is the account's own timetable.
        if (account.role == "student" || account.role == "teacher") scopes.add("")
        for (scope in scopes) {
            val path = if (scope.isEmpty()) "/api/v1/lessons"
                else {
                    // A scope that is not a child scope is skipped.
                    val child = childScopePattern.matchEntire(scope)?.groupValues?.get(1) ?: continue
                    "/api/v1/children/$child/lessons"
                }
            try {
                NuvioReminders.replaceScope(context, scope, JSONArray(fetchJson(account, path)), account.role)
            } catch (e: HttpError) {
                // 404 or 403: the scope is gone or no longer ours, so drop its reminders.
                if (e.statusCode == 404 || e.statusCode == 403) {
                    synchronized(NuvioState.LOCK) {
                        NuvioReminders.replaceScope(context, scope, JSONArray(), "")
                        // Read again under the lock, because the set may have changed since the
                        // loop began.
                        val scopes = NuvioState.readScopes(context)
                        if (scopes.remove(scope)) NuvioState.writeScopes(context, scopes)
                    }
                }
            } catch (e: SignedOut) {
                // Rethrown so runCheck signs out instead of treating it as one failed timetable.
                throw e
            } catch (e: Exception) {
                // One timetable failing must not stop the others from refreshing.
            }
        }
        memory.edit().putLong("lessons_at", now).apply()
    }

    /** The quiet-hours settings, fetched when six hours old or not stored yet. */
    private fun syncQuietHours(context: Context, account: NuvioAccount) {
        val now = System.currentTimeMillis()
        val memory = context.applicationContext
            .getSharedPreferences("nuvio_notify", Context.MODE_PRIVATE)
        // Skipped only when the stamp is under six hours old and settings are stored.
        if (now - memory.getLong("quiet_at", 0L) < 6L * 60 * 60_000
            && NuvioState.readQuiet(context) != null) return
        try {
            NuvioState.writeQuiet(context, JSONObject(fetchJson(account, "/api/v1/account/quiet-hours")))
        } catch (e: SignedOut) {
            throw e
        } catch (e: Exception) {
            // A failure here must not stop the check.
        }
    }

    /** One complete check: quiet hours, the alert list, then the lesson reminders. */
    @JvmStatic
    fun runCheck(context: Context, why: String) {
        val account = NuvioSession.getAccount(context)
        if (account == null) {
            // Signed out: nothing to check.
            WorkManager.getInstance(context).cancelUniqueWork("nuvio-check")
            WorkManager.getInstance(context).cancelUniqueWork("nuvio-check-now")
            return
        }
        try {
            NuvioNotify.createChannels(context)
            // Quiet-hours settings are read before the first notification can be posted.
            syncQuietHours(context, account)
            val list = JSONArray(fetchJson(account, "/api/v1/notifications"))
            val posted = deliver(context, list)
            // Runs after delivery, so a lesson fetch failure never holds back alerts. A SignedOut
            // here still ends the session.
            syncLessonReminders(context, account)
            Log.i("NuvioNotify", "check ($why): ${list.length()} on the server, $posted shown")
            // New alerts: let the open app refresh its list.
            if (posted > 0) NuvioNotify.callback?.invoke()
        } catch (e: SignedOut) {
            // The session is over: clear it, and stop checking with it.
            Log.i("NuvioNotify", "check ($why): the server ended this session; signed out on this phone")
            clearSession(context)
        } catch (e: Exception) {
            // Only the exception's class is logged, never the reply.
            Log.i("NuvioNotify", "check ($why) did not finish: ${e.javaClass.simpleName}")
        }
    }

    /** Start the periodic check, every 15 minutes; an already scheduled one is kept. */
    @JvmStatic
    fun schedulePeriodicCheck(context: Context) {
        // 15 minutes is the shortest period WorkManager allows.
        val req = PeriodicWorkRequestBuilder<NuvioCheckWorker>(15, TimeUnit.MINUTES)
            .setConstraints(constraints)
            .setInputData(workDataOf("why" to "periodic"))
            .build()
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            "nuvio-check", ExistingPeriodicWorkPolicy.KEEP, req,
        )
    }

    /** Sign out on this phone: stop the checks, drop reminders, session and state, clear notifications. */
    @JvmStatic
    fun clearSession(context: Context) {
        WorkManager.getInstance(context).cancelUniqueWork("nuvio-check")
        WorkManager.getInstance(context).cancelUniqueWork("nuvio-check-now")
        synchronized(NuvioState.LOCK) {
            NuvioReminders.cancelAllAlarms(context)
            // commit is synchronous, so the session is gone before the lock is released.
            NuvioSession.getPrefs(context)?.edit()?.clear()?.commit()
            NuvioState.clear(context)
        }
        NotificationManagerCompat.from(context).cancelAll()
    }

    /**
     * SignedOut is not an IOException, so the IOException-based paths never catch it by mistake.
     */
    class SignedOut : Exception()
    class HttpError(val statusCode: Int) : IOException("HTTP $statusCode")
}
