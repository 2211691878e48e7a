/*
 * Shows a list of placeholder rows, one for each string in chats. Each row uses the
 * fake_tile_listview layout with its fakePanel made visible. Row views are recycled through a
 * Holder kept in the view's tag.
 */
package com.bravazo.mod.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.bravazo.mod.R;

import java.util.ArrayList;
import java.util.List;

public class FakeTileAdapter extends ArrayAdapter<String> {

    /**
     * This is the same list passed to ArrayAdapter, and getCount reads its size.
     */
    private List<String> chats = new ArrayList<String>();
    private Activity context;
    /**
     * This package-private field is reassigned on every getView call, so it only refers to the row
     * currently being bound.
     */
    Holder holder;
    private LayoutInflater mInflater;

    public FakeTileAdapter(Activity context, List<String> chats, ListView listView) {
        super(context, R.layout.fake_tile_listview, chats);
        this.context = context;
        this.chats = chats;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
    	return chats.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflate the layout and assign the ui ids.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.fake_tile_listview, parent, false);
            holder = new Holder();
            // Storing the holder in the tag lets recycled rows skip the findViewById lookups.
            convertView.setTag(holder);
            holder.fakePanel = (RelativeLayout) convertView.findViewById(R.id.fakePanel);
            
        } else {
            holder = (Holder) convertView.getTag();
        }
        String mTile = getItem(position);
        // This is set on every bind, so a recycled row always shows its panel.
        holder.fakePanel.setVisibility(View.VISIBLE);

        return convertView;
    }

    /**
     * Holds the ui elements of a fake tile row.
     * **/
    static class Holder {
    	RelativeLayout fakePanel;
    }
}
