/*
 * Base for activities. A subclass fills builder in its constructor and then calls send, which adds
 * type and session id, serializes the body and POSTs it from a new thread to the collector URL.
 * The reply is passed to ActivityGroup.handleReply on the main looper, where it may start timers.
 * An IOException is passed to onError, also on the main looper, so both outcomes run on the main
 * thread.
 */
package com.evreren.msdk.internal.activity;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.evreren.msdk.internal.ActivityGroup;
import com.evreren.msdk.internal.ConfigKeys;
import com.evreren.msdk.internal.SdkContext;
import com.evreren.msdk.internal.network.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An activity sent to the collector as a JSON body. The POST runs on a background thread; the
 * reply or the failure comes back on the main looper.
 */
public class BaseActivity
{
	private static final Logger log = Logger.getLogger( BaseActivity.class.getSimpleName() );

	/**
	 * Subclasses write their fields here before calling send. send then overwrites type and
	 * session_id if a subclass set them.
	 */
	protected final JSONObject builder = new JSONObject();
	protected final Handler handler = new Handler( Looper.getMainLooper() );
	protected int retryMin = 1000;
	protected int retryMax = 5000;
	protected String defaultModel = "unknown";

	private final String type;

	public BaseActivity( String type )
	{
		this.type = type;
	}

	public void send()
	{
		final SdkContext sdkContext = SdkContext.getInstance();
		try
		{
			// The session id is null until one is set, and org.json's put with a null value
			// removes the key, so such a body has no session_id.
			builder.put( ConfigKeys.TYPE, type ).put( ConfigKeys.SESSION_ID, sdkContext.getSession().getSessionId() );
		}
		catch ( JSONException e )
		{
			log.log( Log.WARN, e );
		}
		// The body is captured as text on the calling thread, so changes made to builder after
		// send do not reach the request.
		final String body = builder.toString();
		new Thread( new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// The URL is read on the worker thread, when the post starts.
					final String reply = post( sdkContext.getCollectorUrl(), body );
					// The reply is handled on the main looper. A reply that is not JSON is only
					// logged and starts no timer.
					handler.post( new Runnable()
					{
						@Override
						public void run()
						{
							try
							{
								ActivityGroup.handleReply( reply );
							}
							catch ( JSONException e )
							{
								log.log( Log.WARN, "Unreadable collector reply" ).log( Log.WARN, e );
							}
						}
					} );
				}
				catch ( final IOException e )
				{
					handler.post( new Runnable()
					{
						@Override
						public void run()
						{
							onError( e );
						}
					} );
				}
			}
		} ).start();
	}

	private static String post( String url, String body ) throws IOException
	{
		// A status of 400 or more makes getInputStream throw an IOException, so the server's error
		// replies also go to onError.
		HttpURLConnection connection = ( HttpURLConnection ) new URL( url ).openConnection();
		try
		{
			connection.setRequestMethod( "POST" );
			connection.setDoOutput( true );
			connection.setRequestProperty( "Content-Type", "application/json" );
			// Closing the stream in try-with-resources ends the request body before the reply is
			// read.
			try ( OutputStream out = connection.getOutputStream() )
			{
				out.write( body.getBytes( StandardCharsets.UTF_8 ) );
			}
			try ( InputStream in = connection.getInputStream() )
			{
				ByteArrayOutputStream reply = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for ( int n; ( n = in.read( buffer ) ) != -1; )
				{
					reply.write( buffer, 0, n );
				}
				// The reply is decoded as UTF-8 whatever charset the server declares.
				return reply.toString( "UTF-8" );
			}
		}
		finally
		{
			// The connection is disconnected in finally, on success and on failure alike.
			connection.disconnect();
		}
	}

	/**
	 * By default a failure is only logged; a subclass can override this to react to it.
	 */
	public void onError( IOException e )
	{
		log.log( Log.ERROR, "Sending " + type + " activity failed" ).log( Log.ERROR, e );
	}

	/**
	 * Counts one scheduled retry against SdkContext's shared limit.
	 */
	protected void onRetryScheduled()
	{
		SdkContext.getInstance().onRetryScheduled();
	}
}
