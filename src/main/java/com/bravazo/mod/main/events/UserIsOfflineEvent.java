package com.bravazo.mod.main.events;

/**
 * Event for a user who went offline. userId is the user's DirectApp id when one exists, else the
 * account id.
 */
public class UserIsOfflineEvent
{
	private int userId;
	
	public UserIsOfflineEvent( int userId )
	{
		this.userId = userId;
	}
	
	public int getUserId()
	{
		return userId;
	}
}
