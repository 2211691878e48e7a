/*
 * Carries the app id and name of a channel that was left. Both are set once in the constructor and
 * only read after.
 */
package com.bravazo.mod.main.events;

/**
 * Event for leaving a channel.
 */
public class LeftChannelEvent
{
	private int appId;
	private String channelName;
	
	public LeftChannelEvent( int appId, String channelName )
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
