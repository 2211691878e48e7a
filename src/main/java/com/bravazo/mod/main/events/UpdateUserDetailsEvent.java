package com.bravazo.mod.main.events;

import com.bravazo.mod.rest.domain.User;

/**
 * Event carrying a user whose profile details changed.
 */
public class UpdateUserDetailsEvent
{
	private User user;
	
	public UpdateUserDetailsEvent( User user )
	{
		this.user = user;
	}
	
	public User getUser()
	{
		return user;
	}
}
