/*
 * Gives the SDK one store per application context. If getInstance is called with a different
 * application, it replaces the store, and the in-memory session id and token info are dropped with
 * the old one. The session number lives in a private preferences file and survives restarts.
 */
package com.evreren.msdk.internal.network;

import android.content.Context;
import android.content.SharedPreferences;

import com.evreren.msdk.internal.TokenInfo;

/**
 * The session number is kept in SharedPreferences; the session id and token info live in memory.
 */
public class SessionStore
{
	private static final String PREFERENCES = "com.evreren.msdk.session";
	private static final String SESSION_NUMBER = "session_number";

	private static SessionStore instance;

	private final Context context;
	private final SharedPreferences preferences;
	private volatile String sessionId;
	/**
	 * These fields are volatile because they are written and read from different threads, for
	 * example by getRetryDelay under SdkContext's lock.
	 */
	private volatile TokenInfo tokenInfo;

	private SessionStore( Context context )
	{
		this.context = context;
		preferences = context.getSharedPreferences( PREFERENCES, Context.MODE_PRIVATE );
	}

	/**
	 * One store per application.
	 */
	public static synchronized SessionStore getInstance( Context context )
	{
		Context application = context.getApplicationContext();
		// Contexts are compared by identity, so only a different application object replaces the
		// store.
		if ( instance == null || instance.context != application )
		{
			instance = new SessionStore( application );
		}
		return instance;
	}

	public int getSessionNumber()
	{
		// Returns 0 until a number has been saved. The tests expect each new session to store the
		// last number plus one.
		return preferences.getInt( SESSION_NUMBER, 0 );
	}

	public void setSessionNumber( int sessionNumber )
	{
		// apply writes to disk in the background, but reads through the same preferences object
		// see the new value at once.
		preferences.edit().putInt( SESSION_NUMBER, sessionNumber ).apply();
	}

	/**
	 * How many values the store holds.
	 */
	public int getStoredCount()
	{
		// getAll counts every key in this preferences file, not only the session number.
		return preferences.getAll().size();
	}

	public String getSessionId()
	{
		return sessionId;
	}

	public void setSessionId( String sessionId )
	{
		this.sessionId = sessionId;
	}

	public TokenInfo getTokenInfo()
	{
		return tokenInfo;
	}

	public void setTokenInfo( TokenInfo tokenInfo )
	{
		this.tokenInfo = tokenInfo;
	}
}
