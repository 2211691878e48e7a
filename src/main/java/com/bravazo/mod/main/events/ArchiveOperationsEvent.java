package com.bravazo.mod.main.events;

import android.content.Context;

/**
 * Event for a channel archived (opened false) or reopened (opened true).
 */
public class ArchiveOperationsEvent
{
	private int appId;
	private boolean opened;
	
	/**
	 * The context, alias, content and verb arguments are accepted but not kept.
	 */
	public ArchiveOperationsEvent( Context activity, String alias, int appId, boolean opened, String content, String verb )
	{
		this.appId = appId;
		this.opened = opened;
	}
	
	public int getAppId()
	{
		return appId;
	}
	
	public boolean isOpened()
	{
		return opened;
	}
}
