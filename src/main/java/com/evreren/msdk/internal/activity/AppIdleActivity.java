/*
 * Builds and sends an app_idle body as soon as it is constructed, numbering it from one counter
 * shared by every instance in the process.
 */
package com.evreren.msdk.internal.activity;

import android.util.Log;

import com.evreren.msdk.internal.ConfigKeys;
import com.evreren.msdk.internal.network.Logger;

import org.json.JSONException;

/**
 * Sent by the idle timer at once, carrying how many idle activities this session has sent.
 */
public class AppIdleActivity extends BaseActivity
{
	private static int idleCount = 0;

	public AppIdleActivity()
	{
		super( ConfigKeys.APP_IDLE );
		try
		{
			// The counter is incremented before it is read, so the first body after reset carries
			// 1.
			builder.put( ConfigKeys.IDLE_COUNT, nextIdleCount() );
		}
		catch ( JSONException e )
		{
			Logger.getLogger( getClass().getSimpleName() ).log( Log.WARN, e );
		}
		send();
	}

	/**
	 * This shares the class lock with reset, so two idle activities built at once never get the
	 * same number.
	 */
	private static synchronized int nextIdleCount()
	{
		return ++idleCount;
	}

	/**
	 * Called at each new session.
	 */
	public static synchronized void reset()
	{
		idleCount = 0;
	}
}
