/*
 * Loads rows of the Parse class "ads" that have an adid above zero, sorted by "order", and shows
 * them as a one-column list of OfferModal items. A swipe repeats the same query. Both query
 * callbacks clear and refill the shared offerModals list through setListData, then give that list
 * to a new RecyclerViewOfferAdapter. The first load also reads a push payload from the fragment
 * arguments. If that payload's adid matches a loaded row, it opens OfferDetail at that row and
 * passes the whole list along with the index.
 */
package com.quaritix.appcharge;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Offer extends Fragment {

    RecyclerView recyclerView;
    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * The same list instance is refilled on every load and handed to each new adapter, so it is
     * cleared before rows are appended.
     */
    ArrayList<OfferModal> offerModals = new ArrayList<>();
    /**
     * Kept from getArguments() so the first query's callback can read it later; it is null when
     * the fragment was created without arguments.
     */
    Bundle bundle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.activity_offer, container, false);

        bundle = getArguments();
        //Initializing Views
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler);
        // A span count of 1 makes the grid a single vertical column.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(),1));

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The old adapter still holds this same list, so it is detached before the clear
                // to keep it from drawing from a list that is emptying.
                recyclerView.setAdapter(null);
                offerModals.clear();
                //refresh code
                ParseQuery<ParseObject> query = ParseQuery.getQuery("ads");
                query.orderByAscending("order");
                // Rows whose adid is zero or negative never reach the list.
                query.whereGreaterThan("adid", 0);
                query.findInBackground(new FindCallback<ParseObject>() {
                    public void done(List<ParseObject> ads, ParseException e) {
                        if (e == null) {
                            for (int i = 0; i < ads.size(); i++) {
                                ParseObject c = ads.get(i);
                                setListData(c.getInt("adid"), c.getString("name"), c.getString("description"), c.getInt("recharge"), c.getString("adlink"), c.getString("descriptionapp"), c.getBoolean("winner"), c.getString("pname"));
                            }
                            // The list is filled even after the fragment is detached, but
                            // getActivity() would be null then, so the adapter is only built while
                            // the fragment is added.
                            if (isAdded()) {
                                RecyclerViewOfferAdapter adapter = new RecyclerViewOfferAdapter(getActivity(), offerModals);
                                recyclerView.setAdapter(adapter);
                            }
                            // The spinner is stopped on both the success and the error branch. A
                            // swipe refresh never reopens the detail screen from the arguments.
                            swipeRefreshLayout.setRefreshing(false);
                        } else {
                            swipeRefreshLayout.setRefreshing(false);
                            if (isAdded()) {
                                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });

            }
        });

        // The first load is not started by a swipe, so the spinner is turned on by hand until one
        // of the callback branches stops it.
        swipeRefreshLayout.setRefreshing(true);

//       Parse Code
        ParseQuery<ParseObject> query = ParseQuery.getQuery("ads");
        query.orderByAscending("order");
        query.whereGreaterThan("adid", 0);
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> ads, ParseException e) {
                if (e == null) {
                    // Clearing here makes the result replace any rows already present rather than
                    // add to them.
                    offerModals.clear();
                    for (int i = 0; i < ads.size(); i++) {
                        ParseObject c = ads.get(i);
                        setListData(c.getInt("adid"), c.getString("name"), c.getString("description"), c.getInt("recharge"), c.getString("adlink"), c.getString("descriptionapp"), c.getBoolean("winner"), c.getString("pname"));
                    }
                    if (isAdded()) {
                        RecyclerViewOfferAdapter adapter = new RecyclerViewOfferAdapter(getActivity(), offerModals);
                        recyclerView.setAdapter(adapter);
                        // Only the first load reacts to the arguments. A malformed payload, or one
                        // with no "adid", throws JSONException, which is logged, and no detail
                        // screen opens.
                        if (bundle != null) {
                            try {
                                JSONObject extras = new JSONObject(bundle.getString("com.parse.Data"));
                                // size() serves as the "not found" value, since any real index is
                                // smaller. With 3 rows and no match, position stays 3 and nothing
                                // opens.
                                int position = offerModals.size();
                                for (int j = 0; j < offerModals.size(); j++) {
                                    // The payload adid is compared with each row's oid, and the
                                    // first match wins. For example, rows with oids 4, 7, 9 and an
                                    // adid of 7 give position 1.
                                    if (extras.getInt("adid") == offerModals.get(j).getOid()) {
                                        position = j;
                                        break;
                                    }
                                }
                                if (position != offerModals.size()) {
                                    Bundle bundleSend = new Bundle();
                                    // The whole list is sent so that OfferDetail can index it.
                                    // This works because OfferModal is Serializable.
                                    bundleSend.putSerializable("value", offerModals);
                                    bundleSend.putInt("position", position);
                                    Intent intent = new Intent(getActivity(), OfferDetail.class);
                                    intent.putExtras(bundleSend);
                                    startActivity(intent);
                                }
                            } catch (JSONException je) {
                                je.printStackTrace();
                            }
                        }
                    }
                    swipeRefreshLayout.setRefreshing(false);
                } else {
                    swipeRefreshLayout.setRefreshing(false);
                    if (isAdded()) {
                        Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
        return rootView;
    }

    /**
     * Builds one OfferModal from a single Parse row, with oid taken from "adid" and earn from
     * "recharge", and appends it, so the list keeps the query's "order" sort.
     */
    public void setListData(final int oid, final String name, final String description, final int earn, final String link, String descriptionApp, boolean winner, String pname) {
        final OfferModal offerModal = new OfferModal();
        offerModal.setOid(oid);
        offerModal.setName(name);
        offerModal.setDescription(description);
        offerModal.setEarn(earn);
        offerModal.setLink(link);
        offerModal.setDescriptionApp(descriptionApp);
        offerModal.setWinner(winner);
        offerModal.setPname(pname);
        offerModals.add(offerModal);
    }
}
