/*
 * Carries the last reconnection time as a string; the constructor accepts a context but does not
 * keep it.
 */
package com.bravazo.mod.main.events;

import android.content.Context;

public class ReconnectEvent
{
	public String lastReconnectionTime;
	
	public ReconnectEvent(Context context, String lastReconnectionTime )
	{
		this.lastReconnectionTime = lastReconnectionTime;
	}

	public String getLastReconnectionTime()
	{
		return lastReconnectionTime;
	}

	public void setLastReconnectionTime( String lastReconnectionTime )
	{
		this.lastReconnectionTime = lastReconnectionTime;
	}
}
