package hdn.android.countdown.util;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.Arrays;

/**
 * Wraps the support FileProvider so query results always include a "_data" column, copying every
 * row into a MatrixCursor. The added column is left null in each row, because only the original
 * columns are filled.
 */
public class FileProvider extends android.support.v4.content.FileProvider {
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        Cursor cursor = super.query(uri, projection, selection, selectionArgs, sortOrder);
        String[] originalCols = cursor.getColumnNames();
        String[] cols = ensureDataColumn(originalCols);

        MatrixCursor ret = new MatrixCursor(cols, cursor.getCount());
        // Rewinds before the loop so that every row is copied.
        cursor.moveToPosition(-1);

        while (cursor.moveToNext()) {
            MatrixCursor.RowBuilder builder = ret.newRow();

            for (int i = 0; i < originalCols.length; i++) {
                // Reads every value with getString, so all copied values become strings.
                builder.add(cursor.getString(i));
            }
        }
        cursor.close();

        return (ret);
    }

    private String[] ensureDataColumn(String[] cols) {
        for (String col : cols) {
            if ("_data".equals(col)) {
                return (cols);
            }
        }

        // "_data" is appended last so that the original column indices stay the same in the new
        // cursor.
        String[] result = Arrays.copyOf(cols, cols.length + 1);
        result[cols.length] = "_data";

        return (result);
    }
}
