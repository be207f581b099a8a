package graphview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import graphview.graph.Node;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** On example/ontology.xml: the concept map and the ontology 2035 layouts of the Укладка menu. */
public class OntologyLayoutsTest {

	static GraphApplet applet;
	static GraphController gc1;
	static GraphController gc2;

	@BeforeAll
	static void start() throws Exception {
		applet = ExampleApplet.start("graph_location", "example/ontology.xml", "main.init_layout", "none");
		gc1 = applet.projectController.graphController1;
		gc2 = applet.projectController.graphController2;
	}

	@AfterAll
	static void stop() {
		ExampleApplet.close(applet);
	}

	@Test
	void conceptMapAndOntologyLayoutsPlaceTheNodes() {
		// the concept map moves the light left nodes (Анна, weight 4 against 5) to the right panel
		ExampleApplet.clickMenu(gc1, "Укладка \"концептуальная схема\"");
		assertNull(gc1.graph.getNodeEx("person/sidorova"));
		assertNotNull(gc2.graph.getNodeEx("person/sidorova"));
		assertNotNull(gc1.graph.getNodeEx("person/ivanov"));

		String[] tabs = { "НАВЫКИ", "ИНСТРУМЕНТЫ", "ЗНАНИЯ", "ПОЗИЦИИ" };
		int[][] corners = { { -1, -1 }, { 1, -1 }, { 1, 1 }, { -1, 1 } };
		ExampleApplet.clickMenu(gc1, "Укладка \"онтология 2035 A\"");
		for (int i = 0; i < tabs.length; i++)
			assertCorner(tabs[i], corners[i]);
		assertApart();
		String[] b = { "B Навыки", "B Инструменты", "B Знание", "B Позиции" };
		for (int i = 0; i < b.length; i++) {
			ExampleApplet.clickMenu(gc1, "Укладка \"онтология 2035 " + b[i] + "\"");
			assertCorner(tabs[i], corners[i]);
			assertApart();
		}
		ExampleApplet.clickMenu(gc1, "Укладка \"онтология 2035 C\"");
		String[] cTabs = { "НАВЫКИ", "ИНСТРУМЕНТЫ", "ЗНАНИЯ", "ПОЗИЦИИ", "ПРОЕКТЫ" };
		for (int i = 0; i < cTabs.length; i++) {
			Node tab = gc1.graph.getNodeByLabelEx(cTabs[i]);
			double r = Math.hypot(tab.x, tab.y);
			assertEquals(Math.cos(0.4 * Math.PI * i), tab.x / r, 1e-9, cTabs[i]);
			assertEquals(Math.sin(0.4 * Math.PI * i), tab.y / r, 1e-9, cTabs[i]);
		}
		assertApart();
	}

	// every ontology node is in the left panel, the tab node in its corner
	static void assertCorner(String label, int[] corner) {
		assertTrue(gc2.graph.getNodeByLabelEx(label) == null && gc2.graph.getNodeByLabelEx("Maven") == null);
		Node tab = gc1.graph.getNodeByLabelEx(label);
		assertTrue(Math.signum(tab.x) == corner[0] && Math.signum(tab.y) == corner[1], label + " " + tab.x + " " + tab.y);
	}

	// no two nodes laid on the same point
	static void assertApart() {
		List<Node> nodes = gc1.graph.getAllNodes();
		for (Node n1 : nodes)
			for (Node n2 : nodes)
				assertTrue(n1 == n2 || Math.hypot(n1.x - n2.x, n1.y - n2.y) > 1, n1.getLabel() + " on " + n2.getLabel());
	}
}
