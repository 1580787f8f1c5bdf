/*
 * Base adapter for the offer and progress lists. It inflates one shared row layout, leaves filling
 * its three text views to a subclass's bind, and on a tap starts the activity class given to the
 * constructor with the full list and the row's index.
 */
package com.quaritix.appcharge;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A row per item with its name, description and amount. Tapping a row opens the detail screen with
 * the whole list under "value" and the row's index under "position", the keys it reads.
 */
abstract class DetailRowAdapter<T extends Serializable> extends RecyclerView.Adapter<DetailRowAdapter.RowHolder> {

    private final Context context;
    private final ArrayList<T> list;
    /**
     * The activity started on a tap; each subclass passes its own detail screen.
     */
    private final Class<?> detail;

    DetailRowAdapter(Context context, ArrayList<T> list, Class<?> detail) {
        this.context = context;
        this.list = list;
        this.detail = detail;
    }

    /**
     * Fills name, description and price for one item; the holder's views are already looked up.
     */
    abstract void bind(RowHolder holder, T item);

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(R.layout.list_row, parent, false));
    }

    @Override
    public void onBindViewHolder(final RowHolder holder, int position) {
        bind(holder, list.get(position));
        // The listener is set again on every bind, so a recycled row never keeps the click target
        // of the item it showed before.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // The whole list travels so the detail screen can index it; this works because T
                // is Serializable and ArrayList is too.
                bundle.putSerializable("value", list);
                // The index is read at click time from the holder, not from the bind-time
                // position, so it matches the row as it stands after any moves.
                bundle.putInt("position", holder.getAdapterPosition());
                Intent intent = new Intent(context, detail);
                intent.putExtras(bundle);
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        TextView name;
        TextView description;
        TextView price;

        RowHolder(View view) {
            super(view);
            name = (TextView) view.findViewById(R.id.name);
            description = (TextView) view.findViewById(R.id.description);
            price = (TextView) view.findViewById(R.id.price);
        }
    }
}
