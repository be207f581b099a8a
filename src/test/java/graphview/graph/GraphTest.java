package graphview.graph;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;

import clusterer.DbscanClusterer;

import java.awt.Color;
import java.util.Set;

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
}
