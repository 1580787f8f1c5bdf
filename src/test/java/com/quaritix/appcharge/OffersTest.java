/*
 * Tests the offers list's order, refresh, rebuild and error handling, OfferDetail's price, texts,
 * share links and install link, which offers get a progress row, and the three progress states.
 * Offers are seeded through HomeTest.ads and opened by tapping rows in a real Home.
 */
package com.quaritix.appcharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The offers list, OfferDetail's sharing and install, and the progress screens. */
public class OffersTest extends AppTestCase {

    /** {adid, order, winner}: 32 is the winner and comes first; adid 0 is never listed. */
    private static final int[][] OFFERS = {{31, 2, 0}, {32, 1, 1}, {33, 3, 0}, {0, 0, 0}};

    /**
     * Reads the text of a TextView inside view, assuming id names one.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Opens OfferDetail by tapping the row at index in the offers list on Home. */
    private static OfferDetail openOffer(int index) throws Exception {
        // Reseeds on every call, so each opening starts from the same three listed offers.
        HomeTest.ads(OFFERS);
        RecyclerView offers = HomeTest.offersLoaded(Robolectric.setupActivity(Home.class), 3);
        offers.getChildAt(index).performClick();
        // The detail activity is built from the intent the row tap started.
        return Robolectric.buildActivity(OfferDetail.class, nextStarted()).setup().get();
    }

    @Test
    public void listsOffersInOrderAndRefreshes() throws Exception {
        HomeTest.ads(OFFERS);
        Home home = Robolectric.setupActivity(Home.class);
        RecyclerView offers = HomeTest.offersLoaded(home, 3);
        // The winner 32 is listed first although offer 31 comes before it in the seed array.
        assertEquals("Offer 32", text(offers.getChildAt(0), R.id.name));
        assertEquals("Offer 31", text(offers.getChildAt(1), R.id.name));
        // The third row is offer 33, whose earning is 33 + 5 = 38.
        assertEquals("\u20B9 38", text(offers.getChildAt(2), R.id.price));

        SwipeRefreshLayout refresh = HomeTest.screen(home, Offer.class).swipeRefreshLayout;
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(refresh, "mListener")).onRefresh();
        // A refresh drops the adapter at once, before new offers arrive.
        assertNull(offers.getAdapter());
        HomeTest.offersLoaded(home, 3);

        // The pager's detach and attach build the view again on the same fragment.
        Offer screen = HomeTest.screen(home, Offer.class);
        home.getSupportFragmentManager().beginTransaction().detach(screen).commitNow();
        home.getSupportFragmentManager().beginTransaction().attach(screen).commitNow();
        // The rebuilt view must fill its list again from the same fragment.
        HomeTest.offersLoaded(home, 3);

        JSONObject open = rest("GET", "schemas/ads", null).getJSONObject("classLevelPermissions");
        // Replacing "find" with an empty object lets no client query ads; only the master key
        // still can.
        rest("PUT", "schemas/ads", new JSONObject().put("classLevelPermissions",
                new JSONObject(open.toString()).put("find", new JSONObject())).toString());
        try {
            Home failed = Robolectric.setupActivity(Home.class);
            // The server's error message is shown as a toast.
            waitFor(() -> "Permission denied".equals(ShadowToast.getTextOfLatestToast()));
            // The spinner must stop even when the load fails.
            assertFalse(HomeTest.screen(failed, Offer.class).swipeRefreshLayout.isRefreshing());
        } finally {
            // Restored in finally so later tests can list offers even if an assertion here fails.
            rest("PUT", "schemas/ads", new JSONObject().put("classLevelPermissions", open).toString());
        }
    }

    @Test
    public void offerDetailShowsAndSharesOffer() throws Exception {
        // Used as the last segment of every share link.
        prefs().edit().putString("referrerlnk", "ref7").apply();
        OfferDetail detail = openOffer(1);
        // Built as PATH + "a/" + offer id + "/" + referrer, here offer 31 with ref7.
        String link = HttpCon.PATH + "a/31/ref7";
        assertEquals("Offer 31", detail.getSupportActionBar().getTitle());
        assertEquals("\u20B9 36", text(detail.getWindow().getDecorView(), R.id.price));
        assertEquals("Share this app and get \u20B9 36 talk time.", text(detail.getWindow().getDecorView(), R.id.refer_offer));
        // The "<b>App</b> 31" description is shown as HTML, so only its text "App 31" remains.
        assertEquals("App 31", text(detail.getWindow().getDecorView(), R.id.descriptionApp));

        detail.findViewById(R.id.whatsapp).performClick();
        // Share buttons start a chooser, which carries the real share intent under EXTRA_INTENT.
        Intent whatsapp = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.whatsapp", whatsapp.getPackage());
        assertEquals(link, whatsapp.getStringExtra(Intent.EXTRA_TEXT));

        detail.findViewById(R.id.share).performClick();
        Intent share = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The general share button targets no package, unlike the messaging one.
        assertNull(share.getPackage());
        assertEquals(link, share.getStringExtra(Intent.EXTRA_TEXT));

        detail.findViewById(R.id.facebook).performClick();
        Intent facebook = shadowOf(detail).getNextStartedActivity();
        // The third button opens the social SDK's activity with the link among its extras.
        assertEquals("com.facebook.FacebookActivity", facebook.getComponent().getClassName());
        assertTrue(facebook.getExtras().toString().contains(link));

        shadowOf(detail).clickMenuItem(android.R.id.home);
        // The action bar's home item closes the screen.
        assertTrue(detail.isFinishing());
    }

    private static void install(OfferDetail detail) {
        detail.findViewById(R.id.install).performClick();
        // The install button opens a dialog, and its adlink button starts the offer link.
        ShadowDialog.getLatestDialog().findViewById(R.id.adlink).performClick();
    }

    @Test
    public void installRecordsProgressUnlessWinner() throws Exception {
        prefs().edit().putString("number", "9000000007").apply();
        OfferDetail detail = openOffer(1);
        install(detail);
        // The number becomes aff_sub and the offer id aff_sub2, both appended to the stored
        // adlink.
        assertEquals("http://offers.example/click?offer=31&aff_sub=9000000007&aff_sub2=31",
                shadowOf(detail).getNextStartedActivity().getDataString());

        // Index 0 is the winner, offer 32.
        detail = openOffer(0);
        install(detail);
        assertEquals("http://offers.example/click?offer=32&aff_sub=9000000007&aff_sub2=32",
                shadowOf(detail).getNextStartedActivity().getDataString());

        Cursor progress = new SQLiteHelper(detail).displayProgress();
        // Only offer 31 has a progress row; installing the winner records none.
        assertEquals(1, progress.getCount());
        progress.moveToFirst();
        assertEquals(31, progress.getInt(progress.getColumnIndexOrThrow("adid")));
        progress.close();
    }

    @Test
    public void progressShowsEachOffersState() throws Exception {
        SQLiteHelper db = new SQLiteHelper(RuntimeEnvironment.getApplication());
        // Three offers with amounts 46, 47 and 48, in that order.
        db.addProgress(41, "Offer 41", "Install 41", "com.example.app41", 46);
        db.addProgress(42, "Offer 42", "Install 42", "com.example.app42", 47);
        db.addProgress(43, "Offer 43", "Install 43", "com.example.app43", 48);
        // Only 42 and 43 are installed, leaving 41 uninstalled.
        for (String pname : new String[]{"com.example.app42", "com.example.app43"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pname;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
        // A credit push for 43 marks it finished.
        HomeTest.push("com.parse.push.intent.RECEIVE", "{\"amount\":\"48\",\"name\":\"Offer 43\",\"adid\":43}");

        Home home = Robolectric.setupActivity(Home.class);
        shadowOf(Looper.getMainLooper()).idle();
        // Uninstalled 41, installed but uncredited 42 and credited 43 give these three messages in
        // order.
        String[] expected = {"Please install the app first.", "Waiting for advertiser confirmation. Please wait.",
                "Hurray! all done. Enjoy your earnings."};
        for (int i = 0; i < 3; i++) {
            RecyclerView progress = HomeTest.screen(home, ProgressFragment.class).recyclerView;
            // Row i shows 46 + i, so rows keep the order they were added.
            assertEquals("\u20B9 " + (46 + i), text(progress.getChildAt(i), R.id.price));
            progress.getChildAt(i).performClick();
            ActivityController<ProgressDetail> detail = Robolectric.buildActivity(ProgressDetail.class, nextStarted()).setup();
            assertEquals(expected[i], text(detail.get().getWindow().getDecorView(), R.id.progress_text));
            // The detail screen stays open in every state.
            assertFalse(detail.get().isFinishing());
        }
    }
}
