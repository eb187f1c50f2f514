/*
 * Runs a remote-screen client applet: start() reads page parameters, sizes an off-screen buffer
 * and launches a thread whose run() opens a plain or SSL socket, performs the handshake in
 * negotiate(), then hands the socket streams to drawCmd, eventCmd, converter and drawer. The
 * drawing side fills bufferedImage and a dirty rectangle on drawer, which paint() copies to the
 * screen, while run() forces a repaint each second in which nothing was copied. handleEvent() and
 * notifyKeyEvent() turn AWT input and page-script calls into eventCmd messages, flipping y so that
 * applet row 0 becomes server row screenHeight-1. stop() waits on fNegotiationSem until run()
 * signals that negotiation has ended, then tears down the helpers and the socket; disconnect() and
 * reload() both finish through stop().
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Date;

import netscape.javascript.JSObject;

/**
 * The applet is also the Runnable for its connection thread, so run() executes on runner and
 * shares every field below with the AWT event and paint threads.
 */
public class master10 extends Applet implements Runnable {

    final String Copyright = 
								"Licensed Materials - Property of Example Corp" + " " +
								"  26L4430 (C) Copyright Example Corp. 1997, 1998" + " " +
								"  All rights reserved." + " " +
								"  US Government Users Restricted Rights Use, duplication or disclosure" + " " +
								"  restricted by GSA ADP Schedule Contract with Example Corp.";

    /**
     * Non-null from start() until stop() clears it; start() creates a thread only when it is null.
     */
    Thread runner; 

    private Socket slavedSocket;

    /**
     * Receives the socket's output stream in run() and carries every mouse, key and control
     * message to the server.
     */
    sender eventCmd = new sender();
    /**
     * Receives the socket's input stream in run(); negotiate() reads the handshake from it before
     * converter and drawer are given it.
     */
    receiv drawCmd = new receiv();
    decode converter = new decode();
    interp10 drawer = new interp10();
    mristr10 mri = new mristr10();

    /**
     * True unless the Keyboard parameter is NEC; it picks which key codes KEY_KANJI sends.
     */
    boolean fIBM;

    // Variables about applet's screen (Java DrawBuffer)
    public Image bufferedImage;
    /**
     * All remote and status drawing goes into bufferedImage through this Graphics, and paint()
     * only copies from it.
     */
    public Graphics bufferedScreen;
    public int screenWidth;		// Server's screen width
    public int screenHeight;	// Server's screen height
    public int imageWidth;		// Applet's drawing area width
    public int imageHeight;		// Applet's drawing area height
    public Image mouseSaveImage;
    public Graphics mouseSaveScreen;

    // Internal status
    public String host;
    public String port;
    /**
     * When shadows are off, fShadowDrawn starts true, so paint() never tries to draw the shadow
     * under the server screen.
     */
    public boolean fShadow;
    public boolean fShadowDrawn;
    public int nBrowser;
    /**
     * True while start() is setting up; paint() only clears the area meanwhile.
     */
    boolean fInitializing;
    /**
     * Once true, the main loop in run() ends and handleEvent() passes events to the superclass.
     */
    boolean fTerminate;
    boolean fReload;
    boolean fDisconnect;
    boolean fAlternateButton;
    boolean fAlternateButton2;
    /**
     * Set by paint() when it copies drawer's dirty rectangle and cleared by run() each second, so
     * run() repaints only when nothing was copied.
     */
    boolean fDrawn;
    /**
     * Set at the end of a successful run() setup; stop() terminates the helpers only when it is
     * true.
     */
    boolean fStarted = false;
    /**
     * fAlt, fCtrl and fCommand are modifier toggles set from page script, sent as bits 0x04, 0x02
     * and 0x10, and cleared after each key release.
     */
    boolean fAlt;
    boolean fCtrl;
    boolean fCommand;

    // Status for User ID and Password
    String strUserId = "";
    String strPassword = "";
    byte[] byteUserId;
    byte[] bytePassword;
    /**
     * Used only as a monitor object between run() and stop(); fNegotiated is the condition it
     * guards.
     */
    Boolean fNegotiationSem = new Boolean(false);
    boolean fNegotiated;

    // Mouse event indication
    boolean fMouseButtonSwap = false;
    /**
     * Together with lastX and lastY, records whether the pointer was last inside the server area
     * and where, with lastY already flipped to server rows.
     */
    boolean fInsideScreen;
    int lastX;
    int lastY;

    // Connection method
    int slavedPort;
	final int defaultSlavedPort = 25346;	// Default port number of the server.
    /**
     * Set from the SSL parameter; fViewOnly is true unless EventReport is enable.
     */
    boolean fSSL;
    boolean fViewOnly;
    
    // Java Script object
    JSObject win;

    // Shadow image
    Image shadowImage;
    /**
     * Tracks shadow.gif under ID 0, which isPictureReady(0) polls.
     */
    MediaTracker imageTracker = new MediaTracker(this);

    // Slash used when building URLs
    char slash;

    // Toggle control key status
    static final int KEY_NONE = 0;
    static final int KEY_CONTROL = 1;
    static final int KEY_ALT = 2;
    static final int KEY_KANJI = 3;
    static final int KEY_ZENHAN = 4;
    static final int KEY_MUHENKAN = 5;
    static final int KEY_HENKAN	= 6;
    static final int KEY_INSERT	= 7;
    static final int KEY_LARGE = 8;
    static final int KEY_SMALL = 9;
    static final int KEY_RESIZE = 10;
    static final int KEY_256_COLOR = 11;
    static final int KEY_MOUSE = 12;
    static final int KEY_FILE = 13;
    static final int KEY_QUIT = 14;
    static final int KEY_GRAPH = 15;
    static final int KEY_KANA = 16;
    static final int KEY_NFER = 17;
    static final int KEY_XFER = 18;
    static final int KEY_OPTION = 19;
    static final int KEY_COMMAND = 20;
    static final int KEY_EISU = 21;

    // Toggle control key state
    static final int TOGGLE_OFF = 0;
    static final int TOGGLE_ON = 1;

    // Event type
    static final int EVENT_TOGGLE = 0;
    static final int EVENT_PUSH = 1;
    static final int EVENT_SELECT = 2;

	//
	// init()
	//
    public void init() {
		// getWindow throws when page scripting is unavailable; win then stays null, every page
		// call below returns early, and the user ID and password remain empty strings.
		try {
		    win = JSObject.getWindow( this );
		} catch ( Exception e ) {
			win = null;
		}

		// Credentials are fetched once here and used later by negotiate() on the connection
		// thread.
		getUserIdPassword();
	}

	//
	// start()
	//
    public synchronized void start() {
		// Lets set the initial values just to make sure
		fInitializing = true;

		fTerminate = false;
		fReload  = false;
		fDisconnect = false;				// no disconnect yet
		fInsideScreen = false;
		fAlternateButton = false;
		fAlternateButton2 = false;
		fAlt = false;
		fCtrl = false;
		fCommand = false;

		//
		// Take control port number from HTML file and
		// change it into an integer value
		//
		// If SlavedPort is not specified in HTML,
		// defaultSlavedPort value is used for socket connection.
		//
		String tmpStr;

		try {
			// A missing or non-numeric ControlPort makes Integer.valueOf throw
			// NumberFormatException, which selects the default port.
			slavedPort = Integer.valueOf( getParameter( "ControlPort" ) ).intValue();
		} catch( NumberFormatException n ) {
			slavedPort = defaultSlavedPort;
		}

		// SSL indicator
		tmpStr = getParameter( "SSL" );
		if ( tmpStr.equals( "on" ) ) {
			fSSL = true;
		} else {
			fSSL = false;
		}

		// EventReport indicator
		tmpStr = getParameter( "EventReport" );
		if ( tmpStr.equals( "enable" ) ) {
			fViewOnly = false;
		} else {
			fViewOnly = true;
		}

		// Take broswer name
		nBrowser = 0;
		// Netscape gives 0, IE gives 1, and any other value gives 2.
		if ( ! ( ( tmpStr = getParameter( "Browser" ) ).equals( "Netscape" ) ) ) {
			if ( tmpStr.equals( "IE" ) ) {
			    nBrowser = 1;
			} else {
			    nBrowser = 2;
			}
		}

		// acquire host name
		this.host = getCodeBase().getHost();

		// getPort() returns -1 when the codebase URL names no port, and the HTTP default 80 is
		// stored instead.
		int numPort = getCodeBase().getPort();
		if ( numPort != -1 ) {
			this.port = String.valueOf( numPort );
		} else {
			this.port = "80";
		}

		// check if IBM or NEC
		tmpStr = getParameter("Keyboard");
		fIBM = true;
		if ( tmpStr.equals("NEC") ) {
			fIBM = false;
		}

		// Indicater: Is shadow image enabled?
		tmpStr = getParameter( "Shadow" );
		fShadow = true;
		fShadowDrawn = false;
		if ( tmpStr.equals( "no" ) ) {
			fShadow = false;
			fShadowDrawn = true;
		}

		// If shadow is enabled, get shadow.gif from server
		if ( fShadowDrawn == false ) {
			// getImage returns at once; registering the image under ID 0 lets isPictureReady start
			// and poll the load.
			shadowImage = getImage( getCodeBase(), "shadow.gif" );
			imageTracker.addImage( shadowImage, 0 );
		}

		// slash for URLs
		slash = '/';

		// Java Frame Buffer size and its image
		imageWidth  = size().width;
		imageHeight = size().height;
		screenHeight = 0;
		screenWidth = 0;
		bufferedImage = createImage( imageWidth, imageHeight );
		bufferedScreen = bufferedImage.getGraphics();
		bufferedScreen.setColor( new Color( 255, 255, 255 ) );
		bufferedScreen.fillRect( 0, 0, imageWidth, imageHeight );

		// Mouse save area
		mouseSaveImage = createImage( 11, 17 );
		mouseSaveScreen = mouseSaveImage.getGraphics();
		mouseSaveScreen.setColor( new Color( 255, 255, 255 ) );
		mouseSaveScreen.fillRect( 0, 0, 11, 17 );

		// Loding was done already!
		fInitializing = false;

		// Not yet negotiated.
		fNegotiated = false;

	    // Generate thread to connect server
	    if(runner == null) {
			runner = new Thread(this);
			runner.start();
		}
    }

	//
	// stop()
	//
    public void stop() {

		// wait for the negotiation to finish before stopping
		if ( runner != null ) {
			// Checking fNegotiated and waiting under the same lock that run() holds while setting
			// it and calling notify means the signal cannot slip in between, so the thread is not
			// stopped mid-handshake.
			synchronized( fNegotiationSem ) {

				// Has already been negotiated?
				if ( fNegotiated == false ) {

					//
					// If not negotiated,
					// waiting until negotiation was done.
					//
					try {
						fNegotiationSem.wait();
					} catch ( InterruptedException e ) {
			// not done anything
					}
				}
			}
		}

		synchronized( this ) {

			// Stop control thread
			if ( runner != null ) {
				runner.stop();
				runner = null;
			}
			// When run() failed before fStarted was set, it has already terminated the helpers and
			// closed the socket itself.
			if ( ! fStarted ) {
				return;
			}
			fStarted = false;

			// disconnect() clears fTerminate beforehand so this teardown runs; setting it before
			// repaint() lets paint() show the final screen.
			if ( fTerminate == false ) {
				fTerminate = true;
				repaint();
				eventCmd.terminate();
				drawCmd.terminate();
				closeSocket( slavedSocket );
				drawer.terminate();
			}
		}
	}

	//
	// destroy()
	//
    public void destroy() {

		stop();
    }

	//
	// disconnect()
	//
    public void disconnect(
    	boolean sendNotify
    	)
    {
		getAppletContext().showStatus(
								"Desktop On-Call :  \u30b5\u30fc\u30d0\u30fc\u3068\u306e\u63a5\u7d9a\u304c\u5207\u308c\u307e\u3057\u305f\u3002");

		// Makes paint() show "Disconnected."; only the KEY_QUIT path passes sendNotify true, while
		// reload() passes false.
		fDisconnect = true;
		fTerminate = false;
		if ( sendNotify ) {
			notifyDisconnect();
		}
		stop();
    }

	//
	// reload()
	//
    public void reload() {
		// Makes paint() clear the area without a message.
		fReload = true;

		URL url;

		// build the URL of the control page
		try {
			if (this.port.equals("80")) {
				url = new URL( "http:" 
								+ this.slash 
								+ this.slash
								+ 	this.host 
								+ this.slash 
								+ "ctrl10.html?" + (new Date()).getTime()
				);
			} else {
				url = new URL(
								"http:" 
								+ this.slash 
								+ this.slash 
								+ this.host 
								+ ":" 
								+ this.port 
								+ this.slash 
								+ "ctrl10.html?" + (new Date()).getTime()
				);
			}
		} catch ( MalformedURLException e ) {
			url = null;
		}

		//
		// Notify the page of the reload
		//
		notifyReload();

		// If valid URL, reload HTML files
		if ( url != null ) {
			getAppletContext().showDocument( url );
		}

		// Disconnect from desktop server
		disconnect( false );
    }

	//
	// run()
	//
    public void run() {

		synchronized( this ) {

			// Try to connect server
			slavedSocket = openSocket( this.host, slavedPort );

			if ( slavedSocket == null ) {
				// Each failure path sets fNegotiated and notifies so stop() does not wait forever,
				// then sets fTerminate and repaints so paint() shows "Connection fail".
				notifyFailure();
				synchronized( fNegotiationSem ) {
					fNegotiated = true;
					fNegotiationSem.notify();
				}
				fTerminate = true;
				repaint();
				return;
			}

			try {
				drawCmd.initialize( new BufferedInputStream( slavedSocket.getInputStream() ) );
				eventCmd.initialize( new BufferedOutputStream( slavedSocket.getOutputStream() ) );
			} catch ( IOException e ) {
				eventCmd.terminate();
				drawCmd.terminate();
				closeSocket( slavedSocket );
				notifyFailure();
				synchronized( fNegotiationSem ) {
					fNegotiated = true;
					fNegotiationSem.notify();
				}
				fTerminate = true;
				repaint();
				return;
			}

			// Blocks on drawCmd reads and fills screenWidth and screenHeight from the server
			// header.
			boolean fSuccessful = negotiate();

			//
			// Has already been negotiated.
			//
			synchronized( fNegotiationSem ) {
				// Signalled whether or not negotiation succeeded, since stop() only waits for it
				// to end.
				fNegotiated = true;
				fNegotiationSem.notify();
			}

			if ( ! fSuccessful ) {
				eventCmd.terminate();
				drawCmd.terminate();
				closeSocket( slavedSocket );
				notifyFailure();
				fTerminate = true;
				repaint();
				return;
			}

			// converter is initialized first because drawer is given it.
			converter.initialize( drawCmd, eventCmd );

			drawer.initialize( drawCmd, eventCmd, converter, this, screenWidth, screenHeight );

			// Set last and inside this lock, so handleEvent() ignores input until every helper is
			// ready.
			fStarted = true;
		}

		// show ready message on status bar
		getAppletContext().showStatus(
								"Desktop On-Call :  JDK 1.0.x \u306b\u6700\u9069\u5316\u3055\u308c\u305f\u30a2\u30d7\u30ec\u30c3\u30c8\u304c\u30ed\u30fc\u30c9\u3055\u308c\u307e\u3057\u305f\u3002");

		// --- Start main loop ---
		while (true) {
			// Ends when a failure or stop() sets fTerminate.
			if (fTerminate) {
			    break;
			}
			fDrawn = false;

			try {
			    Thread.sleep(1000);
			} catch (InterruptedException e) {}

			if (fDrawn == false) {
			    repaint();
			}
		}
    }

	/***************************************

	negotiate()
	Handling initial handshake protocol

	******/
    boolean negotiate() {
		// Header layout: shorts 2 and 3 are the low and high bytes of the width, 4 and 5 those of
		// the height, and 6 equal to 1 requests authentication.
		short[] header = new short[7];
		byte[] randNum = new byte[4];
		byte[] sendMsg = new byte[36];
		byte[] recvMsg = new byte[16];
		byte[] userTime = new byte[4];
		byte[] keyReq = new byte[24];
		byte[] encode;

		MD5dtoc2 lmd5dtoc = new MD5dtoc2();

		// Negotiate with the server ...

		drawCmd.getShorts( header, 7 );
		
		// Get width and height from two bytes
		screenWidth = ( header[3] << 8 ) + header[2];
		screenHeight = ( header[5] << 8 ) + header[4];

		// Check required setting
		if ( header[6] == 1 ) {
			
			// Get server's random seed
			drawCmd.getBytes( randNum, 4 );
	
			// Prepare user ID and password
			String userId;
			String userPass;
	
			userId = this.strUserId;
			byteUserId = new byte[ userId.length() ];
			// This String.getBytes form keeps the low 8 bits of each char, so the array holds one
			// byte per character.
			userId.getBytes( 0, userId.length(), byteUserId, 0 );
	
			userPass = this.strPassword;
			bytePassword = new byte[ userPass.length() ];
			userPass.getBytes( 0, userPass.length(), bytePassword, 0 );
	
			// Send user authentication
			long time = System.currentTimeMillis();
			// The low 32 bits of the client clock in milliseconds, most significant byte first.
			userTime[0] = (byte) ((time >> 24) & 0xff);
			userTime[1] = (byte) ((time >> 16) & 0xff);
			userTime[2] = (byte) ((time >>  8) & 0xff);
			userTime[3] = (byte) ((time) & 0xff);
	
			// make a key request :)
			int i;
	
			// for the top 4 bytes, put in time
			for (i=0; i < 4; i++) {
			    // keyReq layout: bytes 0-3 client time, 4-19 password padded with zeros, 20-23
			    // server seed.
			    keyReq[i]= userTime[i];
			}
	
			// now scatter in the password
			int iBytePassLen = 0;
			// Passwords longer than 16 bytes are cut to 16.
			for (i=0; i < bytePassword.length && i < 16; i++) {
			    keyReq[i+4] = bytePassword[i];
			    iBytePassLen++;
			}
	
			// pad out password with 0s
			for (i = iBytePassLen; i < 16; i++) {
				keyReq[i + 4] = 0;
			}
	
			// last four bytes in the request are the server's seed
			for (i=0; i < 4; i++) {
				keyReq[i + 20] = randNum[i];
			}		
	
			// Do the md5 thing to anthenticate :)
			encode = lmd5dtoc.MD5Trans(keyReq);
	
			// Send user ID, digest and client time stamp
			for (i=0; i < byteUserId.length && i < 16; i++) {
				// sendMsg layout: bytes 0-15 user ID padded with zeros, 16-31 digest, 32-35 client
				// time; an ID of 16 or more bytes is cut and the padding loop does not run.
				sendMsg[i] = byteUserId[i];
			}
			for (i=byteUserId.length; i < 16; i++) {
				sendMsg[i] = 0;
			}
			for (i=0; i < 16;i++) {
				sendMsg[i+16] = encode[i];
			}
			for (i=0; i < 4; i++) {
				sendMsg[i+32] = userTime[i];
			}
	
			// Send!!
			eventCmd.writeBytes(sendMsg, 0, sendMsg.length);
	
			// Check that the connection is still valid
			if (drawCmd.isValid() == false) {
				return ( false );
			}
		
			// switch decision statement 
			if (drawCmd.getByte() == 0)  {	
				// success, receive server's digest
				drawCmd.getBytes(recvMsg, 16);
	
				// Redo the encoding biz 
				for (i=0; i < 4; i++) {
					// The server's proof uses the seeds in reverse order, server seed first and
					// client time last, so a copy of the client digest would not match.
					keyReq[i]= randNum[i];
				}
		
				// scatter in password again
				iBytePassLen = 0;
				for (i=0; i < bytePassword.length && i < 16; i++) {
					keyReq[i+4] = bytePassword[i];
					iBytePassLen++;
				}
		
				// pad out password with 0s
				for (i = iBytePassLen; i < 16; i++) {
					keyReq[i + 4] = 0;
				}
		
				// last four bytes in the request are client's seed
				for (i=0; i < 4; i++) {
					keyReq[i + 20] = userTime[i];
				}		
		
				// MD5
				encode = lmd5dtoc.MD5Trans(keyReq);
		
				// compare with the server's digest
				for (i=0; i < 16; i++) {
					// A single differing byte rejects the server.
					if (encode[i] != recvMsg[i]) {
						return ( false );
					}
				}
	
				// Authentication successful, go on...
			} else {
				// Authentication failed
				return ( false );
			}
		}

		return ( true );
    }

	//
	// update()
	//
    public void update( Graphics g ) {
		paint( g );
    }

	//
	// paint()
	//
    public void paint( Graphics g ) {

		// This paint() should be done after all the initial values were set.
		// If not, just clear the area.
		if ( ( fInitializing == true ) || ( fNegotiated == false ) ) {
			// Until setup and negotiation end, the area is only cleared.
			g.setColor( new Color( 255, 255, 255 ) );
			g.clipRect( 0, 0, imageWidth, imageHeight );
			g.fillRect( 0, 0, imageWidth, imageHeight );
			return;
		}

		// If terminate or disconnect or reload, draw message for user
		if ( ( fTerminate == true ) || ( fReload == true ) || ( fDisconnect == true ) ) {

			// Draw message on white
			g.setColor( new Color( 255, 255, 255 ) );
			g.clipRect( 0, 0, imageWidth, imageHeight );
			g.fillRect( 0, 0, imageWidth, imageHeight );
			// Reload leaves the area blank, disconnect shows "Disconnected.", and any other
			// termination shows "Connection fail"; drawInfoBox draws into bufferedImage, which is
			// then copied out.
			if ( fReload == false ) {
				if ( fDisconnect == true ) {
					drawInfoBox( "Disconnected." );
				} else {
					drawInfoBox( "Connection fail" );
				}
			}

			// draw the frame buffer on canvas
			g.clipRect( 0, 0, imageWidth, imageHeight );
			g.drawImage( bufferedImage, 0, 0, this );

			return;
		}

		// negative?
		if ( screenWidth <= 0 ) {
			// screenWidth is 0 until negotiate() has read the header.
			return;
		}
	
		// Draw the shadow once its image has loaded
		if ( ( fShadowDrawn == false ) && isPictureReady( 0 ) ) {
			// The shadow under the server screen is drawn once, after shadow.gif has loaded; the
			// isPictureReady call also starts that load.
			drawShadowRect( 0, 0, screenWidth, screenHeight );
			fShadowDrawn = true;

			// draw the frame buffer on canvas
			g.clipRect( 0, 0, imageWidth, imageHeight );
			g.drawImage( bufferedImage, 0, 0, this );
		}

		// draw the frame buffer on canvas
		synchronized( drawer.fDrawn ) {
			// Bounds are inclusive, e.g. left 10 and right 19 give width 10; the lock is shared
			// with drawer so the rectangle does not change mid-copy.
			int width = drawer.right - drawer.left + 1;
			int height = drawer.bottom - drawer.top + 1;
		    if ( drawer.fAvailable ) {
				// The Graphics from create() is clipped to the dirty rectangle, and drawing the
				// buffer at -left, -top lines that region up; fDrawn then stops run() from adding
				// a full repaint, and notify wakes whatever waits on drawer.fDrawn.
				g.create( drawer.left, drawer.top, width, height ).drawImage( bufferedImage, -drawer.left, -drawer.top, drawer );
				drawer.fAvailable = false;
				fDrawn = true;
				drawer.fDrawn.notify();
		    } else {
				// With no dirty rectangle pending, the whole buffer is copied.
				g.clipRect( 0, 0, imageWidth, imageHeight );
				g.drawImage( bufferedImage, 0, 0, this );
		    }
		}
    }

	void drawInfoBox( String message ) {
		int wd, x, y;

		// The box is at most 640 wide and 20 narrower than the applet below 660; centering counts
		// the 20-pixel shadow, e.g. an 800x600 area gives wd 640, x (800-660)/2 = 70 and y
		// (600-68)/2 = 266.
		wd = 640;
		if ( imageWidth < 660 ) {
		    wd = imageWidth - 20;
		}
		x = ( imageWidth - wd - 20 ) >> 1;
		y = ( imageHeight - ( 68 ) ) >> 1;

		bufferedScreen.setColor(new Color(255, 255, 255));
		// Clears the whole buffer, erasing the remote screen image.
		bufferedScreen.fillRect(0, 0, imageWidth, imageHeight);

		bufferedScreen.setColor(new Color(192, 192, 192));
		bufferedScreen.fillRect(x, y, wd, 48);
		// The shadow is drawn only when enabled and shadow.gif has loaded.
		if ( fShadow && isPictureReady( 0 ) ) {
			drawShadowRect( x, y, wd, 48 );
		}
		bufferedScreen.draw3DRect(x+1, y+1, wd-2, 46, true);
		bufferedScreen.setColor(new Color(0, 0, 0));
		bufferedScreen.drawRect(x, y, wd, 48);

		Font font = new Font("Helvetica", Font.BOLD, 24);
		bufferedScreen.setFont(font);
		bufferedScreen.setColor(new Color(128, 128, 128));
		// A gray copy 2 pixels down and right under the white text gives a raised look; the
		// baseline sits 17 pixels above the box bottom.
		bufferedScreen.drawString( message, x + 10 + 2, y + 48 - 17 + 2 );
		bufferedScreen.setColor(new Color(255, 255, 255));
		bufferedScreen.drawString( message, x + 10, y + 48 - 17 );
	}

	/**
	 * Draws a 20-pixel shadow to the right of and below the rectangle by copying pieces of
	 * shadowImage through clipped Graphics from create(); the negative draw offsets pick the
	 * piece, 40 or 60 pixels in for the right side and 20 down for the bottom.
	 */
	void drawShadowRect( int x, int y, int wd, int ht ) {
		int i;
	
		// Draw right side edge of rectangle
		bufferedScreen.create( x + wd, y + ht - 20, 20, 40 ).drawImage( shadowImage, -40, 0, this );
		for ( i = 40; i <= ht - 20; i += 40 ) {
			bufferedScreen.create( x + wd, y + i, 20, 40 ).drawImage( shadowImage, -40, 0, this );
		}

		// Draw bottom side edge of rectangle
		bufferedScreen.create( x, y + ht, 40, 20 ).drawImage( shadowImage, 0, 0, this );
		// 20-wide strips continue from x+40 to wd-20, after the 40-wide piece at x.
		for ( i = 40; i <= wd - 20; i += 20 ) {
			bufferedScreen.create( x + i, y + ht, 20, 20 ).drawImage( shadowImage, 0, -20, this );
		}

		// Draw right upper edge rectangle
		bufferedScreen.create( x + wd, y, 20, 40 ).drawImage( shadowImage, -60, 0, this );
	
		// Draw right bottom edge rectangle
		bufferedScreen.create( x + wd - 20, y + ht, 40, 20 ).drawImage( shadowImage, 0, -20, this );
	}

	public boolean isPictureReady( int id ) {
		// With load true, checkID starts loading if needed and returns true only once every image
		// under that ID has finished, aborted or failed.
		return ( imageTracker.checkID( id, true ) );
	}

	void myMouseDown( int x, int y, int modifiers ) {
		byte data;

		// Clicks right of or below the server area are ignored, and negative coordinates are
		// clamped to 0.
		if ( x >= screenWidth || y >= screenHeight )
			return;

		if (x < 0) {
		    x = 0;
		}

		if (y < 0) {
		    y = 0;
		}

		// In view-only mode nothing is sent.
		if ( fViewOnly ) {
			return;
		}

		// The pointer is moved first so the press lands there; y is flipped, e.g. screenHeight 600
		// and y 0 give row 599.
		eventCmd.mouseMove((short) x, (short) (screenHeight - y - 1));

		// Shift and Ctrl come from the AWT masks as 0x01 and 0x02, joined by the toggle bits; e.g.
		// Shift held with Alt toggled gives 0x05.
		data = (byte) (((modifiers & (Event.SHIFT_MASK | Event.CTRL_MASK))
					   | (fAlt  ? 0x04 : 0x00))
					    | (fCtrl ? 0x02 : 0x00)
						| (fCommand ? 0x10 : 0x00));
		// AWT 1.0 reports the right button as META_MASK and the middle button as ALT_MASK; the
		// flags are kept for myMouseUp.
		if ( (modifiers & Event.META_MASK) != 0 ) {
		    fAlternateButton = true;
		}  else {
		    fAlternateButton = false;
		}

		if ( (modifiers & Event.ALT_MASK) != 0 ) {
		    fAlternateButton2 = true;
		}  else {
		    fAlternateButton2 = false;
		}

		// The middle button always maps to button 3, and fMouseButtonSwap exchanges buttons 1 and
		// 2.
		if ( fAlternateButton2 ) {
			eventCmd.mouseDown3(data);
		} else if ( fMouseButtonSwap ) {
		    if ( fAlternateButton ) {
		    eventCmd.mouseDown1(data);
		    } else {
			eventCmd.mouseDown2(data);
		    }
		} else {
		    if ( fAlternateButton ) {
			eventCmd.mouseDown2(data);
		    } else {
			eventCmd.mouseDown1(data);
		    }
		}
    }

    void myMouseUp(int x, int y, int modifiers) {
		byte data;

		if ( x >= screenWidth || y >= screenHeight )
			return;

		if (x < 0) {
		    x = 0;
		}

		if (y < 0) {
		    y = 0;
		}

		if ( fViewOnly ) {
			return;
		}

		eventCmd.mouseMove((short) x, (short) (screenHeight - y - 1));

		data = (byte) (((modifiers & (Event.SHIFT_MASK | Event.CTRL_MASK))
					   | (fAlt  ? 0x04 : 0x00))
					    | (fCtrl ? 0x02 : 0x00)
						| (fCommand ? 0x10 :0x00));
		// Uses the flags saved by myMouseDown rather than this event's modifiers, so the release
		// matches the press.
		if ( fAlternateButton2 ) {
			eventCmd.mouseUp3(data);
		} else if ( fMouseButtonSwap ) {
		    if ( fAlternateButton ) {
		    eventCmd.mouseUp1(data);
		    } else {
			eventCmd.mouseUp2(data);
		    }
		} else {
		    if ( fAlternateButton ) {
			eventCmd.mouseUp2(data);
		    } else {
			eventCmd.mouseUp1(data);
		    }
		}
    }

    void myMouseMove(int x, int y, int modifiers) {
		if ( x >= screenWidth || y >= screenHeight ) {
			// On leaving to the right or bottom, one last move pins the pointer to the edge;
			// applet bottom is server row 0.
			if ( fInsideScreen ) {

				if ( x >= screenWidth && y >= screenHeight  ) {
					eventCmd.mouseMove( 
									(short) (screenWidth  - 1), 
									(short) (0)
							);
				} else if ( x >= screenWidth ) {
					eventCmd.mouseMove( 
									(short) (screenWidth  - 1), 
									(short) (lastY)
							);
				} else if ( y >= screenHeight ) {
					eventCmd.mouseMove( 
									(short) (lastX), 
									(short) (0)
							);
				}
				fInsideScreen = false;
			}
			return;
		}

		if (x < 0) {
		    x = 0;
		}

		if (y < 0) {
		    y = 0;
		}
		// Position is recorded before the view-only check.
		fInsideScreen = true;
		lastX = x;
		lastY = screenHeight - y - 1;
		if ( fViewOnly ) {
			return;
		}
		eventCmd.mouseMove((short) lastX, (short) lastY);
	}
	
    void myMouseDrag( int x, int y, int modifiers ) {
		// No view-only check here; handleEvent() routes drags only when not view-only.
		if ( x >= screenWidth || y >= screenHeight )
			return;

		if (x < 0) {
		    x = 0;
		}

		if (y < 0) {
		    y = 0;
		}

		eventCmd.mouseDrag(
						(short) x,
						(short) (screenHeight - y - 1)
		);
    }

    void myMouseEnter(int x, int y, int modifiers) {
		eventCmd.mouseEnter();
    }

    void myMouseExit(int x, int y, int modifiers) {
		if ( fInsideScreen ) {

			//
			// When mouse move very quickly, Java system can't detect complete
			// motions of mouse. So, Java's  last (x, y)  may be inside screen.
			// In that case, by estimating from last (x, y), exit coordinate is
			// created.
			//
			if ( x <= 0 && y <= 0 ) {
				eventCmd.mouseMove( 
								(short) 0, 
								(short) (screenHeight - 1)
						);
			} else if ( x >= screenWidth && y <= 0 ) {
				eventCmd.mouseMove( 
								(short) (screenWidth - 1), 
								(short) (screenHeight - 1)
						);
			} else if ( x <= 0 && y >= screenHeight ) {
				eventCmd.mouseMove(
								(short) 0, 
								(short) 0
						);
			} else if ( x >= screenWidth && y >= screenHeight ) {
				eventCmd.mouseMove( 
								(short) (screenWidth - 1), 
								(short) 0
						);
			} else if ( x <= 0 ) {
				eventCmd.mouseMove( 
								(short) 0, 
								(short) lastY 
						);
			} else if ( y <= 0 ) {
				eventCmd.mouseMove( 
								(short) lastX, 
								(short) (screenHeight - 1)
						);
			} else if ( x >= screenWidth ) {
				eventCmd.mouseMove( 
								(short) (screenWidth - 1), 
								(short) lastY
						);
			} else if ( y >= screenHeight ) {
				eventCmd.mouseMove( 
								(short) lastX, 
								(short) 0
						);
			}
			fInsideScreen = false;
		}

	// Sent on every exit, whether or not the pointer was inside.
	eventCmd.mouseExit();
    }

    void myKeyPress(int key, int modifiers) {
		// Keys whose low byte is 0 are dropped; unlike the mouse path, all AWT modifier bits are
		// passed unmasked.
		if ((byte) key != 0x00) {
			byte data;

			data = (byte) (modifiers
						   | (fAlt  ? 0x04 : 0x00)
						   | (fCtrl ? 0x02 : 0x00));
		int flag = (fCommand ? 0x10 : 0x00);
		eventCmd.keyPress((byte) key, (byte) (data | flag));
	    }
	}

    void myKeyRelease(int key, int modifiers) {
		if ((byte) key != 0x00) {
			byte data;

			data = (byte) (modifiers
						   | (fAlt  ? 0x04 : 0x00)
						   | (fCtrl ? 0x02 : 0x00));
		int flag = (fCommand ? 0x10 : 0x00);
		eventCmd.keyRelease((byte) key, (byte) (data | flag));
	    }

		// Toggles apply to one keystroke; when win is null, resetToggleKeys returns before
		// clearing them.
		resetToggleKeys();
	}

    void myActionKeyPress(int key, int modifiers) {
		byte data;

		data = (byte) (modifiers
					  | (fAlt  ? 0x04 : 0x00)
					  | (fCtrl ? 0x02 : 0x00));
		int flag = (fCommand ? 0x10 : 0x00);
		data = (byte) (data | flag);

    	// Maps AWT action keys to one-byte codes; F11 and F12 skip 0x1B, and unlisted keys send
    	// nothing.
    	switch(key){
			case Event.HOME:
				eventCmd.keyPress((byte) 0x00, data);
				break;
			case Event.END:
				eventCmd.keyPress((byte) 0x01, data);
				break;
	    	case Event.PGUP:
				eventCmd.keyPress((byte) 0x02, data);
				break;
	    	case Event.PGDN:
				eventCmd.keyPress((byte) 0x03, data);
				break;
			case Event.UP:
				eventCmd.keyPress((byte) 0x04, data);
				break;
			case Event.DOWN:
				eventCmd.keyPress((byte) 0x05, data);
				break;
			case Event.LEFT:
				eventCmd.keyPress((byte) 0x06, data);
				break;
			case Event.RIGHT:
				eventCmd.keyPress((byte) 0x07, data);
				break;
			case Event.F1:
				eventCmd.keyPress((byte) 0x11, data);
				break;
			case Event.F2:
				eventCmd.keyPress((byte) 0x12, data);
				break;
			case Event.F3:
				eventCmd.keyPress((byte) 0x13, data);
				break;
			case Event.F4:
				eventCmd.keyPress((byte) 0x14, data);
				break;
			case Event.F5:
				eventCmd.keyPress((byte) 0x15, data);
				break;
			case Event.F6:
				eventCmd.keyPress((byte) 0x16, data);
				break;
			case Event.F7:
				eventCmd.keyPress((byte) 0x17, data);
				break;
			case Event.F8:
				eventCmd.keyPress((byte) 0x18, data);
				break;
			case Event.F9:
				eventCmd.keyPress((byte) 0x19, data);
				break;
			case Event.F10:
				eventCmd.keyPress((byte) 0x1A, data);
				break;
			case Event.F11:
				eventCmd.keyPress((byte) 0x1C, data);
				break;
			case Event.F12:
				eventCmd.keyPress((byte) 0x1D, data);
				break;

			default:
				break;
    	}

    }

    void myActionKeyRelease(int key, int modifiers) {
		byte data;

		data = (byte) (modifiers
					  | (fAlt  ? 0x04 : 0x00)
					  | (fCtrl ? 0x02 : 0x00));
		int flag = (fCommand ? 0x10 : 0x00);
		data = (byte) (data | flag);

	    // Uses the same codes as myActionKeyPress so releases pair with presses.
	    switch(key) {
			case Event.HOME:
				eventCmd.keyRelease((byte) 0x00, data);
				break;
			case Event.END:
				eventCmd.keyRelease((byte) 0x01, data);
				break;
	    	case Event.PGUP:
				eventCmd.keyRelease((byte) 0x02, data);
				break;
	    	case Event.PGDN:
				eventCmd.keyRelease((byte) 0x03, data);
				break;
			case Event.UP:
				eventCmd.keyRelease((byte) 0x04, data);
				break;
			case Event.DOWN:
				eventCmd.keyRelease((byte) 0x05, data);
				break;
			case Event.LEFT:
				eventCmd.keyRelease((byte) 0x06, data);
				break;
			case Event.RIGHT:
				eventCmd.keyRelease((byte) 0x07, data);
				break;
			case Event.F1:
				eventCmd.keyRelease((byte) 0x11, data);
				break;
			case Event.F2:
				eventCmd.keyRelease((byte) 0x12, data);
				break;
			case Event.F3:
				eventCmd.keyRelease((byte) 0x13, data);
				break;
			case Event.F4:
				eventCmd.keyRelease((byte) 0x14, data);
				break;
			case Event.F5:
				eventCmd.keyRelease((byte) 0x15, data);
				break;
			case Event.F6:
				eventCmd.keyRelease((byte) 0x16, data);
				break;
			case Event.F7:
				eventCmd.keyRelease((byte) 0x17, data);
				break;
			case Event.F8:
				eventCmd.keyRelease((byte) 0x18, data);
				break;
			case Event.F9:
				eventCmd.keyRelease((byte) 0x19, data);
				break;
			case Event.F10:
				eventCmd.keyRelease((byte) 0x1A, data);
				break;
			case Event.F11:
				eventCmd.keyRelease((byte) 0x1C, data);
				break;
			case Event.F12:
				eventCmd.keyRelease((byte) 0x1D, data);
				break;

			default:
			    break;
		}

		resetToggleKeys();
    }

	//
	// handleEvent()
	//
    public boolean handleEvent(Event evt) {

		// Before setup finishes or after termination, events go to the superclass.
		if ( ( fTerminate == false ) && ( fStarted == true ) ) {
	
		    switch (evt.id) {
		    case Event.MOUSE_DOWN:
				myMouseDown(evt.x, evt.y, evt.modifiers);
				break;
	
			case Event.MOUSE_UP:
				myMouseUp(evt.x, evt.y, evt.modifiers);
				break;
	
			case Event.MOUSE_MOVE:
				myMouseMove(evt.x, evt.y, evt.modifiers);
				break;

		    // Keys, enter, exit and drags are dropped in view-only mode; presses, releases and
		    // moves check it inside their handlers.
		    default:
				if ( fViewOnly ) {
					break;
				}
				switch (evt.id) {
				case Event.KEY_PRESS:
					myKeyPress(evt.key, evt.modifiers);
					break;
		
				case Event.KEY_RELEASE:
					myKeyRelease(evt.key, evt.modifiers);
					break;

			    case Event.KEY_ACTION:
					myActionKeyPress(evt.key, evt.modifiers);
					break;

			    case Event.KEY_ACTION_RELEASE:
					myActionKeyRelease(evt.key, evt.modifiers);
					break;

				case Event.MOUSE_ENTER:
					myMouseEnter(evt.x, evt.y, evt.modifiers);
					break;
	
				case Event.MOUSE_EXIT:
					myMouseExit(evt.x, evt.y, evt.modifiers);
					break;

			    case Event.MOUSE_DRAG:
					myMouseDrag(evt.x, evt.y, evt.modifiers);
					break;

				default:
					break;
					
				}
			}
			// Events are consumed even when nothing is sent.
			return true;

		} else {
	    	return super.handleEvent( evt );
		}

	}

	//
	// openSocket()
	//
    private Socket openSocket( String srvHost, int srvPort ) {

		if ( fSSL == false ) {
			// Either way, null signals a failed connection to run().
			return ( openSocketNormal( srvHost, srvPort ) );
		} else {
			return ( openSocketSSL( srvHost, srvPort ) );
		}
	}

	//
	// openSocketNormal()
	//
	private Socket openSocketNormal( String srvHost, int srvPort ) {
		Socket	s = null;

		try {
			// Any failure to connect yields null.
			s = new Socket( srvHost, srvPort );
		} catch (UnknownHostException e) {
			s = null;
		} catch (IOException e) {
			s = null;
		}

		return ( s );
	}

	//
	// openSocketSSL()
	//
	private Socket openSocketSSL( String srvHost, int srvPort ) {
		Socket	s = null;
		sslsock sslSock = new sslsock();

		// Returns whatever sslsock.openSocket gives, null included.
		s = sslSock.openSocket( srvHost, srvPort );

		return ( s );
	}

	//
	// closeSocket()
	//
	private void closeSocket( Socket s ) {
		
		try {
			// A null socket is allowed, and close failures are ignored.
			if ( s == null ) {
				return;
			}

			s.close();
		} catch ( IOException e ) {
			return;
		}
	}

	//
	// getUserIdPassword()
	//
	void getUserIdPassword() {

		if ( win == null ) {
			return;
		}

		// The page function runs first so the members read next are filled in; appletSize becomes
		// the user ID and appletPosition the password.
		win.eval( "copyAppletValues()" );
		this.strUserId = (String)win.getMember( "appletSize" );
		this.strPassword = (String)win.getMember( "appletPosition" );	
	}

	//
	// notifyKeyEvent()
	//
	public void notifyKeyEvent(
	int eventType,
	int param1,
	int param2
	)
	{
		int type, key, value;

		// If param1 is 0, the event parameters are read from the page's p1, p2 and p3.
		if ( param1 == 0 ) {
			// With param1 0 the parameters come from page members p1, p2 and p3 as decimal
			// strings; KEY_NONE is 0, so a direct call cannot pass it.
			type = Integer.valueOf( (String)win.getMember("p1") ).intValue();
			key = Integer.valueOf( (String)win.getMember("p2") ).intValue();
			value = Integer.valueOf( (String)win.getMember("p3") ).intValue();
		} else {
			type = eventType;
			key = param1;
			value = param2;
		}

		// request focus
		requestFocus();

		switch(type) {
			case EVENT_TOGGLE:
				// Alt, Graph and Option share fAlt; TOGGLE_ON sets a flag and any other value
				// clears it.
				if ( ( key == KEY_ALT ) 
								|| ( key == KEY_GRAPH )  
								|| ( key == KEY_OPTION ) ) {
					this.fAlt = ( value == TOGGLE_ON );
				} else if ( key == KEY_CONTROL ) {
					this.fCtrl = ( value == TOGGLE_ON );
				} else if ( key == KEY_COMMAND ) {
					this.fCommand = ( value == TOGGLE_ON );
				} 
				break;
			case EVENT_SELECT:
				if ( key == KEY_RESIZE ) {
					// TOGGLE_OFF sends 0x05 and any other value 0x04.
					eventCmd.control( ( value == TOGGLE_OFF ) ?
									(byte)0x05 : (byte)0x04 );
				} else if ( key == KEY_MOUSE ) {
					this.fMouseButtonSwap = ( value == TOGGLE_ON );
				}
				break;
			case EVENT_PUSH:
		
				// value supplies modifier bits, joined with the toggles.
				byte btMod = (byte) (value | ((this.fCtrl ? 0x02 : 0x00))
                                           | ((this.fAlt ? 0x04 : 0x00))
						| ((this.fCommand ? 0x10 : 0x00)));
				switch( key ) {
				case KEY_KANJI:
					// Uses fixed modifier bytes, not btMod.
					if ( fIBM ) {
						eventCmd.keyPress( (byte) 0x0B, (byte) 0x0C );
			    		eventCmd.keyRelease( (byte) 0x0B, (byte) 0x0C );
					} else {
						eventCmd.keyPress( (byte) 0x0F, (byte) 0x02 );
			    		eventCmd.keyRelease( (byte) 0x0F, (byte) 0x02 );
					}
					break;
				case KEY_ZENHAN:
					eventCmd.keyPress( (byte) 0x0B, btMod );
			    	eventCmd.keyRelease( (byte) 0x0B, btMod );
					break;
				case KEY_MUHENKAN:
					eventCmd.keyPress( (byte) 0x0D, btMod );
			    	eventCmd.keyRelease( (byte) 0x0D, btMod );
					break;
				case KEY_HENKAN:
					eventCmd.keyPress( (byte) 0x0C, btMod );
			    	eventCmd.keyRelease( (byte) 0x0C, btMod );
					break;
				case KEY_INSERT:
					eventCmd.keyPress( (byte) 0x0E, btMod );
			    	eventCmd.keyRelease( (byte) 0x0E, btMod );
					break;
				case KEY_XFER:
					eventCmd.keyPress( (byte) 0x0F, btMod );
			    	eventCmd.keyRelease( (byte) 0x0F, btMod );
					break;
				case KEY_NFER:
					eventCmd.keyPress( (byte) 0x10, btMod );
			    	eventCmd.keyRelease( (byte) 0x10, btMod );
					break;
				case KEY_KANA:
					eventCmd.keyPress( (byte) 0x1e, btMod );
					eventCmd.keyRelease( (byte) 0x1e, btMod );
					break;
				case KEY_EISU:
					eventCmd.keyPress( (byte) 0x1f, btMod );
					eventCmd.keyRelease( (byte) 0x1f, btMod );
					break;
				case KEY_GRAPH:
					// Graph is handled only as a toggle.
					break;
				case KEY_LARGE:
					eventCmd.control( (byte) 0x03 );
					break;
				case KEY_SMALL:
					eventCmd.control( (byte) 0x02 );
					break;
				case KEY_256_COLOR:
					eventCmd.control( (byte) 0x01 );
					break;

				case KEY_FILE:
					startFileTransfer();
					break;
				case KEY_QUIT:
					// Passes true so the page is told of the disconnect.
					disconnect( true );
					break;
				case KEY_NONE:
					break;
				}
				break;
		}

	}

	//
	// notifyReload()
	//
	void notifyReload() {

		if ( win == null ) {
			return;
		}

		// Each notify method calls a page function only when scripting is available.
		win.eval( "notifyReload()" );
	}

	//
	// notifyDisconnect()
	//
	void notifyDisconnect() {

		if ( win == null ) {
			return;
		}

		win.eval( "notifyDisconnect()" );
	}

	//
	// notifyFailure()
	//
	void notifyFailure() {

		if ( win == null ) {
			return;
		}

		win.eval( "notifyConnectionFailure()" );
	}

	//
	// resetToggleKeys()
	//
	void resetToggleKeys() {

		// For netscape
		if ( win == null ) {
			return;
		}

		// Reset setting values on netscape
		win.eval( "resetToggleKeys()" );

		// Reset setting values on Java
		this.fAlt = false;
		this.fCtrl = false;
		this.fCommand = false;
	}

	//
	// startFileTransfer()
	//
	void startFileTransfer() {

		if ( win == null ) {
			return;
		}

		// Only asks the page to begin the transfer; nothing else happens here.
		win.eval( "startFileTransfer()" );
	}

	public Dimension getSize() {
		// Returns the AWT 1.0 size() result.
		return size();
	}

}
