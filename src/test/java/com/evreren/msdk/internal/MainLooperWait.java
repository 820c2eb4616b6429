/*
 * Lets a test block until a condition set by other threads holds, failing through an assertion
 * once ten real seconds pass.
 */
package com.evreren.msdk.internal;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Waits for work of the SDK's background threads, running the main looper meanwhile: each
 * real 10 ms moves the looper's paused clock on by 100 ms.
 */
public final class MainLooperWait
{
	public static void until( BooleanSupplier condition ) throws InterruptedException
	{
		long deadline = System.currentTimeMillis() + 10_000;
		// Checking first means a condition that is already true returns without idling the looper
		// at all.
		while ( !condition.getAsBoolean() )
		{
			assertTrue( "timed out waiting", System.currentTimeMillis() < deadline );
			Thread.sleep( 10 );
			shadowOf( getMainLooper() ).idleFor( Duration.ofMillis( 100 ) );
		}
	}

	private MainLooperWait()
	{
	}
}
