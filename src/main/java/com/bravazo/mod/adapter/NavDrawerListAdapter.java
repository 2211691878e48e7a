/*
 * Fills navigation drawer rows from NavDrawerItem objects, recycling each row through a Holder
 * kept in the view's tag. getView sets the title and styles header rows differently from normal
 * ones. It also shows or hides an animated add button that relaunches MainActivity, and picks a
 * status icon from the item's type. getItem returns null for an empty list, and getView handles
 * that by returning the row unbound. Filtering is delegated to MainActivity's inner ListFilter
 * when the adapter was built with that activity.
 */
package com.bravazo.mod.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravazo.mod.MainActivity;
import com.bravazo.mod.R;
import com.bravazo.mod.model.NavDrawerItem;
import com.bravazo.mod.utils.GeneralUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class NavDrawerListAdapter extends ArrayAdapter<NavDrawerItem> implements
        Filterable {

    /**
     * This is the same list given to ArrayAdapter's constructor, and getCount and getItem read it
     * directly.
     */
    private List<NavDrawerItem> navDrawerItems = new ArrayList<NavDrawerItem>();
    private Activity context;
    private LayoutInflater mInflater;

    public NavDrawerListAdapter(Activity context, List<NavDrawerItem> navDrawerItems, ListView listView) {
        super(context, R.layout.drawer_list_item, navDrawerItems);
        this.context = context;
        this.navDrawerItems = navDrawerItems;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        // Inflate the layout and assign the ui ids.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.drawer_list_item, parent, false);
            holder = new Holder();
            convertView.setTag(holder);
            // View lookups and font overrides run once per inflated row, not on every bind.
            loadUI(holder, convertView);
        } else {
            holder = (Holder) convertView.getTag();
        }
        NavDrawerItem item = getItem(position);

        if(item!=null) {
            setTitle(holder.txtTitle, item.getName(), item.getShortName());
            // Each branch sets the icon visibility, title alpha and panel colour, so a recycled
            // row never keeps the other kind's styling.
            if (item.isHeader()) {
                holder.statusIcon.setVisibility(View.GONE);
                holder.txtTitle.setAlpha(0.7f);
                holder.panel.setBackgroundColor(context.getResources().getColor(R.color.header_static));
            } else {
                holder.statusIcon.setVisibility(View.VISIBLE);
                holder.txtTitle.setAlpha(1f);
                holder.panel.setBackgroundColor(context.getResources().getColor(R.color.list_background));
            }

            if(item.isShowAddButton()){
                addMoreChannels(holder.rightIcon);
            }else{
                holder.rightIcon.setVisibility(View.GONE);
            }

            // Sets a faint default alpha, which only type 3 changes, through showUserVisibility.
            holder.statusIcon.setAlpha(0.1f);
            // Type 2 and any unlisted type use the inactive channel icon, type 3 shows online
            // state and type 6 shows a question icon. For example, an offline type-3 item ends
            // with the offline icon at alpha 0.1.
            switch (item.getType()) {
                case 2:
                    holder.statusIcon.setBackground(context.getResources().getDrawable(R.drawable.channel_inactive));
                    break;
                case 3:
                    holder.statusIcon.setBackground(context.getResources().getDrawable(R.drawable.online));
                    showUserVisibility(item.isOnline(), holder.statusIcon);
                    break;
                case 6:
                    holder.statusIcon.setBackground(context.getResources().getDrawable(R.drawable.question_ico));
                    break;
                default:
                    holder.statusIcon.setBackground(context.getResources().getDrawable(R.drawable.channel_inactive));
                    break;
            }
        }
        return convertView;
    }

    /**
     * Replaces the icon set just before it, so both the icon and its alpha follow the online flag.
     */
    private void showUserVisibility(boolean online, ImageView statusIcon) {
        if(online) {
            statusIcon.setBackground(context.getResources().getDrawable(R.drawable.online));
            statusIcon.setAlpha(0.8f);
        } else{
            statusIcon.setBackground(context.getResources().getDrawable(R.drawable.offline));
            statusIcon.setAlpha(0.1f);
        }
    }

    /**
     * Shows the right icon spinning and wires it to open MainActivity with the action
     * "moreChannels".
     */
    private void addMoreChannels(ImageView rightIcon) {
        rightIcon.setVisibility(View.VISIBLE);
        rightIcon.startAnimation(AnimationUtils.loadAnimation(context, R.anim.rotate_indefinitely));
        rightIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // v is the clicked icon itself, and findViewById also matches a view's own id, so
                // this restarts the icon's rotation.
                ImageView icon = (ImageView) v.findViewById(R.id.rightIcon);
                if (icon != null) {
                    icon.startAnimation(AnimationUtils.loadAnimation(context, R.anim.rotate_indefinitely));
                }
                Intent launchIntent = new Intent(context, MainActivity.class);
                launchIntent.setAction("moreChannels");
                launchIntent.setClass(context, MainActivity.class);
                // SINGLE_TOP delivers the intent to an existing MainActivity already on top
                // instead of starting another.
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                context.startActivity(launchIntent);
            }
        });
    }

    private void setTitle(TextView txtTitle, String name, String shortName) {
        // Falls back to shortName when name is null or empty.
        if (name != null && name.length() > 0) {
            txtTitle.setText(name);
        } else {
            txtTitle.setText(shortName);
        }
    }

    private void loadUI(Holder holder, View convertView) {
        holder.txtTitle = (TextView) convertView.findViewById(R.id.title);
        holder.txtCount = (TextView) convertView.findViewById(R.id.counter);
        holder.rightIcon = (ImageView) convertView.findViewById(R.id.rightIcon);
        holder.statusIcon = (ImageView) convertView.findViewById(R.id.statusIcon);

        GeneralUtils.overrideFonts(context,
                holder.txtTitle, true);
        GeneralUtils.overrideFonts(context,
                holder.txtCount, false);


        holder.panel = (RelativeLayout) convertView.findViewById(R.id.panel);
    }

    @Override
    public Filter getFilter() {
        // Returns null when the context is not a MainActivity, so callers must handle a missing
        // filter.
        return context instanceof MainActivity ? ((MainActivity) context).new ListFilter() : null;
    }

    /**
     * Holds the ui elements of a drawer row.
     * **/
    static class Holder {
        TextView txtTitle;
        TextView txtCount;
        ImageView rightIcon;
        RelativeLayout panel;
        ImageView statusIcon;
    }

    @Override
    public int getCount() {
        return navDrawerItems.size();
    }

    @Override
    public NavDrawerItem getItem(int position) {
        // Returns null for an empty list, and getView skips binding in that case.
        if (navDrawerItems != null && navDrawerItems.size() > 0) {
            return navDrawerItems.get(position);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        // Every row, including headers, is enabled and clickable.
        return true;
    }

    @Override
    public void sort(Comparator<? super NavDrawerItem> comparator) {
        // Delegates to ArrayAdapter's sort unchanged.
        super.sort(comparator);
    }
}
