/*
 * A plain stand-in for the collector server, which commands the SDK: it is not that server.
 * It listens on loopback, keeps every JSON body it receives and answers each with a "bake"
 * command built from its own settings, or with HTTP 500 while failing is set.
 */
package collector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CollectorStandIn implements AutoCloseable
{
	public volatile String tokenName = "_px3";
	public volatile int intervalSeconds = 60;
	public volatile String appId = "app-stand-in";
	public volatile boolean enabled = true;
	public volatile int maxRetries = 2;
	public volatile boolean failing;

	private final HttpServer server;
	private final List<String> received = new ArrayList<>();

	/**
	 * Listens on the given loopback port; 0 takes any free one.
	 */
	public CollectorStandIn( int port ) throws IOException
	{
		server = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), port ), 0 );
		server.createContext( "/", this::answer );
		server.start();
	}

	public String getUrl()
	{
		InetSocketAddress address = server.getAddress();
		return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort() + "/";
	}

	public synchronized List<String> getReceived()
	{
		return new ArrayList<>( received );
	}

	private void answer( HttpExchange exchange ) throws IOException
	{
		synchronized ( this )
		{
			received.add( new String( exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8 ) );
		}
		byte[] reply = new byte[0];
		int status = 500;
		if ( !failing )
		{
			status = 200;
			JSONArray bake = new JSONArray().put( tokenName ).put( String.valueOf( intervalSeconds ) ).put( appId )
					.put( String.valueOf( enabled ) ).put( String.valueOf( maxRetries ) );
			try
			{
				reply = new JSONObject().put( "bake", bake ).toString().getBytes( StandardCharsets.UTF_8 );
			}
			catch ( org.json.JSONException e )
			{
				throw new IOException( e );
			}
		}
		exchange.getResponseHeaders().set( "Content-Type", "application/json" );
		exchange.sendResponseHeaders( status, reply.length == 0 ? -1 : reply.length );
		try ( OutputStream out = exchange.getResponseBody() )
		{
			out.write( reply );
		}
	}

	@Override
	public void close()
	{
		server.stop( 0 );
	}
}
