package com.bravazo.mod.main.events;

import android.content.Context;

import com.bravazo.mod.rest.domain.AttachmentPost;
import com.bravazo.mod.rest.domain.Author;
import com.bravazo.mod.rest.domain.PusherEvent;

/**
 * Event for a new post in a question conversation.
 */
public class QuestionChatEvent
{
	private String type;
	private String conversationId;
	private int appId;
	private String message;
	private long dateCreated;
	private int count;
	private Author author;
	private AttachmentPost[] attachmentPosts;
	
	/**
	 * Copies the post fields out of pusherEvent, so a null pusherEvent throws here. count is the
	 * question's number from the event ("Q" + count); the context, occurancy and updateNavigation
	 * arguments are accepted but not kept.
	 */
	public QuestionChatEvent( Context activity, PusherEvent pusherEvent, int occurancy, boolean updateNavigation )
	{
		this.type = pusherEvent.getType();
		this.conversationId = pusherEvent.getConversationId();
		this.appId = pusherEvent.getAppId();
		this.message = pusherEvent.getContent();
		this.dateCreated = pusherEvent.getDateCreated();
		this.count = pusherEvent.getCount();
		this.author = pusherEvent.getAuthor();
		this.attachmentPosts = pusherEvent.getAttachments();
	}
	
	public String getType()
	{
		return type;
	}
	
	public String getConversationId()
	{
		return conversationId;
	}
	
	public int getAppId()
	{
		return appId;
	}
	
	public String getMessage()
	{
		return message;
	}
	
	public long getDateCreated()
	{
		return dateCreated;
	}
	
	public int getCount()
	{
		return count;
	}
	
	public Author getAuthor()
	{
		return author;
	}
	
	public AttachmentPost[] getAttachmentPosts()
	{
		return attachmentPosts;
	}
}
