/*
 * Renders a list of moderators as rows that show each alias next to either a remote avatar or a
 * letter placeholder, and opens a direct-message screen when a row is tapped. getView inflates a
 * row only when no recycled view is given. It then binds the row's subviews once through loadUI
 * and keeps them in a Holder stored as the view's tag. On every call it refreshes the name, the
 * avatar and the click listener for the current position. The click handler loads the
 * direct-message channel stored for the adapter's appId and passes it, with the moderator's
 * details, to NotificationsUtils.displayDm.
 */
package com.bravazo.mod.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bravazo.mod.R;
import com.bravazo.mod.customviews.CircleImageView;
import com.bravazo.mod.customviews.LetterImageView;
import com.bravazo.mod.main.storage.DatabaseHelper;
import com.bravazo.mod.network.ImageCacheManager;
import com.bravazo.mod.rest.domain.DirectApp;
import com.bravazo.mod.rest.domain.Moderator;
import com.bravazo.mod.utils.GeneralUtils;
import com.bravazo.mod.utils.NotificationsUtils;

import java.util.List;

public class OnlineListAdapter extends BaseAdapter {

    private Activity context;
    private List<Moderator> items;
    private int appId, communityId;
    private String appName, conversationId;
    private LayoutInflater mInflater;
    private ListView listView;
    private boolean fromQuestions = false;
    /**
     * Shared by the whole adapter and overwritten on every getView call, so it only refers to the
     * row currently being bound.
     */
    Holder holder;

    public OnlineListAdapter(Activity context, List<Moderator> items, ListView grpList, int communityId, int appId, String appName, boolean fromQuestions, String conversationId) {
        this.context = context;
        this.items = items;
        this.listView = grpList;
        this.communityId = communityId;
        this.appId = appId;
        this.appName = appName;
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.fromQuestions = fromQuestions;
        this.conversationId = conversationId;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Moderator getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they do not stay with a moderator when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Subview lookups and font setup run only for a newly inflated row; recycled rows reuse
        // the Holder kept in their tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.online_list_item, parent, false);
            holder = new Holder(convertView);
            convertView.setTag(holder);
            loadUI(holder, convertView);

        } else {

            holder = (Holder) convertView.getTag();
        }

        final Moderator item = getItem(position);

        if (item != null) {

            holder.nameTxt.setText(item.getAlias());
            setAvatar(item, holder);

            // The listener is replaced on each bind so that a recycled row opens the moderator now
            // at this position, not the one it showed before.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    context.overridePendingTransition(R.anim.falling, R.anim.abc_fade_out);
                    DirectApp currentDirectApp = DatabaseHelper.getDMChannel(context, appId);
                    NotificationsUtils.displayDm(context, item.getAvatar(), item.getId(), appId, item.getAlias(), currentDirectApp);

                }
            });
        }
        return convertView;
    }

    private void setAvatar(Moderator moderator, Holder holder) {

        String userAvatar = GeneralUtils.getUserAvatar(moderator);
        // Both branches set both views' visibility, because a recycled row may still show the
        // other view from its previous item.
        if (userAvatar != null) {

            holder.msgPhotoLetterView.setVisibility(View.GONE);
            holder.iconImg.setVisibility(View.VISIBLE);
            holder.iconImg.setImageUrl(userAvatar, ImageCacheManager.getInstance().getImageLoader());

        } else {
            // INVISIBLE rather than GONE keeps the image's space in the layout while the letter
            // view is shown.
            holder.iconImg.setVisibility(View.INVISIBLE);
            holder.msgPhotoLetterView.setVisibility(View.VISIBLE);
            holder.msgPhotoLetterView.setOval(false);
            StringBuffer acronym = new StringBuffer();
            // getAlias must be non-null here. Splitting "Jane  Doe" gives ["Jane", "", "Doe"] and
            // the letters "JD". An empty alias gives an empty letter string.
            String[] split = moderator.getAlias().split(" ");
            for (int i = 0; i < split.length; i++) {
                // Consecutive, leading or only spaces yield empty parts
                if (!split[i].isEmpty()) {
                    acronym.append(split[i].charAt(0));
                }
            }
            holder.msgPhotoLetterView.setLetter(acronym.toString());
        }
    }

    private void loadUI(Holder holder, View convertView) {

        holder.iconImg = (CircleImageView) convertView.findViewById(R.id.iconImg);
        holder.nameTxt = (TextView) convertView.findViewById(R.id.nameTxt);
        GeneralUtils.overrideFonts(context, holder.nameTxt, true);
        holder.msgPhotoLetterView = (LetterImageView) convertView.findViewById(R.id.presenceLetterImg);
    }

    static class Holder {

        CircleImageView iconImg;
        TextView nameTxt;
        LetterImageView msgPhotoLetterView;

        public Holder(View view) {

        }
    }

}
