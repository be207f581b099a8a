package graphview;

import com.sun.net.httpserver.HttpServer;
import graphview.graph.Edge;
import graphview.graph.Graph;
import graphview.graph.Node;
import graphview.graph.SingleEdge;
import graphview.graph.SingleNode;
import graphview.graph.UnitedNode;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import searchengine.SearchEngine;
import searchserver.SearchServer;

import static org.junit.jupiter.api.Assertions.*;

public class MultipleGraphModelTest {

	@TempDir
	File folder;

	static Configuration config(boolean alternative) throws Exception {
		String ini = Files.readString(Path.of("example/config.ini")).replace("alternative_graph=false", "alternative_graph=" + alternative);
		return new Configuration(new ByteArrayInputStream(ini.getBytes(StandardCharsets.UTF_8)));
	}

	static MultipleGraphModel load(boolean alternative) throws Exception {
		try (FileInputStream in = new FileInputStream("example/graph.xml")) {
			return new MultipleGraphModel(in, config(alternative));
		}
	}

	static void assertSplit(MultipleGraphModel model) {
		Set<String> left = Set.of("person", "email");
		for (Node node : model.graph1.getAllNodes())
			assertTrue(left.containsAll(node.getNodeTypeSet()), node.getLabel());
		for (Node node : model.graph2.getAllNodes())
			assertFalse(left.containsAll(node.getNodeTypeSet()), node.getLabel());
		for (Graph graph : List.of(model.graph1, model.graph2))
			for (Edge edge : graph.getAllEdges())
				assertTrue(graph.containsNode(edge.source) && graph.containsNode(edge.target));
	}

	// the panel's nodes (ids, class, position) and edges, sorted
	static String dump(Graph graph) {
		Set<String> res = new TreeSet<>();
		for (Node node : graph.getAllNodes())
			res.add(new TreeSet<>(node.computeIdSet()) + " " + node.getClass().getSimpleName() + " " + node.x + " " + node.y);
		for (Edge edge : graph.getAllEdges()) {
			List<String> ends = Arrays.asList(edge.source.getLabel(), edge.target.getLabel());
			ends.sort(null);
			res.add("edge " + ends + " " + edge.getWeight());
		}
		return String.join("\n", res);
	}

	@Test
	public void exampleLoadsSplitByLeftNodeTypes() throws Exception {
		MultipleGraphModel model = load(false);
		assertEquals(13, model.mainGraph.getAllNodes().size());
		assertEquals(6, model.graph1.getAllNodes().size());
		assertEquals(7, model.graph2.getAllNodes().size());
		assertEquals(7, model.graph1.getAllEdges().size());
		assertEquals(7, model.graph2.getAllEdges().size());
		assertSplit(model);
		assertEquals(9, model.docsElement.getElementsByTagName("doc").getLength());
		assertTrue(new File(model.mainGraph.sourceFile).isFile());
	}

	@Test
	public void alternativeGraphLinksPersonsBySharedNodes() throws Exception {
		MultipleGraphModel model = load(true);
		assertSplit(model);
		Node ivanov = model.graph1.getNodeEx("person/ivanov");
		Node sidorova = model.graph1.getNodeEx("person/sidorova");
		assertTrue(model.graph1.getAdjacentNodes(ivanov).contains(model.graph1.getNodeEx("person/petrov")));
		assertFalse(model.graph1.getAdjacentNodes(ivanov).contains(sidorova));
	}

	@Test
	public void alternativeGraphHasOneEdgePerPairOfNodes() throws Exception {
		MultipleGraphModel model = load(true);
		Set<Set<SingleNode>> pairs = new HashSet<>();
		for (SingleEdge edge : model.mainGraph.getAllEdges())
			assertTrue(edge.source != edge.target && pairs.add(Set.of(edge.source, edge.target)));
	}

	@Test
	public void countsFollowMinMax() throws Exception {
		MultipleGraphModel model = load(false);
		Node ivanov = model.graph1.getNodeEx("person/ivanov");
		Node ip = model.graph2.getNodeEx("ip/10.0.0.1");
		assertEquals(8, ivanov.getWeight());
		assertEquals(3, ip.getWeight());
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
		for (Graph graph : List.of(model.graph1, model.graph2)) {
			graph.min = format.parse("20240313");
			graph.max = format.parse("20240325");
			graph.computeNodeAndEdgeCount();
		}
		assertEquals(1, ivanov.getWeight());
		assertEquals(0, ip.getWeight());
		assertFalse(model.graph2.getVisibleNodes().contains(ip));
	}

	// the example with Иванов and his address united, moved to (123.5, -45.25)
	static MultipleGraphModel loadWithUnitedNode() throws Exception {
		MultipleGraphModel model = load(false);
		List<Node> nodes = new ArrayList<>(List.of(model.graph1.getNodeEx("person/ivanov"), model.graph1.getNodeEx("email/ivanov@romashka.ru")));
		UnitedNode united = new UnitedNode(nodes.get(0), nodes);
		model.graph1.removeNodes(nodes);
		model.graph1.addNode(united);
		model.graph1.buildEdges(model.mainGraph);
		united.x = 123.5;
		united.y = -45.25;
		return model;
	}

	@Test
	public void savedModelIsReadBackEqual() throws Exception {
		MultipleGraphModel model = loadWithUnitedNode();
		model.graph2.getNodeEx("city/kazan").x = 777;
		Graph.moveNodes(List.of(model.graph2.getNodeEx("org/romashka")), model.graph2, model.graph1, model.mainGraph);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		model.saveXmlToStream(out);
		MultipleGraphModel read = new MultipleGraphModel(new ByteArrayInputStream(out.toByteArray()), config(false));
		assertTrue(read.graph1.getNodeEx("person/ivanov") instanceof UnitedNode);
		assertNotNull(read.graph1.getNodeEx("org/romashka"));
		assertEquals(dump(model.graph1), dump(read.graph1));
		assertEquals(dump(model.graph2), dump(read.graph2));
		assertEquals(model.mainGraph.getAllNodes().size(), read.mainGraph.getAllNodes().size());
		assertEquals(model.mainGraph.getAllEdges().size(), read.mainGraph.getAllEdges().size());
		assertEquals(model.mainGraph.sourceFile, read.mainGraph.sourceFile);
		assertEquals(9, read.docsElement.getElementsByTagName("doc").getLength());
	}

	@Test
	public void saveGraphToServerLeavesTheFile() throws Exception {
		MultipleGraphModel model = load(false);
		HttpServer server = SearchServer.start(0, folder);
		try {
			SearchEngine.serverName = "127.0.0.1:" + server.getAddress().getPort();
			MultipleGraphModel.saveGraphToServer(model.graph1, "graph_2.xml");
		} finally {
			server.stop(0);
		}
		Graph graph = new Graph();
		try (FileInputStream in = new FileInputStream(new File(folder, "graph_2.xml"))) {
			graph.loadFromStream(in);
		}
		assertEquals(dump(model.graph1), dump(graph));
	}

	// the processed model keeps nidx_url, edge labels, kernel / stable marks and node descriptions
	@Test
	public void savedModelKeepsWhatItRead() throws Exception {
		MultipleGraphModel model = load(false);
		model.mainGraph.nidx_url = model.graph1.nidx_url = "http://127.0.0.1:8090/nidx";
		Edge edge = model.graph1.getDirectedEdge(model.graph1.getNodeEx("person/ivanov"), model.graph1.getNodeEx("person/petrov"));
		edge.label = "коллеги";
		model.mainGraph.setLabel(edge, "коллеги");
		model.graph2.getNodeEx("org/vector").isKernel = true;
		model.graph2.getNodeEx("org/vector").isStable = true;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		model.saveXmlToStream(out);
		MultipleGraphModel read = new MultipleGraphModel(new ByteArrayInputStream(out.toByteArray()), config(false));
		assertEquals(model.mainGraph.nidx_url, read.mainGraph.nidx_url);
		assertEquals(model.graph1.nidx_url, read.graph1.nidx_url);
		Node ivanov = read.graph1.getNodeEx("person/ivanov");
		assertEquals("коллеги", read.graph1.getDirectedEdge(ivanov, read.graph1.getNodeEx("person/petrov")).label);
		assertEquals("коллеги", read.mainGraph.getUndirectedEdge(read.mainGraph.getNode("person/ivanov"), read.mainGraph.getNode("person/petrov")).label);
		Node vector = read.graph2.getNodeEx("org/vector");
		assertTrue(vector.isKernel && vector.isStable);
		assertEquals("менеджер ООО Ромашка", ivanov.getDescription());
		assertEquals("менеджер ООО Ромашка", read.mainGraph.getNode("person/ivanov").getDescription());
		assertNull(read.graph1.getNodeEx("email/ivanov@romashka.ru").getDescription());
	}

	// a graph read from a file, and its copy (Правка → Отмена), are saved with their documents
	@Test
	public void graphFileIsSavedWithItsDocList() throws Exception {
		Graph graph = new Graph();
		try (FileInputStream in = new FileInputStream("example/graph.xml")) {
			graph.loadFromStream(in);
		}
		for (Graph saved : List.of(graph, new Graph(graph))) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			saved.saveToStream(out);
			Graph read = new Graph();
			read.loadFromStream(new ByteArrayInputStream(out.toByteArray()));
			assertEquals(dump(graph), dump(read));
			assertEquals(8, read.getNodeEx("person/ivanov").getWeight());
		}
	}
}
