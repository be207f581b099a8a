package graphview.graph;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import clusterer.DbscanClusterer;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class GraphTest {

	// Правка → Объединение of a, b and c as ProjectController does it, then Кластеризация → DBSCAN ITERATIVE
	// with the menu's defaults
	@Test
	void dbscanRunsAfterAUnionOfThreeNodes() {
		SingleGraph mainGraph = new SingleGraph();
		Graph graph = new Graph();
		for (String id : new String[] {"a", "b", "c", "d", "e"}) {
			SingleNode node = new SingleNode(id, 0, 0, 1.0, id, id, Color.black, null, id, null, "t", "f", null, null);
			mainGraph.addNode(node);
			graph.addNode(node.clone());
		}
		mainGraph.addEdge("a", "b");
		mainGraph.addEdge("b", "c");
		mainGraph.addEdge("c", "d");
		mainGraph.addEdge("d", "e");
		graph.buildEdges(mainGraph);
		for (String id : new String[] {"a", "b", "c"}) {
			graph.getNodeEx(id).setSelected();
		}

		Set<Node> nodes = graph.getSelectedNodes();
		UnitedNode unitedNode = new UnitedNode(graph.getSelectedLast(), nodes);
		graph.removeNodes(nodes);
		graph.addNode(unitedNode);
		graph.buildEdges(mainGraph);
		graph.computeNodeAndEdgeCount();

		assertEquals(3, graph.getAllNodes().size());
		assertDoesNotThrow(() -> graph.doDbscanIterativeClustering(1, 0.5, DbscanClusterer.TabOrder.ACSENDING, 10));
	}

	static SingleNode node(String id) {
		return new SingleNode(id, 0, 0, 1.0, id, id, Color.black, null, id, null, "t", "f", null, null);
	}

	// a and b united, both linked to n: one edge of their summed weight; the united node renamed keeps its name when copied
	@Test
	void unitedNodeHasOneEdgeToANeighbourAndKeepsItsNameInACopy() {
		SingleGraph mainGraph = new SingleGraph();
		Graph graph = new Graph();
		for (String id : new String[] {"a", "b", "n"}) {
			mainGraph.addNode(node(id));
		}
		mainGraph.addEdge("a", "n");
		mainGraph.addEdge("b", "n");
		UnitedNode united = new UnitedNode(null, List.of(node("a"), node("b")));
		graph.addNode(united);
		graph.addNode(node("n"));
		graph.buildEdges(mainGraph);
		assertEquals(1, graph.getAllEdges().size());
		assertEquals(2.0, graph.getAllEdges().get(0).getWeight());
		united.setLabel("Иванов");
		assertEquals("Иванов", united.clone().getLabel());
	}

	@Test
	void nodeOnAVertexOfThePolygonStays() {
		Graph graph = new Graph();
		Node node = node("a");
		node.x = 6;
		node.y = 67;
		graph.addNode(node);
		Polygon.moveNodes(graph, List.of(new Point2D.Double(0, 0), new Point2D.Double(9, 0), new Point2D.Double(6, 67)), false);
		assertEquals(new Point2D.Double(6, 67), node.getPoint2D());
	}

	// 31.03.2024 is a day of 23 hours in Berlin
	@Test
	void dateLineFindsTheDaysAfterAClockChange() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
		try {
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
			DateLine line = new DateLine();
			line.add(format.parse("20240330"), 1);
			line.add(format.parse("20240401"), 2);
			assertEquals(2, line.getValue(2, line.getFirst()));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	void failedSaveReachesTheCaller() {
		OutputStream full = new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				throw new IOException("no space left");
			}
		};
		assertThrows(IOException.class, () -> new Graph().saveToStream(full));
	}
}
