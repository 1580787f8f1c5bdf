/*
 * Reuses HistoryFragment's loading and clear button and only swaps the table, row text and
 * clearing call to the notification table.
 */
package com.quaritix.appcharge;

import android.database.Cursor;

/**
 * The messages that ParsePushReceiver stored in the notification table, title and text, and a
 * button that clears them.
 */
public class MessageFragment extends HistoryFragment {

    @Override
    Cursor rows(SQLiteHelper dbHelper) {
        return dbHelper.displayMessage();
    }

    @Override
    String row(Cursor cursor) {
        // Title and text on two lines, for example "News\nNew offers today".
        return cursor.getString(cursor.getColumnIndexOrThrow("title"))
                + "\n" + cursor.getString(cursor.getColumnIndexOrThrow("message"));
    }

    @Override
    void clear(SQLiteHelper dbHelper) {
        dbHelper.clearMessage();
    }
}
