package graphview.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;

import graphview.graph.Graph;
import graphview.graph.Node;
import graphview.graph.SingleNode;

import java.awt.Color;

import org.junit.jupiter.api.Test;

class LabelAdjustNodeDataProviderTest {

	// two nodes 'width' apart, each of size 10
	static Graph graph(double width) {
		Graph graph = new Graph();
		for (int i = 0; i < 2; i++) {
			SingleNode node = new SingleNode("n" + i, i * width, 0, 1.0, "n" + i, "n" + i, Color.black, null, "n" + i, null, "t", "f", null, null);
			node.size = 10;
			graph.addNode(node);
		}
		return graph;
	}

	// the default provider scales the sizes to the extent of each graph it is asked about
	@Test
	void defaultProviderScalesToEachGraphsExtent() {
		Graph first = graph(1000), second = graph(2000);
		Node node = second.getAllNodes().get(0);
		assertEquals(10, LabelAdjustNodeDataProvider.DEFAULT_PROVIDER.get(first.getAllNodes().get(0), first).nodeSize, 1e-9);
		assertEquals(20, LabelAdjustNodeDataProvider.DEFAULT_PROVIDER.get(node, second).nodeSize, 1e-9);
	}
}
