package graphview;

import graphview.graph.Edge;
import graphview.graph.Graph;
import graphview.graph.Node;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.function.Consumer;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.MenuElement;
import javax.swing.Timer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/**
 * The example page, started with no first layout once for each test class that
 * extends this, and its graph panels driven as the mouse, the keyboard and the
 * dialogs do.
 */
abstract class GraphPanelDriver extends ExampleApplet {

	static GraphApplet applet;
	static ProjectController pc;
	static GraphController gc1, gc2;
	/** the panels' graphs as loaded, for reset */
	static Graph[] saved;

	@BeforeAll
	static void startApplet() throws IOException {
		applet = start("main.init_layout", "none");
		pc = applet.projectController;
		gc1 = pc.graphController1;
		gc2 = pc.graphController2;
		saved = new Graph[] { new Graph(gc1.graph), new Graph(gc2.graph) };
	}

	@AfterAll
	static void closeApplet() {
		close(applet);
	}

	/** puts the loaded graphs back in both panels, drops selection, undo and view changes */
	static void reset() {
		GraphController[] gcs = { gc1, gc2 };
		for (int i = 0; i < 2; i++) {
			GraphController gc = gcs[i];
			Graph graph = new Graph(saved[i]);
			onEdt(() -> {
				gc.stopLayout();
				gc.graph = graph;
				gc.graphChanged();
				gc.minNodeSizeSlider.scrollBar.setValue(0);
				gc.minEdgeSizeSlider.scrollBar.setValue(0);
				gc.undoGraphList.clear();
				gc.redoGraphList.clear();
				gc.defaultScaleMenuItem.setSelected(true);
			});
			paint(gc);
		}
	}

	static Node node(GraphController gc, String id) {
		return gc.graph.getNodeEx(id);
	}

	static Edge edge(GraphController gc, String id1, String id2) {
		Node n1 = node(gc, id1), n2 = node(gc, id2);
		for (Edge edge : gc.graph.getAllEdges())
			if (edge.source == n1 && edge.target == n2 || edge.source == n2 && edge.target == n1)
				return edge;
		return null;
	}

	static Point at(GraphController gc, Node node) {
		return gc.graphPanel.getScreenPoint(node.x, node.y);
	}

	/** selects the nodes one by one, as clicks and Ctrl+clicks do */
	static void select(GraphController gc, String... ids) {
		onEdt(() -> {
			gc.deselectAll();
			for (String id : ids)
				gc.selectNode(node(gc, id), false);
		});
	}

	static void click(GraphController gc, Point p, int count, int modifiers) {
		mouse(gc.graphPanel, MouseEvent.MOUSE_CLICKED, p, count, modifiers, MouseEvent.BUTTON1);
	}

	static void drag(GraphController gc, int button, Point from, Point to) {
		int mask = button == MouseEvent.BUTTON1 ? InputEvent.BUTTON1_DOWN_MASK : InputEvent.BUTTON3_DOWN_MASK;
		mouse(gc.graphPanel, MouseEvent.MOUSE_PRESSED, from, 1, mask, button);
		mouse(gc.graphPanel, MouseEvent.MOUSE_DRAGGED, to, 0, mask, MouseEvent.NOBUTTON);
		mouse(gc.graphPanel, MouseEvent.MOUSE_RELEASED, to, 1, 0, button);
	}

	static void mouse(Component c, int id, Point p, int count, int modifiers, int button) {
		onEdt(() -> c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), modifiers, p.x, p.y, count, false, button)));
	}

	static void key(GraphController gc, int id, int code, int modifiers) {
		GraphPanel panel = gc.graphPanel;
		onEdt(() -> panel.dispatchEvent(new KeyEvent(panel, id, System.currentTimeMillis(), modifiers, code, KeyEvent.CHAR_UNDEFINED)));
	}

	static void key(GraphController gc, int code, int modifiers) {
		key(gc, KeyEvent.KEY_PRESSED, code, modifiers);
		key(gc, KeyEvent.KEY_RELEASED, code, modifiers);
	}

	/** paints the panel, which also ranks the node and edge sizes */
	static void paint(GraphController gc) {
		onEdt(() -> gc.graphPanel.paint(new BufferedImage(gc.graphPanel.getWidth(), gc.graphPanel.getHeight(), BufferedImage.TYPE_INT_RGB).getGraphics()));
	}

	/** the spinner after that label in the panel's menus */
	static JSpinner spinner(GraphController gc, String label) {
		for (MenuElement menu : find(gc, JMenuBar.class).getSubElements())
			for (MenuElement popup : menu.getSubElements())
				for (Component c : ((Container) popup.getComponent()).getComponents())
					if (c instanceof Container && find((Container) c, JLabel.class) != null
							&& label.equals(find((Container) c, JLabel.class).getText()))
						return find((Container) c, JSpinner.class);
		throw new AssertionError("no spinner " + label);
	}

	/** runs the action on the next modal dialog, as a user answers it */
	static void answer(Consumer<JDialog> action) {
		Timer timer = new Timer(100, null);
		timer.addActionListener(e -> {
			for (Window window : Window.getWindows())
				if (window instanceof JDialog && window.isShowing()) {
					timer.stop();
					action.accept((JDialog) window);
				}
		});
		timer.start();
	}

	/** answers an option pane with OK: the text typed or the spinner's number */
	static void answerOk(Object value) {
		answer(dialog -> {
			JOptionPane pane = find(dialog, JOptionPane.class);
			if (value instanceof Integer)
				find(dialog, JSpinner.class).setValue(value);
			else
				pane.setInputValue(value);
			pane.setValue(JOptionPane.OK_OPTION);
		});
	}
}
