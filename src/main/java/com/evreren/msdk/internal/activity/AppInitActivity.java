/*
 * Gathers a one-time snapshot of the device and app when an app session begins, then reports it
 * under the APP_INIT key. The constructor fills every final field, and it also has side effects:
 * it bumps a persisted session counter, resets AppIdleActivity and gives the shared session a new
 * random id. It calls send as its last step. send copies the fields into the inherited builder and
 * hands off to BaseActivity.send. When that fails with an IOException, onError may post send again
 * after a delay, which resends the same captured values.
 */
package com.evreren.msdk.internal.activity;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.evreren.msdk.internal.ConfigKeys;
import com.evreren.msdk.internal.SdkContext;
import com.evreren.msdk.internal.network.DeviceInfo;
import com.evreren.msdk.internal.network.Hashing;
import com.evreren.msdk.internal.network.Logger;
import com.evreren.msdk.internal.network.SessionStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.UUID;

import org.json.JSONException;

public class AppInitActivity extends BaseActivity
{
	/**
	 * What triggered the session; the label, not the constant name, is what send reports.
	 */
	public enum SessionType
	{
		START("new_session"),
		FOREGROUND("bg_to_fg"),
		WAKEUP("wakeup");

		private String label;

		SessionType( String label )
		{
			this.label = label;
		}

		public String getLabel()
		{
			return label;
		}
	}

	/**
	 * Paths probed by hasSuBinary; a file at any one of them counts as evidence of root.
	 */
	private static final String[] suPaths = {"/system/app/Superuser.apk",
			"/sbin/su",
			"/system/bin/su",
			"/system/xbin/su",
			"/data/local/xbin/su",
			"/data/local/bin/su",
			"/system/sd/xbin/su",
			"/system/bin/failsafe/su",
			"/data/local/su",
			"/su/bin/su"};

	private final Logger log = Logger.getLogger( getClass().getSimpleName() );
	private final DisplayMetrics metrics;
	private final boolean hasSim;
	private final long storedCount;
	private final DeviceInfo.DeviceSnapshot deviceInfo;
	private final String deviceModel;
	private final String appName;
	private final boolean hasGps;
	private final boolean hasGyroscope;
	private final boolean hasAccelerometer;
	private final boolean hasEthernet;
	private final boolean hasTouchscreen;
	private final boolean hasNfc;
	private final boolean hasWifi;
	private final String osVersion;
	private final Long startTime;
	private final String[] ids = new String[3]; //0-uuid,1-short_uuid,2-fingerprint
	private final int sessionNumber;
	private final SessionType sessionType;
	private final String rooted;
	private final String testBuild;

	public AppInitActivity( SessionType sessionType )
	{
		super( ConfigKeys.APP_INIT );
		SdkContext sdkContext = SdkContext.getInstance();
		sdkContext.ensureInitialized();
		Context context = sdkContext.getContext();

		appName = getAppName(context);
		metrics = getDisplayMetrics( context );
		hasSim = hasSimCard( context );
		deviceInfo = DeviceInfo.getSnapshot( context );
		PackageManager manager = context.getPackageManager();
		hasGps = manager.hasSystemFeature( PackageManager.FEATURE_LOCATION_GPS );
		hasGyroscope = manager.hasSystemFeature( PackageManager.FEATURE_SENSOR_GYROSCOPE );
		hasAccelerometer = manager.hasSystemFeature( PackageManager.FEATURE_SENSOR_ACCELEROMETER );
		hasEthernet = manager.hasSystemFeature( PackageManager.FEATURE_ETHERNET );
		hasTouchscreen = manager.hasSystemFeature( PackageManager.FEATURE_TOUCHSCREEN );
		hasNfc = manager.hasSystemFeature( PackageManager.FEATURE_NFC );
		hasWifi = manager.hasSystemFeature( PackageManager.FEATURE_WIFI );
		osVersion = System.getProperty( "os.version" );
		// Seconds since the epoch, truncated by integer division, e.g. 12345678 ms becomes 12345.
		startTime = System.currentTimeMillis() / 1000;
		ids[0] = UUID.randomUUID().toString();
		// Uses a second, independent random UUID, so the short id is its first dash-separated
		// group (8 hex chars) upper-cased, not a prefix of ids[0].
		ids[1] = UUID.randomUUID().toString().split( "-" )[0].toUpperCase();
		// Both ids are random, so the fingerprint changes with every construction even on the same
		// device model.
		ids[2] = Hashing.hash( Build.MODEL + ids[0] + ids[1] );
		// Read-increment-write on the persisted counter, e.g. a stored 4 gives session number 5
		// and stores 5.
		sessionNumber = nextSessionNumber();
		AppIdleActivity.reset();
		storedCount = SessionStore.getInstance( context ).getStoredCount();
		this.sessionType = sessionType;
		String model = Build.MODEL.trim();
		deviceModel = TextUtils.isEmpty( model ) ? defaultModel : model;
		// Every construction replaces the shared session's id with a fresh random one.
		sdkContext.getSession().setSessionId( UUID.randomUUID().toString() );
		rooted = Boolean.toString( isDeviceRooted() );
		testBuild = Boolean.toString( hasTestKeys() );
		// Must stay last: send reads every final field, and calling it earlier would send
		// unset values.
		send();
	}

	/**
	 * Any SIM state other than ABSENT, such as unknown or PIN-locked, is reported as having a SIM.
	 */
	private boolean hasSimCard( Context context )
	{
		TelephonyManager telephony = ( TelephonyManager ) context.getSystemService( Context.TELEPHONY_SERVICE );
		return telephony.getSimState() != TelephonyManager.SIM_STATE_ABSENT;
	}

	private DisplayMetrics getDisplayMetrics( Context context )
	{
		WindowManager wm = ( WindowManager ) context.getSystemService( Context.WINDOW_SERVICE );
		Display display = wm.getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics( dm );

		return dm;
	}

	/**
	 * A labelRes of 0 means the label was given as plain text in nonLocalizedLabel; otherwise the
	 * localized string resource is looked up.
	 */
	private String getAppName(Context context)
	{
		final ApplicationInfo applicationInfo = context.getApplicationInfo();
		final int stringId = applicationInfo.labelRes;

		return stringId == 0 ?
				       applicationInfo.nonLocalizedLabel.toString() :
				       context.getString( stringId );
	}

	public static boolean isDeviceRooted()
	{
		// Short-circuits, so the su process is only started when none of the known su paths
		// exists.
		return hasSuBinary() || hasSuCommand();
	}

	private static boolean hasTestKeys()
	{
		String tags = Build.TAGS;

		// Build.TAGS can be null, which is treated as no test keys.
		return tags != null && tags.contains( "test-keys" );
	}

	private static boolean hasSuBinary()
	{
		// Returns on the first path that exists; a path whose check throws NullPointerException is
		// skipped rather than ending the scan.
		for ( String path : suPaths )
		{
			try
			{
				File su = new File( path );
				if ( su.exists() )
					return true;
			}
			catch ( NullPointerException e )
			{
				// path could not be checked, try the next one
			}
		}
		return false;
	}

	private static boolean hasSuCommand()
	{
		Process process = null;
		try
		{
			// Asks which to locate su; which prints the path only when su is found, so any output
			// line means present.
			process = Runtime.getRuntime().exec( "/system/xbin/which su" );
			BufferedReader in = new BufferedReader( new InputStreamReader( process.getInputStream() ) );
			return in.readLine() != null;
		}
		catch ( Throwable t )
		{
			return false;
		}
		finally
		{
			if ( process != null )
			{
				// Runs on every outcome, including the early return, so the child process never
				// outlives the check.
				process.destroy();
			}
		}
	}

	private synchronized int nextSessionNumber()
	{
		SessionStore sessionStore = SessionStore.getInstance( SdkContext.getInstance().getContext() );
		int nextSessionNumber = sessionStore.getSessionNumber() + 1;
		sessionStore.setSessionNumber( nextSessionNumber );
		return nextSessionNumber;
	}

	@Override
	public void onError( IOException e )
	{
		SdkContext sdkContext = SdkContext.getInstance();
		// The range comes from the inherited retryMin and retryMax; a negative result ends
		// retrying without logging.
		int delay = sdkContext.getRetryDelay( retryMin, retryMax );
		// a negative delay means no further retry
		if ( delay > -1 )
		{
			log.log( android.util.Log.ERROR, "Creating app init activity failed. Will retry..." );
			// The retry reruns send, which puts the same keys again with the same final-field
			// values before resending.
			handler.postDelayed( new Runnable()
			{
				@Override
				public void run()
				{
					send();
				}
			}, delay );
			onRetryScheduled();
		}
	}

	@Override
	public void send()
	{
		// Keys are put in order, so a JSONException leaves only the earlier keys set; the request
		// is still sent after the warning.
		try
		{
			builder.put( ConfigKeys.SCREEN_WIDTH, metrics.widthPixels )
					.put( ConfigKeys.SCREEN_HEIGHT, metrics.heightPixels )
					.put( ConfigKeys.HAS_SIM, hasSim )
					.put( ConfigKeys.SESSION_NUMBER, sessionNumber )
					.put( ConfigKeys.STORED_COUNT, storedCount )
					.put( ConfigKeys.DEVICE_INFO, deviceInfo.getValue() )
					.put( ConfigKeys.SDK_VERSION, SdkContext.sdkVersion )
					.put( ConfigKeys.OS_VERSION, osVersion )
					.put( ConfigKeys.DEVICE_MODEL, deviceModel )
					.put( ConfigKeys.START_TIME, startTime )
					.put( ConfigKeys.SESSION_UUID, ids[0] )
					.put( ConfigKeys.SHORT_UUID, ids[1] )
					.put( ConfigKeys.FINGERPRINT, ids[2] )
					.put( ConfigKeys.HAS_GPS, hasGps )
					.put( ConfigKeys.HAS_GYROSCOPE, hasGyroscope )
					.put( ConfigKeys.HAS_ACCELEROMETER, hasAccelerometer )
					.put( ConfigKeys.HAS_ETHERNET, hasEthernet )
					.put( ConfigKeys.HAS_TOUCHSCREEN, hasTouchscreen )
					.put( ConfigKeys.HAS_NFC, hasNfc )
					.put( ConfigKeys.HAS_WIFI, hasWifi )
					.put( ConfigKeys.SESSION_TYPE, sessionType.getLabel() )
					.put( ConfigKeys.ROOTED, rooted )
					.put( ConfigKeys.TEST_KEYS, testBuild );
		}
		catch ( JSONException e )
		{
			log.log( android.util.Log.WARN, "Failed to build app init activity" ).log( android.util.Log.WARN, e );
		}
		super.send();
	}
}
