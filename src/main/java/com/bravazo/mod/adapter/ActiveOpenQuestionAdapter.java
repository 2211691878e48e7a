/*
 * Shows open questions as rows with their content, last update, assignee count, a Q number and an
 * internal-scope label. getView binds each row through a shared Holder field and then calls
 * addListeners. That wires an invite button, three panels that open the question's chat fragment
 * in root_frame, and a long-press that copies an app-id token. The bound Question is also stored
 * on the row view under the view's own id, and getTaggedQuestion reads it back from there.
 */
package com.bravazo.mod.adapter;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.Html;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravazo.mod.InviteMembersActivity;
import com.bravazo.mod.R;
import com.bravazo.mod.fragments.QuestionChatFragment;
import com.bravazo.mod.rest.domain.Assignee;
import com.bravazo.mod.rest.domain.Question;
import com.bravazo.mod.utils.DateAndPrefsUtils;
import com.bravazo.mod.utils.GeneralUtils;

import java.util.List;

public class ActiveOpenQuestionAdapter extends ArrayAdapter<Question> {

	static class Holder {
		TextView authorTxt, timeTxt, descriptionTxt, statusTxt, qUnreadTxt, faqCountTxt, questionType;
		ImageView inviteModsBtn;
		LinearLayout leftPanel, rightPanel;
		RelativeLayout mainPanel;
	}

	/**
	 * Reassigned on each getView. addListeners uses this field, so it must be called right after
	 * the holder for that row is set.
	 */
	Holder holder;
	private Activity context;

	public ActiveOpenQuestionAdapter(Activity context, List<Question> values) {
		super(context, R.layout.question_item, values);
		this.context = context;
	}

	private void loadGUIElements(Holder holder, View convertView){
		holder.timeTxt = (TextView) convertView.findViewById(R.id.qTimeTxt);
		holder.faqCountTxt = (TextView) convertView.findViewById(R.id.qCountTxt);
		holder.descriptionTxt = (TextView) convertView.findViewById(R.id.questionTxt);
		holder.leftPanel = (LinearLayout) convertView.findViewById(R.id.topSheet);
		holder.statusTxt = (TextView) convertView.findViewById(R.id.qStatusTxt);
		holder.rightPanel = (LinearLayout) convertView.findViewById(R.id.contentPanel);
		holder.qUnreadTxt = (TextView) convertView.findViewById(R.id.qUnreadTxt);
		holder.inviteModsBtn = (ImageView) convertView.findViewById(R.id.inviteModsBtn);
		holder.mainPanel = (RelativeLayout) convertView.findViewById(R.id.mainPanel);
		holder.authorTxt = (TextView) convertView.findViewById(R.id.qAuthorTxt);
		holder.questionType = (TextView) convertView.findViewById(R.id.questionType);
		Linkify.addLinks(holder.descriptionTxt, Linkify.ALL);

		GeneralUtils.overrideFonts(context, holder.timeTxt, true);
		GeneralUtils.overrideFonts(context, holder.descriptionTxt, false);
		GeneralUtils.overrideFonts(context, holder.statusTxt, false);
		GeneralUtils.overrideFonts(context, holder.qUnreadTxt, false);

		// RippleDrawable exists only from API 21; older devices keep the image set in the layout.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			RippleDrawable rippledImage = new RippleDrawable(ColorStateList.valueOf(context.getResources().getColor(R.color.amber_500)), context.getResources().getDrawable(R.drawable.add), null);
			holder.inviteModsBtn.setImageDrawable(rippledImage);
		}
	}

	@Override
	public void remove(Question question) {
		super.remove(question);
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			convertView = inflater.inflate(R.layout.question_item, parent, false);
			holder = new Holder();
			convertView.setTag(holder);
			loadGUIElements(holder, convertView);
		} else {
			holder = (Holder) convertView.getTag();
		}

		// Any exception while binding is dropped and the row is still returned, possibly showing
		// values from its previous use.
		try{
			final Question question = getItem(position);
			if (question != null) {
				holder.descriptionTxt.setText(question.getContent());
				if (!question.isRead()) {
					// An unread question gets a star symbol in front of the same content.
					holder.descriptionTxt.setText(Html.fromHtml("&#10029;") + " " + question.getContent());
				}
				// Runs after setText, because links are added to the text currently in the view
				// and a new setText replaces them.
				Linkify.addLinks(holder.descriptionTxt, Linkify.ALL);
				holder.statusTxt.setText(DateAndPrefsUtils.questionLastUpdateDateFormat(question.getLastUpdated()));

				String text = "";
				Assignee[] assignee = question.getAssignees();
				// A null array reads "no assigned mods"; an empty array reads "0 assigned mods".
				if(assignee != null){
					text = assignee.length + " assigned mods";
				} else {
					text = "no assigned mods";
				}

				holder.timeTxt.setText(text);
				// A positive count wins. Count 0 with id 57 shows "Q57", while count 12 shows
				// "Q12".
				holder.faqCountTxt.setText(Html.fromHtml("Q" + (question.getCount() > 0 ? question.getCount() : question.getId())));

				// A null author or alias shows an empty name.
				holder.authorTxt.setText(question.getAuthor() != null && question.getAuthor().getAlias() != null ? question.getAuthor().getAlias() : "");
				// The scope check ignores case, so "Internal" and "INTERNAL" both show the label;
				// a null scope hides it.
				if(question.getScope() != null && question.getScope().toLowerCase().equals("internal")){
					holder.questionType.setVisibility(View.VISIBLE);
				}else{
					holder.questionType.setVisibility(View.GONE);
				}

				addListeners(question);
			}
		} catch(Exception e){}
		// The question is stored under the view's id as key. The holder stays under the plain tag.
		convertView.setTag(convertView.getId(), getItem(position));
		return convertView;
	}
	
	private void addListeners(final Question question){

		holder.inviteModsBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The rotation starts just before the invite screen opens and is not stopped here.
				v.startAnimation(AnimationUtils.loadAnimation(context, R.anim.rotate_indefinitely));
				Intent intent = new Intent(context, InviteMembersActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("origin", 20);
				bundle.putString("conversationId", question.getConversationId());
				intent.putExtras(bundle);
				ActivityCompat.startActivity(context, intent, null);
			}
		});

		// The right, main and left panels all open the same conversation.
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
		holder.leftPanel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openQuestionConversation(question);
			}
		});
		// Returning true consumes the long press, so this panel's click listener does not also
		// fire.
		holder.rightPanel.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Activity.CLIPBOARD_SERVICE);
				// Copies "$$" followed by the app id, so app id 42 becomes "$$42".
				clipboard.setText("$$" + String.valueOf(question.getAppId()));
				Toast.makeText(context, context.getResources().getString(R.string.copied_q), Toast.LENGTH_SHORT).show();
				return true;
			}
		});
	}

	private void openQuestionConversation(Question question){
		// Uses the framework FragmentManager and replaces whatever fragment sits in root_frame. No
		// back-stack entry is added.
		FragmentTransaction trans = context.getFragmentManager().beginTransaction();
		QuestionChatFragment questionChatFragment = new QuestionChatFragment();

		Bundle message = new Bundle();
		message.putString("conversationId", question.getConversationId());
		message.putInt("appId", question.getAppId());
		// A missing author passes a null name and email instead of failing.
		message.putString("author_name", question.getAuthor() != null ? question.getAuthor().getAlias() : null);
		message.putString("author_email", question.getAuthor() != null ? question.getAuthor().getEmail() : null);
		message.putString("phone", question.getPhone());
		message.putString("id", String.valueOf(question.getId()));
		message.putInt("status", question.getStatus());
		message.putInt("qNiceId", question.getCount());
		message.putString("content", question.getContent());
		questionChatFragment.setArguments(message);
		trans.replace(R.id.root_frame, questionChatFragment);
		trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		trans.commit();
	}
	
	@Override
	public long getItemId(int index) {
		// The position doubles as the id, so ids shift when items are removed.
		return index;
	}

	public static Question getTaggedQuestion(View v){
		// Returns null for a view that getView never tagged. The key is the view's own id,
		// matching the setTag call in getView.
		return ((Question)v.getTag(v.getId()));
	}
}
