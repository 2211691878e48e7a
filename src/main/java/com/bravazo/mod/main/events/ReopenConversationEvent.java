package com.bravazo.mod.main.events;

import android.content.Context;

/**
 * Event for a question conversation that was reopened.
 */
public class ReopenConversationEvent
{
	private String conversationId;
	
	/**
	 * The context and appId arguments are accepted but not kept.
	 */
	public ReopenConversationEvent( Context activity, int appId, String conversationId )
	{
		this.conversationId = conversationId;
	}
	
	public String getConversationId()
	{
		return conversationId;
	}
}
