/*
 * Shows Q&A questions as rows with status colours, an assignee count, the author and a bar of
 * action buttons, and wires each row's taps. getView binds the row through the shared holder
 * field, and addListeners and showQuestionActions read that same field, so they must run after
 * getView has set it for the row being bound. Taps on the row's panels replace the root frame with
 * a CoreQAChatFragment, a long press copies a question reference to the clipboard, and the buttons
 * invite moderators or delete the question. The bound Question is also stored on the row under the
 * view's id so that getTaggedQuestion can read it back.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravazo.mod.InviteMembersActivity;
import com.bravazo.mod.R;
import com.bravazo.mod.fragments.CoreQAChatFragment;
import com.bravazo.mod.rest.DeleteCoreQaQuestion;
import com.bravazo.mod.rest.domain.Assignee;
import com.bravazo.mod.rest.domain.Question;
import com.bravazo.mod.rest.domain.User;
import com.bravazo.mod.utils.DateAndPrefsUtils;
import com.bravazo.mod.utils.GeneralUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class CoreQaAdapter extends ArrayAdapter<Question>
{
	private Activity context;
	/**
	 * Holds the Holder of the row being bound; getView sets it before calling the helpers that
	 * read it.
	 */
	Holder holder;
	/**
	 * Supplies the account id for the follow check and the user passed to the delete operation.
	 */
	private User user;
	
	static class Holder 
	{
		TextView timeLabel;
		TextView countLabel;
		TextView unreadLabel;
		TextView descriptionLabel;
		TextView status;
		LinearLayout leftPanel;
		LinearLayout rightPanel;
		LinearLayout actionLayout;
		TextView authorName;
		ImageView inviteModsBtn;
		RelativeLayout mainPanel;
		Button deleteBtn;
		Button followBtn;
		Button approveBtn;
		Button visibilityBtn;
	}

	@Override
	public void remove(Question object)
	{
		super.remove(object);
	}
	
	public CoreQaAdapter(Activity context, List<Question> values, User user)
	{
		super(context, R.layout.question_item, values);
		this.context = context;
		this.user = user;
	}
	
	private void loadGUIElements(Holder holder, View convertView)
	{
		holder.timeLabel = (TextView) convertView.findViewById(R.id.qTimeTxt);
		holder.countLabel = (TextView) convertView.findViewById(R.id.qCountTxt);
		holder.descriptionLabel = (TextView) convertView.findViewById(R.id.questionTxt);
		holder.leftPanel = (LinearLayout) convertView.findViewById(R.id.topSheet);
		holder.status = (TextView) convertView.findViewById(R.id.qStatusTxt);
		holder.rightPanel = (LinearLayout) convertView.findViewById(R.id.contentPanel);
		holder.unreadLabel = (TextView) convertView.findViewById(R.id.qUnreadTxt);
		holder.inviteModsBtn = (ImageView) convertView.findViewById(R.id.inviteModsBtn);
		holder.mainPanel = (RelativeLayout) convertView.findViewById(R.id.mainPanel);
		holder.authorName = (TextView) convertView.findViewById(R.id.qAuthorTxt);
		Linkify.addLinks(holder.descriptionLabel, Linkify.ALL);
		holder.actionLayout = (LinearLayout) convertView.findViewById(R.id.actionLayout);
		holder.deleteBtn = (Button) convertView.findViewById(R.id.deleteBtn);
		holder.followBtn = (Button) convertView.findViewById(R.id.followBtn);
		holder.approveBtn = (Button) convertView.findViewById(R.id.approveBtn);
		holder.visibilityBtn = (Button) convertView.findViewById(R.id.visibilityBtn);
		GeneralUtils.overrideFonts(context, holder.timeLabel, true);
		GeneralUtils.overrideFonts(context, holder.descriptionLabel, false);
		GeneralUtils.overrideFonts(context, holder.status, false);
		GeneralUtils.overrideFonts(context, holder.unreadLabel, false);
		
		// RippleDrawable exists only from API 21 (Lollipop), so older devices keep the image
		// view's existing drawable.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
	        // Wraps the add drawable in an amber ripple for touch feedback.
	        RippleDrawable rippledImage = new RippleDrawable(ColorStateList.valueOf(context.getResources().getColor(R.color.amber_500)), 
	        										context.getResources().getDrawable(R.drawable.add), 
	        										null);
	        holder.inviteModsBtn.setImageDrawable(rippledImage);
        }
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		
		if (convertView == null) 
		{
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.question_item, parent, false);
			holder = new Holder();
			convertView.setTag(holder);
			loadGUIElements(holder, convertView);
		}
		else 
		{
			holder = (Holder) convertView.getTag();
		}

		try
		{
			Question question = getItem(position);	
			if (question != null) 
			{
				String newContent = question.getContent();
				int foundIndex = StringUtils.indexOfAny(newContent, GeneralUtils.emojiArray);
			    if ( foundIndex >= 0 ) 
			    {
			    	newContent = GeneralUtils.insertEmoji(newContent);
				}
				holder.descriptionLabel.setText(Html.fromHtml(newContent));
				// Linkify finds links only in the text the view holds when it is called, so it
				// runs again after each setText.
				Linkify.addLinks(holder.descriptionLabel, Linkify.ALL);
				holder.status.setText(DateAndPrefsUtils.questionLastUpdateDateFormat(question.getLastUpdated()));
				Assignee[] assignees = question.getAssignees(); 
				// A null array gives "no assigned mods", an empty one "0 assigned mods", and three
				// assignees "3 assigned mods". The count goes into timeLabel, while status gets
				// the last-update date.
				String assignMods = assignees != null? assignees.length + " assigned mods" : "no assigned mods";
				holder.timeLabel.setText(assignMods);
				// Count 4 gives "Q4"; count 0 with id 90 gives "Q90". The Facebook branch below
				// overwrites this with plain text such as "Q4 Facebook".
				holder.countLabel.setText(Html.fromHtml("Q" + (question.getCount() > 0? question.getCount():question.getId())));
				// A null author or alias is replaced with an empty string.
				holder.authorName.setText(question.getAuthor() != null && question.getAuthor().getAlias() != null? question.getAuthor().getAlias() : "");
				if("facebook".equals(question.getProvider()))
				{
					holder.countLabel.setText(Html.fromHtml("Q" + (question.getCount() > 0? question.getCount():question.getId())) +" Facebook");
				}
				
				// Listeners are attached again on every bind, so a recycled row acts on the
				// question it now shows.
				addListeners(question);
				
				// Status 30 colours both labels green and any other status uses blue. Both
				// branches set the colour and alpha, so a recycled row never keeps the previous
				// question's look.
				if(question.getStatus() == 30)
				{
					holder.countLabel.setBackgroundColor(context.getResources().getColor(R.color.green));
					holder.status.setBackgroundColor(context.getResources().getColor(R.color.green_500));
					holder.status.setAlpha((float) 0.3);
				}
				else
				{
					holder.countLabel.setBackgroundColor(context.getResources().getColor(R.color.bravazo_blue));
					holder.status.setBackgroundColor(context.getResources().getColor(R.color.bravazo_blue));
					holder.status.setAlpha((float) 0.3);
				}
				// The action bar shows only when the question's app id, as a string, is in the
				// "qaIds" preference list: app id 42 needs "42" stored there.
				ArrayList<String> qaIds = DateAndPrefsUtils.getStringArrayPref(context, "qaIds");
				if(qaIds.contains(String.valueOf(question.getAppId())))
				{
					
					holder.actionLayout.setVisibility(View.VISIBLE);
				}
				else
				{
					// Hides a bar left visible by the recycled row's earlier question.
					if(holder.actionLayout.getVisibility() == View.VISIBLE)
					{
						holder.actionLayout.setVisibility(View.GONE);
					}
				}
				
				showQuestionActions(question);
			}
		}
		catch(Exception e)
		{
			
		}
		// Stored under the view's id as the key, apart from the plain tag that holds the Holder.
		// It sits outside the try, so it runs for every row returned.
		convertView.setTag(convertView.getId(), getItem(position));
		return convertView;
	}
	
	private void showQuestionActions(Question question)
	{
		holder.visibilityBtn.setText(question.isPrivatePost()? "Private" : "Public");	
		
		
		// Status 10 reads "Unapproved"; every other status, 30 included, reads "Approved".
		if(question.getStatus() == 10)
		{
			holder.approveBtn.setText("Unapproved");	
		}
		else
		{
			holder.approveBtn.setText("Approved");
		}
		
		// Shows "Following" when the current user's account id is among the assignees; null
		// assignees read as none.
		if(question.getAssignees() != null && GeneralUtils.hasAssigneeInArray(question.getAssignees(), user.getAccountId())){
			holder.followBtn.setText("Following");
		}
		else
		{
			holder.followBtn.setText("Follow");
		}
	}
	
	private void addListeners(final Question question)
	{
		holder.inviteModsBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// Starts the rotate animation on the tapped button, then opens the invite screen
				// with origin 20 and the question's conversation id.
				v.startAnimation(AnimationUtils.loadAnimation(context, R.anim.rotate_indefinitely));
				Intent intent = new Intent(context, InviteMembersActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("origin", 20);
				bundle.putString("conversationId", question.getConversationId());
				intent.putExtras(bundle);
				ActivityCompat.startActivity(context, intent, null);
			}
		});
		
		
		
		// The right, main and left panels all open the same chat for this question.
		holder.rightPanel.setOnClickListener(new View.OnClickListener() 
		{
	    	@Override
			public void onClick(View v) 
	    	{
	    		openQuestionConversation(question);
			}
	    });
		
		holder.mainPanel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				openQuestionConversation(question);
			}
		});
		
		holder.leftPanel.setOnClickListener(new View.OnClickListener() 
		{
	    	@Override
			public void onClick(View v) 
	    	{
	    		openQuestionConversation(question);
			}
	    });
		
		// Returning true consumes the long press, so the panel's click listener does not also
		// fire. The clipboard gets "$$" plus the app id, e.g. app id 42 gives "$$42".
		holder.rightPanel.setOnLongClickListener(new View.OnLongClickListener() 
		{
            @Override
            public boolean onLongClick(View v) {
            	ClipboardManager clipboard = (ClipboardManager) context.getSystemService(context.CLIPBOARD_SERVICE); 
            	clipboard.setText("$$" + String.valueOf(question.getAppId()));
            	Toast.makeText(context, context.getResources().getString(R.string.copied_q), Toast.LENGTH_SHORT).show();
                return true;
            }
        });
		
	
		holder.deleteBtn.setOnClickListener(new View.OnClickListener() 
		{

		    @Override
		    public void onClick(View view)
		    {
		    	// Builds the delete operation from the current user and the question's id and runs
		    	// it at once.
		    	DeleteCoreQaQuestion deleteOperation = new DeleteCoreQaQuestion(context,user, question.getId());
		    	deleteOperation.delete();
		    }
		});
	}

	private void openQuestionConversation(Question question) 
	{
		// A null author leads to null name and email arguments rather than an exception. The
		// question's own status and coreQA true are sent, and the transaction is not added to the
		// back stack.
		FragmentTransaction trans = context.getFragmentManager().beginTransaction();
		CoreQAChatFragment fragment = new CoreQAChatFragment();
		Bundle appBundle  = new Bundle();
		appBundle.putString("conversationId", question.getConversationId());
		appBundle.putInt("appId", question.getAppId());
		appBundle.putInt("postId", question.getId());
		appBundle.putString("author_name", question.getAuthor() != null ? question.getAuthor().getAlias() : null);
		appBundle.putString("author_email", question.getAuthor() != null ? question.getAuthor().getEmail() : null);
		appBundle.putString("phone", question.getPhone());
		appBundle.putString("id", String.valueOf(question.getId()));
		appBundle.putInt("status", question.getStatus());
		appBundle.putInt("qNiceId", question.getCount());
		appBundle.putBoolean("coreQA", true);
		appBundle.putString("content", question.getContent());
		fragment.setArguments(appBundle);
        trans.replace(R.id.root_frame, fragment);
        trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		trans.commit();
	}	
	
	@Override
	public long getItemId(int position)
	{
		// Ids are list positions, so they shift when items are added or removed.
		return position;
	}
	
	/**
	 * Reads the Question that getView stored under the view's own id, so the view should be a row
	 * this adapter returned.
	 */
	public static Question getTaggedQuestion(View view)
	{
		return (Question) view.getTag(view.getId());
	}
}
