/*
 * Computes the 16-byte MD5 digest of a byte array, turning a missing MD5 provider into an
 * InternalError.
 */
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5dtoc2 {

	//
	// MD5Trans()
	//
	public byte[] MD5Trans( byte[] data ) {
		try {
			return ( MessageDigest.getInstance( "MD5" ).digest( data ) );
		} catch ( NoSuchAlgorithmException e ) {
			throw new InternalError( e );
		}
	}
}
