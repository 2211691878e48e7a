package com.bravazo.mod.main.events;

/**
 * Event for a user who came online. userId is the user's DirectApp id when one exists, else the
 * account id.
 */
public class UserIsOnlineEvent
{
	private int userId;
	
	public UserIsOnlineEvent( int userId )
	{
		this.userId = userId;
	}
	
	public int getUserId()
	{
		return userId;
	}
}
