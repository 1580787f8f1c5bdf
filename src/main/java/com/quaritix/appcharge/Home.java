/*
 * Builds the signed-in screen: a pager of seven fragment kinds whose page count and titles come
 * from the screens string array, with the opened push payload passed only to Offer. The balance is
 * read from preferences on each resume into the static wallet view and the static is cleared on
 * pause.
 */
package com.quaritix.appcharge;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/**
 * The signed-in screen: the balance, and the app's screens in a ViewPager with a tab strip. wallet
 * is the balance view while Home is showing, so that ParsePushReceiver can update it, and null
 * otherwise.
 */
public class Home extends AppCompatActivity {

    /**
     * Static so code outside this activity can reach the one visible Home's balance view; a second
     * Home that pauses also clears it.
     */
    static TextView wallet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);

        final String[] titles = getResources().getStringArray(R.array.screens);
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        // Every screen stays loaded, so Offer opens a pushed offer only once.
        pager.setOffscreenPageLimit(titles.length - 1);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Positions 0 to 5 have fixed screens; 6 and any further title all get a
                // MessageFragment, so the switch and the screens array must stay in the same
                // order.
                switch (position) {
                    case 0:
                        Offer offer = new Offer();
                        // The push payload of an opened notification, handed on by SplashScreen.
                        if (getIntent().hasExtra("com.parse.Data")) {
                            // All extras are handed over, not only the payload, and only when the
                            // payload key is present.
                            offer.setArguments(getIntent().getExtras());
                        }
                        return offer;
                    case 1:
                        return new ProgressFragment();
                    case 2:
                        return new WalletFragment();
                    case 3:
                        return new PromoFragment();
                    case 4:
                        return new SupportFragment();
                    case 5:
                        return new HistoryFragment();
                    default:
                        return new MessageFragment();
                }
            }

            @Override
            public int getCount() {
                // The count follows the array, not the switch.
                return titles.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Looked up again on every resume because onPause nulls it.
        wallet = (TextView) findViewById(R.id.wallet);
        // Concatenation turns the int into text; with "balance" unset it shows "0", with 40 saved
        // it shows "40".
        wallet.setText("" + PreferenceManager.getDefaultSharedPreferences(this).getInt("balance", 0));
    }

    @Override
    protected void onPause() {
        super.onPause();
        wallet = null;
    }
}
