/*
 * Shows support questions as tiles that carry the content, the last-update time, the number of
 * assigned moderators, a "Q" number, the author and a marker for internal scope. Each getView call
 * inflates or recycles a row and binds its views once through loadGUIElements. It then fills the
 * tile from the Question at that position and attaches fresh listeners. The invite button and the
 * left panel start InviteMembersActivity for the question's conversation. The right panel, the
 * main panel and the text all call openQuestionConversation, which puts a QuestionChatFragment in
 * place of the list. A long press on the right panel copies a channel string to the clipboard. Any
 * exception during binding is logged, and the row is returned as far as it was bound.
 */
package com.bravazo.mod.adapter;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.Html;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravazo.mod.InviteMembersActivity;
import com.bravazo.mod.R;
import com.bravazo.mod.fragments.QuestionChatFragment;
import com.bravazo.mod.logutils.LogUtils;
import com.bravazo.mod.main.storage.DatabaseHelper;
import com.bravazo.mod.rest.domain.Assignee;
import com.bravazo.mod.rest.domain.Question;
import com.bravazo.mod.rest.domain.User;
import com.bravazo.mod.utils.DateAndPrefsUtils;
import com.bravazo.mod.utils.GeneralUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class OpenQuestionAdapter extends ArrayAdapter<Question> {

    private Activity context;
    private int appId, unreadCount = 0;
    /**
     * Shared across calls and reassigned in each getView, so it holds only the row being bound at
     * that moment.
     */
    Holder holder;
    private User loggedUser;

    public OpenQuestionAdapter(Activity context, List<Question> values, int appId, User loggedUser) {
        super(context, R.layout.question_item, values);
        this.context = context;
        this.appId = DatabaseHelper.getContactAppId(context);
        this.loggedUser = loggedUser;
    }

    @Override
    public void remove(Question object) {
        super.remove(object);
    }

    private void loadGUIElements(Holder holder, View v) {

        holder.timeTxt = (TextView) v.findViewById(R.id.qTimeTxt);
        holder.faqCountTxt = (TextView) v.findViewById(R.id.qCountTxt);
        holder.descriptionTxt = (TextView) v.findViewById(R.id.questionTxt);
        holder.leftPanel = (LinearLayout) v.findViewById(R.id.leftPanel);
        holder.statusTxt = (TextView) v.findViewById(R.id.qStatusTxt);
        holder.rightPanel = (LinearLayout) v.findViewById(R.id.contentPanel);
        holder.inviteModsBtn = (ImageView) v.findViewById(R.id.inviteModsBtn);
        holder.qUnreadTxt = (TextView) v.findViewById(R.id.qUnreadTxt);
        holder.mainPanel = (RelativeLayout) v.findViewById(R.id.mainPanel);
        holder.authorTxt = (TextView) v.findViewById(R.id.qAuthorTxt);
        holder.questionType = (TextView) v.findViewById(R.id.questionType);

        // Fonts are set once per inflated row, not on every bind.
        GeneralUtils.overrideFonts(context, holder.timeTxt, true);
        GeneralUtils.overrideFonts(context, holder.descriptionTxt, false);
        GeneralUtils.overrideFonts(context, holder.statusTxt, false);
        GeneralUtils.overrideFonts(context, holder.questionType, false);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Declared final so that the click listeners created below can capture this position's
        // question.
        final Question question;

        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.question_item, parent, false);
            holder = new Holder();
            convertView.setTag(holder);
            loadGUIElements(holder, convertView);
        } else {
            holder = (Holder) convertView.getTag();
        }
        // A failure anywhere in binding is caught and logged. Fields set before the failure keep
        // their new values, and the rest may still show a recycled row's previous item.
        try{

            question = getItem(position);
            if (question != null) {

                String newContent = question.getContent();
                // indexOfAny returns -1 when none of the emojiArray strings occur in the content,
                // or when the content is null. The emoji substitution runs only when one is found.
                int i = StringUtils.indexOfAny(newContent, GeneralUtils.emojiArray);

                if (i >= 0) {
                    newContent = GeneralUtils.insertEmoji(newContent);
                }

                holder.descriptionTxt.setText(Html.fromHtml(newContent));
                // For an unread question this second setText replaces the text above with a fixed
                // HTML entity, a space and the raw content.
                if (!question.isRead())
                    holder.descriptionTxt.setText(Html.fromHtml("&#10029;") + " " + question.getContent());
                // Linkify runs after the final setText, so links are found in whichever text is
                // actually shown.
                Linkify.addLinks(holder.descriptionTxt, Linkify.ALL);
                holder.statusTxt.setText(DateAndPrefsUtils.questionLastUpdateDateFormat(question.getLastUpdated()));

                String assignedModsCount;
                Assignee[] mods = question.getAssignees();
                if (mods != null) {
                    // For example, three assignees give "3 assigned mods". A null array gives the
                    // "no" text, while an empty array gives "0 assigned mods".
                    assignedModsCount = mods.length + " assigned mods";
                } else {
                    assignedModsCount = "no assigned mods";
                }
                holder.timeTxt.setText(assignedModsCount);
                // A positive count is shown, and otherwise the question id is used. A count of 3
                // gives "Q3", and a count of 0 with id 57 gives "Q57".
                holder.faqCountTxt.setText(Html.fromHtml("Q" + ((question.getCount() > 0) ? question.getCount() : question.getId())));

                holder.authorTxt.setText(question.getAuthor() != null && question.getAuthor().getAlias() != null ? question.getAuthor().getAlias() : "");

                // Facebook questions get the same Q label with " Facebook" added, which overwrites
                // the label set just above.
                if ("facebook".equals(question.getProvider()))
                    holder.faqCountTxt.setText(Html.fromHtml("Q" + ((question.getCount() > 0) ? question.getCount() : question.getId())) + " Facebook");

                // The scope check ignores case, so "Internal" also shows the marker. A null scope
                // hides it.
                if (question.getScope() != null && question.getScope().toLowerCase().equals("internal")) {

                    holder.questionType.setVisibility(View.VISIBLE);
                } else {
                    holder.questionType.setVisibility(View.GONE);
                }

                // The invite button and the left panel do the same thing: they start
                // InviteMembersActivity with origin 20 and the question's conversation id.
                holder.inviteModsBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent intent = new Intent(context, InviteMembersActivity.class);
                        Bundle data = new Bundle();
                        data.putInt("origin", 20);
                        data.putString("conversationId", question.getConversationId());
                        intent.putExtras(data);
                        ActivityCompat.startActivity(context, intent, null);

                    }
                });

                holder.leftPanel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent intent = new Intent(context, InviteMembersActivity.class);
                        Bundle data = new Bundle();
                        data.putInt("origin", 20);
                        data.putString("conversationId", question.getConversationId());
                        intent.putExtras(data);
                        ActivityCompat.startActivity(context, intent, null);

                    }
                });

                holder.rightPanel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openQuestionConversation(question);
                    }
                });

                holder.mainPanel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openQuestionConversation(question);
                    }
                });

                holder.descriptionTxt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openQuestionConversation(question);
                    }
                });

                // Returning true consumes the long press, so the panel's normal click does not
                // also fire.
                holder.rightPanel.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {

                        ClipboardManager cm = (ClipboardManager) context.getSystemService(context.CLIPBOARD_SERVICE);
                        // The copied text is "$$" followed by the question's app id.
                        String channel = "$$" + question.getAppId();
                        cm.setText(channel);

                        Toast.makeText(context, context.getResources().getString(R.string.copied_q), Toast.LENGTH_SHORT).show();
                        return true;
                    }
                });
            }

        } catch (Exception ex) {
            LogUtils.log("Error rendering question tile. " + ex.getMessage());
        }
        return convertView;
    }

    /**
     * The bundle keys here are the arguments QuestionChatFragment is given. Author name and email
     * are null when the question has no author. qNiceId is the raw count even when it is zero,
     * while the tile falls back to the id.
     */
    private void openQuestionConversation(Question question) {

        FragmentManager fm = context.getFragmentManager();
        FragmentTransaction trans = fm.beginTransaction();
        QuestionChatFragment fragment = new QuestionChatFragment();

        Bundle qBundle = new Bundle();
        qBundle.putString("conversationId", question.getConversationId());
        qBundle.putInt("appId", question.getAppId());
        qBundle.putString("author_name", question.getAuthor() != null ? question.getAuthor().getAlias() : null);
        qBundle.putString("author_email", question.getAuthor() != null ? question.getAuthor().getEmail() : null);
        qBundle.putString("phone", question.getPhone());
        qBundle.putString("id", String.valueOf(question.getId()));

        qBundle.putString("content", question.getContent());
        qBundle.putInt("qNiceId", question.getCount());

        Assignee[] mods = question.getAssignees();
        qBundle.putParcelableArray("assignees", mods);
        qBundle.putInt("status", question.getStatus());

        fragment.setArguments(qBundle);
        // The host activity must contain a root_frame container. Adding the change to the back
        // stack lets Back return to the list.
        trans.replace(R.id.root_frame, fragment);
        trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        trans.addToBackStack(null);
        trans.commit();
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they are not stable when items are removed or reordered.
        return position;
    }

    static class Holder {

        TextView timeTxt, faqCountTxt, descriptionTxt, statusTxt, qUnreadTxt, authorTxt, questionType;
        LinearLayout leftPanel, rightPanel;
        ImageView inviteModsBtn;
        RelativeLayout mainPanel;
    }

}
