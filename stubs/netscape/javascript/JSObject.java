// Stand-in for the Java plug-in's netscape.javascript.JSObject, which this JDK does not serve with
// getWindow(Applet): the page window is the one of the browser stand-in (browser) that holds the applet.
package netscape.javascript;

import java.applet.Applet;

public abstract class JSObject {

	public abstract Object eval( String script );

	public abstract Object getMember( String name );

	//
	// getWindow()
	//
	public static JSObject getWindow( Applet applet ) {
		return ( (JSObject) applet.getAppletContext() );
	}
}
