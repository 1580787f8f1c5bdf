/*
 * Shows one ProgressModal, picked by the "value" list and "position" index from the intent extras,
 * with a two-step indicator. If its pname is not installed, both steps show as pending. If it is
 * installed and finish is 0, the first step is done. Any other finish value marks both steps done.
 * The image is loaded by adid.
 */
package com.quaritix.appcharge;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ProgressDetail extends AppCompatActivity{
    Toolbar toolbar;
    /**
     * Filled from the extras only when they are present; otherwise the views keep their layout
     * defaults.
     */
    ArrayList<ProgressModal> progressModals;
    TextView description;
    TextView name;
    TextView price;
    TextView progressText;
    int position;
    ImageView small;
    ImageView progress1;
    ImageView progress2;

    SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.progress_detail);

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        name = (TextView)findViewById(R.id.name);
        description = (TextView)findViewById(R.id.description);
        price = (TextView)findViewById(R.id.price);
        progressText = (TextView)findViewById(R.id.progress_text);
        small = (ImageView)findViewById(R.id.imageSmall);
        progress1 = (ImageView)findViewById(R.id.progress_1);
        progress2 = (ImageView)findViewById(R.id.progress_2);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle extras = getIntent().getExtras();
        // A null list, a bad index or a missing field throws, and the exception is caught and
        // logged.
        try {
            if (extras != null) {
                progressModals = (ArrayList<ProgressModal>) extras.getSerializable("value");
                position = extras.getInt("position");
                getSupportActionBar().setTitle(progressModals.get(position).getName());
                name.setText(progressModals.get(position).getName());
                description.setText(progressModals.get(position).getDescription());
                price.setText("\u20B9 " + progressModals.get(position).getAmount());
                // For example, an installed package with finish 0 shows "Waiting for advertiser
                // confirmation", while finish 1 shows "Hurray! all done".
                if(appInstalledOrNot(progressModals.get(position).getPname())){
                    if(progressModals.get(position).getFinish()==0) {
                        progressText.setText("Waiting for advertiser confirmation. Please wait.");
                        progress1.setImageResource(R.drawable.progress_done);
                        progress2.setImageResource(R.drawable.progress);
                    }else {
                        progressText.setText("Hurray! all done. Enjoy your earnings.");
                        progress1.setImageResource(R.drawable.progress_done);
                        progress2.setImageResource(R.drawable.progress_done);
                    }
                }else{
                    progressText.setText("Please install the app first.");
                    progress1.setImageResource(R.drawable.progress);
                    progress2.setImageResource(R.drawable.progress);
                }
                // Unlike OfferDetail, which uses oid, this image is found by the row's adid.
                Picasso.with(ProgressDetail.this).load(HttpCon.PARSE+"small/" + progressModals.get(position).getAdid() + ".jpg").placeholder(R.drawable.small_icon).into(small);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * NameNotFoundException is the only signal that the package is absent.
     */
    private boolean appInstalledOrNot(String packageName) {
        PackageManager pm = getPackageManager();
        boolean appInstalled;
        try {
            // The returned PackageInfo is discarded; only whether the call throws matters.
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            appInstalled = true;
        }
        catch (PackageManager.NameNotFoundException e) {
            appInstalled = false;
        }
        return appInstalled;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the activity, and the item is still passed to super.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
