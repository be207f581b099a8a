/*
 * Stand-in for the applet's host, a web page in a browser with the Java
 * plug-in. It reads the applet parameters from a properties file, hands them
 * to GraphApplet through an AppletStub, shows the applet in a window, then
 * calls init() and start(), as a browser does.
 */
package appletviewer;

import graphview.GraphApplet;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Properties;

import javax.swing.JFrame;

public class AppletPage implements AppletStub {

	private final Properties parameters;

	public AppletPage(Properties parameters) {
		this.parameters = parameters;
	}

	public static GraphApplet start(Properties parameters) {
		GraphApplet applet = new GraphApplet();
		applet.setStub(new AppletPage(parameters));
		JFrame frame = new JFrame("GraphApplet");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.add(applet);
		frame.setSize(1280, 900);
		frame.setVisible(true);
		applet.init();
		frame.validate();
		applet.start();
		return applet;
	}

	public static void main(String[] args) throws IOException {
		Properties parameters = new Properties();
		Reader reader = new InputStreamReader(new FileInputStream(args[0]), StandardCharsets.UTF_8);
		parameters.load(reader);
		reader.close();
		start(parameters);
	}

	public boolean isActive() {
		return true;
	}

	public URL getDocumentBase() {
		try {
			return Paths.get("").toUri().toURL();
		} catch (MalformedURLException ex) {
			return null;
		}
	}

	public URL getCodeBase() {
		return getDocumentBase();
	}

	public String getParameter(String name) {
		return parameters.getProperty(name);
	}

	public AppletContext getAppletContext() {
		return null;
	}

	public void appletResize(int width, int height) {
	}
}
