/*
 * Signals that a list should refresh and holds only a context; toString appends nothing.
 */
package com.bravazo.mod.main.events;

import android.content.Context;

public class RefreshListEvent
{
	private Context context;

	public RefreshListEvent( Context context )
	{
		this.context = context;
	}
	
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		
		return sb.toString();

	}
}
