/*
 * Encodes mouse, key and control events as short binary records and writes each one to a buffered
 * output stream, flushed at once. Each record is a command byte followed by nothing (enter, exit),
 * one code byte (control), two bytes (button or key, then modifiers) or two 16-bit coordinates,
 * low byte first (move, drag). writeBytes() is synchronized, so a record written from one thread
 * is never split by another's. The first I/O error drops the stream, after which every send does
 * nothing until initialize() supplies a new one.
 */
import java.io.BufferedOutputStream;
import java.io.IOException;

public class sender {

	BufferedOutputStream out;

	// Event commands
	static final byte CMD_MOUSE_MOVE = 1;
	static final byte CMD_MOUSE_DRAG = 2;
	static final byte CMD_MOUSE_DOWN = 3;
	static final byte CMD_MOUSE_UP = 4;
	static final byte CMD_MOUSE_ENTER = 5;
	static final byte CMD_MOUSE_EXIT = 6;
	static final byte CMD_KEY_PRESS = 7;
	static final byte CMD_KEY_RELEASE = 8;
	static final byte CMD_CONTROL = 9;

	//
	// initialize()
	//
	public synchronized void initialize( BufferedOutputStream stream ) {
		out = stream;
	}

	//
	// writeBytes()
	//
	public synchronized void writeBytes( byte[] buf, int off, int len ) {
		if ( out == null ) {
			return;
		}
		try {
			out.write( buf, off, len );
			out.flush();
		} catch ( IOException e ) {
			out = null;
		}
	}

	void sendPosition( byte cmd, short x, short y ) {
		// Low byte first: x = 300 (0x012c) goes out as 0x2c, then 0x01.
		byte[] buf = { cmd, (byte) x, (byte) ( x >> 8 ), (byte) y, (byte) ( y >> 8 ) };
		writeBytes( buf, 0, buf.length );
	}

	void sendCommand( byte cmd, byte param1, byte param2 ) {
		byte[] buf = { cmd, param1, param2 };
		writeBytes( buf, 0, buf.length );
	}

	public void mouseMove( short x, short y ) {
		sendPosition( CMD_MOUSE_MOVE, x, y );
	}

	public void mouseDrag( short x, short y ) {
		sendPosition( CMD_MOUSE_DRAG, x, y );
	}

	public void mouseDown1( byte modifiers ) {
		// The second byte numbers the button, 1 to 3; the modifiers byte passes through unchanged.
		sendCommand( CMD_MOUSE_DOWN, (byte) 1, modifiers );
	}

	public void mouseDown2( byte modifiers ) {
		sendCommand( CMD_MOUSE_DOWN, (byte) 2, modifiers );
	}

	public void mouseDown3( byte modifiers ) {
		sendCommand( CMD_MOUSE_DOWN, (byte) 3, modifiers );
	}

	public void mouseUp1( byte modifiers ) {
		sendCommand( CMD_MOUSE_UP, (byte) 1, modifiers );
	}

	public void mouseUp2( byte modifiers ) {
		sendCommand( CMD_MOUSE_UP, (byte) 2, modifiers );
	}

	public void mouseUp3( byte modifiers ) {
		sendCommand( CMD_MOUSE_UP, (byte) 3, modifiers );
	}

	public void mouseEnter() {
		byte[] buf = { CMD_MOUSE_ENTER };
		writeBytes( buf, 0, buf.length );
	}

	public void mouseExit() {
		byte[] buf = { CMD_MOUSE_EXIT };
		writeBytes( buf, 0, buf.length );
	}

	public void keyPress( byte key, byte modifiers ) {
		sendCommand( CMD_KEY_PRESS, key, modifiers );
	}

	public void keyRelease( byte key, byte modifiers ) {
		sendCommand( CMD_KEY_RELEASE, key, modifiers );
	}

	public void control( byte code ) {
		byte[] buf = { CMD_CONTROL, code };
		writeBytes( buf, 0, buf.length );
	}

	//
	// terminate()
	//
	public synchronized void terminate() {
		try {
			if ( out != null ) {
				out.close();
			}
		} catch ( IOException e ) {
		}
		out = null;
	}
}
