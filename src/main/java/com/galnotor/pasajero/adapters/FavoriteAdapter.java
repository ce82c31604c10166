/*
 * Shows each Favorite as a row of the built-in two-line list layout: the name on top and "street
 * number" below.
 */
package com.galnotor.pasajero.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galnotor.pasajero.models.Favorite;

import java.util.List;

/**
 * Una fila por favorito: su nombre y su dirección.
 */
public class FavoriteAdapter extends ArrayAdapter<Favorite> {

    public FavoriteAdapter(Context context, List<Favorite> items) {
        super(context, android.R.layout.simple_list_item_2, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row from the ListView is reused. A new one is inflated only when none is
        // supplied, with attachToRoot false because the ListView adds the row itself.
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        Favorite fav = getItem(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(fav.getNombre());
        ((TextView) view.findViewById(android.R.id.text2)).setText(fav.getCalle() + " " + fav.getNumero());
        return view;
    }
}
