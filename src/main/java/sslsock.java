/*
 * Opens a TLS socket with the default SSL socket factory and completes the handshake, returning
 * null instead of throwing when connecting or handshaking fails.
 */
import java.io.IOException;
import java.net.Socket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class sslsock {

	//
	// openSocket()
	//
	public Socket openSocket( String srvHost, int srvPort ) {
		SSLSocket s = null;

		try {
			s = (SSLSocket) SSLSocketFactory.getDefault().createSocket( srvHost, srvPort );
			s.startHandshake();
		} catch ( IOException e ) {
			try {
				if ( s != null ) {
					s.close();
				}
			} catch ( IOException e2 ) {
			}
			s = null;
		}

		return ( s );
	}
}
