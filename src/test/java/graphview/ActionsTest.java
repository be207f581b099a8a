package graphview;

import static org.junit.jupiter.api.Assertions.assertEquals;

import actiondialog.ActionDialog;
import actiondialog.ActionDialog.ActionMode;

import graphview.graph.Graph;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

public class ActionsTest extends GraphPanelDriver {

	@Test
	public void unionDeleteAndRenameAreListedAndDeleted() throws Exception {
		Graph graph = gc1.graph;
		graph.getNodeEx("person/ivanov").setSelected();
		graph.getNodeEx("email/ivanov@romashka.ru").setSelectedLast();
		clickMenu(gc1, "Объединение");
		gc1.deselectAll();
		graph.getNodeEx("person/sidorova").setSelected();
		clickMenu(gc1, "Удалить");
		gc1.graphPanel.selectedNode = graph.getNodeEx("person/petrov");
		answerOk("Пётр Петров");
		clickPopup(gc1.graphPanel.nodePopupMenu, "Редактировать метку узла");
		assertEquals(List.of("union", "delete", "rename"), column("type"));

		CompletableFuture<JDialog> shown = new CompletableFuture<>();
		answer(shown::complete);
		SwingUtilities.invokeLater(() -> button(pc.projectControllerPanel, "Действия").doClick());
		ActionDialog dialog = (ActionDialog) shown.get(10, TimeUnit.SECONDS);
		JTable table = find(dialog, JTable.class);
		List<Integer> ours = new ArrayList<>();
		onEdt(() -> {
			table.getRowSorter().toggleSortOrder(1);	// by Тип: the rename, the union, the delete
			for (int row = 0; row < table.getRowCount(); row++)
				if ("для этой сессии".equals(table.getValueAt(row, 3)))
					ours.add(row);
		});
		assertEquals(3, ours.size());
		onEdt(() -> {
			assertEquals("склейка", table.getValueAt(ours.get(1), 1));
			int rows = table.getRowCount();
			table.setRowSelectionInterval(ours.get(1), ours.get(1));
			button(dialog, "Удалить").doClick();
			assertEquals(rows - 1, table.getRowCount());
			dialog.dispose();
		});
		assertEquals(List.of("delete", "rename"), column("type"));
	}

	// the table and its sorter learn of what was stored while the dialog was hidden
	@Test
	public void reopenedDialogListsTheActionsStoredMeanwhile() throws Exception {
		CompletableFuture<ActionDialog> made = new CompletableFuture<>();
		onEdt(() -> made.complete(new ActionDialog(null, pc.sqlConnection, pc.actionTable, pc.sessionId, pc.userId)));
		ActionDialog dialog = made.get();
		JTable table = find(dialog, JTable.class);
		int[] rows = new int[1];
		onEdt(() -> {
			table.getRowSorter().toggleSortOrder(1);
			rows[0] = table.getRowCount();
		});
		ActionMode saved = pc.actionMode;
		pc.actionMode = ActionMode.Allways;
		pc.saveRenameAction("b", "reopened");
		pc.actionMode = saved;
		CompletableFuture<JDialog> shown = new CompletableFuture<>();
		answer(shown::complete);
		SwingUtilities.invokeLater(dialog::updateAndSetVisible);
		shown.get(10, TimeUnit.SECONDS);
		onEdt(() -> {
			dialog.dispose();
			assertEquals(rows[0] + 1, table.getRowCount());
		});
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
}
