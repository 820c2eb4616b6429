/*
 * Parses a positional string array of token settings: the token name, interval seconds, app id,
 * enabled flag and max retries. It also owns one static main-looper Handler that fires an
 * AppIdleActivity once a scheduled time passes. refresh turns the settings into a TokenInfo and
 * schedules the timer at its fireDate. It then stores the TokenInfo on the session and notifies
 * SdkContext. Each scheduling clears the handler first, so at most one idle callback is pending.
 */
package com.evreren.msdk.internal.timer;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.evreren.msdk.internal.ActivityGroup;
import com.evreren.msdk.internal.SdkContext;
import com.evreren.msdk.internal.TokenInfo;
import com.evreren.msdk.internal.activity.AppIdleActivity;
import com.evreren.msdk.internal.network.Logger;

public class IdleTimer extends BaseTimer
{
	private static final Logger log = Logger.getLogger(IdleTimer.class.getSimpleName());
	private static Handler handler = null;

	public IdleTimer(String[] params)
	{
		super(params);
	}

	/**
	 * Only the three listed names map to versions 1 to 3; any other token yields -1.
	 */
	private static int parseTokenVersion( String token )
	{
		switch ( token )
		{
			case "_px":
				return 1;
			case "_px2":
				return 2;
			case "_px3":
				return 3;
		}
		return -1;
	}

	public static void scheduleUpdate(long fireDate)
	{
		// fireDate is in epoch seconds, e.g. fireDate 1000 at now 940 gives a 60 second timer;
		// zero or less skips scheduling and leaves any pending timer in place.
		long timeRemaining = fireDate - System.currentTimeMillis() / 1000;
		if (timeRemaining <= 0)
		{
			log.log( Log.WARN, "will not run token update - firedate has already passed..." + timeRemaining );
			return;
		}
		scheduleIdleTimer(timeRemaining);
	}

	public static void scheduleIdleTimer(long timeInSeconds)
	{
		Handler handler = getHandler();
		// converted to milliseconds for the handler
		timeInSeconds *= 1000;
		log.log( Log.INFO, "setting a new timer, it will send app idle activity in " + timeInSeconds / 1000 + " seconds" );
		// Drops every callback and message on the shared handler, so only the newest timer
		// survives.
		handler.removeCallbacksAndMessages(null);
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				new AppIdleActivity();
			}
		}, timeInSeconds);
	}

	/**
	 * Synchronized so concurrent first calls still create a single shared Handler.
	 */
	public static synchronized Handler getHandler()
	{
		if (handler == null)
		{
			handler = new Handler( Looper.getMainLooper() );
		}
		return handler;
	}

	public static void cancelTimer()
	{
		getHandler().removeCallbacksAndMessages(null);
	}

	@Override
	public void refresh()
	{
		SdkContext sdkContext = SdkContext.getInstance();
		TokenInfo tokenInfo = buildTokenInfo();
		scheduleUpdate(tokenInfo.fireDate);
		sdkContext.getSession().setTokenInfo(tokenInfo);
		sdkContext.onTokenUpdated();
	}

	@Override
	public ActivityGroup.ActivityKind getKind()
	{
		return ActivityGroup.ActivityKind.BAKE;
	}

	public String getToken()
	{
		return this.params[0];
	}

	public int getTokenVersion()
	{
		return parseTokenVersion( getToken() );
	}

	/**
	 * Parameters are positional; a non-numeric value here or in getMaxRetries throws
	 * NumberFormatException.
	 */
	public int getIntervalSeconds()
	{
		return Integer.parseInt(this.params[1]);
	}

	public String getAppId()
	{
		return this.params[2];
	}

	public boolean isEnabled()
	{
		return Boolean.parseBoolean(this.params[3]);
	}

	public int getMaxRetries()
	{
		return Integer.parseInt(this.params[4]);
	}

	public TokenInfo buildTokenInfo()
	{
		return new TokenInfo(getTokenVersion(), getAppId(), getIntervalSeconds(), isEnabled(), getMaxRetries());
	}
}
