public class decode {

	receiv drawCmd;

	//
	// initialize()
	//
	public void initialize( receiv drawCmd, sender eventCmd ) {
		this.drawCmd = drawCmd;
	}

	//
	// getPixels()
	// Fill the pixels from runs of count, red, green and blue.
	//
	public void getPixels( int[] pixels ) {
		int i = 0;
		int count, rgb;

		while ( ( i < pixels.length ) && drawCmd.isValid() ) {
			count = drawCmd.getByte();
			rgb = 0xff000000 | ( drawCmd.getByte() << 16 ) | ( drawCmd.getByte() << 8 ) | drawCmd.getByte();
			for ( ; ( count > 0 ) && ( i < pixels.length ); count-- ) {
				pixels[i++] = rgb;
			}
		}
	}
}
