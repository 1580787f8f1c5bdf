/*
 * Shows the rows of the progress table as a one-column RecyclerView. Both onCreateView and
 * onResume open an SQLiteHelper and walk the cursor from displayProgress. They turn each row into
 * a ProgressModal through setListData, then close the cursor and helper before handing the list to
 * a new RecyclerViewProgressAdapter. Because onResume runs after onCreateView, the list on screen
 * is the one rebuilt in onResume, so rows changed while the fragment was hidden appear when it
 * returns.
 */
package com.quaritix.appcharge;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class ProgressFragment extends Fragment {

    Cursor cursor;
    RecyclerView recyclerView;
    SQLiteHelper dbHelper;
    RecyclerViewProgressAdapter adapter;
    /**
     * Filled by setListData; onResume replaces it with a fresh list so rows already added in
     * onCreateView are not appended a second time.
     */
    ArrayList<ProgressModal> list  = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_progress, container, false);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler);

        dbHelper = new SQLiteHelper(getActivity());
        cursor = dbHelper.displayProgress();
        getActivity().startManagingCursor(cursor);

        // An empty table skips the loop and leaves the list empty, so the adapter gets zero items.
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                // These column names must match the progress table created in SQLiteHelper;
                // getColumnIndexOrThrow throws IllegalArgumentException if one is missing.
                int adid = cursor.getInt(cursor.getColumnIndexOrThrow("adid"));
                String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                String description = cursor.getString(cursor.getColumnIndexOrThrow("description"));
                String pname = cursor.getString(cursor.getColumnIndexOrThrow("package"));
                int finish = cursor.getInt(cursor.getColumnIndexOrThrow("finish"));
                int amount = cursor.getInt(cursor.getColumnIndexOrThrow("amount"));
                // Note the argument order: amount is passed before finish, matching setListData's
                // parameters.
                setListData(adid, name, description, pname, amount, finish);
            }
        }

        // The activity stops managing the cursor before it is closed here, so it never tries to
        // requery or close a cursor this method has already closed.
        getActivity().stopManagingCursor(cursor);
        cursor.close();
        dbHelper.close();

        adapter = new RecyclerViewProgressAdapter(getActivity(), list);
        // A grid with a span count of 1 lays the items out as a single vertical column.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 1));
        recyclerView.setAdapter(adapter);

        return rootView;
    }

    public void setListData(int adid, String name, String description, String pname, int amount, int finish) {
        ProgressModal progressModal = new ProgressModal();
        progressModal.setAdid(adid);
        progressModal.setName(name);
        progressModal.setDescription(description);
        progressModal.setPname(pname);
        progressModal.setAmount(amount);
        progressModal.setFinish(finish);
        list.add(progressModal);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        list = new ArrayList<>();
        // The old adapter is detached first, so the view no longer holds the list it was bound to
        // before the new adapter is set.
        recyclerView.setAdapter(null);
        dbHelper = new SQLiteHelper(getActivity());
        cursor = dbHelper.displayProgress();
        getActivity().startManagingCursor(cursor);

        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                int adid = cursor.getInt(cursor.getColumnIndexOrThrow("adid"));
                String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                String description = cursor.getString(cursor.getColumnIndexOrThrow("description"));
                String pname = cursor.getString(cursor.getColumnIndexOrThrow("package"));
                int finish = cursor.getInt(cursor.getColumnIndexOrThrow("finish"));
                int amount = cursor.getInt(cursor.getColumnIndexOrThrow("amount"));
                setListData(adid, name, description, pname, amount, finish);
            }
        }

        getActivity().stopManagingCursor(cursor);
        cursor.close();
        dbHelper.close();

        adapter = new RecyclerViewProgressAdapter(getActivity(), list);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 1));
        recyclerView.setAdapter(adapter);
    }
}
