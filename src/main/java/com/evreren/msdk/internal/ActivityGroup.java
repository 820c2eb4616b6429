/*
 * Turns the collector's JSON reply into timers. For each ActivityKind, the array under the kind's
 * lowercased name becomes a String array, a timer of that kind is built from it and refreshed at
 * once. A kind whose key is absent or not an array is skipped. A reply that cannot be parsed
 * throws JSONException, which BaseActivity logs.
 */
package com.evreren.msdk.internal;

import com.evreren.msdk.internal.timer.BaseTimer;
import com.evreren.msdk.internal.timer.IdleTimer;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the collector's reply: each member is named by a kind and holds the params of that
 * kind's timer.
 */
public class ActivityGroup
{
	public enum ActivityKind
	{
		BAKE
		{
			@Override
			BaseTimer createTimer( String[] params )
			{
				return new IdleTimer( params );
			}
		};

		abstract BaseTimer createTimer( String[] params );
	}

	public static void handleReply( String reply ) throws JSONException
	{
		JSONObject commands = new JSONObject( reply );
		for ( ActivityKind kind : ActivityKind.values() )
		{
			// Locale.ROOT keeps the lookup key fixed as bake whatever the device locale is,
			// because lowercasing rules can differ between locales.
			JSONArray values = commands.optJSONArray( kind.name().toLowerCase( Locale.ROOT ) );
			if ( values == null )
			{
				continue;
			}
			String[] params = new String[values.length()];
			for ( int i = 0; i < params.length; i++ )
			{
				params[i] = values.getString( i );
			}
			kind.createTimer( params ).refresh();
		}
	}
}
