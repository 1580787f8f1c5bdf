/*
 * Tests Home: seeding offers on the server, sending pushes through the app's receivers and finding
 * Home's fragments by class. It checks the balance view and its static, that every screen is
 * shown, that a credit push raises the balance, and that an opened notification opens its offer
 * only when that offer is listed.
 */
package com.quaritix.appcharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Home: the balance, its screens, credit pushes and opened notifications. */
public class HomeTest extends AppTestCase {

    /** Puts these "ads" rows alone on the server: {adid, order, winner} each. */
    static void ads(int[][] rows) throws Exception {
        // At most 1000 existing rows are fetched and deleted, so the given rows are alone for any
        // smaller table.
        JSONArray old = rest("GET", "classes/ads?limit=1000", null).getJSONArray("results");
        for (int i = 0; i < old.length(); i++) {
            rest("DELETE", "classes/ads/" + old.getJSONObject(i).getString("objectId"), null);
        }
        for (int[] row : rows) {
            // Every derived field comes from the adid; recharge is adid + 5, so adid 31 earns 36.
            rest("POST", "classes/ads", new JSONObject().put("adid", row[0]).put("order", row[1])
                    .put("winner", row[2] == 1).put("name", "Offer " + row[0]).put("description", "Install " + row[0])
                    .put("recharge", row[0] + 5).put("adlink", "http://offers.example/click?offer=" + row[0])
                    .put("descriptionapp", "<b>App</b> " + row[0]).put("pname", "com.example.app" + row[0]).toString());
        }
    }

    static void push(String action, String data) {
        // Sends with the payload under the key the receivers read, then idles the main looper so
        // the receiver has run before the caller asserts.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).putExtra("com.parse.Data", data));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <T extends Fragment> T screen(Home home, Class<T> type) {
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            // Exact class match, so looking up HistoryFragment never returns its subclass
            // MessageFragment.
            if (fragment.getClass() == type) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError(type + " not shown");
    }

    static RecyclerView offersLoaded(Home home, int count) throws Exception {
        RecyclerView offers = screen(home, Offer.class).recyclerView;
        // Waits for the adapter itself as well, since the list has none until offers arrive.
        waitFor(() -> offers.getAdapter() != null && offers.getAdapter().getItemCount() == count);
        return offers;
    }

    @Test
    public void showsBalanceScreensAndCredits() {
        // Seeded before Home starts, because the balance is only read on resume.
        prefs().edit().putInt("balance", 40).apply();
        Home home = Robolectric.setupActivity(Home.class);
        assertEquals("40", ((TextView) home.findViewById(R.id.wallet)).getText().toString());
        // onResume has put this very view into the static.
        assertEquals(home.findViewById(R.id.wallet), Home.wallet);

        List<Class<?>> screens = new ArrayList<>();
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            // isShown confirms each fragment's view is attached and visible, not only created.
            if (fragment.getView() != null && fragment.getView().isShown()) {
                screens.add(fragment.getClass());
            }
        }
        for (Class<?> screen : new Class<?>[]{Offer.class, ProgressFragment.class, WalletFragment.class, DetailFragment.class,
                PromoFragment.class, SupportFragment.class, HistoryFragment.class, MessageFragment.class}) {
            assertTrue(screen.getSimpleName(), screens.contains(screen));
        }

        // A credit of 10 on a balance of 40 must update the visible view to 50.
        push("com.parse.push.intent.RECEIVE", "{\"amount\":\"10\",\"name\":\"Offer 21\",\"adid\":21}");
        assertEquals("50", ((TextView) home.findViewById(R.id.wallet)).getText().toString());
        // A different Home's pause clears the shared static too.
        Robolectric.buildActivity(Home.class).setup().pause();
        assertNull(Home.wallet);
    }

    @Test
    public void openedNotificationOpensPushedOffer() throws Exception {
        // Ordered by "order" the list is 22, 21, 23, so the pushed offer 21 sits at index 1.
        ads(new int[][]{{21, 2, 0}, {22, 1, 0}, {23, 3, 0}});
        String phone = newNumber();
        // The new user's objectId serves as the referrer link.
        prefs().edit().putString("referrerlnk", newUser(phone, "{}").getString("objectId")).apply();
        // Logs in synchronously, so Parse queries run as this user.
        ParseUser.logIn(phone, phone + ".appcharge");

        // ParsePushBroadcastReceiver opens the launcher activity with the push payload.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.quaritix.appcharge")
                .putExtra("com.parse.Data", "{\"alert\":\"New offer\",\"adid\":21}");
        Robolectric.buildActivity(SplashScreen.class, launch).setup();
        // Runs main-looper tasks posted within the next 1.5 seconds, letting SplashScreen move on
        // to Home.
        shadowOf(Looper.getMainLooper()).idleFor(1500, TimeUnit.MILLISECONDS);
        Intent home = nextStarted();
        assertEquals(Home.class.getName(), home.getComponent().getClassName());
        // Home is built from the intent SplashScreen started, so the payload reaches Offer.
        Robolectric.buildActivity(Home.class, home).setup();

        Intent detail = nextStarted();
        assertEquals(OfferDetail.class.getName(), detail.getComponent().getClassName());
        @SuppressWarnings("unchecked")
        ArrayList<OfferModal> offers = (ArrayList<OfferModal>) detail.getSerializableExtra("value");
        // The chosen index must point at offer 21, here index 1 in the ordered list.
        assertEquals(21, offers.get(detail.getIntExtra("position", -1)).getOid());

        // Offer 99 is not among the seeded offers.
        home.putExtra("com.parse.Data", "{\"alert\":\"Gone\",\"adid\":99}");
        // Waits until all three offers have loaded so the check below runs after Offer has looked
        // for the pushed one.
        offersLoaded(Robolectric.buildActivity(Home.class, home).setup().get(), 3);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
