/*
 * Binds offers into the shared row layout and wires taps to OfferDetail.
 */
package com.quaritix.appcharge;

import android.content.Context;

import java.util.ArrayList;

/**
 * Offer's list: a row per offer with its earning, opening OfferDetail.
 */
public class RecyclerViewOfferAdapter extends DetailRowAdapter<OfferModal> {

    public RecyclerViewOfferAdapter(Context context, ArrayList<OfferModal> list) {
        super(context, list, OfferDetail.class);
    }

    @Override
    void bind(RowHolder holder, OfferModal offer) {
        holder.name.setText(offer.getName());
        holder.description.setText(offer.getDescription());
        // The earning follows a rupee sign, so an offer whose recharge is 36 shows "₹ 36".
        holder.price.setText("\u20B9 " + offer.getEarn());
    }
}
