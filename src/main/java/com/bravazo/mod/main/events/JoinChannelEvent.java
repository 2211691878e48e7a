package com.bravazo.mod.main.events;

import android.content.Context;

/**
 * Event for accounts joining a channel.
 */
public class JoinChannelEvent
{
	private int appId;
	private String channelName;
	
	/**
	 * The context and accountIds arguments are accepted but not kept.
	 */
	public JoinChannelEvent( Context activity, int appId, String accountIds, String channelName )
	{
		this.appId = appId;
		this.channelName = channelName;
	}
	
	public int getAppId()
	{
		return appId;
	}
	
	public String getChannelName()
	{
		return channelName;
	}
}
