/*
 * Builds, on the first call only, a JSON object of Build make fields and the language tag of the
 * first configured locale. It caches that object in a static field for the rest of the process,
 * and later calls ignore their context argument.
 */
package com.evreren.msdk.internal.network;

import android.content.Context;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device's make and locale, read once per process.
 */
public class DeviceInfo
{
	private static DeviceSnapshot snapshot;

	public static synchronized DeviceSnapshot getSnapshot( Context context )
	{
		// Because the method is synchronized, threads that race on the first call still build the
		// object only once.
		if ( snapshot == null )
		{
			JSONObject value = new JSONObject();
			try
			{
				value.put( "manufacturer", Build.MANUFACTURER )
						.put( "brand", Build.BRAND )
						.put( "device", Build.DEVICE )
						.put( "product", Build.PRODUCT )
						.put( "hardware", Build.HARDWARE )
						.put( "locale", context.getResources().getConfiguration().getLocales().get( 0 ).toLanguageTag() );
			}
			catch ( JSONException e )
			{
				// Every value put here is a string, so this path has no expected trigger. The
				// checked exception is rethrown unchecked.
				throw new IllegalStateException( e );
			}
			snapshot = new DeviceSnapshot( value );
		}
		return snapshot;
	}

	public static class DeviceSnapshot
	{
		private final JSONObject value;

		DeviceSnapshot( JSONObject value )
		{
			this.value = value;
		}

		public JSONObject getValue()
		{
			// Returns the cached object itself, so a change made by one caller is seen by every
			// later caller.
			return value;
		}
	}
}
