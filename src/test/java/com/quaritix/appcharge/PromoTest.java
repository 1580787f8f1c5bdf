/*
 * Checks that a promo code entered on the home screen's promo view raises the user's balance on
 * the server. One number and its user are created with a balance of 5, along with a promo worth 20
 * keyed to that number. The test then submits a malformed code, the real code, an unknown code,
 * and finally the real code again while the activity is torn down. After each submit it checks the
 * toast and the stored balance.
 */
package com.quaritix.appcharge;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** PromoFragment against the stand-in server's recharge function. */
public class PromoTest extends AppTestCase {

    @Test
    public void promoCodeRaisesBalance() throws Exception {
        String phone = newNumber();
        // The server user starts at 5, so every later balance check is an exact sum.
        String id = newUser(phone, "{\"balance\":5}").getString("objectId");
        // Deriving the code from the fresh number keeps each run's Promo row distinct from earlier
        // ones.
        String code = "CODE" + phone;
        rest("POST", "classes/Promo", "{\"code\":\"" + code + "\",\"amount\":20}");
        prefs().edit().putString("number", phone).apply();
        ActivityController<Home> home = Robolectric.buildActivity(Home.class).setup();
        View promo = HomeTest.screen(home.get(), PromoFragment.class).getView();
        EditText field = (EditText) promo.findViewById(R.id.promo);

        // This check is asserted right after the click with no wait, so input like "AB " must be
        // refused in the fragment before any server call.
        field.setText("AB ");
        promo.findViewById(R.id.submit).performClick();
        assertEquals("Please Enter a Valid Coupon code.", ShadowToast.getTextOfLatestToast());

        field.setText(code);
        promo.findViewById(R.id.submit).performClick();
        // The server's reply arrives on another thread, so the toast is polled instead of read at
        // once.
        waitFor(() -> "Coupon code applied.".equals(ShadowToast.getTextOfLatestToast()));
        // 5 + 20 = 25.
        assertEquals(25, find("_User", "{\"objectId\":\"" + id + "\"}").getInt("balance"));

        field.setText("NOSUCHCODE");
        promo.findViewById(R.id.submit).performClick();
        waitFor(() -> "Invalid coupon code.".equals(ShadowToast.getTextOfLatestToast()));
        // An unknown code must leave the balance at 25.
        assertEquals(25, find("_User", "{\"objectId\":\"" + id + "\"}").getInt("balance"));

        // The user leaves before the answer comes back.
        field.setText(code);
        promo.findViewById(R.id.submit).performClick();
        // The activity is destroyed while the request is still in flight.
        home.pause().stop().destroy();
        // 25 + 20 = 45 shows the same code applies a second time and the server finishes the
        // credit without the screen.
        waitFor(() -> find("_User", "{\"objectId\":\"" + id + "\"}").getInt("balance") == 45);
        // The pause and the idle let the late reply reach the main looper, so a crash in its
        // callback on the dead activity would surface inside this test.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
