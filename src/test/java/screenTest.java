/*
 * Checks the applet's frame buffer pixel by pixel, once against the desktop the server draws and
 * the red mark it adds on a click, and once against a bare server socket in the test that writes
 * draw and pointer commands directly. The second test checks that these commands are decoded and
 * flipped upright, and that the pixels under the pointer come back after it moves.
 */
import static org.junit.Assert.assertEquals;

import java.awt.Event;
import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class screenTest extends browsing {

	static final int TEAL = 0x008080;
	static final int RED = 0xff0000;
	static final int GREEN = 0x00ff00;
	static final int BLUE = 0x0000ff;
	static final int WHITE = 0xffffff;

	int pixel( int x, int y ) {
		// Alpha is masked off so values compare with the 24-bit colour constants.
		return ( ( (BufferedImage) page.applet.bufferedImage ).getRGB( x, y ) & 0xffffff );
	}

	//
	// waitForPixel()
	// Wait until the applet's frame buffer shows this colour at (x, y).
	//
	void waitForPixel( int x, int y, int rgb ) {
		waitUntil( () -> pixel( x, y ) == rgb );
		assertEquals( Integer.toHexString( rgb ), Integer.toHexString( pixel( x, y ) ) );
	}

	@Test
	public void serverScreenIsShownAndMarkedOnClick() throws Exception {
		open( plainPort );
		waitForPixel( 5, 5, TEAL );
		send( Event.MOUSE_DOWN, 200, 150, 0, 0 );
		// The server's red square spans x 197 to 203 and, counted from the top, rows 147 to 153
		// around the click at (200, 150), so (198, 148) lies inside it.
		waitForPixel( 198, 148, RED );
	}

	@Test
	public void drawCommandsDecodeFlipAndKeepThePointerArea() throws Exception {
		try ( ServerSocket desktop = new ServerSocket( 0 ) ) {
			load( desktop.getLocalPort() );
			try ( Socket client = desktop.accept() ) {
				OutputStream wire = client.getOutputStream();

				wire.write( new byte[] { 1, 0, 20, 0, 10, 0, 0,
						1, 0, 0, 0, 0, 20, 0, 10, 0, 20, (byte) 255, 0, 0, (byte) 180, 0, 0, (byte) 255,
						1, 2, 0, 1, 0, 1, 0, 2, 0, 1, 0, (byte) 255, 0, 1, (byte) 255, (byte) 255, (byte) 255 } );
				waitForPixel( 2, 7, GREEN );
				waitForPixel( 2, 8, WHITE );
				waitForPixel( 0, 0, RED );
				waitForPixel( 1, 1, BLUE );

				wire.write( new byte[] { 2, 0, 0, 9, 0 } );
				waitForPixel( 1, 5, WHITE );
				wire.write( new byte[] { 2, 15, 0, 5, 0 } );
				waitForPixel( 1, 5, BLUE );
				waitForPixel( 0, 0, RED );
			}
			waitFor( "page: notifyDisconnect()" );
		}
		page.unload();
		page = null;
	}
}
