import java.awt.Event;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import org.junit.After;

// The page of the browser stand-in, connected to the server stand-in; both print into the log.
public abstract class browsing {

	static ByteArrayOutputStream log = new ByteArrayOutputStream();
	static {
		System.setOut( new PrintStream( log, true ) );
	}
	static int plainPort = startServer();
	static int securedPort = startServer( "userid=bob", "password=pw" );

	browser page;
	int opened;
	int mark;

	//
	// startServer()
	//
	static int startServer( String... options ) {
		int port = freePort();
		server desktop = new server( prepend( "port=" + port, options ) );
		Thread serving = new Thread( () -> {
			try {
				desktop.serve();
			} catch ( IOException e ) {
			}
		} );
		serving.setDaemon( true );
		serving.start();
		return ( port );
	}

	static String[] prepend( String first, String[] rest ) {
		String[] all = new String[rest.length + 1];

		all[0] = first;
		System.arraycopy( rest, 0, all, 1, rest.length );
		return ( all );
	}

	static int freePort() {
		try ( ServerSocket socket = new ServerSocket( 0 ) ) {
			return ( socket.getLocalPort() );
		} catch ( IOException e ) {
			throw new RuntimeException( e );
		}
	}

	//
	// open()
	// Load the page with these parameters and wait until the applet has connected or failed.
	//
	void open( int port, String... parameters ) throws Exception {
		load( port, parameters );
		waitUntil( () -> page.applet.fStarted || page.applet.fTerminate );
	}

	void load( int port, String... parameters ) throws Exception {
		opened = mark = log.toString().length();
		page = new browser( prepend( "ControlPort=" + port, parameters ) );
		page.open();
	}

	@After
	public void close() {
		if ( page != null ) {
			page.unload();
			page.frame.dispose();
			mark = opened;
			waitFor( "disconnected" );
		}
	}

	//
	// waitUntil()
	// Wait until it is done, but not for more than five seconds; tell whether it is.
	//
	static boolean waitUntil( BooleanSupplier done ) {
		for ( int i = 0; ( i < 100 ) && ! done.getAsBoolean(); i++ ) {
			try {
				Thread.sleep( 50 );
			} catch ( InterruptedException e ) {
			}
		}
		return ( done.getAsBoolean() );
	}

	//
	// waitFor()
	// Wait until the log shows this text after the mark, then move the mark past it.
	//
	void waitFor( String text ) {
		if ( ! waitUntil( () -> log.toString().indexOf( text, mark ) >= 0 ) ) {
			throw new AssertionError( "not shown: " + text + "\n" + log.toString().substring( mark ) );
		}
		mark = log.toString().indexOf( text, mark ) + text.length();
	}

	void send( int id, int x, int y, int key, int modifiers ) {
		page.applet.handleEvent( new Event( page.applet, 0, id, x, y, key, modifiers ) );
	}
}
