/*
 * Wraps android.util.Log under a fixed tag. Each log call returns the logger so calls can be
 * chained, and a throwable is logged as its stack-trace text.
 */
package com.evreren.msdk.internal.network;

import android.util.Log;

public class Logger
{
	private final String tag;

	private Logger( String tag )
	{
		this.tag = tag;
	}

	/**
	 * Each call creates a new logger; nothing is cached.
	 */
	public static Logger getLogger( String tag )
	{
		return new Logger( tag );
	}

	public Logger log( int priority, String message )
	{
		Log.println( priority, tag, message );
		return this;
	}

	public Logger log( int priority, Throwable throwable )
	{
		return log( priority, Log.getStackTraceString( throwable ) );
	}
}
