/*
 * Applet entry point: init loads the configuration from the URL in the config parameter, lets
 * applet parameters override it, builds the ProjectController on the event thread and then calls
 * its init. IO, interruption and construction failures are logged rather than rethrown.
 */
package graphview;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JApplet;
import javax.swing.SwingUtilities;

import searchengine.SearchEngine;

public class GraphApplet extends JApplet {
	ProjectController projectController;
	Configuration configuration;
	
	void createAndShowGUI() {
		try {
			projectController = new ProjectController(
				false,
				configuration,
				getParameter("graph_location"),
				getParameter("old_graph_location"),
				getParameter("processed_graph_location"),
				this,
				getParameter("server_name"),
				getParameter("query_target"));
			add(projectController.mainPanel); 
			validate();
		} catch (IOException ex) {
			// Wrapping lets the checked exception leave Runnable.run; invokeAndWait then throws
			// InvocationTargetException, which init logs.
			throw new UncheckedIOException(ex);
		}
	}

	@Override
	public void init() {
		try {
			String propertiesUrl = getParameter("config");
			System.out.println("configuring: " + propertiesUrl);
			System.out.println("graph location: " + getParameter("graph_location"));
			configuration = new Configuration(SearchEngine.getData(propertiesUrl));
			configuration.update(this);
			// invokeAndWait blocks until the GUI is built, so projectController is set before its
			// init runs; a failure skips that call.
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					createAndShowGUI();
				}
			});
			projectController.init();
		} catch (IOException ex) {
			Logger.getLogger(GraphApplet.class.getName()).log(Level.SEVERE, null, ex);
		} catch (InterruptedException ex) {
			Logger.getLogger(GraphApplet.class.getName()).log(Level.SEVERE, null, ex);
		} catch (InvocationTargetException ex) {
			Logger.getLogger(GraphApplet.class.getName()).log(Level.SEVERE, null, ex);
		}
	}
}
