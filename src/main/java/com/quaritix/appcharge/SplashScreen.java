/*
 * Shows the signup screen, checks connectivity and any stored Parse session, then after a short
 * delay sends the user to Home, to VerifyMobile, or to the phone-number form. onCreate does the
 * checks that happen once (device id, network state, the first account name that looks like an
 * email) and keeps the results in fields. A delayed Runnable reads those fields later to pick a
 * route. Tapping Next calls the cloud function "sendOTP". On success it stores "otpSend", "number"
 * and "email" in default SharedPreferences. Those keys, plus "referrerlnk", are shared with the
 * other screens and decide the route on the next launch.
 */
package com.quaritix.appcharge;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.util.HashMap;
import java.util.regex.Pattern;

public class SplashScreen extends Activity {

    /**
     * Phone-number input; only its length is checked before it is parsed and sent.
     */
    EditText number;
    Button goNext;
    ProgressDialog pd;
    /**
     * Stays the empty string when no account name matches the email pattern, and is then sent and
     * stored as empty.
     */
    String possibleEmail = "";
    /**
     * Sampled once in onCreate and never refreshed, so the Retry button restarts the activity to
     * check again.
     */
    boolean connected = false;

    String deviceId;
    SharedPreferences sharedPreferences;
    TextView tac;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.signup);

        // Sent to the "authenticate" cloud function along with the stored referrer value.
        deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        ConnectivityManager check = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] info = check.getAllNetworkInfo();
        // Stops at the first network in CONNECTED state; one is enough to count the device as
        // online.
        for (int i = 0; i < info.length; i++) {
            if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                connected = true;
                break;
            }
        }

        // Delay in milliseconds before the routing Runnable runs.
        int SPLASH_TIME_OUT = 1500;
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        tac = (TextView) findViewById(R.id.tac);
        tac.setText(Html.fromHtml("By clicking next you agree to the <a href=\"http://mobiletopup.example/terms.html\">Terms and Conditions</a> and <a href=\"http://www.mobiletopup.example/privacy.html\">Privacy Policy</a>."));
        // Without a link movement method, the anchors from Html.fromHtml render but do not respond
        // to taps.
        tac.setMovementMethod(LinkMovementMethod.getInstance());

        pd = new ProgressDialog(this);
        // Not cancelable, so the user cannot dismiss it while sendOTP is in flight.
        pd.setCancelable(false);
        pd.setMessage("Loading...");

        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        // The first account whose name matches the email pattern wins; later matches are ignored.
        Account[] accounts = AccountManager.get(this).getAccounts();
        for (Account account : accounts) {
            if (emailPattern.matcher(account.name).matches()) {
                possibleEmail = account.name;
                break;
            }
        }

        number = (EditText) findViewById(R.id.number);
        goNext = (Button) findViewById(R.id.next);
        goNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Counts characters only, so any 10-character entry passes this check.
                if (number.getText().toString().length() != 10) {
                    Toast.makeText(getApplicationContext(), "Please enter correct number.", Toast.LENGTH_LONG).show();
                } else {
                    pd.show();
                    // Disabled to stop repeat sendOTP calls; only the failure branch turns it back
                    // on.
                    goNext.setEnabled(false);
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    // Sent as a Long, so leading zeros are dropped: "0123456789" is sent as
                    // 123456789, while the stored copy keeps the original text.
                    params.put("number", Long.valueOf(number.getText().toString()));
                    params.put("email", possibleEmail);
                    ParseCloud.callFunctionInBackground("sendOTP", params, new FunctionCallback<String>() {
                        public void done(String result, ParseException e) {
                            pd.dismiss();
                            // Only the exact string "success" with no exception counts as sent;
                            // anything else re-enables Next and shows a toast.
                            if (e == null && result.equals("success")) {
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                // With this flag set, the next launch skips the form and opens
                                // VerifyMobile.
                                editor.putBoolean("otpSend", true);
                                editor.putString("number", number.getText().toString());
                                editor.putString("email", possibleEmail);
                                editor.apply();
                                Intent in = new Intent(SplashScreen.this, VerifyMobile.class);
                                startActivity(in);
                                // Finishing removes the form from the back stack, so Back from
                                // VerifyMobile does not return here.
                                finish();
                            } else {
                                goNext.setEnabled(true);
                                if (e != null) {
                                    e.printStackTrace();
                                }
                                Toast.makeText(SplashScreen.this, "Error. Please try again.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        });

        final LinearLayout loginBox = (LinearLayout) findViewById(R.id.LoginBox);

        // Posted to the main looper, so the routing and dialogs below run on the UI thread after
        // the delay.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // If the user left during the delay, nothing is shown and no cloud call is made.
                if (isFinishing()) {
                    return;
                }
                ParseUser currentUser = ParseUser.getCurrentUser();

                // Routing order: offline shows a dialog; a logged-in user is sent to authenticate;
                // otherwise the "otpSend" flag chooses between VerifyMobile and the form.
                if (!connected) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SplashScreen.this);
                    alertDialogBuilder.setTitle("No Internet connection.");
                    alertDialogBuilder.setMessage("AppCharge requires internet. Please check your internet connection and try again.").setCancelable(false).setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Relaunching the activity reruns onCreate, which samples connectivity
                            // again.
                            Intent registerNow = new Intent(SplashScreen.this, SplashScreen.class);
                            startActivity(registerNow);
                            finish();
                        }
                    }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            finish();
                        }
                    });

                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                } else if (currentUser != null) {
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    // Falls back to the empty string when "referrerlnk" was never stored.
                    params.put("user", sharedPreferences.getString("referrerlnk", ""));
                    params.put("deviceId", deviceId);
                    // Version number reported to the server, which may answer with the "update"
                    // error handled below.
                    params.put("version", 6);
                    ParseCloud.callFunctionInBackground("authenticate", params, new FunctionCallback<String>() {
                        public void done(String result, ParseException e) {
                            if (e == null && result.equals("success")) {
                                Intent in = new Intent(SplashScreen.this, Home.class);
                                // Push data of an opened notification goes on to Home's Offer.
                                in.putExtras(getIntent());
                                startActivity(in);
                                finish();
                            } else if (e != null && e.getMessage().equals("blocked")) {
                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SplashScreen.this);
                                alertDialogBuilder.setTitle("Blocked");
                                alertDialogBuilder.setMessage("You are blocked please contact AppCharge at support@mobiletopup.example.").setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        finish();
                                    }
                                });

                                AlertDialog alertDialog = alertDialogBuilder.create();
                                alertDialog.show();
                            } else if (e != null && e.getMessage().equals("update")) {
                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SplashScreen.this);
                                alertDialogBuilder.setTitle("Please update");
                                alertDialogBuilder.setMessage("In order to use AppCharge you need to update the app from play store.").setCancelable(false).setPositiveButton("Update", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        final String appPackageName = getPackageName();
                                        try {
                                            // Tries the store app's market URI first and falls
                                            // back to the web URL when no activity handles it.
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                        } catch (ActivityNotFoundException anfe) {
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                                        }
                                    }
                                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                        finish();
                                    }
                                });

                                AlertDialog alertDialog = alertDialogBuilder.create();
                                alertDialog.show();
                            } else {
                                // Any other authenticate outcome: show the form unless an OTP was
                                // already sent, in which case open VerifyMobile.
                                if (!sharedPreferences.getBoolean("otpSend", false)) {
                                    // The form stays hidden until the logo's translate animation
                                    // starts. At that moment the login box and terms text become
                                    // visible and fade in together.
                                    Animation animTranslate = AnimationUtils.loadAnimation(SplashScreen.this, R.anim.translate);
                                    animTranslate.setAnimationListener(new Animation.AnimationListener() {
                                        @Override
                                        public void onAnimationStart(Animation animation) {
                                            loginBox.setVisibility(View.VISIBLE);
                                            tac.setVisibility(View.VISIBLE);
                                            Animation animFade = AnimationUtils.loadAnimation(SplashScreen.this, R.anim.fade);
                                            loginBox.startAnimation(animFade);
                                            tac.startAnimation(animFade);
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animation animation) {

                                        }

                                        @Override
                                        public void onAnimationEnd(Animation animation) {

                                        }
                                    });
                                    ImageView imgLogo = (ImageView) findViewById(R.id.imageView2);
                                    imgLogo.startAnimation(animTranslate);
                                } else {
                                    Intent registerNow = new Intent(SplashScreen.this, VerifyMobile.class);
                                    startActivity(registerNow);
                                    finish();
                                }
                            }
                        }
                    });
                } else {
                    // No logged-in user: same choice as the fallback above, based on whether an
                    // OTP was already sent.
                    if (sharedPreferences.getBoolean("otpSend", false)) {
                        Intent registerNow = new Intent(SplashScreen.this, VerifyMobile.class);
                        startActivity(registerNow);
                        finish();
                    } else {
                        // Same reveal sequence as the authenticate fallback: start the logo
                        // animation, then show and fade in the form.
                        Animation animTranslate = AnimationUtils.loadAnimation(SplashScreen.this, R.anim.translate);
                        animTranslate.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                                loginBox.setVisibility(View.VISIBLE);
                                tac.setVisibility(View.VISIBLE);
                                Animation animFade = AnimationUtils.loadAnimation(SplashScreen.this, R.anim.fade);
                                loginBox.startAnimation(animFade);
                                tac.startAnimation(animFade);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {

                            }
                        });
                        ImageView imgLogo = (ImageView) findViewById(R.id.imageView2);
                        imgLogo.startAnimation(animTranslate);
                    }
                }
            }
        }, SPLASH_TIME_OUT);
    }
}
