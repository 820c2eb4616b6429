/*
 * Keeps one shared SDK instance. init stores the application context and the collector URL and
 * clears the retry count, and every later call reads those values. Retry pacing is split across
 * three calls: getRetryDelay only compares the count with the token's max retries,
 * onRetryScheduled raises the count, and onTokenUpdated clears it. All three hold the instance
 * lock.
 */
package com.evreren.msdk.internal;

import android.content.Context;

import com.evreren.msdk.internal.network.SessionStore;

import java.util.Random;

/**
 * The SDK's process-wide state: the application context, the collector's URL and the retries
 * counted against the current token info.
 */
public class SdkContext
{
	public static String sdkVersion = "1.0.0";

	private static final int DEFAULT_MAX_RETRIES = 3;
	private static final SdkContext instance = new SdkContext();

	private final Random random = new Random();
	/**
	 * These fields are volatile because the worker thread in BaseActivity.send reads the collector
	 * URL that init wrote on another thread.
	 */
	private volatile Context context;
	private volatile String collectorUrl;
	private int retries;

	public static SdkContext getInstance()
	{
		return instance;
	}

	/**
	 * The start: the collector's URL is a setting of the app, nothing is built in.
	 */
	public synchronized void init( Context context, String collectorUrl )
	{
		this.context = context.getApplicationContext();
		this.collectorUrl = collectorUrl;
		retries = 0;
	}

	public void ensureInitialized()
	{
		if ( context == null )
		{
			throw new IllegalStateException( "SdkContext.init must be called first" );
		}
	}

	public Context getContext()
	{
		return context;
	}

	public String getCollectorUrl()
	{
		return collectorUrl;
	}

	/**
	 * Before init the context is null, and SessionStore.getInstance dereferences it, so this must
	 * only be called after init.
	 */
	public SessionStore getSession()
	{
		return SessionStore.getInstance( context );
	}

	/**
	 * A random delay in [min, max] ms, or -1 once the retries reach the token's max retries.
	 */
	public synchronized int getRetryDelay( int min, int max )
	{
		TokenInfo tokenInfo = getSession().getTokenInfo();
		// With no token info yet, the limit is 3.
		int maxRetries = tokenInfo == null ? DEFAULT_MAX_RETRIES : tokenInfo.maxRetries;
		if ( retries >= maxRetries )
		{
			return -1;
		}
		// The bounds are inclusive. With 1000 and 5000, nextInt(4001) yields 0 to 4000, so the
		// delay is 1000 to 5000 ms. If max is below min, nextInt throws. This call never counts a
		// retry, so callers must also call onRetryScheduled.
		return min + random.nextInt( max - min + 1 );
	}

	public synchronized void onRetryScheduled()
	{
		retries++;
	}

	/**
	 * The new token info now governs retries, so the count starts again.
	 */
	public synchronized void onTokenUpdated()
	{
		retries = 0;
	}
}
