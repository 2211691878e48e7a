/*
 * Describes a request to refresh the left menu: an int type plus optional channel and app-id
 * details. The short constructor sets only type and context, and the longer one also sets channel
 * id and name. newAppId, oldAppId and privateChannel are filled only through setters. Values that
 * are never set read as 0 for the ints, null for the name and false for the flag.
 */
package com.bravazo.mod.main.events;

import android.content.Context;

public class RefreshLeftMenuEvent
{
	private int type;
	private int newAppId;
	private int oldAppId;
	private Context activity;
	private int channelId;
	private String channelName;
	private boolean privateChannel;
	
	public RefreshLeftMenuEvent( Context activity, int type )
	{
		this.type = type;
		this.activity = activity;
	}
	
	public RefreshLeftMenuEvent( Context activity, int type, int channelId, String channelName )
	{
		this.type = type;
		this.activity = activity;
		this.channelId = channelId;
		this.channelName = channelName;
	}
	
	public int getType()
	{
		return type;
	}
	
	public void setType( int type )
	{
		this.type = type;
	}
	
	public int getNewAppId()
	{
		return newAppId;
	}
	
	/**
	 * The parameter named appId is stored as newAppId.
	 */
	public void setNewAppId( int appId )
	{
		this.newAppId = appId;
	}
	
	public Context getActivity()
	{
		return activity;
	}
	
	public void setActivity( Context activity )
	{
		this.activity = activity;
	}
	
	public int getOldAppId()
	{
		return oldAppId;
	}
	
	public void setOldAppId( int oldAppId )
	{
		this.oldAppId = oldAppId;
	}
	
	public int getChannelId()
	{
		return channelId;
	}
	
	public void setChannelId( int channelId )
	{
		this.channelId = channelId;
	}
	
	public String getChannelName()
	{
		return channelName;
	}
	
	public void setChannelName( String channelName )
	{
		this.channelName = channelName;
	}
	
	public boolean isPrivateChannel()
	{
		return privateChannel;
	}
	
	public void setPrivateChannel( boolean privateChannel )
	{
		this.privateChannel = privateChannel;
	}
	
	/**
	 * Leaves out both app ids and the context; a null channelName prints as "null".
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append( "channel id: " + channelId );
		sb.append( ", type: " + type );
		sb.append( ", channelName: " + channelName );
		sb.append( ", privateChannel: " + privateChannel );
		
		return sb.toString();
	}
}
