/*
 * Supplies list rows for PresetInfo items: getView reuses a recycled row or inflates the
 * preset-row layout, then fills its name, description and user labels and its rating bar from the
 * item.
 */
package com.zenravan.heat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.zenravan.heat.full.R;

import java.util.ArrayList;

public class PresetAdapter extends ArrayAdapter<PresetInfo> {
    private final ArrayList<PresetInfo> items;

    public PresetAdapter(Context context, ArrayList<PresetInfo> items) {
        super(context, android.R.layout.simple_list_item_1, items);
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;

        if (v == null) {

            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // attachToRoot is false so that the list view, not the inflater, adds the row to
            // parent.
            v = vi.inflate(R.layout.presetrow, parent, false);

        }

        PresetInfo o = items.get(position);
        // For a null item the row is returned without being filled.
        if (o != null) {

            TextView lbName = (TextView) v.findViewById(R.id.lbName);
            TextView lbDesc = (TextView) v.findViewById(R.id.lbDesc);
            TextView lbUsername = (TextView) v.findViewById(R.id.lbUsername);
            RatingBar rating = (RatingBar) v.findViewById(R.id.rating);

            rating.setRating(o.rating);

            lbName.setText(o.name);
            lbDesc.setText(o.description);
            lbUsername.setText(o.user);

        }

        return v;

    }
}
