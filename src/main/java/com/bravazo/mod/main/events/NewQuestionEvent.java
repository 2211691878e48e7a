package com.bravazo.mod.main.events;

import android.content.Context;

import com.bravazo.mod.rest.domain.Author;

/**
 * Event for a new question, or a question whose status changed. The three flags tell which
 * drawer counter it touches.
 */
public class NewQuestionEvent
{
	private String message;
	private int appId;
	private int occurancy;
	private boolean allQuestions;
	private boolean myQuestions;
	private boolean changedStatus;
	private int id;
	
	/**
	 * id is the question's number, shown as "Q" + id. The context, author and type arguments are
	 * accepted but not kept.
	 */
	public NewQuestionEvent( Context activity, String message, Author author, String type, int appId, int occurancy,
			boolean allQuestions, boolean myQuestions, boolean changedStatus, int id )
	{
		this.message = message;
		this.appId = appId;
		this.occurancy = occurancy;
		this.allQuestions = allQuestions;
		this.myQuestions = myQuestions;
		this.changedStatus = changedStatus;
		this.id = id;
	}
	
	public String getMessage()
	{
		return message;
	}
	
	public int getAppId()
	{
		return appId;
	}
	
	public int getOccurancy()
	{
		return occurancy;
	}
	
	public boolean isAllQuestions()
	{
		return allQuestions;
	}
	
	public boolean isMyQuestions()
	{
		return myQuestions;
	}
	
	public boolean isChangedStatus()
	{
		return changedStatus;
	}
	
	public int getId()
	{
		return id;
	}
}
