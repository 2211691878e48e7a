package com.bravazo.mod.main.events;

import android.content.Context;

import com.bravazo.mod.rest.domain.Assignee;
import com.bravazo.mod.rest.domain.Author;
import com.bravazo.mod.rest.domain.PusherEvent;

/**
 * Event for a question assigned to the logged user.
 */
public class AssignedToQuestionEvent
{
	private String type;
	private String conversationId;
	private int appId;
	private String message;
	private long dateCreated;
	private int count;
	private Author author;
	private Assignee[] assignees;
	
	/**
	 * Copies the question fields out of pusherEvent, so a null pusherEvent throws here. count is
	 * the question's number from the event; the context, occurancy, updateNavigation and status
	 * arguments are accepted but not kept.
	 */
	public AssignedToQuestionEvent( Context activity, PusherEvent pusherEvent, int occurancy, boolean updateNavigation, int status )
	{
		this.type = pusherEvent.getType();
		this.conversationId = pusherEvent.getConversationId();
		this.appId = pusherEvent.getAppId();
		this.message = pusherEvent.getContent();
		this.dateCreated = pusherEvent.getDateCreated();
		this.count = pusherEvent.getCount();
		this.author = pusherEvent.getAuthor();
		this.assignees = pusherEvent.getAssignees();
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
	
	public Assignee[] getAssignees()
	{
		return assignees;
	}
}
