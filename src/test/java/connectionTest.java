/*
 * Runs a master10 applet inside the browser class against servers started from the server class,
 * and checks through lines in the shared log what each server receives and which page functions
 * the applet calls. Each test opens the page on the plain server, the one requiring user bob with
 * password pw, a fresh SSL server or a port nobody listens on, then sends AWT events or presses
 * page buttons. Because waitFor moves a mark past each line it finds, expected lines must appear
 * in the order they are awaited.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Event;
import java.io.File;

import org.junit.Test;

public class connectionTest extends browsing {

	@Test
	public void startConnectsAndNegotiatesWithUserIdAndPassword() throws Exception {
		open( securedPort, "userid=bob", "password=pw" );
		waitFor( "page: copyAppletValues()" );
		// The server prints this only after the user ID and the MD5 part of the reply both
		// matched.
		waitFor( "user bob accepted" );
		assertTrue( page.applet.fStarted );
	}

	@Test
	public void sslConnectsWithAKeystoreMadeByKeytool() throws Exception {
		// Only the unique name is wanted: the empty file is deleted so that keytool creates the
		// keystore there itself.
		File store = File.createTempFile( "server", ".p12" );
		store.delete();
		new ProcessBuilder( System.getProperty( "java.home" ) + "/bin/keytool", "-genkeypair", "-alias", "server",
						"-keyalg", "RSA", "-dname", "CN=localhost", "-storetype", "PKCS12", "-keystore", store.getPath(),
						"-storepass", "changeit" ).start().waitFor();
		// One store serves as key store for the server and trust store for the client, so the
		// applet's default SSL factory trusts the self-signed certificate.
		for ( String kind : new String[] { "keyStore", "trustStore" } ) {
			System.setProperty( "javax.net.ssl." + kind, store.getPath() );
			System.setProperty( "javax.net.ssl." + kind + "Password", "changeit" );
		}

		int port = startServer( "ssl=on" );
		// startServer() returns before the listener is bound, so this waits until connecting can
		// succeed.
		waitFor( "listening on " + port );
		open( port, "SSL=on" );
		assertTrue( page.applet.fStarted );
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		open( securedPort, "userid=bob", "password=wrong" );
		waitFor( "refused: wrong user ID or password" );
		waitFor( "page: notifyConnectionFailure()" );
		assertFalse( page.applet.fStarted );
	}

	@Test
	public void noServerFails() throws Exception {
		// freePort() hands back a port whose socket was just closed, so nothing listens there and
		// the connection fails.
		open( freePort() );
		waitFor( "page: notifyConnectionFailure()" );
		page.unload();
		assertNull( page.applet.runner );
		// Clearing page keeps the @After close() from unloading the page again and waiting for a
		// second disconnected line.
		page = null;
	}

	@Test
	public void mouseReachesServerFromBottomLeft() throws Exception {
		open( plainPort );
		send( Event.MOUSE_MOVE, 10, 20, 0, 0 );
		// The expected y counts from the bottom of the 480-row screen the server announces: 480 -
		// 1 - 20 = 459.
		waitFor( "mouseMove x=10 y=459" );
		send( Event.MOUSE_DOWN, 10, 20, 0, 0 );
		waitFor( "mouseDown button=1 modifiers=0x00" );
		// By these expectations a click with META_MASK arrives as button 2 and one with ALT_MASK
		// as button 3.
		send( Event.MOUSE_DOWN, 10, 20, 0, Event.META_MASK );
		waitFor( "mouseDown button=2" );
		send( Event.MOUSE_UP, 10, 20, 0, Event.META_MASK );
		waitFor( "mouseUp button=2" );
		send( Event.MOUSE_DOWN, 10, 20, 0, Event.ALT_MASK );
		waitFor( "mouseDown button=3" );
		// After this page button, a plain click is expected to arrive as button 2.
		page.pressButton( "2 12 1" );
		send( Event.MOUSE_DOWN, 10, 20, 0, 0 );
		waitFor( "mouseDown button=2" );
		send( Event.MOUSE_DRAG, 30, 40, 0, 0 );
		// Same flip as above: 480 - 1 - 40 = 439.
		waitFor( "mouseDrag x=30 y=439" );
		send( Event.MOUSE_ENTER, 30, 40, 0, 0 );
		waitFor( "mouseEnter" );
	}

	@Test
	public void mouseExitEstimatesTheEdge() throws Exception {
		open( plainPort );
		send( Event.MOUSE_MOVE, 100, 100, 0, 0 );
		send( Event.MOUSE_EXIT, 700, 100, 0, 0 );
		// An exit at x = 700, past the 640-pixel width, is expected to send a last move clamped to
		// x = 639, with y = 479 - 100 = 379.
		waitFor( "mouseMove x=639 y=379" );
		waitFor( "mouseExit" );
		send( Event.MOUSE_MOVE, 100, 100, 0, 0 );
		send( Event.MOUSE_EXIT, -1, 100, 0, 0 );
		waitFor( "mouseMove x=0 y=379" );
		send( Event.MOUSE_MOVE, 100, 100, 0, 0 );
		send( Event.MOUSE_EXIT, -1, -1, 0, 0 );
		// With both coordinates negative, x clamps to 0 and y to the top row, 479 counted from the
		// bottom.
		waitFor( "mouseMove x=0 y=479" );
		waitFor( "mouseExit" );

		// A second exit with no move in between must send mouseExit alone, with no extra move.
		int before = mark;
		send( Event.MOUSE_EXIT, -1, -1, 0, 0 );
		waitFor( "mouseExit" );
		assertFalse( log.toString().substring( before, mark ).contains( "mouseMove" ) );
	}

	@Test
	public void keysCarryTheToggledModifiersUntilReleased() throws Exception {
		open( plainPort );
		// The two toggled modifier buttons are expected to combine into modifiers 0x06 on the next
		// key.
		page.pressButton( "0 2 1" );
		page.pressButton( "0 1 1" );
		send( Event.KEY_PRESS, 0, 0, 'a', 0 );
		waitFor( "keyPress key=0x61 modifiers=0x06" );
		send( Event.KEY_RELEASE, 0, 0, 'a', 0 );

		// resetToggleKeys may be logged before or after the keyRelease line, so the mark is put
		// back and the release is searched for from the same point.
		int released = mark;
		waitFor( "page: resetToggleKeys()" );
		mark = released;
		waitFor( "keyRelease key=0x61 modifiers=0x06" );
		page.pressButton( "0 20 1" );
		send( Event.KEY_ACTION, 0, 0, Event.F12, 0 );
		waitFor( "keyPress key=0x1d modifiers=0x10" );
		send( Event.KEY_ACTION_RELEASE, 0, 0, Event.F12, 0 );
		waitFor( "keyRelease key=0x1d modifiers=0x10" );
		send( Event.KEY_ACTION, 0, 0, Event.HOME, 0 );
		waitFor( "keyPress key=0x00 modifiers=0x00" );
	}

	@Test
	public void pageButtonsPushKeysAndControls() throws Exception {
		open( plainPort );
		page.pressButton( "1 3 0" );
		waitFor( "keyPress key=0x0b modifiers=0x0c" );
		page.pressButton( "1 16 1" );
		waitFor( "keyPress key=0x1e modifiers=0x01" );
		page.pressButton( "1 11 0" );
		waitFor( "control 1 (256 colours)" );
		page.pressButton( "2 10 0" );
		waitFor( "control 5 (resize off)" );
		page.pressButton( "1 13 0" );
		waitFor( "page: startFileTransfer()" );
		// Setting p1 to p3 and calling notifyKeyEvent directly does what pressButton does, since
		// it stores the same members before the same call.
		page.members.put( "p1", "1" );
		page.members.put( "p2", "8" );
		page.members.put( "p3", "0" );
		page.applet.notifyKeyEvent( 0, 0, 0 );
		waitFor( "control 3 (large)" );
	}

	@Test
	public void necKanjiIsItsOwnKey() throws Exception {
		open( plainPort, "Keyboard=NEC" );
		page.pressButton( "1 3 0" );
		waitFor( "keyPress key=0x0f modifiers=0x02" );
	}

	@Test
	public void viewOnlySendsNoClicksOrKeys() throws Exception {
		open( plainPort, "EventReport=disable" );

		int before = mark;
		send( Event.MOUSE_DOWN, 10, 20, 0, 0 );
		send( Event.KEY_PRESS, 0, 0, 'a', 0 );
		page.pressButton( "1 9 0" );
		// The control line serves as a marker that the click and key sent before it have had time
		// to reach the server.
		waitFor( "control 2 (small)" );

		String received = log.toString().substring( before, mark );
		assertFalse( received.contains( "mouseDown" ) || received.contains( "keyPress" ) );
	}

	@Test
	public void quitDisconnects() throws Exception {
		open( plainPort );
		page.pressButton( "1 14 0" );
		waitFor( "page: notifyDisconnect()" );
		assertTrue( page.applet.fDisconnect );
	}

	@Test
	public void reloadShowsTheControlPageAndDisconnects() throws Exception {
		open( plainPort );
		page.pressButton( "reload" );
		waitFor( "page: notifyReload()" );
		waitFor( "document: http://localhost/ctrl10.html?" );
		waitFor( "disconnected" );
		// mark is already past the disconnected line, so this checks that notifyDisconnect is not
		// logged after the reload.
		assertFalse( log.toString().substring( mark ).contains( "notifyDisconnect" ) );
	}

	@Test
	public void closingThePageStopsTheApplet() throws Exception {
		open( plainPort );
		page.unload();
		waitFor( "disconnected" );
		assertTrue( page.applet.fTerminate );
		page = null;
	}
}
