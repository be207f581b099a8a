package graphview;

import static org.junit.jupiter.api.Assertions.assertEquals;

import actiondialog.ActionDialog;
import actiondialog.ActionDialog.ActionMode;

import graphview.graph.Graph;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class ActionsTest {

	static GraphApplet applet;
	static ProjectController pc;

	@BeforeAll
	static void start() throws Exception {
		applet = ExampleApplet.start("main.init_layout", "none");
		pc = applet.projectController;
	}

	@AfterAll
	static void close() {
		ExampleApplet.close(applet);
	}

	@Test
	public void unionDeleteAndRenameAreListedAndDeleted() throws Exception {
		GraphController gc = pc.graphController1;
		Graph graph = gc.graph;
		graph.getNodeEx("person/ivanov").setSelected();
		graph.getNodeEx("email/ivanov@romashka.ru").setSelectedLast();
		ExampleApplet.clickMenu(gc, "Объединение");
		gc.deselectAll();
		graph.getNodeEx("person/sidorova").setSelected();
		ExampleApplet.clickMenu(gc, "Удалить");
		gc.graphPanel.selectedNode = graph.getNodeEx("person/petrov");
		answerInput("Пётр Петров");
		ExampleApplet.clickPopup(gc.graphPanel.nodePopupMenu, "Редактировать метку узла");
		assertEquals(List.of("union", "delete", "rename"), column("type"));

		SwingUtilities.invokeLater(() -> find(pc.projectControllerPanel, JButton.class, "Действия").doClick());
		ActionDialog dialog = (ActionDialog) waitForDialog();
		JTable table = find(dialog, JTable.class, null);
		List<Integer> ours = new ArrayList<>();
		ExampleApplet.onEdt(() -> {
			for (int row = 0; row < table.getRowCount(); row++)
				if ("для этой сессии".equals(table.getValueAt(row, 3)))
					ours.add(row);
		});
		assertEquals(3, ours.size());
		ExampleApplet.onEdt(() -> {
			assertEquals("склейка", table.getValueAt(ours.get(0), 1));
			table.setRowSelectionInterval(ours.get(0), ours.get(0));
			find(dialog, JButton.class, "Удалить").doClick();
			dialog.dispose();
		});
		assertEquals(List.of("delete", "rename"), column("type"));
	}

	@Test
	public void storedScopeFollowsTheMode() throws Exception {
		ActionMode saved = pc.actionMode;
		String[][] expected = {
			// mode, session_id, user_id, query
			{ "Session", pc.sessionId, null, null },
			{ "Query", null, null, pc.model.mainGraph.query },
			{ "QueryUser", null, pc.userId, pc.model.mainGraph.query },
			{ "Allways", null, null, null },
			{ "AllwaysUser", null, pc.userId, null } };
		for (String[] row : expected) {
			pc.actionMode = ActionMode.valueOf(row[0]);
			pc.saveRenameAction("a", row[0]);
			ResultSet rs = pc.sqlConnection.createStatement().executeQuery(
					"select session_id, user_id, query from actions where data = 'a -> " + row[0] + "' order by id desc");
			rs.next();
			assertEquals(row[1], rs.getString(1), row[0]);
			assertEquals(row[2], rs.getString(2), row[0]);
			assertEquals(row[3], rs.getString(3), row[0]);
		}
		pc.actionMode = ActionMode.Never;
		pc.saveRenameAction("a", "Never");
		assertEquals(false, pc.sqlConnection.createStatement().executeQuery(
				"select id from actions where data = 'a -> Never'").next());
		pc.actionMode = saved;
	}

	static List<String> column(String name) throws SQLException {
		List<String> res = new ArrayList<>();
		ResultSet rs = pc.sqlConnection.createStatement().executeQuery(
				"select " + name + " from actions where session_id = '" + pc.sessionId + "' order by id");
		while (rs.next())
			res.add(rs.getString(1));
		return res;
	}

	/** answers the next input dialog with the text, as a user would */
	static void answerInput(String text) {
		new Thread(() -> {
			JDialog dialog = waitForDialog();
			SwingUtilities.invokeLater(() -> {
				JOptionPane pane = find(dialog, JOptionPane.class, null);
				pane.setInputValue(text);
				pane.setValue(JOptionPane.OK_OPTION);
			});
		}).start();
	}

	static JDialog waitForDialog() {
		for (int i = 0; i < 100; i++) {
			for (Window window : Window.getWindows())
				if (window instanceof JDialog && window.isShowing())
					return (JDialog) window;
			try {
				Thread.sleep(100);
			} catch (InterruptedException ex) {
				throw new RuntimeException(ex);
			}
		}
		throw new AssertionError("no dialog");
	}

	static <T extends Component> T find(Container container, Class<T> type, String text) {
		for (Component c : container.getComponents()) {
			if (type.isInstance(c) && (text == null || text.equals(((JButton) c).getText())))
				return type.cast(c);
			if (c instanceof Container) {
				T found = find((Container) c, type, text);
				if (found != null)
					return found;
			}
		}
		return null;
	}
}
