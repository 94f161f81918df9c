/*
 * A ContentProvider registered under the calendar authority that answers queries from the static
 * rows list. query throws SecurityException to callers without READ_CALENDAR, keeps the rows that
 * satisfy every term of the selection, sorts them by the first word of the sort order, and returns
 * only the projected columns in a MatrixCursor. install must come before add, because it clears
 * rows. rows is static, so every test in the run shares it between install calls.
 */
package hdn.android.countdown;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;

/** Stands in for the device's calendar provider: its events table, READ_CALENDAR enforced, "col > n and col < n" selections, order by one column. */
public class DeviceCalendar extends ContentProvider {
    /**
     * Each row maps column names to values; dtstart and dtend are Long, so the selection and the
     * sort can cast them.
     */
    static final List<Map<String, Object>> rows = new ArrayList<>();

    /** Registers the provider for the device calendar's authority, with no rows yet. */
    static void install() {
        ProviderInfo info = new ProviderInfo();
        info.authority = "com.android.calendar";
        Robolectric.buildContentProvider(DeviceCalendar.class).create(info);
        rows.clear();
    }

    /**
     * Adds an event of calendar 1 in UTC that lasts one hour (3600000 ms) from start; a null rrule
     * makes it a single event.
     */
    static void add(String title, long start, String rrule) {
        Map<String, Object> row = new HashMap<>();
        row.put("calendar_id", 1);
        row.put("title", title);
        row.put("eventTimezone", "UTC");
        row.put("dtstart", start);
        row.put("dtend", start + 3600000L);
        row.put("rrule", rrule);
        rows.add(row);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // Checked on every query, so a screen that reads before the permission is granted gets the
        // exception.
        if (getContext().checkCallingOrSelfPermission(Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Permission Denial: reading calendar requires READ_CALENDAR");
        }
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            boolean match = true;
            // Terms are split on " and " and all must hold: "dtstart > 1000 and dtstart < 5000"
            // gives two terms of column, operator and number. Any operator other than ">" is
            // treated as "<". The selection must not be null.
            for (String term : selection.split(" and ")) {
                String[] t = term.trim().split(" ");
                // The column's value must be a Long; calendar_id is stored as an Integer, so it
                // can't appear in a selection.
                long v = (Long) row.get(t[0]), n = Long.parseLong(t[2]);
                match &= t[1].equals(">") ? v > n : v < n;
            }
            if (match) {
                found.add(row);
            }
        }
        // Only the first word is used, so "dtstart ASC" sorts by dtstart, and the sort always runs
        // ascending.
        String key = sortOrder.split(" ")[0];
        found.sort((a, b) -> Long.compare((Long) a.get(key), (Long) b.get(key)));
        // A projected column that a row lacks gives null in that cell.
        MatrixCursor cursor = new MatrixCursor(projection);
        for (Map<String, Object> row : found) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                values[i] = row.get(projection[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    /**
     * onCreate reports success so the provider counts as started; the write methods change
     * nothing.
     */
    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
