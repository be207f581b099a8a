/*
 * Stand-in for the browser's JavaScript bridge (netscape.javascript.JSObject),
 * which a browser with the Java plug-in hands to an applet. There is no page
 * here: each call is printed as one line to standard output.
 */
package netscape.javascript;

import java.applet.Applet;

public class JSObject {

	public static JSObject getWindow(Applet applet) {
		return new JSObject();
	}

	public Object call(String name, Object... args) {
		StringBuilder line = new StringBuilder("JS call: " + name + "(");
		for (int i = 0; i < args.length; i++)
			line.append(i == 0 ? "" : ", ").append(args[i]);
		System.out.println(line.append(")"));
		return null;
	}
}
