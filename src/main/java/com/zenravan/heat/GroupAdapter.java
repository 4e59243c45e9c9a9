/*
 * Supplies list rows for PresetGroup items: getView reuses a recycled row or inflates the
 * group-row layout, then writes the group's title into its label. getView reads rows from the same
 * list that was handed to ArrayAdapter.
 */
package com.zenravan.heat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zenravan.heat.full.R;

import java.util.ArrayList;

public class GroupAdapter extends ArrayAdapter<PresetGroup> {
    private final ArrayList<PresetGroup> items;

    public GroupAdapter(Context context, ArrayList<PresetGroup> items) {
        super(context, android.R.layout.simple_list_item_1, items);
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;

        if (v == null) {

            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Passing parent with attachToRoot false gives the row the parent's layout params
            // without adding it, because the list view adds rows itself.
            v = vi.inflate(R.layout.presetgrouprow, parent, false);

        }

        PresetGroup o = items.get(position);
        if (o != null) {

            TextView lbGroupName = (TextView) v.findViewById(R.id.lbGroupName);

            if (lbGroupName != null) {
                lbGroupName.setText(o.title);
            }

        }

        return v;

    }
}
