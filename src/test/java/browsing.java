import java.awt.Event;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;

import org.junit.After;

// The page of the browser stand-in, connected to the server stand-in; both print into the log.
public abstract class browsing {

	static ByteArrayOutputStream log = new ByteArrayOutputStream();
	static int plainPort = startServer();
	static int securedPort = startServer( "userid=bob", "password=pw" );

	browser page;
	int opened;
	int mark;

	//
	// startServer()
	//
	static int startServer( String... options ) {
		System.setOut( new PrintStream( log, true ) );

		String[] args = new String[options.length + 1];
		args[0] = "port=" + freePort();
		System.arraycopy( options, 0, args, 1, options.length );
		server desktop = new server( args );
		Thread serving = new Thread( () -> {
			try {
				desktop.serve();
			} catch ( IOException e ) {
			}
		} );
		serving.setDaemon( true );
		serving.start();
		return ( Integer.parseInt( args[0].substring( 5 ) ) );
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
		for ( int i = 0; ( i < 100 ) && ! page.applet.fStarted && ! page.applet.fTerminate; i++ ) {
			Thread.sleep( 50 );
		}
	}

	void load( int port, String... parameters ) throws Exception {
		String[] args = new String[parameters.length + 1];
		args[0] = "ControlPort=" + port;
		System.arraycopy( parameters, 0, args, 1, parameters.length );
		opened = mark = log.toString().length();
		page = new browser( args );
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
	// waitFor()
	// Wait until the log shows this text after the mark, then move the mark past it.
	//
	void waitFor( String text ) {
		for ( int i = 0; i < 100; i++ ) {
			String shown = log.toString();
			int at = shown.indexOf( text, mark );
			if ( at >= 0 ) {
				mark = at + text.length();
				return;
			}
			try {
				Thread.sleep( 50 );
			} catch ( InterruptedException e ) {
			}
		}
		throw new AssertionError( "not shown: " + text + "\n" + log.toString().substring( mark ) );
	}

	void send( int id, int x, int y, int key, int modifiers ) {
		page.applet.handleEvent( new Event( page.applet, 0, id, x, y, key, modifiers ) );
	}
}
