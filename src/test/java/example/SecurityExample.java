package example;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.evreren.msdk.internal.MainLooperWait;
import com.evreren.msdk.internal.SdkContext;
import com.evreren.msdk.internal.TokenInfo;
import com.evreren.msdk.internal.activity.AppInitActivity;
import com.selviren.mobile.sdk.payments.KlarnaPaymentsSDK;

import collector.CollectorStandIn;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's example, an app's part under Robolectric: mvn -q test -Dtest=SecurityExample
 */
@RunWith( RobolectricTestRunner.class )
public class SecurityExample
{
	@Test
	@SuppressWarnings( "deprecation" )
	public void run() throws Exception
	{
		// Port 0 takes any free loopback port; closing the resource stops the server even when a
		// wait fails.
		try ( CollectorStandIn collector = new CollectorStandIn( 0 ) )
		{
			Application app = RuntimeEnvironment.getApplication();
			SdkContext.getInstance().init( app, collector.getUrl() );
			// The activity object is discarded; only its construction matters here.
			new AppInitActivity( AppInitActivity.SessionType.START );
			MainLooperWait.until( () -> SdkContext.getInstance().getSession().getTokenInfo() != null );
			System.out.println( "Collector received: " + collector.getReceived().get( 0 ) );

			TokenInfo token = SdkContext.getInstance().getSession().getTokenInfo();
			System.out.println( "Stored token info: version " + token.version + ", app id " + token.appId + ", interval "
					+ token.intervalSeconds + " s, enabled " + token.enabled + ", max retries " + token.maxRetries
					+ ", fire date " + token.fireDate );

			shadowOf( getMainLooper() ).idleFor( Duration.ofSeconds( token.intervalSeconds ) );
			MainLooperWait.until( () -> collector.getReceived().size() > 1 );
			System.out.println( "Collector received: " + collector.getReceived().get( 1 ) );

			KlarnaPaymentsSDK.initialize( app );
			System.out.println( "Payments SDK initialized" );
		}
	}
}
