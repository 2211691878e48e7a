/*
 * Names the conversation being replied to and its author; the constructor sets both, and plain
 * getters and setters read or replace them.
 */
package com.bravazo.mod.main.events;

import com.bravazo.mod.rest.domain.Author;

public class ReplyingChatEvent
{
	public String conversationId;
	public Author author;
	
	public ReplyingChatEvent(String conversationId, Author author)
	{
		this.conversationId = conversationId;
		this.author = author;
	}

	public String getConversationId()
	{
		return conversationId;
	}

	public void setConversationId( String conversationId )
	{
		this.conversationId = conversationId;
	}

	public Author getAuthor()
	{
		return author;
	}

	public void setAuthor( Author author )
	{
		this.author = author;
	}
	
	/**
	 * Concatenation prints a null conversationId or author as "null".
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append( "reply conversationId: " + conversationId );
		sb.append( ", author: " + author );
		
		return sb.toString();
	}
}
