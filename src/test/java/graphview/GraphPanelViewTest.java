package graphview;

import static org.junit.jupiter.api.Assertions.*;

import graphview.graph.Edge;
import graphview.graph.Node;

import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.Path2D;
import java.awt.geom.QuadCurve2D;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import utils.Arrow;

/** View, layouts, sizes, clustering, selection. */
public class GraphPanelViewTest extends GraphPanelDriver {

	@BeforeEach
	void resetPanels() {
		reset();
	}

	static Set<String> selected(GraphController gc) {
		Set<String> res = new HashSet<>();
		for (Node node : gc.graph.getSelectedNodes())
			res.add(node.getMainNode().id);
		return res;
	}

	@Test
	public void viewShowsSelectedDirectionsArcsAndPansZooms() {
		Node romashka = node(gc2, "org/romashka"), moscow = node(gc2, "city/moscow");
		double distance = at(gc2, romashka).distance(at(gc2, moscow));
		select(gc2, "org/romashka", "city/moscow");
		clickMenu(gc2, "Показать только выделенные узлы");
		paint(gc2);
		assertTrue(at(gc2, romashka).distance(at(gc2, moscow)) > 1.5 * distance);

		Edge edge = edge(gc2, "org/romashka", "city/moscow");
		clickMenu(gc2, "Отображать направление рёбер");
		clickMenu(gc2, "Отображать рёбра дугами");
		Arrow arrow = gc2.graphPanel.getEdgeArrow(edge, gc2.drawDirectedEdge, gc2.drawCurveEdge);
		clickMenu(gc2, "Отображать направление рёбер");
		clickMenu(gc2, "Отображать рёбра дугами");
		assertNotNull(arrow.arrow);
		assertTrue(arrow.line instanceof QuadCurve2D);

		Point p = at(gc2, romashka);
		drag(gc2, MouseEvent.BUTTON3, new Point(100, 100), new Point(130, 90));
		assertEquals(new Point(p.x + 30, p.y - 10), at(gc2, romashka));
		double scale = gc2.graphPanel.scale;
		onEdt(() -> gc2.graphPanel.dispatchEvent(new MouseWheelEvent(gc2.graphPanel, MouseEvent.MOUSE_WHEEL, 0, 0,
				200, 200, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, -1)));
		assertEquals(1.5 * scale, gc2.graphPanel.scale, 1e-9);

		double x = romashka.x, y = node(gc2, "org/vector").y;
		key(gc2, KeyEvent.VK_ADD, 0);
		assertEquals(1.1 * x, romashka.x, 1e-9);
		assertEquals(y, node(gc2, "org/vector").y);
	}

	@Test
	public void layoutsMoveFixAndStop() throws Exception {
		clickMenu(gc2, "Произвольная укладка");
		for (Node node : gc2.graph.getAllNodes())
			assertTrue(node.x >= 0 && node.x <= 1000 && node.y >= 0 && node.y <= 1000);

		clickMenu(gc2, "Зафиксировать главные узлы");
		List<Node> fixed = new ArrayList<>(gc2.graph.getFixedNodes());
		assertEquals(4, fixed.size());
		fixed.sort(Comparator.comparingDouble(node -> Math.atan2(node.y, node.x)));
		Path2D polygon = new Path2D.Double();
		polygon.moveTo(fixed.get(3).x, fixed.get(3).y);
		for (Node node : fixed) {
			assertEquals(1500, Math.hypot(node.x, node.y), 1e-6);
			polygon.lineTo(node.x, node.y);
		}
		for (Node node : gc2.graph.getAllNodes())
			assertTrue(node.isFixed || polygon.contains(node.x, node.y), node.getLabel());

		Thread before = gc2.layoutThread;
		double fixedX = fixed.get(0).x;
		key(gc2, KeyEvent.VK_Q, InputEvent.CTRL_DOWN_MASK);
		Thread force = gc2.layoutThread;
		key(gc2, KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK);
		assertNotSame(before, force);
		assertFalse(force.isAlive());
		assertEquals(fixedX, fixed.get(0).x);

		Node free = node(gc2, "city/kazan").isFixed ? node(gc2, "ip/10.0.0.2") : node(gc2, "city/kazan");
		double freeX = free.x;
		key(gc2, KeyEvent.VK_A, InputEvent.CTRL_DOWN_MASK);
		assertNotSame(force, gc2.layoutThread);
		gc2.layoutThread.join();
		assertNotEquals(freeX, free.x);
	}

	// Плавающая фиксация with a fixed node on the fixed nodes' centre
	@Test
	public void floatingLayoutKeepsAFixedNodeOnTheCentreOfTheFixedNodes() {
		String[] ids = { "org/romashka", "city/moscow", "city/kazan" };
		for (int i = 0; i < ids.length; i++) {
			Node node = node(gc2, ids[i]);
			node.x = (i - 1) * 300;
			node.y = 0;
			node.isFixed = true;
		}
		clickMenu(gc2, "Плавающая фиксация");
		key(gc2, KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK);
		for (Node node : gc2.graph.getAllNodes())
			assertTrue(Double.isFinite(node.x) && Double.isFinite(node.y), node.getLabel() + " " + node.x + " " + node.y);
	}

	@Test
	public void nodeSizesFollowTheRankingAndLightNodesAndEdgesHide() {
		onEdt(() -> {
			gc2.nodeMinSpinner.setValue(2);
			gc2.nodeMaxSpinner.setValue(20);
		});
		clickMenu(gc2, "пересчитать размеры узлов нелинейно");
		paint(gc2);
		// weights: Ромашка 8, Москва 6, 10.0.0.1 3
		assertEquals(20, node(gc2, "org/romashka").size, 1e-9);
		assertEquals(2 + 18 * 3 / 5., node(gc2, "city/moscow").size, 1e-9);
		assertEquals(2, node(gc2, "ip/10.0.0.1").size, 1e-9);

		onEdt(() -> gc2.minNodeSizeSlider.scrollBar.setValue(50));
		Set<String> visible = new HashSet<>();
		for (Node node : gc2.graph.getVisibleNodes())
			visible.add(node.getMainNode().id);
		assertEquals(Set.of("org/romashka", "org/vector", "city/moscow"), visible);
		onEdt(() -> gc2.minEdgeSizeSlider.scrollBar.setValue(100));
		assertEquals(List.of(edge(gc2, "org/romashka", "city/moscow")), gc2.graph.getVisibleEdges());
	}

	@Test
	public void progressionGivesEqualWeightsEqualSizesAndStepsDown() {
		onEdt(() -> {
			gc2.nodeMinSpinner.setValue(5);
			gc2.nodeMaxSpinner.setValue(10);
		});
		clickMenu(gc2, "пересчитать размеры узлов по прогрессии");
		paint(gc2);
		String[] byWeight = { "org/romashka", "org/vector", "city/moscow", "city/kazan", "ip/10.0.0.3", "ip/10.0.0.1", "ip/10.0.0.2" };
		List<Double> sizes = new ArrayList<>();
		for (String id : byWeight)
			sizes.add(node(gc2, id).size);
		assertEquals(List.of(10., 10., 9., 8., 7., 6., 6.), sizes);
	}

	@Test
	public void dbscanClustersAndClears() {
		clickMenu(gc2, "Кластеризовать алгоритмом DBSCAN ITERATIVE");
		int romashka = node(gc2, "org/romashka").clusterId, vector = node(gc2, "org/vector").clusterId;
		assertTrue(romashka >= 0 && vector >= 0 && romashka != vector);
		for (String id : new String[] { "city/moscow", "ip/10.0.0.1" })
			assertEquals(romashka, node(gc2, id).clusterId);
		for (String id : new String[] { "city/kazan", "ip/10.0.0.3" })
			assertEquals(vector, node(gc2, id).clusterId);
		assertEquals(3, gc2.graph.gravitation.size());

		onEdt(() -> spinner(gc2, "порог: ").setValue(0.1));
		clickMenu(gc2, "Кластеризовать алгоритмом DBSCAN ITERATIVE");
		onEdt(() -> spinner(gc2, "порог: ").setValue(0.5));
		for (Node node : gc2.graph.getAllNodes())
			assertEquals(0, node.clusterId);

		clickMenu(gc2, "Очистить результаты");
		for (Node node : gc2.graph.getAllNodes())
			assertEquals(-1, node.clusterId);
		assertTrue(gc2.graph.gravitation.isEmpty());
	}

	@Test
	public void mouseSelects() {
		Node romashka = node(gc2, "org/romashka");
		click(gc2, at(gc2, romashka), 1, 0);
		click(gc2, at(gc2, node(gc2, "org/vector")), 1, InputEvent.CTRL_DOWN_MASK);
		assertEquals(Set.of("org/romashka", "org/vector"), selected(gc2));
		select(gc2);
		click(gc2, at(gc2, romashka), 1, 0);
		click(gc2, at(gc2, romashka), 2, 0);
		assertEquals(Set.of("org/romashka", "city/moscow", "ip/10.0.0.1", "ip/10.0.0.2"), selected(gc2));
		click(gc2, at(gc2, romashka), 3, 0);
		assertEquals(Set.of("org/romashka", "city/moscow", "ip/10.0.0.1", "ip/10.0.0.2", "ip/10.0.0.3"), selected(gc2));

		click(gc2, at(gc2, node(gc2, "city/moscow")), 1, InputEvent.SHIFT_DOWN_MASK);
		assertTrue(node(gc2, "city/moscow").isFixed);

		clickMenu(gc2, "Кластеризовать алгоритмом DBSCAN ITERATIVE");
		select(gc2);
		key(gc2, KeyEvent.KEY_PRESSED, KeyEvent.VK_C, 0);
		click(gc2, at(gc2, romashka), 1, 0);
		key(gc2, KeyEvent.KEY_RELEASED, KeyEvent.VK_C, 0);
		assertEquals(Set.of("org/romashka", "city/moscow", "ip/10.0.0.1"), selected(gc2));

		// a rectangle round Ромашка (200,-150) and Москва (400,-250)
		drag(gc2, MouseEvent.BUTTON1, gc2.graphPanel.getScreenPoint(150, -300), gc2.graphPanel.getScreenPoint(450, -100));
		assertEquals(Set.of("org/romashka", "city/moscow"), selected(gc2));

		clickMenu(gc2, "Режим выделения рёбер");
		Point a = at(gc2, romashka), b = at(gc2, node(gc2, "city/moscow"));
		click(gc2, new Point((a.x + b.x) / 2, (a.y + b.y) / 2), 1, 0);
		clickMenu(gc2, "Режим выделения рёбер");
		assertEquals(List.of(edge(gc2, "org/romashka", "city/moscow")), gc2.graph.getSelectedEdges());
	}

	@Test
	public void selectMenuAndPopupSelectAndFix() {
		select(gc2, "org/romashka", "city/moscow");
		clickMenu(gc2, "Выбрать рёбра по выбранным узлам");
		assertEquals(List.of(edge(gc2, "org/romashka", "city/moscow")), gc2.graph.getSelectedEdges());
		clickMenu(gc2, "Выделить связанную компоненту");
		assertEquals(Set.of("org/romashka", "city/moscow", "ip/10.0.0.1", "ip/10.0.0.2"), selected(gc2));
		clickMenu(gc2, "Обратное выделение");
		assertEquals(Set.of("org/vector", "city/kazan", "ip/10.0.0.3"), selected(gc2));
		clickMenu(gc2, "Выбрать все узлы");
		clickMenu(gc2, "Выбрать все рёбра");
		assertEquals(7, selected(gc2).size());
		assertEquals(7, gc2.graph.getSelectedEdges().size());

		select(gc2, "city/moscow");
		clickMenu(gc2, "Скопировать");
		select(gc2);
		gc2.graphPanel.selectedNode = node(gc2, "ip/10.0.0.1");
		clickPopup(gc2.graphPanel.nodePopupMenu, "Выделить все узлы этого типа");
		assertEquals(Set.of("ip/10.0.0.1", "ip/10.0.0.2", "ip/10.0.0.3"), selected(gc2));
		answerOk("Москв*");
		clickMenu(gc2, "Выделить по маске");
		assertEquals(Set.of("city/moscow"), selected(gc2));
		assertTrue(node(gc1, "city/moscow").isSelected());

		clickMenu(gc2, "Растянуть и зафиксировать выделенные узлы");
		Node moscow = node(gc2, "city/moscow");
		assertTrue(moscow.isFixed);
		assertEquals(1500, Math.hypot(moscow.x, moscow.y), 1e-6);
		clickMenu(gc2, "Убрать фиксацию для выделенных узлов");
		assertFalse(moscow.isFixed);

		// the traffic file: petrov@ is seen only in packets of ivanov@ or sidorova@
		select(gc1, "email/ivanov@romashka.ru", "email/sidorova@vector.ru");
		clickMenu(gc1, "Выделить по путям");
		assertTrue(node(gc1, "email/petrov@romashka.ru").isSelected());
		assertFalse(node(gc1, "email/ivanov@romashka.ru").isSelected());
		assertFalse(node(gc1, "email/sidorova@vector.ru").isSelected());
	}
}
