/*
 * Immutable settings the collector grants, stamped at construction time.
 */
package com.evreren.msdk.internal;

public class TokenInfo
{
	public final int version;
	public final String appId;
	public final int intervalSeconds;
	public final boolean enabled;
	public final int maxRetries;
	/**
	 * Epoch seconds at which the token is due again.
	 */
	public final long fireDate;

	public TokenInfo( int version, String appId, int intervalSeconds, boolean enabled, int maxRetries )
	{
		this.version = version;
		this.appId = appId;
		this.intervalSeconds = intervalSeconds;
		this.enabled = enabled;
		this.maxRetries = maxRetries;
		// The sum is a long, so large intervals cannot overflow. Example: built at 1000 s with
		// intervalSeconds 30, fireDate is 1030.
		fireDate = System.currentTimeMillis() / 1000 + intervalSeconds;
	}
}
