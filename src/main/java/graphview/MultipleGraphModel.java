package graphview;

import graphview.graph.Graph;
import graphview.graph.Node;
import graphview.graph.SingleGraph;
import graphview.graph.SingleNode;
import graphview.graph.UnitedNode;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import searchengine.SearchEngine;

/**
 * The main graph and the graphs of the two panels.
 * new MultipleGraphModel(stream, configuration) reads a graph file or a processed
 * model (the root element PROCESSED_ROOT, written by saveXmlToStream).
 */
public class MultipleGraphModel {

	static final String PROCESSED_ROOT = "multiple_graph";

	public SingleGraph mainGraph = new SingleGraph();
	public Graph graph1 = new Graph(); // the left panel
	public Graph graph2 = new Graph(); // the right panel
	public Element docsElement; // the docs element of the mails (for TimeviewModel.loadFromNode), null when there is none

	public MultipleGraphModel(InputStream stream, Configuration configuration) throws IOException {
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream).getDocumentElement();
			NodeList docsList = root.getElementsByTagName("docs");
			docsElement = docsList.getLength() > 0 ? (Element) docsList.item(0) : null;
			if (PROCESSED_ROOT.equals(root.getTagName())) {
				mainGraph.loadFromNode(getChild(root, "main_graph"));
				graph1.loadFromNode(getChild(root, "graph1"), mainGraph.docListData);
				graph2.loadFromNode(getChild(root, "graph2"), mainGraph.docListData);
			} else {
				mainGraph.loadFromNode(root);
				graph1.loadFromNode(root, mainGraph.docListData);
				graph2.loadFromNode(root, mainGraph.docListData);
				Set<String> leftNodeTypes = configuration.getStringSet("main", "left_panel_node_types");
				List<Node> rightNodes = new ArrayList<>();
				for (Node node : graph1.getAllNodes()) {
					if (Collections.disjoint(node.getNodeTypeSet(), leftNodeTypes)) {
						rightNodes.add(node);
					}
				}
				graph1.removeNodes(rightNodes);
				List<Node> leftNodes = new ArrayList<>();
				for (Node node : graph2.getAllNodes()) {
					if (!Collections.disjoint(node.getNodeTypeSet(), leftNodeTypes)) {
						leftNodes.add(node);
					}
				}
				graph2.removeNodes(leftNodes);
				if (configuration.getBoolean("main", "alternative_graph", false)) {
					mainGraph.buildAlternativeGraph(configuration);
					graph1.buildEdges(mainGraph);
					graph2.buildEdges(mainGraph);
				}
			}
			graph1.computeNodeAndEdgeCount();
			graph2.computeNodeAndEdgeCount();
		} catch (ParserConfigurationException | SAXException | ParseException ex) {
			throw new IOException(ex);
		}
	}

	private static Element getChild(Element element, String name) {
		for (org.w3c.dom.Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && name.equals(node.getNodeName())) {
				return (Element) node;
			}
		}
		return null;
	}

	/** Writes the three graphs and the docs element as one document that the constructor reads back. */
	public void saveXmlToStream(OutputStream stream) throws IOException {
		// a united node is read back at the mean position of its single nodes
		for (Graph graph : new Graph[] { graph1, graph2 }) {
			for (Node node : graph.getAllNodes()) {
				if (node instanceof UnitedNode) {
					for (SingleNode singleNode : node.getSingleNodes()) {
						singleNode.x = node.x;
						singleNode.y = node.y;
					}
				}
			}
		}
		try {
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document document = builder.newDocument();
			Element root = document.createElement(PROCESSED_ROOT);
			document.appendChild(root);
			root.appendChild(mainGraph.createXmlNode(document, "main_graph"));
			root.appendChild(graph1.createXmlNode(document, "graph1"));
			root.appendChild(graph2.createXmlNode(document, "graph2"));
			if (docsElement != null) {
				root.appendChild(document.importNode(docsElement, true));
			}
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.transform(new DOMSource(document), new StreamResult(stream));
		} catch (ParserConfigurationException | TransformerException ex) {
			throw new IOException(ex);
		}
	}

	/** PUTs the XML of graph.saveToStream to http://SearchEngine.serverName/filename; false when it failed. */
	public static boolean saveGraphToServer(Graph graph, String filename) {
		try {
			URL url = new URL("http://" + SearchEngine.serverName + "/" + filename);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("PUT");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/xml; charset=UTF-8");
			try (OutputStream stream = connection.getOutputStream()) {
				graph.saveToStream(stream);
			}
			int code = connection.getResponseCode();
			if (code / 100 != 2) {
				Logger.getLogger(MultipleGraphModel.class.getName()).log(Level.SEVERE, "PUT {0}: {1}", new Object[] { url, code });
			}
			connection.disconnect();
			return code / 100 == 2;
		} catch (IOException ex) {
			Logger.getLogger(MultipleGraphModel.class.getName()).log(Level.SEVERE, null, ex);
			return false;
		}
	}
}
