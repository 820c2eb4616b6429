/*
 * Runs the collector jobs end to end under Robolectric against the collector built in setUp, whose
 * reply fields each test sets before sending. A test starts activities, waits for the replies to
 * be handled on the main looper, then reads back the JSON bodies the collector received, filtered
 * by type. Simulated main-looper time drives the idle timer while the posts run on real threads,
 * so the waits poll until the expected state appears. tearDown cancels the idle timer and closes
 * the collector between tests.
 */
package com.evreren.msdk.internal;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.util.Log;

import com.evreren.msdk.internal.activity.AppInitActivity;
import com.evreren.msdk.internal.network.SessionStore;
import com.evreren.msdk.internal.timer.IdleTimer;

import collector.CollectorStandIn;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith( RobolectricTestRunner.class )
public class CollectorJobsTest
{
	private CollectorStandIn collector;

	@Before
	public void setUp() throws Exception
	{
		collector = new CollectorStandIn( 0 );
		// init clears the retry count, so each test starts with the full retry budget.
		SdkContext.getInstance().init( RuntimeEnvironment.getApplication(), collector.getUrl() );
	}

	@After
	public void tearDown()
	{
		IdleTimer.cancelTimer();
		collector.close();
	}

	/**
	 * Parses every received body and keeps those whose type field equals the argument. A body that
	 * is not JSON fails the test.
	 */
	private List<JSONObject> received( String type )
	{
		return collector.getReceived().stream().map( body ->
		{
			try
			{
				return new JSONObject( body );
			}
			catch ( JSONException e )
			{
				throw new AssertionError( e );
			}
		} ).filter( body -> type.equals( body.optString( ConfigKeys.TYPE ) ) ).collect( Collectors.toList() );
	}

	@Test
	public void appInitCarriesDeviceDataAndItsReplySchedulesTheIdleActivity() throws Exception
	{
		SessionStore session = SdkContext.getInstance().getSession();
		// The number is read before the send because the store keeps it between sends, and the
		// test compares against this value plus one.
		int lastSessionNumber = session.getSessionNumber();
		collector.intervalSeconds = 30;

		new AppInitActivity( AppInitActivity.SessionType.START );
		// The test treats the arrival of token info as the sign that the app_init reply has been
		// handled.
		MainLooperWait.until( () -> session.getTokenInfo() != null );

		JSONObject init = received( ConfigKeys.APP_INIT ).get( 0 );
		assertEquals( lastSessionNumber + 1, init.getInt( ConfigKeys.SESSION_NUMBER ) );
		assertEquals( lastSessionNumber + 1, session.getSessionNumber() );
		assertEquals( "new_session", init.getString( ConfigKeys.SESSION_TYPE ) );
		assertEquals( session.getSessionId(), init.getString( ConfigKeys.SESSION_ID ) );
		assertEquals( Build.MANUFACTURER, init.getJSONObject( ConfigKeys.DEVICE_INFO ).getString( "manufacturer" ) );
		// 64 is the length of a SHA-256 hex digest, the form Hashing.hash returns.
		assertEquals( 64, init.getString( ConfigKeys.FINGERPRINT ).length() );
		TokenInfo token = session.getTokenInfo();
		assertEquals( 3, token.version );
		assertEquals( collector.appId, token.appId );
		assertEquals( collector.maxRetries, token.maxRetries );
		// With a 30 s interval, no idle body can have been sent before simulated time advances.
		assertTrue( received( ConfigKeys.APP_IDLE ).isEmpty() );

		// Advancing the looper clock by the interval runs the delayed idle task. The post itself
		// still needs real time, hence the wait that follows.
		shadowOf( getMainLooper() ).idleFor( Duration.ofSeconds( 30 ) );
		MainLooperWait.until( () -> !received( ConfigKeys.APP_IDLE ).isEmpty() );
		// The first idle body of the session carries 1, because AppIdleActivity increments the
		// counter before reading it.
		assertEquals( 1, received( ConfigKeys.APP_IDLE ).get( 0 ).getInt( ConfigKeys.IDLE_COUNT ) );
	}

	@Test
	public void failedSendIsRetriedUntilTheTokensMaxRetries() throws Exception
	{
		// An hour-long interval keeps the idle timer out of this test.
		collector.intervalSeconds = 3600;
		// With max retries 2, the failing FOREGROUND send is tried once and retried twice. That
		// makes four app_init bodies in all: one START and three FOREGROUND.
		collector.maxRetries = 2;
		new AppInitActivity( AppInitActivity.SessionType.START );
		MainLooperWait.until( () -> SdkContext.getInstance().getSession().getTokenInfo() != null );

		// The collector starts failing only after the START reply has set the token.
		collector.failing = true;
		new AppInitActivity( AppInitActivity.SessionType.FOREGROUND );
		MainLooperWait.until( () -> received( ConfigKeys.APP_INIT ).size() == 4 );
		// Fifty rounds give 10 s of looper time, twice the largest default retry delay of 5000 ms,
		// so a fifth body would have had time to arrive.
		for ( int i = 0; i < 50; i++ )
		{
			Thread.sleep( 10 );
			shadowOf( getMainLooper() ).idleFor( Duration.ofMillis( 200 ) );
		}
		List<JSONObject> inits = received( ConfigKeys.APP_INIT );
		assertEquals( 4, inits.size() );
		// Index 1 is the first failed FOREGROUND attempt and index 3 its last retry; both must
		// carry the same session uuid.
		assertEquals( inits.get( 1 ).getString( ConfigKeys.SESSION_UUID ), inits.get( 3 ).getString( ConfigKeys.SESSION_UUID ) );
		// The count of 2 has reached maxRetries 2, so getRetryDelay returns -1.
		assertEquals( -1, SdkContext.getInstance().getRetryDelay( 1000, 5000 ) );
	}

	@Test
	public void idleTimerSendsWhenDueAndNotWhenCancelledOrPast() throws Exception
	{
		// A fire date one second in the past must only log a warning.
		IdleTimer.scheduleUpdate( System.currentTimeMillis() / 1000 - 1 );
		assertTrue( ShadowLog.getLogsForTag( "IdleTimer" ).stream()
				.anyMatch( item -> item.type == Log.WARN && item.msg.contains( "firedate has already passed" ) ) );
		IdleTimer.scheduleIdleTimer( 20 );
		IdleTimer.cancelTimer();
		// Duration.ZERO means the main looper has nothing scheduled, so the cancel removed the
		// idle task.
		assertEquals( Duration.ZERO, shadowOf( getMainLooper() ).getNextScheduledTaskTime() );

		// The task is due in 20 s, and advancing 21 s passes that point, so exactly one idle body
		// arrives.
		IdleTimer.scheduleUpdate( System.currentTimeMillis() / 1000 + 20 );
		shadowOf( getMainLooper() ).idleFor( Duration.ofSeconds( 21 ) );
		MainLooperWait.until( () -> received( ConfigKeys.APP_IDLE ).size() == 1 );
	}

	@Test
	public void rootCheckFindsNoSuOnThisMachine()
	{
		// Expects isDeviceRooted to be false on the machine running the tests.
		assertFalse( AppInitActivity.isDeviceRooted() );
	}
}
