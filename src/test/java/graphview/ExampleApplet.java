package graphview;

import appletviewer.AppletPage;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import java.awt.Component;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

/**
 * The example page started as a user starts it: the search server stand-in on
 * example/ (on a free port) and GraphApplet in its host stand-in.
 */
public class ExampleApplet {

	public static HttpServer server;

	/** overrides: name, value, name, value ... over example/applet.properties */
	public static GraphApplet start(String... overrides) throws IOException {
		if (server == null)
			server = searchserver.SearchServer.start(0, new File("example"));
		Properties parameters = new Properties();
		Reader reader = new InputStreamReader(new FileInputStream("example/applet.properties"), StandardCharsets.UTF_8);
		parameters.load(reader);
		reader.close();
		parameters.setProperty("server_name", "127.0.0.1:" + server.getAddress().getPort());
		for (int i = 0; i + 1 < overrides.length; i += 2)
			parameters.setProperty(overrides[i], overrides[i + 1]);
		GraphApplet applet = AppletPage.start(parameters);
		waitForLayouts(applet.projectController);
		return applet;
	}

	public static void waitForLayouts(ProjectController projectController) {
		for (GraphController gc : new GraphController[] { projectController.graphController1, projectController.graphController2 })
			if (gc.layoutThread != null)
				try {
					gc.layoutThread.join();
				} catch (InterruptedException ex) {
					throw new RuntimeException(ex);
				}
		onEdt(new Runnable() {
			public void run() {
			}
		});
	}

	public static void onEdt(Runnable runnable) {
		try {
			SwingUtilities.invokeAndWait(runnable);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	public static void close(GraphApplet applet) {
		onEdt(new Runnable() {
			public void run() {
				SwingUtilities.getWindowAncestor(applet).dispose();
			}
		});
	}

	/** clicks the menu item of that text in the panel's menu bar, on the EDT */
	public static void clickMenu(GraphController gc, String text) {
		onEdt(new Runnable() {
			public void run() {
				for (Component c : gc.getComponents())
					if (c instanceof JMenuBar)
						for (Component menu : ((JMenuBar) c).getComponents()) {
							JMenuItem item = find(menu, text);
							if (item != null) {
								item.doClick();
								return;
							}
						}
				throw new AssertionError("no menu item " + text);
			}
		});
	}

	private static JMenuItem find(Component component, String text) {
		if (component instanceof JMenuItem && text.equals(((JMenuItem) component).getText()))
			return (JMenuItem) component;
		if (component instanceof JMenu)
			for (Component c : ((JMenu) component).getMenuComponents()) {
				JMenuItem item = find(c, text);
				if (item != null)
					return item;
			}
		return null;
	}

	/** runs the item of that label of an AWT popup menu, on the EDT */
	public static void clickPopup(PopupMenu popup, String label) {
		onEdt(new Runnable() {
			public void run() {
				for (int i = 0; i < popup.getItemCount(); i++) {
					MenuItem item = popup.getItem(i);
					if (label.equals(item.getLabel())) {
						for (ActionListener l : item.getActionListeners())
							l.actionPerformed(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, label));
						return;
					}
				}
				throw new AssertionError("no popup item " + label);
			}
		});
	}
}
