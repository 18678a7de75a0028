package dataserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the game's data server: a small read-only HTTP server on 127.0.0.1 that serves the
 * files of one folder by name (GET /hvga/index.dat reads <root>/hvga/index.dat), with 404 for a
 * missing file. Run alone: java -cp target/classes dataserver.DataServer 18080 data
 */
public class DataServer implements HttpHandler
{
	private final HttpServer server;
	private final File root;

	private DataServer( int aPort, File aRoot ) throws IOException
	{
		root = aRoot;
		// Headers and body go out as separate writes; without TCP_NODELAY each reply on a
		// kept-alive connection waits for the client's delayed ACK (about 40 ms a file).
		System.setProperty( "sun.net.httpserver.nodelay", "true" );
		server = HttpServer.create( new InetSocketAddress( "127.0.0.1", aPort ), 0 );
		server.createContext( "/", this );
		server.start();
	}

	public static DataServer start( int aPort, File aRoot ) throws IOException
	{
		return new DataServer( aPort, aRoot );
	}

	public void stop()
	{
		server.stop( 0 );
	}

	public void handle( HttpExchange aExchange ) throws IOException
	{
		if ( !"GET".equals( aExchange.getRequestMethod() ) )
		{
			aExchange.sendResponseHeaders( 405, -1 );
			aExchange.close();
			return;
		}
		String path = aExchange.getRequestURI().getPath();
		File file = new File( root, path );
		boolean found = file.isFile() && !path.contains( ".." );
		byte[] data = found ? Files.readAllBytes( file.toPath() ) : "not found".getBytes();
		aExchange.sendResponseHeaders( found ? 200 : 404, data.length );
		OutputStream out = aExchange.getResponseBody();
		out.write( data );
		out.close();
	}

	public static void main( String[] aArgs ) throws IOException
	{
		start( Integer.parseInt( aArgs[0] ), new File( aArgs[1] ) );
		System.out.println( "DataServer: serving " + aArgs[1] + " on http://127.0.0.1:" + aArgs[0] + "/" );
	}
}
