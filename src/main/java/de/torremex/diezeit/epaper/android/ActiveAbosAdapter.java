/*
 * Adapts the active subscriptions into a ListView as single-line text rows. The list mixes Product
 * and AccessProvider objects: a Product shows its title and an AccessProvider its description. The
 * data is copied once at construction.
 */
package de.torremex.diezeit.epaper.android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import abo.AboManager;
import access.AccessProvider;
import model.Product;

/**
 * One row per active subscription: the title of an owned subscription product or the description
 * of a print subscription account.
 */
public class ActiveAbosAdapter extends BaseAdapter {

    private final Context context;
    private final List<Object> abos;

    public ActiveAbosAdapter(Context context) {
        this.context = context;
        // Copied once, so later changes to the active subscriptions show only in a new adapter.
        this.abos = new ArrayList<Object>(AboManager.getActiveAbos());
    }

    @Override
    public int getCount() {
        return abos.size();
    }

    @Override
    public Object getItem(int position) {
        return abos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids, so an id names a row slot, not a subscription.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled views come only from this method's simple_list_item_1 inflation, so the cast to
        // TextView holds.
        TextView row = (TextView) convertView;
        if (row == null) {
            row = (TextView) LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        Object abo = abos.get(position);
        if (abo instanceof Product) {
            row.setText(((Product) abo).getTitle());
        } else if (abo instanceof AccessProvider) {
            row.setText(((AccessProvider) abo).getDescription());
        }
        return row;
    }
}
