/*
 * Shows one offer picked from a list of OfferModal by index, both taken from the intent extras
 * "value" and "position". It fills text views and loads two images with Picasso. Three share
 * buttons send a link built from HttpCon.PATH, "a/", the offer oid and the "referrerlnk"
 * preference. The install button opens an instruction dialog whose button launches the offer link
 * with two tracking parameters. For offers that are not winners, it first records a progress row
 * through SQLiteHelper. Facebook share results arrive through onActivityResult, which forwards
 * them to the CallbackManager registered with the ShareDialog.
 */
package com.quaritix.appcharge;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.squareup.picasso.Picasso;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class OfferDetail extends AppCompatActivity{

    Toolbar toolbar;
    /**
     * Both this and position are assigned from the extras at the end of onCreate, and every click
     * handler reads them when clicked.
     */
    ArrayList<OfferModal> offerModals;
    Button getApp;
    TextView description;
    TextView name;
    TextView price;
    TextView descriptionApp;
    TextView balance;
    TextView referOffer;
    int position;
    ShareDialog shareDialog;
    CallbackManager callbackManager;
    ImageButton facebook;
    ImageButton whatsapp;
    ImageButton share;
    ImageView large;
    ImageView small;
    SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.offer_detail);

        // The SDK is initialized before the CallbackManager and ShareDialog that depend on it are
        // created.
        FacebookSdk.sdkInitialize(OfferDetail.this);
        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(this);
        // Only errors are acted on, by logging them. Success and cancel are ignored.
        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {

            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException e) {
                e.printStackTrace();
            }
        });

        // Default preferences supply "referrerlnk" for share links and "number" for the offer
        // link's aff_sub parameter.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        name = (TextView)findViewById(R.id.name);
        description = (TextView)findViewById(R.id.description);
        price = (TextView)findViewById(R.id.price);
        descriptionApp = (TextView)findViewById(R.id.descriptionApp);
        balance = (TextView)findViewById(R.id.balance);
        small = (ImageView)findViewById(R.id.imageSmall);
        large = (ImageView)findViewById(R.id.imageLarge);
        referOffer = (TextView) findViewById(R.id.refer_offer);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The up arrow enabled here is handled in onOptionsItemSelected, which finishes the
        // activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        facebook = (ImageButton) findViewById(R.id.facebook);
        facebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When link content can't be shown, the click does nothing.
                if (ShareDialog.canShow(ShareLinkContent.class)) {
                    // For example, oid 12 and referrerlnk "abc" give HttpCon.PATH + "a/12/abc". An
                    // unset preference leaves the link ending in "a/12/".
                    ShareLinkContent linkContent = new ShareLinkContent.Builder()
                            .setContentUrl(Uri.parse(HttpCon.PATH+"a/"+offerModals.get(position).getOid()+"/"+sharedPreferences.getString("referrerlnk","")))
                            .setContentTitle("Earn more from appCharge")
                            .setContentDescription(
                                    "Try our app! Help your friends so that they can earn more.")
                            .setImageUrl(Uri.parse("http://cdn.example/logo.png"))
                            .build();
                    shareDialog.show(linkContent);
                }
            }
        });

        whatsapp = (ImageButton) findViewById(R.id.whatsapp);
        whatsapp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent whatsappIntent = new Intent(Intent.ACTION_SEND);
                whatsappIntent.setType("text/plain");
                // Setting the package limits the send intent to that single app, even though it is
                // still wrapped in a chooser.
                whatsappIntent.setPackage("com.whatsapp");
                whatsappIntent.putExtra(Intent.EXTRA_TEXT,HttpCon.PATH+"a/"+offerModals.get(position).getOid()+"/"+sharedPreferences.getString("referrerlnk",""));
                startActivity(Intent.createChooser(whatsappIntent, "WhatsApp"));
            }
        });

        share = (ImageButton) findViewById(R.id.share);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no package set, the chooser lists every app that accepts text/plain.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT,HttpCon.PATH+"a/"+offerModals.get(position).getOid()+"/"+sharedPreferences.getString("referrerlnk",""));
                startActivity(Intent.createChooser(shareIntent, "Send"));
            }
        });

        getApp = (Button)findViewById(R.id.install);
        getApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new dialog is built on each click, and its adlink button is looked up only
                // after setContentView has inflated the layout.
                final Dialog dialog = new Dialog(OfferDetail.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.getWindow().setBackgroundDrawableResource(R.drawable.white_selector);
                dialog.setContentView(R.layout.instruction);
                dialog.show();
                Button adLink = (Button)dialog.findViewById(R.id.adlink);
                adLink.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Both branches open the same URL, and only non-winner offers are saved as
                        // progress. The parameters are joined with "&", so the stored link needs
                        // to carry a query string already. For example, link L, number "98" and
                        // oid 12 give L&aff_sub=98&aff_sub2=12.
                        if(offerModals.get(position).getWinner()){
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(offerModals.get(position).getLink()+"&aff_sub="+sharedPreferences.getString("number","")+"&aff_sub2="+offerModals.get(position).getOid()));
                            startActivity(browserIntent);
                        }else {
                            // The stored pname lets ProgressDetail later check whether the app is
                            // installed, and earn becomes the amount it shows.
                            SQLiteHelper dbHelper = new SQLiteHelper(OfferDetail.this);
                            dbHelper.addProgress(offerModals.get(position).getOid(), offerModals.get(position).getName(), offerModals.get(position).getDescription(), offerModals.get(position).getPname(), offerModals.get(position).getEarn());
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(offerModals.get(position).getLink()+"&aff_sub="+sharedPreferences.getString("number","")+"&aff_sub2="+offerModals.get(position).getOid()));
                            startActivity(browserIntent);
                        }
                        // The dialog is dismissed only after the browser intent has been started.
                        dialog.dismiss();
                        }
                });
            }
        });
        // Click handlers read offerModals and position only when clicked, so wiring them before
        // these are assigned works as long as the extras are present.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            try {
                // Any failure while reading the extras, such as a null list or an index out of
                // range, is caught below and logged, and the views keep their layout defaults.
                offerModals = (ArrayList<OfferModal>) extras.getSerializable("value");
                position = extras.getInt("position");
                getSupportActionBar().setTitle(offerModals.get(position).getName());
                name.setText(offerModals.get(position).getName());
                description.setText(offerModals.get(position).getDescription());
                price.setText("\u20B9 " + offerModals.get(position).getEarn());
                referOffer.setText("Share this app and get \u20B9 " + offerModals.get(position).getEarn() + " talk time.");
                // descriptionApp is stored as HTML markup, so it is rendered through Html.fromHtml
                // instead of being set as plain text.
                descriptionApp.setText(Html.fromHtml(offerModals.get(position).getDescriptionApp()));

                // Images are found by oid under HttpCon.PARSE in the "small/" and "large/"
                // folders, and each shows a placeholder while it loads.
                Picasso.with(OfferDetail.this).load(HttpCon.PARSE + "small/" + offerModals.get(position).getOid() + ".jpg").placeholder(R.drawable.small_icon).into(small);

                Picasso.with(OfferDetail.this).load(HttpCon.PARSE + "large/" + offerModals.get(position).getOid() + ".jpg").placeholder(R.drawable.large_icon).into(large);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forward, the ShareDialog result never reaches the callback registered in
        // onCreate.
        callbackManager.onActivityResult(requestCode, resultCode, data);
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

    /**
     * Background task that opens the current offer's link and returns the path of the URL the
     * connection ends on. onPostExecute ignores it.
     */
    class RetrieveFeedTask extends AsyncTask<String, Void, String> {

        protected String doInBackground(String... urls) {
            String path = "";
            try {
                // The urls argument is not read; the link comes from the selected offer.
                URL url = new URL(offerModals.get(position).getLink());
                URLConnection con = url.openConnection();
                System.out.println("orignal url: " + con.getURL());
                con.connect();
                System.out.println("connected url: " + con.getURL());
                // For an HTTP URL, getInputStream follows redirects, so con.getURL() after this
                // call reports the final address.
                InputStream is = con.getInputStream();
                System.out.println("redirected url: " + con.getURL());
                is.close();
                path = con.getURL().getPath();
            }catch (Exception e){
                e.printStackTrace();
            }
            // An empty string is returned when opening or reading the connection throws.
            return path;
        }

        protected void onPostExecute(String feed) {

        }
    }
}
