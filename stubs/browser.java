// Browser stand-in: no browser that runs Java applets can be had, so this does the host page's part.
// It holds a real master10 in a window with its AppletStub and AppletContext, and is the page window
// that JSObject.getWindow() hands back. Arguments are the page's applet parameters as name=value;
// each line "TYPE KEY VALUE" on standard input presses a page button, and "reload" calls reload().
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import netscape.javascript.JSObject;

public class browser extends JSObject implements AppletStub, AppletContext {

	Hashtable<String, String> parameters = new Hashtable<String, String>();
	Hashtable<String, Object> members = new Hashtable<String, Object>();
	URL codeBase;
	master10 applet = new master10();
	Frame frame = new Frame( "master10" );

	//
	// main()
	//
	public static void main( String[] args ) throws IOException {
		browser page = new browser( args );

		page.open();
		page.readButtons( System.in );
	}

	browser( String[] args ) throws IOException {
		String[] defaults = { "ControlPort=25346", "SSL=off", "EventReport=enable", "Browser=Netscape",
						"Keyboard=IBM", "Shadow=yes", "width=660", "height=500", "userid=", "password=" };

		for ( String arg : defaults ) {
			setParameter( arg );
		}
		for ( String arg : args ) {
			setParameter( arg );
		}

		URL classes = browser.class.getProtectionDomain().getCodeSource().getLocation();
		codeBase = new URL( "file", "localhost", classes.getPath() );
	}

	void setParameter( String arg ) {
		int i = arg.indexOf( '=' );

		parameters.put( arg.substring( 0, i ), arg.substring( i + 1 ) );
	}

	//
	// open()
	// Load the page: the applet in its window, then init() and start().
	//
	void open() {
		applet.setStub( this );
		applet.setPreferredSize( new Dimension( Integer.parseInt( getParameter( "width" ) ),
						Integer.parseInt( getParameter( "height" ) ) ) );
		frame.add( applet );
		frame.setResizable( false );
		frame.pack();
		frame.addWindowListener( new WindowAdapter() {
			public void windowClosing( WindowEvent e ) {
				leave();
			}
		} );
		frame.setVisible( true );

		applet.init();
		applet.start();
	}

	//
	// leave()
	// Leave the page: stop() and destroy(), then exit, even when stop() waits for ever.
	//
	void leave() {
		unload();
		System.exit( 0 );
	}

	void unload() {
		Thread closer = new Thread() {
			public void run() {
				applet.stop();
				applet.destroy();
			}
		};

		closer.setDaemon( true );
		closer.start();
		try {
			closer.join( 3000 );
		} catch ( InterruptedException e ) {
		}
	}

	//
	// readButtons()
	//
	void readButtons( InputStream input ) throws IOException {
		BufferedReader reader = new BufferedReader( new InputStreamReader( input ) );
		String line;

		while ( ( line = reader.readLine() ) != null ) {
			pressButton( line.trim() );
		}
	}

	void pressButton( String line ) {
		if ( line.equals( "reload" ) ) {
			applet.reload();
			return;
		}

		StringTokenizer words = new StringTokenizer( line );
		try {
			String type = words.nextToken();
			String key = words.nextToken();
			String value = words.nextToken();

			members.put( "p1", type );
			members.put( "p2", key );
			members.put( "p3", value );
			applet.notifyKeyEvent( Integer.parseInt( type ), Integer.parseInt( key ), Integer.parseInt( value ) );
		} catch ( RuntimeException e ) {
			System.out.println( "page: a button is TYPE KEY VALUE, or reload" );
		}
	}

	// The page window

	public Object eval( String script ) {
		// Unlike a browser's JSObject, eval runs no script: it prints it and returns null, and
		// only copyAppletValues() has an effect, storing the userid and password parameters as the
		// appletSize and appletPosition members.
		System.out.println( "page: " + script );
		if ( script.equals( "copyAppletValues()" ) ) {
			members.put( "appletSize", getParameter( "userid" ) );
			members.put( "appletPosition", getParameter( "password" ) );
		}
		return ( null );
	}

	public Object getMember( String name ) {
		return ( members.get( name ) );
	}

	// AppletStub

	public boolean isActive() {
		// Always true here, whereas a real AppletStub reports false once the applet is stopped.
		return ( true );
	}

	public URL getDocumentBase() {
		return ( codeBase );
	}

	public URL getCodeBase() {
		return ( codeBase );
	}

	public String getParameter( String name ) {
		return ( parameters.get( name ) );
	}

	public AppletContext getAppletContext() {
		return ( this );
	}

	public void appletResize( int width, int height ) {
	}

	// AppletContext

	public AudioClip getAudioClip( URL url ) {
		return ( null );
	}

	public Image getImage( URL url ) {
		return ( Toolkit.getDefaultToolkit().getImage( url ) );
	}

	public Applet getApplet( String name ) {
		// Any name gives this one applet, where AppletContext.getApplet returns null for a name no
		// applet has.
		return ( applet );
	}

	public Enumeration<Applet> getApplets() {
		Vector<Applet> applets = new Vector<Applet>();

		applets.add( applet );
		return ( applets.elements() );
	}

	public void showDocument( URL url ) {
		// Prints the URL instead of showing the document.
		System.out.println( "document: " + url );
	}

	public void showDocument( URL url, String target ) {
		showDocument( url );
	}

	public void showStatus( String status ) {
		System.out.println( "status: " + status );
	}

	public void setStream( String key, InputStream stream ) {
	}

	public InputStream getStream( String key ) {
		return ( null );
	}

	public Iterator<String> getStreamKeys() {
		return ( null );
	}
}
