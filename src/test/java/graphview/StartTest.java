package graphview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import appletviewer.AppletPage;

import graphview.graph.Graph;
import graphview.graph.Node;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.DoubleSummaryStatistics;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class StartTest {

	@TempDir
	File folder;

	@Test
	public void appletShowsBothPanelsDateLineAndTimeview() throws Exception {
		GraphApplet applet = ExampleApplet.start("images.person", "src/main/resources/images/stable.png", "main.init_layout", "mind_map_cut");
		ProjectController pc = applet.projectController;
		assertEquals(12, pc.getImageFor(pc.graphController1.graph.getNodeEx("person/ivanov")).getWidth());
		assertEquals(null, pc.getImageFor(pc.graphController1.graph.getNodeEx("email/ivanov@romashka.ru")));
		for (Node node : pc.graphController1.graph.getAllNodes())
			assertTrue(pc.configuration.getStringSet("main", "left_panel_node_types").contains(node.getMainNode().node_type));
		assertEquals(6, pc.graphController1.graph.getAllNodes().size());
		// main.init_layout ran over the laid-out panels: the left nodes are not left on one line
		DoubleSummaryStatistics ys = pc.graphController1.graph.getAllNodes().stream().mapToDouble(node -> node.y).summaryStatistics();
		assertTrue(ys.getMax() - ys.getMin() > 100, ys.toString());
		assertEquals(7, pc.graphController2.graph.getAllNodes().size());
		assertTrue(pc.graphController1.isShowing() && pc.graphController2.isShowing());
		assertTrue(pc.dateLinePanel.isShowing() && pc.timeviewController.panel.isShowing());
		assertTrue(pc.dateLinePanel.baseLine != null);
		ExampleApplet.close(applet);
	}

	@Test
	public void firstLayoutSetsTheNodeLabelFontAndLeavesTheEdgeLabelFont() throws Exception {
		GraphApplet applet = ExampleApplet.start("main.init_layout", "force_based");
		GraphController gc = applet.projectController.graphController1;
		assertTrue(gc.nodeLabelFont.getSize() < 20, gc.nodeLabelFont.toString());
		assertEquals(20, gc.edgeLabelFont.getSize());
		ExampleApplet.close(applet);
	}

	@Test
	public void unreadableGraphEndsInitWithoutACrash() throws Exception {
		Properties parameters = new Properties();
		parameters.setProperty("config", "example/config.ini");
		parameters.setProperty("graph_location", new File(folder, "missing.xml").getPath());
		GraphApplet applet = AppletPage.start(parameters);
		assertNull(applet.projectController);
		ExampleApplet.close(applet);
	}

	@Test
	public void batchMindMapRunWritesBothFilesAndExits() throws Exception {
		File graph = new File(folder, "graph.xml");
		Files.copy(new File("example/graph.xml").toPath(), graph.toPath());
		Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"--add-exports", "java.sql.rowset/com.sun.rowset=ALL-UNNAMED", "--limit-modules", "java.se,jdk.httpserver",
				"-cp", System.getProperty("java.class.path"), "graphview.ProjectController", "example/config.ini", graph.getPath())
				.inheritIO().start();
		assertTrue(process.waitFor(120, TimeUnit.SECONDS));
		assertEquals(0, process.exitValue());
		Graph mindMap = new Graph();
		mindMap.loadFromStream(new FileInputStream(graph.getPath() + ".mind_map"));
		assertEquals(7, mindMap.getAllNodes().size());
		MultipleGraphModel full = new MultipleGraphModel(new FileInputStream(graph.getPath() + ".mind_map.full"), MultipleGraphModelTest.config(false));
		assertEquals(MultipleGraphModelTest.dump(mindMap), MultipleGraphModelTest.dump(full.graph2));
	}

	@Test
	public void processedModelOpensAsSaved() throws Exception {
		MultipleGraphModel model = MultipleGraphModelTest.loadWithUnitedNode();
		File processed = new File(folder, "graph.xml.mind_map.full");
		OutputStream out = new FileOutputStream(processed);
		model.saveXmlToStream(out);
		out.close();
		GraphApplet applet = ExampleApplet.start("processed_graph_location", processed.getPath(), "main.init_layout", "none");
		ProjectController pc = applet.projectController;
		assertEquals(MultipleGraphModelTest.dump(model.graph1), MultipleGraphModelTest.dump(pc.graphController1.graph));
		assertEquals(MultipleGraphModelTest.dump(model.graph2), MultipleGraphModelTest.dump(pc.graphController2.graph));
		ExampleApplet.close(applet);
	}
}
