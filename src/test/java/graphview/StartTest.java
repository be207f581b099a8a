package graphview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import graphview.graph.Node;

import org.junit.jupiter.api.Test;

public class StartTest {

	@Test
	public void appletShowsBothPanelsDateLineAndTimeview() throws Exception {
		GraphApplet applet = ExampleApplet.start();
		ProjectController pc = applet.projectController;
		for (Node node : pc.graphController1.graph.getAllNodes())
			assertTrue(pc.configuration.getStringSet("main", "left_panel_node_types").contains(node.getMainNode().node_type));
		assertEquals(6, pc.graphController1.graph.getAllNodes().size());
		assertEquals(7, pc.graphController2.graph.getAllNodes().size());
		assertTrue(pc.graphController1.isShowing() && pc.graphController2.isShowing());
		assertTrue(pc.dateLinePanel.isShowing() && pc.timeviewController.panel.isShowing());
		assertTrue(pc.dateLinePanel.baseLine != null);
		ExampleApplet.close(applet);
	}
}
