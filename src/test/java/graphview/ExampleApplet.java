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
import java.awt.Container;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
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
		onEdt(() -> {});
	}

	public static void onEdt(Runnable runnable) {
		try {
			SwingUtilities.invokeAndWait(runnable);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	public static void close(GraphApplet applet) {
		onEdt(() -> SwingUtilities.getWindowAncestor(applet).dispose());
	}

	/** clicks the menu item of that text in the panel's menu bar, on the EDT */
	public static void clickMenu(GraphController gc, String text) {
		onEdt(() -> {
			AbstractButton item = button(find(gc, JMenuBar.class), text);
			if (item == null)
				throw new AssertionError("no menu item " + text);
			item.doClick();
		});
	}

	/** the first component of that type in the container, at any depth */
	public static <T> T find(Container container, Class<T> type) {
		for (Component c : container.getComponents()) {
			if (type.isInstance(c))
				return type.cast(c);
			if (c instanceof Container) {
				T found = find((Container) c, type);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/** the button or menu item of that text in the component, at any depth and in menus */
	public static AbstractButton button(Component c, String text) {
		if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()))
			return (AbstractButton) c;
		Component[] children = c instanceof JMenu ? ((JMenu) c).getMenuComponents() : ((Container) c).getComponents();
		for (Component child : children) {
			AbstractButton found = button(child, text);
			if (found != null)
				return found;
		}
		return null;
	}

	/** runs the item of that label of an AWT popup menu, on the EDT */
	public static void clickPopup(PopupMenu popup, String label) {
		onEdt(() -> {
			for (int i = 0; i < popup.getItemCount(); i++) {
				MenuItem item = popup.getItem(i);
				if (label.equals(item.getLabel())) {
					for (ActionListener l : item.getActionListeners())
						l.actionPerformed(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, label));
					return;
				}
			}
			throw new AssertionError("no popup item " + label);
		});
	}
}
