package com.quaritix.appcharge;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** PromoFragment against the stand-in server's recharge function. */
public class PromoTest extends AppTestCase {

    @Test
    public void promoCodeRaisesBalance() throws Exception {
        String phone = newNumber();
        String id = newUser(phone, "{\"balance\":5}").getString("objectId");
        String code = "CODE" + phone;
        rest("POST", "classes/Promo", "{\"code\":\"" + code + "\",\"amount\":20}");
        prefs().edit().putString("number", phone).apply();
        View promo = HomeTest.screen(Robolectric.setupActivity(Home.class), PromoFragment.class).getView();
        EditText field = (EditText) promo.findViewById(R.id.promo);

        field.setText("AB ");
        promo.findViewById(R.id.submit).performClick();
        assertEquals("Please Enter a Valid Coupon code.", ShadowToast.getTextOfLatestToast());

        field.setText(code);
        promo.findViewById(R.id.submit).performClick();
        waitFor(() -> "Coupon code applied.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(25, find("_User", "{\"objectId\":\"" + id + "\"}").getInt("balance"));

        field.setText("NOSUCHCODE");
        promo.findViewById(R.id.submit).performClick();
        waitFor(() -> "Invalid coupon code.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(25, find("_User", "{\"objectId\":\"" + id + "\"}").getInt("balance"));
    }
}
