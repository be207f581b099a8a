package propagation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class PropagationTest {

	private static PropagationNode node(int category) {
		PropagationNode node = new PropagationNode(null, 2);
		node.category = category;
		return node;
	}

	private static void link(PropagationNode node, PropagationNode... adjusted) {
		for (PropagationNode a : adjusted) {
			node.adjustedNodes.add(new PropagationNodeAndWeight(a));
		}
	}

	// x touches a, a2 (category 0), b (category 1) and y; y touches only x
	private static PropagationNode[] chain() {
		PropagationNode x = node(-1), y = node(-1);
		link(x, node(0), node(0), node(1), y);
		link(y, x);
		return new PropagationNode[] {x, y};
	}

	@Test
	void countMeasureSpreadsPassByPassWhileTheShareReachesTheThreshold() {
		PropagationNode[] xy = chain();
		assertEquals(List.of(xy[0], xy[1]), Propagation.process(List.of(xy), 0.5, false));
		assertEquals(0, xy[0].getCategory());
		assertEquals(0, xy[1].getCategory());

		xy = chain();
		assertTrue(Propagation.process(List.of(xy), 0.6, false).isEmpty());
		assertEquals(-1, xy[0].getCategory());
	}

	// x touches a (category 0), b1 and b2 (category 1): a shares two of x's neighbours, b1 and b2 one each
	private static PropagationNode jaccardCase() {
		PropagationNode x = node(-1), a = node(0), b1 = node(1), b2 = node(1), e = node(1);
		link(x, a, b1, b2);
		link(a, x, b1, b2);
		link(b1, x, a, e);
		link(b2, x, a, e);
		return x;
	}

	@Test
	void jaccardMeasureWeighsNeighboursBySharedNeighbours() {
		PropagationNode x = jaccardCase();
		Propagation.process(List.of(x), 0.5, false);
		assertEquals(1, x.getCategory());	// 2 of 3 neighbours

		x = jaccardCase();
		Propagation.process(List.of(x), 0.5, true);
		assertEquals(0, x.getCategory());	// 0.5 against 0.2 + 0.2

		x = jaccardCase();
		assertTrue(Propagation.process(List.of(x), 0.6, true).isEmpty());
	}
}
