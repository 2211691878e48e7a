package com.bravazo.mod.main.events;

import android.content.Context;

/**
 * Event for a question conversation that was closed.
 */
public class CloseConversationEvent
{
	private String conversationId;
	
	/**
	 * The context and appId arguments are accepted but not kept.
	 */
	public CloseConversationEvent( Context activity, int appId, String conversationId )
	{
		this.conversationId = conversationId;
	}
	
	public String getConversationId()
	{
		return conversationId;
	}
}
