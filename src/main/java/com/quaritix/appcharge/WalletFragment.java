/*
 * Wallet screen that puts a DetailFragment into content_frame and keeps an operator picker in a
 * drawer on the end side. The drawer is locked closed and is opened only through the static
 * openDrawer. Picking a row writes the operator's name and code into DetailFragment's static
 * fields and into preferences as "operator" and "opcode".
 */
package com.quaritix.appcharge;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class WalletFragment extends Fragment {

    ListView dList;
    ArrayAdapter<String> adapter;
    View headerView;
    TextView header;
    String operatorName;
    int opcode;

    /**
     * Parallel lists: the name at index i goes with the code at the same index in operatorId.
     */
    List<String> operator = new ArrayList<String>();
    List<Integer> operatorId = new ArrayList<Integer>();

    /**
     * Static so openDrawer can reach it without an instance; it holds the drawer from the most
     * recently created view.
     */
    static DrawerLayout dLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.wallet, container, false);

        Fragment fragment = new DetailFragment();
        FragmentManager fragmentManager = getFragmentManager();
        // Replaces whatever is in content_frame each time this view is created.
        fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commit();

        setup();
        dLayout = (DrawerLayout) view.findViewById(R.id.drawer_layout);
        dList = (ListView) view.findViewById(R.id.left_drawer);
        // Locked closed so a swipe cannot open it; openDrawer still opens it from code.
        dLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        headerView = inflater.inflate(R.layout.listview_header, null);

        header = (TextView) headerView.findViewById(R.id.op);
        adapter = new ArrayAdapter<String>(getActivity(), R.layout.listview_item, operator);

        // The header takes list position 0, which shifts every operator row down by one.
        dList.addHeaderView(headerView);
        dList.setAdapter(adapter);
        dList.setSelector(R.color.list_background_pressed);
        dList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // position 0 is the header view, not an operator
                if (position < 1) {
                    return;
                }
                header.setText("Operator");
                // Offsets past the header: position 1 reads index 0, which is the first name and
                // the code 2.
                WalletFragment.this.opcode=operatorId.get(position-1);
                WalletFragment.this.operatorName=operator.get(position-1);
                DetailFragment.opcode=WalletFragment.this.opcode;
                DetailFragment.selectOperator.setText(WalletFragment.this.operatorName);
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // Stores the text just set on the view, which equals operatorName.
                editor.putString("operator", DetailFragment.selectOperator.getText().toString());
                editor.putInt("opcode", DetailFragment.opcode);
                editor.apply();
                dLayout.closeDrawers();
            }
        });
        return view;
    }
    public static void openDrawer() {
        // Opens the drawer on the end side; it needs onCreateView to have run first so dLayout is
        // set.
        dLayout.openDrawer(Gravity.END);
    }

    void setup(){
        operator.add("Airtel");
        operator.add("Vodafone");
        operator.add("BSNL Recharge/Validity RCV");
        operator.add("BSNL Special (STV)");
        operator.add("Reliance CDMA");
        operator.add("Reliance GSM");
        operator.add("Aircel");
        operator.add("MTNL Topup");
        operator.add("MTNL Recharge/Special");
        operator.add("!dea");
        operator.add("Tata Indicom");
        operator.add("Loop Mobile");
        operator.add("Tata Docomo");
        operator.add("Tata Docomo Special");
        operator.add("MTS");
        operator.add("Uninor");
        operator.add("Uninor special");
        operator.add("Videocon");
        operator.add("Videocon Special");

        // Order must match the names above exactly; the n-th code belongs to the n-th name.
        operatorId.add(2);
        operatorId.add(27);
        operatorId.add(3);
        operatorId.add(5);
        operatorId.add(14);
        operatorId.add(16);
        operatorId.add(1);
        operatorId.add(12);
        operatorId.add(8);
        operatorId.add(6);
        operatorId.add(19);
        operatorId.add(7);
        operatorId.add(18);
        operatorId.add(17);
        operatorId.add(13);
        operatorId.add(20);
        operatorId.add(21);
        operatorId.add(22);
        operatorId.add(23);
    }
}
