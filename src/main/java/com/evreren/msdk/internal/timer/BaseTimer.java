/*
 * Base of the timers that ActivityGroup builds from a reply. A subclass keeps the reply's string
 * params and acts on them in refresh.
 */
package com.evreren.msdk.internal.timer;

import com.evreren.msdk.internal.ActivityGroup;

public abstract class BaseTimer
{
	protected final String[] params;

	public BaseTimer( String[] params )
	{
		this.params = params;
	}

	public abstract void refresh();

	public abstract ActivityGroup.ActivityKind getKind();
}
