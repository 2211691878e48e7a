/*
 * Carries one incoming direct message as a plain value object, built either from a PusherEvent or
 * from separate values. The first constructor copies content, author, type, app id, name and
 * attachments from the pusher event and records an occurrence count. The second constructor takes
 * those values directly but sets no name, attachments or count. childType and lastUpdated are set
 * only through their setters and start at zero. Every getter and setter reads or writes its field
 * directly, with no checks.
 */
package com.bravazo.mod.main.events;

import android.content.Context;

import com.bravazo.mod.rest.domain.AttachmentPost;
import com.bravazo.mod.rest.domain.Author;
import com.bravazo.mod.rest.domain.PusherEvent;

public class NewDMEvent
{
	public String message;
	public int childType;
	public Author author;
	public String type;
	private String name;
	public int appId;
	private AttachmentPost[] attachments;
	private Context activity;
	private int occurancy;
	private boolean tempChatItem;
	private long lastUpdated;
	private boolean updateNavigation;
	
	/**
	 * pusherEvent must not be null, because every value after activity is read from it.
	 */
	public NewDMEvent( Context activity, PusherEvent pusherEvent, int occurancy, boolean updateNavigation )
	{
		this.message = pusherEvent.getContent();
		this.author = pusherEvent.getAuthor();
		this.type = pusherEvent.getType();
		this.appId = pusherEvent.getAppId();
		this.name = pusherEvent.getName();
		this.activity = activity;
		this.occurancy = occurancy;
		this.updateNavigation = updateNavigation;
		// Only the array reference is stored, so later changes to the caller's array show through
		// getAttachments.
		this.attachments = pusherEvent.getAttachments();
	}
	
	/**
	 * For events built here, getName and getAttachments return null and getOccurancy returns 0.
	 */
	public NewDMEvent( Context activity, String message, Author author, String type, int appId, boolean updateNavigation )
	{
		this.message = message;
		this.author = author;
		this.type = type;
		this.appId = appId;
		this.activity = activity;
		this.updateNavigation = updateNavigation;
	}
	
	public String getMessage()
	{
		return message;
	}
	
	public void setMessage( String message )
	{
		this.message = message;
	}
	
	public Author getAuthor()
	{
		return author;
	}
	
	public void setAuthor( Author author )
	{
		this.author = author;
	}
	
	public int getChildType()
	{
		return childType;
	}
	
	public void setChildType( int childType )
	{
		this.childType = childType;
	}
	
	public String getType()
	{
		return type;
	}
	
	public void setType( String type )
	{
		this.type = type;
	}
	
	public int getAppId()
	{
		return appId;
	}
	
	public void setAppId( int appId )
	{
		this.appId = appId;
	}
	
	public Context getActivity()
	{
		return activity;
	}
	
	public void setActivity( Context activity )
	{
		this.activity = activity;
	}
	
	public int getOccurancy()
	{
		return occurancy;
	}
	
	public void setOccurancy( int occurancy )
	{
		this.occurancy = occurancy;
	}
	
	public long getLastUpdated()
	{
		return lastUpdated;
	}
	
	public void setLastUpdated( long lastUpdated )
	{
		this.lastUpdated = lastUpdated;
	}
	
	public boolean isUpdateNavigation()
	{
		return updateNavigation;
	}
	
	public void setUpdateNavigation( boolean updateNavigation )
	{
		this.updateNavigation = updateNavigation;
	}
	
	public String getName()
	{
		return name;
	}
	
	public void setName( String name )
	{
		this.name = name;
	}
	
	public AttachmentPost[] getAttachments()
	{
		return attachments;
	}
	
	public void setAttachments( AttachmentPost[] attachments )
	{
		this.attachments = attachments;
	}
	
	/**
	 * Only message and author go into the text; concatenation prints a null author or message as
	 * "null".
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append( "msg: " + message );
		sb.append( ", author: " + author );
		
		return sb.toString();
		
	}
}
