/*
 * Support menu with five buttons, each opening its own report or feedback activity. No data is
 * passed, and nothing is expected back.
 */
package com.quaritix.appcharge;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class SupportFragment extends Fragment {


    /**
     * Each button's id in activity_support is looked up by hand, so a missing id in the layout
     * would fail when the view is created.
     */
    Button referral, app, recharge, feedback, other;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.activity_support, container, false);
        referral = (Button) view.findViewById(R.id.referrel);
        referral.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Started from the hosting activity; nothing is passed in the Intent.
                Intent in=new Intent(getActivity(), ReportRefer.class);
                startActivity(in);
            }
        });
        app = (Button)view.findViewById(R.id.no_app);
        app.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent in=new Intent(getActivity(), ReportApp.class);
                startActivity(in);
            }
        });
        recharge = (Button) view.findViewById(R.id.no_recharge);
        recharge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent in=new Intent(getActivity(), ReportRecharge.class);
                startActivity(in);
            }
        });
        other = (Button) view.findViewById(R.id.other);
        other.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent in=new Intent(getActivity(), ReportOther.class);
                startActivity(in);
            }
        });
        feedback = (Button)view.findViewById(R.id.feedback);
        feedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent in=new Intent(getActivity(), Feedback.class);
                startActivity(in);
            }
        });
        return view;
    }
}
