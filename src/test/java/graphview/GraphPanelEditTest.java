package graphview;

import static org.junit.jupiter.api.Assertions.*;

import graphview.graph.Node;

import java.awt.Color;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.swing.JColorChooser;
import javax.swing.JFileChooser;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Saving, node and edge editing, union, move/copy, undo/redo. */
public class GraphPanelEditTest extends GraphPanelDriver {

	@BeforeEach
	void resetPanels() {
		reset();
	}

	@Test
	public void saveWritesThePanelAsPng() throws Exception {
		File file = new File("target/graph-panel.png");
		file.delete();
		answer(dialog -> {
			JFileChooser chooser = find(dialog, JFileChooser.class);
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
		clickMenu(gc2, "Сохранить");
		BufferedImage image = ImageIO.read(file);
		assertEquals(gc2.getWidth(), image.getWidth());
		assertEquals(gc2.getHeight(), image.getHeight());
		boolean organizationColour = false; // the node colour of ООО Ромашка and НПО Вектор
		for (int x = 0; x < image.getWidth(); x++)
			for (int y = 0; y < image.getHeight(); y++) {
				Color c = new Color(image.getRGB(x, y));
				organizationColour |= Math.abs(c.getRed() - 60) + Math.abs(c.getGreen() - 120) + Math.abs(c.getBlue() - 200) < 10;
			}
		assertTrue(organizationColour);
	}

	@Test
	public void nodesAreDeletedColouredCreatedRenamedAndResized() {
		select(gc1, "person/sidorova");
		key(gc1, KeyEvent.VK_DELETE, 0);
		select(gc1, "email/sidorova@vector.ru");
		clickMenu(gc1, "Удалить");
		assertNull(node(gc1, "person/sidorova"));
		assertNull(node(gc1, "email/sidorova@vector.ru"));
		assertEquals(4, gc1.graph.getAllNodes().size());

		select(gc1, "person/ivanov");
		answer(dialog -> {
			find(dialog, JColorChooser.class).setColor(Color.green);
			dialog.getRootPane().getDefaultButton().doClick();
		});
		clickMenu(gc1, "Настроить цвет");
		assertEquals(Color.green, node(gc1, "person/ivanov").getColor());

		gc1.graphPanel.selectedPoint = new Point2D.Double(10, 20);
		answerOk("Новый узел");
		clickPopup(gc1.graphPanel.emptySpacePopupMenu, "Создать новый узел");
		Node created = node(gc1, "Новый узел");
		assertEquals(new Point2D.Double(10, 20), created.getPoint2D());
		assertNotNull(pc.model.mainGraph.getNode("Новый узел"));
		assertTrue(gc1.graph.getVisibleNodes().contains(created));
		// it holds no documents: the focus shadows it, and its sources are none
		mouse(gc2.graphPanel, MouseEvent.MOUSE_MOVED, at(gc2, node(gc2, "org/romashka")), 1, 0, MouseEvent.NOBUTTON);
		assertTrue(created.isShadowed());
		select(gc1, "Новый узел");
		clickMenu(gc1, "Показать источники по выделенным узлам");

		gc1.graphPanel.selectedNode = node(gc1, "person/petrov");
		answerOk("Пётр Петров");
		clickPopup(gc1.graphPanel.nodePopupMenu, "Редактировать метку узла");
		assertEquals("Пётр Петров", node(gc1, "person/petrov").getLabel());

		// the node under the mouse is selected: all selected nodes change
		select(gc1, "person/ivanov", "person/petrov");
		gc1.graphPanel.selectedNode = node(gc1, "person/ivanov");
		answerOk(25);
		clickPopup(gc1.graphPanel.nodePopupMenu, "Изменить размер шрифта метки узла");
		answerOk(9);
		clickPopup(gc1.graphPanel.nodePopupMenu, "Изменить размер шрифта описания узла");
		for (String id : new String[] { "person/ivanov", "person/petrov" }) {
			assertEquals(25, node(gc1, id).labelFontSize);
			assertEquals(9, node(gc1, id).descriptionFontSize);
		}
		assertNull(node(gc1, "email/ivanov@romashka.ru").labelFontSize);
	}

	@Test
	public void selectedNodesBecomeOneUnitedNode() {
		select(gc1, "person/ivanov", "person/petrov");
		clickMenu(gc1, "Объединение");
		Node united = node(gc1, "person/ivanov");
		assertEquals(Set.of("person/ivanov", "person/petrov"), united.computeIdSet());
		assertSame(united, node(gc1, "person/petrov"));
		assertEquals(5, gc1.graph.getAllNodes().size());
		assertNotNull(edge(gc1, "person/ivanov", "email/ivanov@romashka.ru"));
		assertNotNull(edge(gc1, "person/ivanov", "email/petrov@romashka.ru"));

		select(gc2, "city/moscow", "city/kazan");
		key(gc2, KeyEvent.VK_U, InputEvent.CTRL_DOWN_MASK);
		assertSame(node(gc2, "city/moscow"), node(gc2, "city/kazan"));
		assertEquals(6, gc2.graph.getAllNodes().size());
	}

	@Test
	public void nodesAreMovedCopiedAndPersonsAdded() {
		select(gc2, "city/moscow");
		key(gc2, KeyEvent.VK_M, InputEvent.CTRL_DOWN_MASK);
		assertNull(node(gc2, "city/moscow"));
		assertNotNull(node(gc1, "city/moscow"));

		select(gc2, "city/kazan");
		clickMenu(gc2, "Скопировать");
		select(gc1, "person/ivanov");
		key(gc1, KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK);
		assertNotNull(node(gc2, "city/kazan"));
		assertNotNull(node(gc1, "city/kazan"));
		assertNotNull(node(gc1, "person/ivanov"));
		assertNotNull(edge(gc2, "person/ivanov", "org/romashka"));

		select(gc2, "org/vector");
		clickMenu(gc2, "Добавить персон");
		assertNotNull(edge(gc2, "person/sidorova", "org/vector"));
		assertNull(node(gc2, "person/petrov"));
	}

	@Test
	public void undoAndRedoFromTheMenu() {
		select(gc1, "person/sidorova");
		clickMenu(gc1, "Удалить");
		clickMenu(gc1, "Отмена");
		assertNotNull(node(gc1, "person/sidorova"));
		assertNotNull(edge(gc1, "person/sidorova", "email/sidorova@vector.ru"));
		clickMenu(gc1, "Повторить");
		assertNull(node(gc1, "person/sidorova"));
		assertEquals(5, gc1.graph.getAllNodes().size());
	}

	@Test
	public void ctrlZUndoesAndCtrlShiftZRedoes() {
		select(gc2, "org/romashka", "org/vector");
		key(gc2, KeyEvent.VK_U, InputEvent.CTRL_DOWN_MASK);
		key(gc2, KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK);
		assertNotSame(node(gc2, "org/romashka"), node(gc2, "org/vector"));
		assertEquals(7, gc2.graph.getAllNodes().size());
		key(gc2, KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK);
		assertSame(node(gc2, "org/romashka"), node(gc2, "org/vector"));
	}

	@Test
	public void edgesAreLinkedLabelledResizedAndDeleted() {
		select(gc1, "person/ivanov", "person/sidorova");
		clickPopup(gc1.graphPanel.emptySpacePopupMenu, "Связать выделенные узлы рёбрами");
		assertTrue(gc1.graph.getVisibleEdges().contains(edge(gc1, "person/ivanov", "person/sidorova")));

		gc1.graphPanel.selectedEdge = edge(gc1, "person/ivanov", "email/ivanov@romashka.ru");
		answerOk("почта");
		clickPopup(gc1.graphPanel.edgePopupMenu, "Редактировать метку ребра");

		clickPopup(gc1.graphPanel.emptySpacePopupMenu, "Удалить рёбра между выделенными узлами");
		assertNull(edge(gc1, "person/ivanov", "person/sidorova"));
		// the label outlives the rebuilt edges
		assertEquals("почта", edge(gc1, "person/ivanov", "email/ivanov@romashka.ru").label);

		edge(gc1, "person/ivanov", "email/ivanov@romashka.ru").isSelected = true;
		answerOk(18);
		clickPopup(gc1.graphPanel.emptySpacePopupMenu, "Изменить размер шрифта метки ребра");
		assertEquals(18, edge(gc1, "person/ivanov", "email/ivanov@romashka.ru").labelFontSize);
		assertNull(edge(gc1, "person/petrov", "email/petrov@romashka.ru").labelFontSize);
	}

	@Test
	public void edgesOfEveryNodeOfAUnitedNodeAreDeleted() {
		select(gc1, "person/sidorova", "person/petrov");
		clickMenu(gc1, "Объединение");
		select(gc1, "person/sidorova", "email/sidorova@vector.ru");
		clickPopup(gc1.graphPanel.emptySpacePopupMenu, "Удалить рёбра между выделенными узлами");
		assertNull(edge(gc1, "person/sidorova", "email/sidorova@vector.ru"));
		assertNotNull(edge(gc1, "person/sidorova", "email/petrov@romashka.ru"));
	}

	@Test
	public void selectionIsMirroredOnTheOtherPanel() {
		select(gc2, "city/kazan");
		clickMenu(gc2, "Скопировать");
		select(gc1);
		select(gc2);
		click(gc1, at(gc1, node(gc1, "city/kazan")), 1, 0);
		assertTrue(node(gc2, "city/kazan").isSelectedLast());
		click(gc1, at(gc1, node(gc1, "city/kazan")), 1, 0);
		assertFalse(node(gc2, "city/kazan").isSelected());
	}
}
