/*
 * Stores notification state as JSON text in the private "nuvio_notify" preferences. It keeps
 * reminders by lesson id, the list of known scopes, quiet settings with the time they were saved,
 * and the ids of posted notifications. Reads fall back to an empty object or set when the value is
 * missing or unparsable, except readQuiet, which returns null. Callers must hold LOCK around a
 * read-modify-write of the reminders. Reminders are written with commit, while scopes, quiet
 * settings and posted ids use apply.
 */
package in.evvivia.nuvioive;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NuvioState {

    /** Guards the stored reminders. */
    public static final Object LOCK = new Object();

    public static void clear(Context ctx) {
        // Removes every key in the file, including reminders, scopes, quiet settings and posted
        // ids.
        ctx.getApplicationContext().getSharedPreferences("nuvio_notify", Context.MODE_PRIVATE).edit().clear().commit();
    }

    public static JSONObject readReminders(Context ctx) {
        try {
            Context applicationContext = ctx.getApplicationContext();
            String str = "{}";
            SharedPreferences sharedPreferences = applicationContext.getSharedPreferences("nuvio_notify", Context.MODE_PRIVATE);
            String stored = sharedPreferences.getString("reminders", "{}");
            if (stored != null) {
                str = stored;
            }
            return new JSONObject(str);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    public static void writeScopes(Context ctx, LinkedHashSet<String> scopes) {
        SharedPreferences sharedPreferences = ctx.getApplicationContext().getSharedPreferences("nuvio_notify", Context.MODE_PRIVATE);
        sharedPreferences.edit().putString("scopes", new JSONArray(CollectionsKt.toList(scopes)).toString()).apply();
    }

    public static void writeReminders(Context ctx, JSONObject reminders) {
        SharedPreferences sharedPreferences = ctx.getApplicationContext().getSharedPreferences("nuvio_notify", Context.MODE_PRIVATE);
        sharedPreferences.edit().putString("reminders", reminders.toString()).commit();
    }

    public static void writeQuiet(Context ctx, JSONObject settings) {
        SharedPreferences sharedPreferences = ctx.getApplicationContext().getSharedPreferences("nuvio_notify", Context.MODE_PRIVATE);
        // quiet_at records when the settings were saved, in milliseconds since the epoch.
        sharedPreferences.edit().putString("quiet", settings.toString()).putLong("quiet_at", System.currentTimeMillis()).apply();
    }

    public static void writePosted(Context ctx, LinkedHashSet<String> ids) {
        // Only the 500 most recently added ids are kept in insertion order. With 502 ids, the
        // first 2 are dropped.
        List kept = CollectionsKt.takeLast(CollectionsKt.toList(ids), 500);
        SharedPreferences sharedPreferences = ctx.getApplicationContext().getSharedPreferences("nuvio_notify", Context.MODE_PRIVATE);
        sharedPreferences.edit().putString("posted", new JSONArray(kept).toString()).apply();
    }

    public static JSONObject readQuiet(Context ctx) {
        String stored = ctx.getApplicationContext().getSharedPreferences("nuvio_notify", Context.MODE_PRIVATE).getString("quiet", null);
        if (stored == null) {
            return null;
        }
        try {
            return new JSONObject(stored);
        } catch (Exception e) {
            return null;
        }
    }

    public static LinkedHashSet<String> readScopes(Context ctx) {
        JSONArray array;
        try {
            Context applicationContext = ctx.getApplicationContext();
            String str = "[]";
            SharedPreferences sharedPreferences = applicationContext.getSharedPreferences("nuvio_notify", Context.MODE_PRIVATE);
            String stored = sharedPreferences.getString("scopes", "[]");
            if (stored != null) {
                str = stored;
            }
            array = new JSONArray(str);
        } catch (Exception e) {
            array = new JSONArray();
        }
        IntRange range = RangesKt.until(0, array.length());
        ArrayList<String> scopes = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(range, 10));
        Iterator iterator = range.iterator();
        while (iterator.hasNext()) {
            scopes.add(array.optString(((IntIterator) iterator).nextInt()));
        }
        // Duplicates collapse, and the first occurrence keeps its place.
        return new LinkedHashSet<>(scopes);
    }

    public static LinkedHashSet<String> readPosted(Context ctx) {
        LinkedHashSet<String> posted = new LinkedHashSet<>();
        JSONArray array;
        try {
            Context applicationContext = ctx.getApplicationContext();
            String str = "[]";
            SharedPreferences sharedPreferences = applicationContext.getSharedPreferences("nuvio_notify", Context.MODE_PRIVATE);
            String stored = sharedPreferences.getString("posted", "[]");
            if (stored != null) {
                str = stored;
            }
            array = new JSONArray(str);
        } catch (Exception e) {
            array = new JSONArray();
        }
        int length = array.length();
        for (int i = 0; i < length; i++) {
            String id = array.optString(i);
            // Empty strings are skipped and never added to the set.
            if (id.length() <= 0) {
                id = null;
            }
            if (id != null) {
                posted.add(id);
            }
        }
        return posted;
    }
}
