/*
 * Binds recorded offers into the shared row layout and wires taps to ProgressDetail.
 */
package com.quaritix.appcharge;

import android.content.Context;

import java.util.ArrayList;

/**
 * ProgressFragment's list: a row per recorded offer with its amount, opening ProgressDetail.
 */
public class RecyclerViewProgressAdapter extends DetailRowAdapter<ProgressModal> {

    public RecyclerViewProgressAdapter(Context context, ArrayList<ProgressModal> list) {
        super(context, list, ProgressDetail.class);
    }

    @Override
    void bind(RowHolder holder, ProgressModal progress) {
        holder.name.setText(progress.getName());
        holder.description.setText(progress.getDescription());
        // The stored amount, so a row saved with 46 shows "₹ 46".
        holder.price.setText("\u20B9 " + progress.getAmount());
    }
}
