// Desktop server stand-in: the real desktop server cannot be had. It serves one client after another
// with the handshake and the draw commands of master10, from its own in-memory screen, and prints
// every event it receives. Arguments: port=25346, userid=, password= (asked for when given) and
// ssl=on (keystore from -Djavax.net.ssl.keyStore and -Djavax.net.ssl.keyStorePassword).
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Hashtable;
import javax.net.ssl.SSLServerSocketFactory;

public class server {

	static final int WIDTH = 640;
	static final int HEIGHT = 480;
	static final String[] controls = { "", "256 colours", "small", "large", "resize on", "resize off" };

	Hashtable<String, String> options = new Hashtable<String, String>();
	BufferedImage screen = new BufferedImage( WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB );
	DataInputStream in;
	OutputStream out;
	int pointerX;
	int pointerY;

	//
	// main()
	//
	public static void main( String[] args ) throws IOException {
		new server( args ).serve();
	}

	server( String[] args ) {
		options.put( "port", "25346" );
		options.put( "userid", "" );
		options.put( "password", "" );
		options.put( "ssl", "off" );
		for ( String arg : args ) {
			int i = arg.indexOf( '=' );
			options.put( arg.substring( 0, i ), arg.substring( i + 1 ) );
		}
		drawDesktop();
	}

	void drawDesktop() {
		Graphics g = screen.getGraphics();

		g.setColor( new Color( 0, 128, 128 ) );
		g.fillRect( 0, 0, WIDTH, HEIGHT );
		g.setColor( new Color( 192, 192, 192 ) );
		g.fillRect( 100, 80, 400, 260 );
		g.setColor( new Color( 0, 0, 128 ) );
		g.fillRect( 103, 83, 394, 22 );
		g.setColor( Color.white );
		g.setFont( new Font( "Dialog", Font.BOLD, 14 ) );
		g.drawString( "Desktop server stand-in", 110, 99 );
		g.setColor( Color.black );
		g.drawString( "Hello from the remote desktop", 120, 200 );
		g.dispose();
	}

	//
	// serve()
	//
	void serve() throws IOException {
		int port = Integer.parseInt( options.get( "port" ) );
		ServerSocket listener = options.get( "ssl" ).equals( "on" )
						? SSLServerSocketFactory.getDefault().createServerSocket( port )
						: new ServerSocket( port );

		System.out.println( "listening on " + port );
		while ( true ) {
			try ( Socket client = listener.accept() ) {
				System.out.println( "connected" );
				in = new DataInputStream( new BufferedInputStream( client.getInputStream() ) );
				out = new BufferedOutputStream( client.getOutputStream() );
				if ( negotiate() ) {
					sendRect( 0, 0, WIDTH, HEIGHT );
					readEvents();
				}
			} catch ( IOException e ) {
				System.out.println( "client: " + e );
			}
			System.out.println( "disconnected" );
		}
	}

	//
	// negotiate()
	//
	boolean negotiate() throws IOException {
		String userId = options.get( "userid" );
		boolean fAuth = userId.length() > 0;

		out.write( new byte[] { 1, 0, (byte) WIDTH, (byte) ( WIDTH >> 8 ), (byte) HEIGHT, (byte) ( HEIGHT >> 8 ), (byte) ( fAuth ? 1 : 0 ) } );
		out.flush();
		if ( ! fAuth ) {
			return ( true );
		}

		byte[] seed = new byte[4];
		byte[] reply = new byte[36];
		new SecureRandom().nextBytes( seed );
		out.write( seed );
		out.flush();
		in.readFully( reply );

		byte[] time = Arrays.copyOfRange( reply, 32, 36 );
		byte[] password = Arrays.copyOf( options.get( "password" ).getBytes( "ISO-8859-1" ), 16 );
		byte[] expected = Arrays.copyOf( userId.getBytes( "ISO-8859-1" ), 16 );
		MD5dtoc2 md5 = new MD5dtoc2();
		if ( ! Arrays.equals( Arrays.copyOf( reply, 16 ), expected )
						|| ! Arrays.equals( Arrays.copyOfRange( reply, 16, 32 ), md5.MD5Trans( concat( time, password, seed ) ) ) ) {
			System.out.println( "refused: wrong user ID or password" );
			out.write( 1 );
			out.flush();
			return ( false );
		}
		out.write( 0 );
		out.write( md5.MD5Trans( concat( seed, password, time ) ) );
		out.flush();
		System.out.println( "user " + userId + " accepted" );
		return ( true );
	}

	static byte[] concat( byte[] a, byte[] b, byte[] c ) {
		byte[] all = Arrays.copyOf( a, a.length + b.length + c.length );

		System.arraycopy( b, 0, all, a.length, b.length );
		System.arraycopy( c, 0, all, a.length + b.length, c.length );
		return ( all );
	}

	//
	// readEvents()
	//
	void readEvents() throws IOException {
		int cmd;

		while ( ( cmd = in.read() ) >= 0 ) {
			switch ( cmd ) {
			case 1:
			case 2:
				pointerX = readShort();
				pointerY = readShort();
				System.out.println( ( cmd == 1 ? "mouseMove" : "mouseDrag" ) + " x=" + pointerX + " y=" + pointerY );
				sendPointer();
				break;
			case 3:
			case 4:
				int button = in.readUnsignedByte();
				int modifiers = in.readUnsignedByte();
				System.out.printf( "%s button=%d modifiers=0x%02x%n", cmd == 3 ? "mouseDown" : "mouseUp", button, modifiers );
				if ( cmd == 3 ) {
					markSpot();
				}
				break;
			case 5:
				System.out.println( "mouseEnter" );
				break;
			case 6:
				System.out.println( "mouseExit" );
				break;
			case 7:
			case 8:
				int key = in.readUnsignedByte();
				int keyModifiers = in.readUnsignedByte();
				System.out.printf( "%s key=0x%02x modifiers=0x%02x%n", cmd == 7 ? "keyPress" : "keyRelease", key, keyModifiers );
				break;
			case 9:
				int code = in.readUnsignedByte();
				System.out.println( "control " + code + ( code < controls.length ? " (" + controls[code] + ")" : "" ) );
				break;
			default:
				System.out.println( "unknown command " + cmd );
				break;
			}
		}
	}

	int readShort() throws IOException {
		int lo = in.readUnsignedByte();

		return ( lo + ( in.readUnsignedByte() << 8 ) );
	}

	void writeShorts( int... values ) throws IOException {
		for ( int value : values ) {
			out.write( value );
			out.write( value >> 8 );
		}
	}

	void sendPointer() throws IOException {
		out.write( 2 );
		writeShorts( pointerX, pointerY );
		out.flush();
	}

	//
	// markSpot()
	// Mark a small square at the pointer and send that rectangle.
	//
	void markSpot() throws IOException {
		int x = Math.max( 0, Math.min( pointerX - 3, WIDTH - 7 ) );
		int y = Math.max( 0, Math.min( pointerY - 3, HEIGHT - 7 ) );
		Graphics g = screen.getGraphics();

		g.setColor( Color.red );
		g.fillRect( x, HEIGHT - y - 7, 7, 7 );
		g.dispose();
		sendRect( x, y, 7, 7 );
	}

	//
	// sendRect()
	// (x, y) is the rectangle's bottom-left corner; its rows go from the top down, as runs.
	//
	void sendRect( int x, int y, int width, int height ) throws IOException {
		int[] pixels = screen.getRGB( x, HEIGHT - y - height, width, height, null, 0, width );
		int i = 0;

		out.write( 1 );
		writeShorts( x, y, width, height );
		while ( i < pixels.length ) {
			int count = 1;
			while ( ( i + count < pixels.length ) && ( count < 255 ) && ( pixels[i + count] == pixels[i] ) ) {
				count++;
			}
			out.write( count );
			out.write( pixels[i] >> 16 );
			out.write( pixels[i] >> 8 );
			out.write( pixels[i] );
			i += count;
		}
		out.flush();
	}
}
