/*
 * Binds Faq records into expandable RecyclerView cards and keeps a second list of visible rows
 * that filtering and drag moves act on. Each bind fills in the question, answer, count, privacy
 * label, tags, scope, author and dates. It then wires the top sheet to expand or collapse the
 * bottom sheet with a height animation built by slideAnimator. faqs holds every record, while
 * visibleObjects starts as that same list. flushFilter replaces visibleObjects with a fresh copy
 * and setFilter replaces it with a matching subset, and both then redraw through
 * notifyDataSetChanged. chipTags is a single field shared by all rows and is replaced on each
 * bind.
 */
package com.bravazo.mod.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ValueAnimator;
import com.bravazo.mod.R;
import com.bravazo.mod.customviews.ItemTouchHelperViewHolder;
import com.bravazo.mod.customviews.tags.Chip;
import com.bravazo.mod.customviews.tags.ChipView;
import com.bravazo.mod.customviews.tags.OnChipClickListener;
import com.bravazo.mod.customviews.tags.Tag;
import com.bravazo.mod.fragments.FaqStreamFragment;
import com.bravazo.mod.main.storage.DatabaseHelper;
import com.bravazo.mod.network.ImageCacheManager;
import com.bravazo.mod.rest.domain.AttachmentPost;
import com.bravazo.mod.rest.domain.Faq;
import com.bravazo.mod.rest.domain.Moderator;
import com.bravazo.mod.utils.DateAndPrefsUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class FaqAdapter extends RecyclerView.Adapter<FaqAdapter.FaqViewHolder> implements ItemTouchHelperAdapter, Filterable {

    /**
     * This is the full record list, and every filter is recomputed from it.
     */
    private List<Faq> faqs;
    /**
     * These are the rows actually displayed, so RecyclerView positions index into this list rather
     * than faqs.
     */
    private List<Faq> visibleObjects;
    private List<Chip> chipTags;
    private Activity activity;
    /**
     * Holds a lower-cased copy of the last query passed to setFilter.
     */
    private String constraint;

    /**
     * faqs must not be null. The list is kept by reference and shown until a filter is set, so
     * onItemMove also reorders the caller's list while no filter is set.
     */
    public FaqAdapter(List<Faq> faqs,  Activity activity, int loggedUserId){
        if (faqs == null){
            throw new IllegalArgumentException("FAQs must not be null");
        }
        this.faqs = faqs;
        this.visibleObjects = faqs;
        this.activity = activity;
        // Starts empty, and both tag branches of onBindViewHolder replace it on each bind.
        chipTags = new ArrayList<>();
    }

    @Override
    public FaqViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Every card inflates feed_item_temp, and the view type argument is ignored, so all rows
        // share one layout.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.feed_item_temp, viewGroup, false);
        return new FaqViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final FaqViewHolder viewHolder, final int position) {
        // position indexes visibleObjects, so after setFilter it refers to an entry in the
        // filtered list.
        Faq model = visibleObjects.get(position);
        // Everything below runs inside one try block. If any step throws, for example on a null
        // scope or a null tags array, the exception is ignored and the remaining views keep what
        // they showed at their last bind.
        try {
            if (model!=null) {
                viewHolder.faqQuestionTxt.setText(Html.fromHtml(model.getQuestion()));
                viewHolder.faqAnswerTxt.setText(Html.fromHtml(model.getAnswer()));
                // The count is appended to "FAQ" with no separator, so a count of 12 shows as
                // "FAQ12".
                viewHolder.faqCountTxt.setText("FAQ"+model.getCount());
                // Both branches set the visibility, so a recycled card never keeps the private
                // label from an earlier FAQ.
                if (model.isInternal()){
                    viewHolder.faqPrivacyTxt.setVisibility(View.VISIBLE);
                    viewHolder.faqPrivacyTxt.setText("private");
                } else {
                    viewHolder.faqPrivacyTxt.setVisibility(View.GONE);
                }
                String[] tags = model.getTags();
                List<String> tagList = Arrays.asList(tags);
                SpannableStringBuilder spannable = new SpannableStringBuilder();
                // Tag views are only made visible while the bottom sheet is collapsed (GONE), and
                // an expanded card keeps them as they are. The chips are refreshed in either case.
                if (!tagList.isEmpty()){
                    if (viewHolder.bottomSheet.getVisibility() == View.GONE){
                        viewHolder.tagsChipView.setVisibility(View.VISIBLE);
                        viewHolder.tagsLabel.setVisibility(View.VISIBLE);
                        viewHolder.txtTagsList.setVisibility(View.VISIBLE);
                    }
                    populateChipTags(viewHolder,tags);
                }else {
                    // With no tags, the shared chip list is reset, all tag views are hidden and
                    // the bottom sheet is forced open, so a card without tags shows expanded.
                    chipTags = new ArrayList<>();
                    viewHolder.tagsChipView.setVisibility(View.GONE);
                    viewHolder.txtTagsList.setEmptyChipList();
                    viewHolder.txtTagsList.setVisibility(View.GONE);
                    viewHolder.tagsLabel.setVisibility(View.GONE);
                    viewHolder.bottomSheet.setVisibility(View.VISIBLE);
                }

                // Only the "community" and "url" scopes rewrite these views, so any other scope
                // leaves the URL label, URL text and scope text from the previous bind. For the
                // url scope, Linkify turns the address into a tappable link.
                if (model.getScope().equals("community")){
                    viewHolder.txtUrlLabel.setText("community");
                    viewHolder.txtUrl.setText(activity.getResources().getString(R.string.faq_community));
                    viewHolder.faqScopeTxt.setText(model.getScope());
                } else if (model.getScope().equals("url")) {
                    viewHolder.faqScopeTxt.setText(activity.getResources().getString(R.string.page_level));
                    viewHolder.txtUrlLabel.setText("url");
                    viewHolder.txtUrl.setText(model.getUrl());
                    Linkify.addLinks(viewHolder.txtUrl, Linkify.ALL);
                }
                // The author is looked up locally by account id. When no moderator is found, only
                // the creation time is shown, without an alias.
                Moderator faqAuthor = DatabaseHelper.findModeratorById(activity, model.getAccountId());
                if (faqAuthor != null){
                    viewHolder.createdAtTxt.setText(faqAuthor.getAlias()+" at "+DateAndPrefsUtils.getDateTime(model.getDateCreated()));
                } else{
                    viewHolder.createdAtTxt.setText(DateAndPrefsUtils.getDateTime(model.getDateCreated()));
                }

                // Dates are compared after formatting, so two timestamps that format to the same
                // text count as unchanged and the updated time is hidden.
                if (!DateAndPrefsUtils.getDateTime(model.getDateCreated()).equals(DateAndPrefsUtils.getDateTime(model.getLastUpdated()))) {
                    viewHolder.updatedAtTxt.setText(DateAndPrefsUtils.getDateTime(model.getLastUpdated()));
                    viewHolder.updatedAtTxt.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.updatedAtTxt.setVisibility(View.GONE);
                    viewHolder.updatedAtLabel.setVisibility(View.GONE);
                }

                // Attachments are read on every bind, so a recycled card shows this FAQ's photo or
                // none at all.
                readAttachments(model.getAttachments(),viewHolder);

                // Listeners are reattached on each bind so they act on the current holder. The
                // toggle decides by the bottom sheet's visibility, and collapse only sets GONE
                // once its animation ends.
                viewHolder.topSheet.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (viewHolder.bottomSheet.getVisibility() == View.GONE) {
                            expand(viewHolder.bottomSheet, viewHolder.arrowImg, viewHolder.arrowUpImg, viewHolder.tagsChipView);
                        } else {
                            collapse(viewHolder.bottomSheet, viewHolder.arrowImg, viewHolder.arrowUpImg, viewHolder.tagsChipView);
                        }
                    }
                });

                // Tapping the up arrow inside an expanded sheet always collapses it.
                viewHolder.arrowUpImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        collapse(viewHolder.bottomSheet, viewHolder.arrowImg, viewHolder.arrowUpImg, viewHolder.tagsChipView);
                    }
                });
            }
        }catch (Exception e){}
    }

    @Override
    public int getItemCount() {
        // Returns zero when no visible list is set.
        return visibleObjects !=null ? visibleObjects.size():0;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {

    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Swaps the two entries in visibleObjects and reports a move. Returning true tells the
        // caller the move was applied.
        Collections.swap(visibleObjects, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    /**
     * Dismissal does nothing, so items stay in both lists.
     */
    @Override
    public void onItemDismiss(final int position) {
    }

    /**
     * Holds one card's views, which are looked up once when the card is inflated, and handles the
     * highlight callbacks.
     */
    public static class FaqViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder{
        TextView faqCountTxt;
        TextView faqQuestionTxt;
        TextView faqAnswerTxt;
        TextView faqPrivacyTxt;
        final LinearLayout bottomSheet;
        final LinearLayout topSheet;
        ImageView arrowImg;
        TextView createdAtTxt;
        TextView updatedAtTxt;
        TextView updatedAtLabel;
        ChipView txtTagsList;
        TextView tagsLabel;
        EditText txtUrl;
        TextView txtUrlLabel;
        TextView faqScopeTxt;
        NetworkImageView attachmentImage;
        ChipView tagsChipView;
        ImageView arrowUpImg;

        @Override
        public void onItemSelected() {
            // Tints the card light cream, and onItemClear resets it to plain white.
            itemView.setBackgroundColor(Color.rgb(255,248,220));
        }

        @Override
        public void onItemClear() {
            itemView.setBackgroundColor(Color.WHITE);
        }

        public FaqViewHolder(View itemView) {
            super(itemView);
            faqCountTxt = (TextView)itemView.findViewById(R.id.faqCountTxt);
            faqQuestionTxt = (TextView)itemView.findViewById(R.id.faqQuestionTxt);
            faqAnswerTxt = (TextView)itemView.findViewById(R.id.faqAnswerTxt);
            faqPrivacyTxt = (TextView)itemView.findViewById(R.id.faqPrivacyTxt);
            bottomSheet = (LinearLayout) itemView.findViewById(R.id.bottomSheet);
            topSheet = (LinearLayout) itemView.findViewById(R.id.topSheet);
            arrowImg = (ImageView)itemView.findViewById(R.id.arrowImg);
            createdAtTxt = (TextView)itemView.findViewById(R.id.createdAtTxt);
            updatedAtTxt = (TextView)itemView.findViewById(R.id.updatedAtTxt);
            updatedAtLabel = (TextView)itemView.findViewById(R.id.updatedAtLabel);
            txtTagsList = (ChipView)itemView.findViewById(R.id.txtTagsList);
            tagsLabel = (TextView)itemView.findViewById(R.id.tagsLabel);
            txtUrl = (EditText) itemView.findViewById(R.id.txtUrl);
            txtUrlLabel = (TextView)itemView.findViewById(R.id.txtUrlLabel);
            faqScopeTxt = (TextView)itemView.findViewById(R.id.faqScopeTxt);
            attachmentImage = (NetworkImageView)itemView.findViewById(R.id.attachmentImage);
            tagsChipView = (ChipView)itemView.findViewById(R.id.tagsChipView);
            arrowUpImg = (ImageView)itemView.findViewById(R.id.arrowUpImg);
            // Taps on the card itself do nothing; expanding is handled only by the topSheet
            // listener set in onBindViewHolder.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            // Tapping a chip only sets the selected background colour resource of tagsChipView.
            tagsChipView.setOnChipClickListener(new OnChipClickListener() {
                @Override
                public void onChipClick(Chip chip) {
                    tagsChipView.setChipBackgroundColorSelectedRes(R.color.bravazo_blue);
                }
            });
        }
    }

    /**
     * Hides the tag chips and shows the sheet, then measures the sheet with unspecified specs to
     * get its natural height and animates from 0 up to it. For example, a sheet that measures 240
     * px grows through heights 0 to 240, and afterwards the arrows are swapped.
     */
    private void expand(LinearLayout mLinearLayout, ImageView arrowImg, ImageView arrowUpImg,ChipView tagsChipView) {
        tagsChipView.setVisibility(View.GONE);
        mLinearLayout.setVisibility(View.VISIBLE);


        arrowImg.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.arrow_up));
        arrowImg.setMaxHeight(18);
        arrowImg.setMaxWidth(18);
        // setAlpha(int) uses a 0–255 scale, so a value of 2 leaves the arrow almost transparent;
        // it is hidden a few lines below anyway.
        arrowImg.setAlpha(2);
        final int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        final int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        // Measuring is needed because a sheet that has just been made visible has no laid-out
        // height yet.
        mLinearLayout.measure(widthSpec, heightSpec);

        ValueAnimator mAnimator = slideAnimator(0, mLinearLayout.getMeasuredHeight(),mLinearLayout);
        mAnimator.start();
        arrowUpImg.setVisibility(View.VISIBLE);
        arrowImg.setVisibility(View.GONE);
    }

    /**
     * Animates from the sheet's current laid-out height down to 0. The sheet is only set to GONE
     * when the animation ends, so until then the GONE checks still treat it as expanded.
     */
    private void collapse(final LinearLayout mLinearLayout, ImageView arrowImg, ImageView arrowUpImg,ChipView tagsChipView) {
        tagsChipView.setVisibility(View.VISIBLE);
        int finalHeight = mLinearLayout.getHeight();
        arrowImg.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.arrow_down));
        arrowImg.setMaxHeight(18);
        arrowImg.setMaxWidth(18);

        ValueAnimator mAnimator = slideAnimator(finalHeight, 0,mLinearLayout);
        mAnimator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationEnd(Animator animator) {
                mLinearLayout.setVisibility(View.GONE);
            }

            public void onAnimationCancel(Animator animator) {
            }
            public void onAnimationRepeat(Animator animator) {
            }

            public void onAnimationStart(Animator animation) {
            }
        });
        mAnimator.start();
        arrowUpImg.setVisibility(View.GONE);
        arrowImg.setVisibility(View.VISIBLE);
    }

    /**
     * Returns an animator that has not been started; on every frame it writes the current value
     * into the sheet's height and reapplies the layout params so the layout updates. No duration
     * is set here, so the library default applies.
     */
    private ValueAnimator slideAnimator(int start, int end,final LinearLayout mLinearLayout) {
        ValueAnimator animator = ValueAnimator.ofInt(start, end);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int value = (Integer) valueAnimator.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = mLinearLayout.getLayoutParams();
                layoutParams.height = value;
                mLinearLayout.setLayoutParams(layoutParams);
            }
        });
        return animator;
    }

    /**
     * Restores every record as a new list copy, so later drag moves reorder this copy rather than
     * the caller's list.
     */
    public void  flushFilter(){
        visibleObjects = new ArrayList<Faq>();
        visibleObjects.addAll(faqs);
        notifyDataSetChanged();
    }

    /**
     * Rebuilds visibleObjects from faqs using a case-sensitive substring match on the question or
     * answer. For example, the query "Pay" keeps "Payment help" but not "payment help". An empty
     * query keeps every item, and queryText must not be null.
     */
    public void setFilter(String queryText){
        visibleObjects = new ArrayList<Faq>();
        constraint = queryText.toLowerCase();
        for(final Faq item : faqs)
        {
            if (item.getQuestion().contains(queryText) || item.getAnswer().contains(queryText))
                visibleObjects.add(item);

        }
        notifyDataSetChanged();
    }

    /**
     * Hides the image first, then shows each photo attachment that has a source in turn, so the
     * last such photo wins and non-photo attachments are skipped. Tapping the image opens that
     * photo's source with ACTION_VIEW.
     */
    private void readAttachments(AttachmentPost[] attachments, FaqViewHolder holder) {
        if(attachments!=null && attachments.length>0){
            // A recycled row may still show another FAQ's photo.
            holder.attachmentImage.setVisibility(View.GONE);
            for(final AttachmentPost attachment: attachments){
                if(attachment.getType().equalsIgnoreCase("photo") && attachment.getSrc()!=null){
                    holder.attachmentImage.setVisibility(View.VISIBLE);
                    holder.attachmentImage.setImageUrl(attachment.getSrc(),ImageCacheManager.getInstance().getImageLoader());
                    holder.attachmentImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent browserIntent = new Intent(
                                    Intent.ACTION_VIEW, Uri.parse(attachment.
                                    getSrc()));
                            activity.startActivity(browserIntent);
                        }
                    });
                }
            }
        } else{
            // A null or empty attachment array hides the image.
            holder.attachmentImage.setVisibility(View.GONE);
        }
    }

    @Override
    public Filter getFilter() {
        // Creates a new FaqStreamFragment.ListFilter on each call.
        return new FaqStreamFragment.ListFilter();
    }

    /**
     * chipTags is refilled with this row's tags, and both chip views are given that same list.
     */
    private void populateChipTags(FaqViewHolder holder,String[] tags) {
        chipTags = new ArrayList<>();
        for (int i=0; i < tags.length; i++){
            // Creates one Tag per string in array order, so duplicate strings become duplicate
            // chips.
            chipTags.add(new Tag(tags[i]));
        }
        holder.tagsChipView.setChipList(chipTags);
        holder.txtTagsList.setChipList(chipTags);
    }
}
