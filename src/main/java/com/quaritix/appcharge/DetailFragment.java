/*
 * Inflates the wallet's operator row and restores the last saved operator name and code from
 * default shared preferences into static fields. A tap on the row opens WalletFragment's drawer,
 * where the choice is made.
 */
package com.quaritix.appcharge;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The wallet's operator selector. WalletFragment sets opcode and selectOperator's text when an
 * operator is picked in its drawer and saves both as "operator" and "opcode"; they are read back
 * here, so a choice lasts.
 */
public class DetailFragment extends Fragment {

    /**
     * Static, so WalletFragment can change the choice without a reference to this fragment; it is
     * 0 until an operator has ever been saved.
     */
    static int opcode;
    static TextView selectOperator;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.detail, container, false);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        opcode = sharedPreferences.getInt("opcode", 0);
        // Overwritten by every new view, so the static always points at the most recently created
        // row.
        selectOperator = (TextView) view.findViewById(R.id.select_operator);
        // With no saved operator the row shows the select_operator prompt instead of a name.
        selectOperator.setText(sharedPreferences.getString("operator", getString(R.string.select_operator)));
        selectOperator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WalletFragment.openDrawer();
            }
        });
        return view;
    }
}
