/*
 * Waiting screen for OTP verification, driven by two broadcasts and a 60-second countdown.
 * "unique_name1" cuts the countdown short and shows the progress dialog. "unique_name2" dismisses
 * it and opens Home when its "submit" extra is true. The "autoComplete" preference records that
 * the countdown already ended, so a relaunch shows the try-again state at once. Try again clears
 * "autoComplete" and "otpSend" and returns to SplashScreen.
 */
package com.quaritix.appcharge;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class VerifyMobile extends Activity {

    SharedPreferences pref;
    ProgressDialog dialog;
    ImageView loading, logoText;
    TextView load;
    RelativeLayout loadingLayout;
    Button tryAgain;
    /**
     * Null when the activity opened with "autoComplete" already set; the receiver checks for that.
     */
    CountDownTimer countDownTimer;

    /**
     * cancel() alone does not run onFinish, so it is called directly to show try-again and set
     * "autoComplete" behind the progress dialog.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (countDownTimer != null) {
                countDownTimer.cancel();
                countDownTimer.onFinish();
            }
            dialog.show();
        }
    };

    /**
     * The dialog is dismissed whatever the outcome; the screen stays open unless "submit" is true.
     */
    private BroadcastReceiver mFinishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Bundle bundle = intent.getExtras();
            dialog.dismiss();
            if (bundle.getBoolean("submit", false)) {
                Intent in = new Intent(VerifyMobile.this, Home.class);
                startActivity(in);
                finish();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_mobile);

        pref = PreferenceManager.getDefaultSharedPreferences(this);
        dialog = new ProgressDialog(this);
        dialog.setMessage("Verifying, Please Wait...");
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        load = (TextView) findViewById(R.id.progress);
        loading = (ImageView) findViewById(R.id.loading);
        logoText = (ImageView) findViewById(R.id.logo_text);
        tryAgain = (Button) findViewById(R.id.try_again);
        loadingLayout = (RelativeLayout) findViewById(R.id.loadinglayout);

        // Set by onFinish, so once the countdown has ended, later launches skip straight to the
        // try-again view.
        if (!pref.getBoolean("autoComplete", false)) {
            Animation rotation = AnimationUtils.loadAnimation(this, R.anim.rotate);
            rotation.setRepeatCount(Animation.INFINITE);
            loading.startAnimation(rotation);

            // Runs for 60000 ms, ticking every 1000 ms; the label shows whole seconds, so 59999 ms
            // remaining reads "59 S".
            countDownTimer = new CountDownTimer(60000, 1000) {

                public void onTick(long millisUntilFinished) {
                    load.setText(millisUntilFinished / 1000 + " S");
                }

                public void onFinish() {
                    loadingLayout.setVisibility(View.INVISIBLE);
                    logoText.setVisibility(View.VISIBLE);
                    tryAgain.setVisibility(View.VISIBLE);
                    pref.edit().putBoolean("autoComplete", true).apply();
                }
            }.start();
        } else {
            loadingLayout.setVisibility(View.INVISIBLE);
            logoText.setVisibility(View.VISIBLE);
            tryAgain.setVisibility(View.VISIBLE);
        }

        tryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both flags are cleared, so SplashScreen shows the number form and the next visit
                // here runs the countdown again.
                pref.edit().putBoolean("otpSend", false).apply();
                pref.edit().putBoolean("autoComplete", false).apply();

                Intent in = new Intent(VerifyMobile.this, SplashScreen.class);
                startActivity(in);
                finish();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // A stored "signup" flag skips verification and goes straight to Home.
        if (pref.getBoolean("signup", false)) {
            dialog.dismiss();
            Intent in = new Intent(this, Home.class);
            startActivity(in);
            finish();
        }

        // Registered on the application context in onResume and unregistered on the same context
        // in onPause. The two must stay paired, or unregisterReceiver throws
        // IllegalArgumentException.
        getApplicationContext().registerReceiver(mMessageReceiver, new IntentFilter("unique_name1"));
        getApplicationContext().registerReceiver(mFinishReceiver, new IntentFilter("unique_name2"));
    }

    @Override
    public void onPause() {
        super.onPause();
        getApplicationContext().unregisterReceiver(mMessageReceiver);
        getApplicationContext().unregisterReceiver(mFinishReceiver);
    }
}
