/*
 * Reads bytes one at a time from a buffered stream and clears a validity flag at the first end of
 * stream or I/O error, after which every read returns -1 without touching the stream again.
 */
import java.io.BufferedInputStream;
import java.io.IOException;

public class receiv {

	BufferedInputStream in;
	boolean fValid = false;

	//
	// initialize()
	//
	public void initialize( BufferedInputStream stream ) {
		in = stream;
		fValid = true;
	}

	//
	// getByte()
	//
	public int getByte() {
		int data = -1;

		if ( fValid ) {
			try {
				data = in.read();
			} catch ( IOException e ) {
				data = -1;
			}
			if ( data < 0 ) {
				fValid = false;
			}
		}

		return ( data );
	}

	//
	// getBytes()
	//
	public void getBytes( byte[] buf, int n ) {
		int i;

		for ( i = 0; i < n; i++ ) {
			buf[i] = (byte) getByte();
		}
	}

	//
	// getShorts()
	//
	public void getShorts( short[] buf, int n ) {
		int i, data;

		for ( i = 0; i < n; i++ ) {
			data = getByte();
			// A lost byte is stored as 0, not -1, so callers must check isValid() after reading
			// the whole record.
			buf[i] = (short) ( ( data < 0 ) ? 0 : data );
		}
	}

	//
	// isValid()
	//
	public boolean isValid() {
		return ( fValid );
	}

	//
	// terminate()
	//
	public void terminate() {
		fValid = false;
		try {
			if ( in != null ) {
				in.close();
			}
		} catch ( IOException e ) {
		}
	}
}
