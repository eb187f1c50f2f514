import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;

public class interp10 implements ImageObserver, Runnable {

	// Rectangle drawn but not yet shown by master10.paint()
	public int left;
	public int top;
	public int right;
	public int bottom;
	public boolean fAvailable = false;
	public Object fDrawn = new Object();

	Thread runner;
	receiv drawCmd;
	decode converter;
	master10 applet;
	Graphics screen;
	int screenWidth;
	int screenHeight;
	boolean fTerminate;

	// Server's pointer tip in Java coordinates; -1 while not shown
	int pointerX = -1;
	int pointerY = -1;

	// Draw commands
	static final int CMD_BITMAP = 1;
	static final int CMD_POINTER = 2;

	// Pointer shape within the 11x17 mouse save area
	static final int[] arrowX = { 0, 0, 4, 7, 9, 6, 10 };
	static final int[] arrowY = { 0, 15, 11, 16, 15, 10, 10 };

	//
	// initialize()
	//
	public void initialize( receiv drawCmd, sender eventCmd, decode converter, master10 applet, int width, int height ) {
		this.drawCmd = drawCmd;
		this.converter = converter;
		this.applet = applet;
		screenWidth = width;
		screenHeight = height;
		screen = applet.bufferedScreen.create( 0, 0, width, height );
		fTerminate = false;

		runner = new Thread( this );
		runner.start();
	}

	//
	// run()
	//
	public void run() {
		short[] params = new short[8];

		while ( ! fTerminate ) {
			int cmd = drawCmd.getByte();

			if ( cmd == CMD_BITMAP ) {
				drawCmd.getShorts( params, 8 );
				drawBitmap( word( params, 0 ), word( params, 2 ), word( params, 4 ), word( params, 6 ) );
			} else if ( cmd == CMD_POINTER ) {
				drawCmd.getShorts( params, 4 );
				hidePointer();
				pointerX = word( params, 0 );
				pointerY = screenHeight - 1 - word( params, 2 );
				showPointer();
			}
			if ( ! drawCmd.isValid() ) {
				break;
			}
			showDrawn();
		}

		// The server has ended the connection
		if ( ! applet.fTerminate ) {
			applet.disconnect( true );
		}
	}

	int word( short[] params, int i ) {
		return ( ( params[i + 1] << 8 ) + params[i] );
	}

	//
	// drawBitmap()
	// (x, y) is the bitmap's bottom-left corner, with the origin at the bottom left.
	//
	void drawBitmap( int x, int y, int width, int height ) {
		int[] pixels = new int[width * height];

		converter.getPixels( pixels );
		if ( pixels.length == 0 ) {
			return;
		}

		BufferedImage image = new BufferedImage( width, height, BufferedImage.TYPE_INT_RGB );
		image.setRGB( 0, 0, width, height, pixels, 0, width );

		hidePointer();
		screen.drawImage( image, x, screenHeight - y - height, null );
		addDrawn( x, screenHeight - y - height, width, height );
		showPointer();
	}

	//
	// hidePointer()
	// Put back what lay under the pointer.
	//
	void hidePointer() {
		if ( pointerX < 0 ) {
			return;
		}
		screen.drawImage( applet.mouseSaveImage, pointerX, pointerY, null );
		addDrawn( pointerX, pointerY, 11, 17 );
	}

	//
	// showPointer()
	// Save what lies under the pointer, then draw it.
	//
	void showPointer() {
		if ( pointerX < 0 ) {
			return;
		}
		applet.mouseSaveScreen.drawImage( applet.bufferedImage, -pointerX, -pointerY, null );

		Graphics g = screen.create( pointerX, pointerY, 11, 17 );
		g.setColor( Color.white );
		g.fillPolygon( arrowX, arrowY, arrowX.length );
		g.setColor( Color.black );
		g.drawPolygon( arrowX, arrowY, arrowX.length );
		g.dispose();
		addDrawn( pointerX, pointerY, 11, 17 );
	}

	//
	// addDrawn()
	// Add a rectangle to the one that paint() has not shown yet.
	//
	void addDrawn( int x, int y, int width, int height ) {
		synchronized( fDrawn ) {
			if ( fAvailable ) {
				left = Math.min( left, x );
				top = Math.min( top, y );
				right = Math.max( right, x + width - 1 );
				bottom = Math.max( bottom, y + height - 1 );
			} else {
				left = x;
				top = y;
				right = x + width - 1;
				bottom = y + height - 1;
				fAvailable = true;
			}
		}
	}

	//
	// showDrawn()
	// Wait until paint() has shown the drawn rectangle, but not for ever.
	//
	void showDrawn() {
		synchronized( fDrawn ) {
			if ( fAvailable ) {
				applet.repaint();
				try {
					fDrawn.wait( 1000 );
				} catch ( InterruptedException e ) {
				}
			}
		}
	}

	public boolean imageUpdate( Image img, int flags, int x, int y, int width, int height ) {
		return ( applet.imageUpdate( img, flags, x, y, width, height ) );
	}

	//
	// terminate()
	//
	public void terminate() {
		fTerminate = true;
		if ( runner != null ) {
			runner.interrupt();
		}
	}
}
