/*
 * Lists rows from a local SQLite table as plain strings and reloads them on resume, when the page
 * becomes visible and after the clear button. rows, row and clear are the hooks a subclass
 * overrides to show another table with the same loading and clearing.
 */
package com.quaritix.appcharge;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The credits that ParsePushReceiver stored in the history table, a row each with name, amount and
 * date, and a button that clears them. MessageFragment shows the messages the same way.
 */
public class HistoryFragment extends Fragment {

    /**
     * Package-visible so the tests can read the shown rows.
     */
    ArrayAdapter<String> adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.history, container, false);
        adapter = new ArrayAdapter<String>(getActivity(), R.layout.listview_item);
        ((ListView) view.findViewById(R.id.list)).setAdapter(adapter);
        view.findViewById(R.id.clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The table is emptied first and then reloaded, so the list shows nothing
                // afterwards.
                clear(new SQLiteHelper(getActivity()));
                load();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        load();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Pushes that arrived while another screen was showing appear when this one is picked.
        if (isVisibleToUser && isResumed()) {
            load();
        }
    }

    /**
     * Opens a fresh helper, empties the adapter before adding so rows never pile up across
     * reloads, and closes both cursor and helper when done.
     */
    void load() {
        SQLiteHelper dbHelper = new SQLiteHelper(getActivity());
        Cursor cursor = rows(dbHelper);
        adapter.clear();
        while (cursor.moveToNext()) {
            adapter.add(row(cursor));
        }
        cursor.close();
        dbHelper.close();
    }

    Cursor rows(SQLiteHelper dbHelper) {
        return dbHelper.displayHistory();
    }

    String row(Cursor cursor) {
        // The "received" column holds the offer name; with name "Offer 51" and amount 10 the first
        // line reads "Offer 51  ₹ 10", and the date follows on the second line.
        return cursor.getString(cursor.getColumnIndexOrThrow("received"))
                + "  \u20B9 " + cursor.getInt(cursor.getColumnIndexOrThrow("amount"))
                + "\n" + cursor.getString(cursor.getColumnIndexOrThrow("lastmodified"));
    }

    void clear(SQLiteHelper dbHelper) {
        dbHelper.clearHistory();
    }
}
