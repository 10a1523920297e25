// Stand-in for the phone's calendar provider (CalendarContract, authority com.android.calendar):
// a few fixed calendars plus the events and reminders inserted, all in memory.
package in.evvivia.nuvioive.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract.Calendars;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CalendarStub extends ContentProvider {
    // "col = n" or "col >= n"; the app's selections are these joined by AND.
    private static final Pattern TERM = Pattern.compile("\\s*(\\w+)\\s*(>=|=)\\s*(-?\\d+)\\s*");

    // Table (first path segment: calendars, events, reminders) -> rows, each holding its _id.
    private final Map<String, List<ContentValues>> tables = new HashMap<>();
    private long nextId = 100;

    @Override
    public boolean onCreate() {
        // Only the last two can take events; the writable non-primary one comes first, so a
        // picker that ignores isPrimary is caught.
        calendar(1, 0, Calendars.CAL_ACCESS_OWNER, 0, "Hidden");
        calendar(2, 1, Calendars.CAL_ACCESS_READ, 0, "Holidays in India");
        calendar(3, 1, Calendars.CAL_ACCESS_OWNER, 0, "Work");
        calendar(4, 1, Calendars.CAL_ACCESS_OWNER, 1, "Personal");
        return true;
    }

    private void calendar(long id, int visible, int access, int primary, String name) {
        ContentValues row = new ContentValues();
        row.put(Calendars._ID, id);
        row.put(Calendars.VISIBLE, visible);
        row.put(Calendars.CALENDAR_ACCESS_LEVEL, access);
        row.put(Calendars.IS_PRIMARY, primary);
        row.put(Calendars.CALENDAR_DISPLAY_NAME, name);
        rows(Calendars.CONTENT_URI).add(row);
    }

    private List<ContentValues> rows(Uri uri) {
        String table = uri.getPathSegments().isEmpty() ? "" : uri.getPathSegments().get(0);
        return tables.computeIfAbsent(table, t -> new ArrayList<>());
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        List<ContentValues> hits = new ArrayList<>();
        Predicate<ContentValues> match = matcher(uri, selection);
        for (ContentValues row : rows(uri)) if (match.test(row)) hits.add(row);
        if (projection == null) {
            Set<String> all = new LinkedHashSet<>();
            for (ContentValues row : hits) all.addAll(row.keySet());
            projection = all.toArray(new String[0]);
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        for (ContentValues row : hits) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) values[i] = row.get(projection[i]);
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        long id = nextId++;
        row.put("_id", id);
        rows(uri).add(row);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        int n = 0;
        Predicate<ContentValues> match = matcher(uri, selection);
        for (ContentValues row : rows(uri)) {
            if (match.test(row)) {
                row.putAll(values);
                n++;
            }
        }
        return n;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        List<ContentValues> table = rows(uri);
        int before = table.size();
        table.removeIf(matcher(uri, selection));
        return before - table.size();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Rows picked by a trailing id in the uri (events/7) and by a selection of "col = n" /
     * "col >= n" terms joined by AND; any other selection is ignored, so it matches every row.
     */
    private static Predicate<ContentValues> matcher(Uri uri, String selection) {
        Predicate<ContentValues> match = row -> true;
        if (uri.getPathSegments().size() > 1) {
            long id = ContentUris.parseId(uri);
            match = row -> Long.valueOf(id).equals(row.getAsLong("_id"));
        }
        if (selection == null || selection.isBlank()) return match;
        Predicate<ContentValues> where = row -> true;
        for (String term : selection.split("(?i)\\s+AND\\s+")) {
            Matcher m = TERM.matcher(term);
            if (!m.matches()) return match;
            String column = m.group(1);
            boolean atLeast = m.group(2).equals(">=");
            long n = Long.parseLong(m.group(3));
            where = where.and(row -> {
                Long v = row.getAsLong(column);
                return v != null && (atLeast ? v >= n : v == n);
            });
        }
        return match.and(where);
    }
}
