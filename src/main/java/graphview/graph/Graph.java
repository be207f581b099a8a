/*
 * Holds a graph of nodes and weighted, colored edges, together with the filtering, selection,
 * layout, clustering and XML reading and writing that act on it. Nodes sit in a map keyed by every
 * id a node reports, so one node can appear under several keys; queries therefore deduplicate the
 * values or scan them. Edges live in a plain list and point at node objects directly. Visibility
 * is worked out on each call from the two weight thresholds and each element's own flag, and most
 * selection, layout and type queries see only that visible subset. Clustering writes cluster ids
 * onto nodes and fills the gravitation list with one attraction point per cluster, placed on a
 * circle.
 */
package graphview.graph;

import clusterer.Cluster;
import clusterer.ClusterItem;
import clusterer.DbscanClusterer;
import clusterer.Matrix;

import graphview.layout.ForceBasedLayout;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import utils.Utils;

public class Graph {

	/**
	 * Set during loading once two edges with different colors have been read; once true it stays
	 * true, because clear does not reset it.
	 */
	public boolean edgeColorVariety = false;
	/**
	 * Lower bound for a node to count as visible; it also hides edges whose source or target falls
	 * below it.
	 */
	public double minNodeWeight;
	public double minEdgeWeight;
	public List<Point2D> polygon;
	/**
	 * Maps each id to its node; a node with several ids is stored under all of them, so the values
	 * contain repeats.
	 */
	private Map<String, Node> nodes = new HashMap<>();
	private List<Edge> edges = new ArrayList<>();
	public String description = "no description";
	public String query_url;
	public String nidx_url;
	public String query;
	public Date min;
	public Date max;
	Map<String, DocList> docListData;
	/**
	 * One attraction point per cluster, rebuilt by the clustering methods and emptied by
	 * cancelClustering.
	 */
	public List<Gravitation> gravitation = new LinkedList<>();

	public Graph() {
	}

	/**
	 * Rebuilds the node set from clones and rewires each edge onto the clones through nodeMap,
	 * keyed by the original node objects. The doc-list map reference is shared, not rebuilt, and
	 * the thresholds, date bounds, polygon and gravitation keep their defaults. An edge whose
	 * endpoint is not among the source graph's nodes is reported and left out.
	 */
	public Graph(Graph graph) {
		if (graph != null) {
			this.description = graph.description;
			this.query_url = graph.query_url;
			this.nidx_url = graph.nidx_url;
			this.query = graph.query;
			this.docListData = graph.docListData;
			HashMap<Node, Node> nodeMap = new HashMap<>();
			for (Node node : graph.getAllNodes()) {
				Node newNode = node.clone();
				nodeMap.put(node, newNode);
				addNode(newNode);
			}
			for (Edge edge : graph.getAllEdges()) {
				Node source = nodeMap.get(edge.source);
				Node target = nodeMap.get(edge.target);
				if (source != null && target != null) {
					edges.add(new Edge(edge, source, target));
				} else {
					System.out.println("Error: broken graph: " + graph.getDescription());
				}
			}
		}
	}

	public void clear() {
		nodes.clear();
		edges.clear();
	}

	public void addNode(Node node) {
		// Registers the node under every id it reports, so a lookup by any of them returns the
		// same object; a later node with the same id replaces the earlier one for that key.
		for (String id: node.computeIdSet()) {
			nodes.put(id, node);
		}
	}

	public void removeNode(Node node) {
		// Collection.remove on the map's values drops only one entry per call, so the loop repeats
		// until every key that points at this node is gone.
		while (nodes.values().remove(node)) {
		}
		// getAdjacentEdges returns a separate set, so removing from the edge list while iterating
		// it is allowed.
		for (Edge edge : getAdjacentEdges(node)) {
			edges.remove(edge);
		}
	}

	public boolean containsNode(Node node) {
		return nodes.values().contains(node);
	}

	public List<Node> getAllNodes() {
		List<Node> res = new ArrayList<>();
		// distinct collapses the repeated entries of nodes stored under several ids; the order
		// follows the hash map and is not stable across changes.
		res.addAll(nodes.values().stream().distinct().toList());
		return res;
	}

	public void addEdge(Edge edge) {
		edges.add(edge);
	}

	public void addEdges(Collection<Edge> edges) {
		this.edges.addAll(edges);
	}

	public List<SingleNode> getAllSingleNodes() {
		LinkedList<SingleNode> result = new LinkedList<>();
		for (Node node : getAllNodes()) {
			result.addAll(node.getSingleNodes());
		}
		return result;
	}

	/**
	 * Pushes the graph's current min and max dates into every node and edge, visible or not, so
	 * any per-date values they derive use the same window.
	 */
	public void computeNodeAndEdgeCount() {
		for (Node node : getAllNodes()) {
			node.setDateBoundaries(min, max);
		}
		for (Edge edge : edges) {
			edge.setDateBoundaries(min, max);
		}
	}

	public List<Node> getVisibleNodes() {
		List<Node> res = new ArrayList<>();
		for (Node node : getAllNodes()) {
			if (node.getWeight() >= minNodeWeight && node.isVisible()) {
				res.add(node);
			}
		}
		return res;
	}

	public List<Edge> getAllEdges() {
		return edges;
	}

	public List<Edge> getVisibleEdges() {
		List<Edge> res = new ArrayList<>();
		for (Edge edge : edges) {
			// An edge is visible only if its own weight passes minEdgeWeight and both endpoints
			// pass minNodeWeight; the endpoints' own visibility flags are not checked here.
			if (edge.getWeight() >= minEdgeWeight &&
					edge.source.getWeight() >= minNodeWeight &&
					edge.target.getWeight() >= minNodeWeight && edge.isVisible()) {
				res.add(edge);
			}
		}
		return res;
	}

	public Set<Edge> getAdjacentEdges(Node node) {
		HashSet<Edge> res = new HashSet<>();
		for (Edge edge : edges) {
			if (edge.source == node || edge.target == node) {
				res.add(edge);
			}
		}
		return res;
	}

	public Set<Edge> getVisibleAdjacentEdges(Node node) {
		HashSet<Edge> res = new HashSet<>();
		for (Edge edge : getVisibleEdges()) {
			if (edge.source == node || edge.target == node) {
				res.add(edge);
			}
		}
		return res;
	}

	/**
	 * Only visible edges count, and self-loops are skipped, so a node never appears among its own
	 * neighbours.
	 */
	public Set<Node> getAdjacentNodes(Node node) {
		HashSet<Node> adjacentNodes = new HashSet<Node>();
		for (Edge edge : getVisibleEdges()) {
			if (edge.source == node && edge.target != node) {
				adjacentNodes.add(edge.target);
			} else if (edge.source != node && edge.target == node) {
				adjacentNodes.add(edge.source);
			}
		}
		return adjacentNodes;
	}

	public List<Edge> getSelectedEdges() {
		ArrayList<Edge> res = new ArrayList<>();
		for (Edge edge : getVisibleEdges()) {
			if (edge.isSelected) {
				res.add(edge);
			}
		}
		return res;
	}

	public Set<Node> getSelectedNodes() {
		HashSet<Node> res = new HashSet<>();
		for (Node node : getVisibleNodes()) {
			if (node.isSelected()) {
				res.add(node);
			}
		}
		return res;
	}

	public Set<Node> getFocusedNodes() {
		HashSet<Node> res = new HashSet<>();
		for (Node node : getVisibleNodes()) {
			if (node.isFocused()) {
				res.add(node);
			}
		}
		return res;
	}

	public Set<Node> getFixedNodes() {
		HashSet<Node> res = new HashSet<>();
		for (Node node : getVisibleNodes()) {
			if (node.isFixed) {
				res.add(node);
			}
		}
		return res;
	}
        
        /**
         * Returns a copy of the key set, so callers can change the result without touching the
         * map.
         */
        public Set<String> getNodesIdSet() {
            HashSet<String> res = new HashSet<>();
            res.addAll(nodes.keySet());
            return res;
        }

        public Set<String> getNodesIdSet(Collection<Node> nodes) {
            HashSet<String> res = new HashSet<>();
            for (Node node: nodes) {
                res.addAll(node.computeIdSet());
            }
            return res;
        }

	/**
	 * Searches only visible edges and matches direction exactly, so an edge from target to source
	 * is not found.
	 */
	public Edge getDirectedEdge(Node source, Node target) {
		for (Edge edge : getVisibleEdges()) {
			if (edge.source == source && edge.target == target) {
				return edge;
			}
		}
		return null;
	}

	public Node getNodeEx(String id) {
		return nodes.get(id);
	}

	public List<Node> getNodesByType(String type) {
		List<Node> res = new ArrayList<>();
		for (Node node : getVisibleNodes()) {
			if (node.getNodeTypeSet().contains(type)) {
				res.add(node);
			}
		}
		return res;
	}

	/**
	 * Returns the first visible node of that type in hash-map order, or null if there is none.
	 */
	public Node getNodeByType(String type) {
		List<Node> nodes = getNodesByType(type);
		return nodes.isEmpty() ? null : nodes.get(0);
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Fixed nodes keep their place; each other visible node gets x and y drawn uniformly from 0 up
	 * to but not including size.
	 */
	public void random(double size) {
		for (Node node : getVisibleNodes()) {
			if (!node.isFixed) {
				node.x = Math.random() * size;
				node.y = Math.random() * size;
			}
		}
	}

	public void random() {
		random(1000.0);
	}

	public void removeSelectedNodes() {
		removeNodes(getSelectedNodes());
	}

	public void removeNodes(Collection<Node> nodes) {
		for (Node node : nodes) {
			removeNode(node);
		}
	}

	public void selectAllNodes() {
		for (Node node : getVisibleNodes()) {
			node.setSelected();
		}
	}

	public void selectAllEdges() {
		for (Edge edge : getVisibleEdges()) {
			edge.isSelected = true;
		}
	}

	public void selectEdgesByNodes() {
		for (Edge edge : getVisibleEdges()) {
			edge.isSelected = edge.source.isSelected() && edge.target.isSelected();
		}
	}

	public void selectAllAdjacent() {
		for (Node node : getSelectedNodes()) {
			for (Node n : getAdjacentNodes(node)) {
				n.setSelected();
			}
		}
	}

	public void reverseSelect() {
		for (Node node : getVisibleNodes()) {
			node.reverseSelect();
		}
	}

	public void buildPolygon() {
		polygon = ForceBasedLayout.buildPolygon(this);
	}

	/**
	 * The polygon is rebuilt only when the flag actually changes, so repeated calls with the same
	 * value cost nothing.
	 */
	public void setFixed(Node node, boolean isFixed) {
		if (node.isFixed != isFixed) {
			node.isFixed = isFixed;
			buildPolygon();
		}
	}

	public List<Node> getAdjacentNodesByType(Node node, String type) {
		Collection<Node> adjacentNodes = getAdjacentNodes(node);
		return getNodesByType(adjacentNodes, type);
	}

	public static List<Node> getNodesByType(Collection<Node> nodes, String type) {
		List<Node> res = new ArrayList<>();
		for (Node node : nodes) {
			if (node.getNodeTypeSet().contains(type)) {
				res.add(node);
			}
		}
		return res;
	}

	// places the nodes evenly on a circle and fixes them there
	public static void fixNodes(Collection<Node> nodes) {
		int nodeCount = nodes.size();
		int i = 0;
		for (Node node : nodes) {
			node.isFixed = true;
			double a = Math.PI / nodeCount + 2.0 * Math.PI * i++ / nodeCount;
			node.x = 1500 * Math.cos(a);
			node.y = 1500 * Math.sin(a);
		}
	}

	/**
	 * Sorts by the current polar angle (atan2, from -π to π) before spacing the nodes evenly on
	 * the radius-1500 circle, so their circular order is kept while the gaps are evened out.
	 */
	public static void orderAndFixNodes(Collection<Node> nodes) {
		List<Node> list = new ArrayList<>(nodes);
		Collections.sort(list, new Comparator<Node>() {
			public double getAngle(Node node) {
				return Math.atan2(node.y, node.x);
			}

			@Override
			public int compare(Node n1, Node n2) {
				return Double.compare(getAngle(n1), getAngle(n2));
			}
		});
		int nodeCount = list.size();
		int i = 0;
		for (Node node : list) {
			node.isFixed = true;
			double a = Math.PI / nodeCount + 2.0 * Math.PI * i++ / nodeCount;
			node.x = 1500 * Math.cos(a);
			node.y = 1500 * Math.sin(a);
		}
	}

	public void zoomSelected(double factor) {
		for (Node node : getSelectedNodes()) {
			node.x *= factor;
			node.y *= factor;
		}
	}

	/**
	 * Counts each node's degree over visible edges (a self-loop adds two to the same node), sorts
	 * in descending order and fixes at most nodeCount of the highest-degree nodes on the circle;
	 * every other visible node ends up unfixed.
	 */
	public void fixLargestNodes(int nodeCount) {
		for (Node node : getVisibleNodes()) {
			node.adjacentEdgeCount = 0;
			node.isFixed = false;
		}
		for (Edge edge : getVisibleEdges()) {
			++edge.source.adjacentEdgeCount;
			++edge.target.adjacentEdgeCount;
		}
		List<Node> nodeList = getVisibleNodes();
		Collections.sort(nodeList, new Comparator<Node>() {

			@Override
			public int compare(Node o1, Node o2) {
				return o2.adjacentEdgeCount - o1.adjacentEdgeCount;
			}
		});
		if (nodeList.size() > nodeCount) {
			// subList is a view over nodeList; fixNodes only changes the node objects, so the view
			// is never structurally modified.
			nodeList = nodeList.subList(0, nodeCount);
		}
		fixNodes(nodeList);
	}

	/**
	 * getElementsByTagName searches all descendants, not just direct children, so this returns the
	 * first matching element anywhere below, in document order, or null.
	 */
	static Element getElementByTagName(Element element, String name) {
		NodeList nodeList = element.getElementsByTagName(name);
		for (int i = 0; i < nodeList.getLength(); ++i) {
			org.w3c.dom.Node node = nodeList.item(i);
			if (node instanceof Element) {
				return (Element) node;
			}
		}
		return null;
	}

	public void loadFromNode(Element root, Map<String, DocList> docListData) throws ParseException {
		// Existing nodes and edges are dropped first, but the metadata fields keep their old
		// values when the document leaves the matching element out.
		clear();
		this.docListData = docListData;
		Element metaElement = getElementByTagName(root, "meta");
		if (metaElement != null) {
			Element descriptionElement = getElementByTagName(metaElement, "description");
			if (descriptionElement != null) {
				description = descriptionElement.getTextContent();
			}
			Element queryElement = getElementByTagName(metaElement, "query");
                        if (queryElement != null) {
                            query = queryElement.getTextContent();
                        }
			Element queryUrlElement = getElementByTagName(metaElement, "query_url");
			if (queryUrlElement != null) {
				query_url = queryUrlElement.getTextContent();
			}
			Element queryNidxElement = getElementByTagName(metaElement, "nidx_url");
			if (queryNidxElement != null) {
				nidx_url = queryNidxElement.getTextContent();
			}
		}
		Element graphElement = getElementByTagName(root, "graph");
		//code to read doc_data
		Element docListElement = getElementByTagName(graphElement, "doc_list");
		if (docListElement != null) {
			// An embedded doc_list takes precedence over the map passed in, and the local variable
			// is updated as well so the node loaders below receive it.
			this.docListData = docListData = DocList.loadDocListDataFromXmlElement(docListElement);
		}
		Element nodesElement = getElementByTagName(graphElement, "nodes");
		NodeList nodeList = nodesElement.getElementsByTagName("node");
		for (int i = 0; i < nodeList.getLength(); ++i) {
			org.w3c.dom.Node nodeNode = nodeList.item(i);
			if (nodeNode instanceof Element) {
				Element nodeElement = (Element) nodeNode;
				// The element's position among node elements is passed as its index; united_node
				// elements below are numbered again from 0.
				SingleNode node = SingleNode.loadFromNode(nodeElement, i, docListData);
				if (node != null) {
					addNode(node);
				}
			}
		}
		NodeList unitedNodeList = nodesElement.getElementsByTagName("united_node");
		for (int i = 0; i < unitedNodeList.getLength(); ++i) {
			org.w3c.dom.Node nodeNode = unitedNodeList.item(i);
			if (nodeNode instanceof Element) {
				Element nodeElement = (Element) nodeNode;
				UnitedNode node = UnitedNode.loadFromNode(nodeElement, i, docListData);
				if (node != null) {
					addNode(node);
				}
			}
		}
		Color prevColor = null;
		Element edgesElement = getElementByTagName(graphElement, "edges");
		NodeList edgeList = edgesElement.getElementsByTagName("edge");
		for (int i = 0; i < edgeList.getLength(); ++i) {
			org.w3c.dom.Node edgeNode = edgeList.item(i);
			if (edgeNode instanceof Element) {
				Element edgeElement = (Element) edgeNode;
				String id = edgeElement.getAttribute("id");
				String sourceId = edgeElement.getAttribute("source");
				// Endpoint ids are resolved through the id map, so an edge may name any id of a
				// node that has several.
				Node source = getNodeEx(sourceId);
				if (source == null) {
					System.out.println("Warning; source not found: \"" + sourceId + "\"");
				} else {
					String targetId = edgeElement.getAttribute("target");
					Node target = getNodeEx(targetId);
					if (target == null) {
						System.out.println("Warning; target not found: \"" + targetId + "\"");
					} else {
						// Weight defaults to 1.0 when the attribute is absent.
						double weight = edgeElement.hasAttribute("weight") ?
								Double.parseDouble(edgeElement.getAttribute("weight")) : 1.0;
						// Every edge is expected to carry a viz:color child with integer r, g and
						// b attributes.
						Element colorElement = getElementByTagName(edgeElement, "viz:color");
						int r = Integer.parseInt(colorElement.getAttribute("r"));
						int g = Integer.parseInt(colorElement.getAttribute("g"));
						int b = Integer.parseInt(colorElement.getAttribute("b"));
						Color color = new Color(r, g, b);
						// Compares each color against the first one seen; the first mismatch sets
						// the flag, and the check is skipped from then on.
						if (!edgeColorVariety) {
							if (prevColor == null) {
								prevColor = color;
							} else if (!prevColor.equals(color)) {
								edgeColorVariety = true;
							}
						}
						// Keeps only the first edge for a given ordered source and target pair;
						// the check sees only edges that currently pass the visibility filters.
						if (getDirectedEdge(source, target) == null) {
							Edge edge = new Edge(id, source, target, weight, color);
							edge.label = edgeElement.hasAttribute("label") ? edgeElement.getAttribute("label") : null;
							edges.add(edge);
						}
					}
				}
			}
		}
	}

	public void loadFromStream(InputStream stream) throws IOException {
		try {
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities
			builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builderFactory.setXIncludeAware(false);
			builderFactory.setExpandEntityReferences(false);
			DocumentBuilder builder = builderFactory.newDocumentBuilder();
                        Document document = builder.parse(stream);
			Element root = document.getDocumentElement();
			// A null map is passed, so doc data comes only from a doc_list element inside the
			// document.
			loadFromNode(root, null);
		} catch (ParserConfigurationException ex) {
			throw new IOException(ex);
		} catch (SAXException ex) {
			throw new IOException(ex);
		} catch (ParseException ex) {
			throw new IOException(ex);
		}
	}

	public Element createXmlNode(Document document, String name) {
		Element root = document.createElement(name);
		Element metaElement = document.createElement("meta");
		root.appendChild(metaElement);
		Element descriptionElement = document.createElement("description");
		metaElement.appendChild(descriptionElement);
		descriptionElement.setTextContent(description);
		Element queryElement = document.createElement("query");
		metaElement.appendChild(queryElement);
		queryElement.setTextContent(query);
		Element queryUrlElement = document.createElement("query_url");
		metaElement.appendChild(queryUrlElement);
                queryUrlElement.setTextContent(query_url);
		// nidx_url is written only when set, matching the optional read in loadFromNode.
		if (nidx_url != null) {
			Element queryNidxElement = document.createElement("nidx_url");
			metaElement.appendChild(queryNidxElement);
			queryNidxElement.setTextContent(nidx_url);
		}
		Element graphElement = document.createElement("graph");
		root.appendChild(graphElement);
		Element nodesElement = document.createElement("nodes");
		graphElement.appendChild(nodesElement);
		for (Node node : getAllNodes()) {
			Element nodeElement = node.createXmlNode(document);
			nodesElement.appendChild(nodeElement);
		}
		Element edgesElement = document.createElement("edges");
		graphElement.appendChild(edgesElement);
		for (Edge edge : edges) {
			Element edgeElement = document.createElement("edge");
			edgesElement.appendChild(edgeElement);
			edgeElement.setAttribute("id", edge.id);
			// An edge names each endpoint by the first id from computeIdSet; on loading, any of a
			// node's ids resolves to it, since addNode registers them all.
			edgeElement.setAttribute("source", edge.source.computeIdSet().iterator().next());
			edgeElement.setAttribute("target", edge.target.computeIdSet().iterator().next());
			edgeElement.setAttribute("weight", String.valueOf(edge.weight));
			if (edge.label != null) {
				edgeElement.setAttribute("label", edge.label);
			}
			Element colorElement = document.createElement("viz:color");
			edgeElement.appendChild(colorElement);
			colorElement.setAttribute("r", String.valueOf(edge.color.getRed()));
			colorElement.setAttribute("g", String.valueOf(edge.color.getGreen()));
			colorElement.setAttribute("b", String.valueOf(edge.color.getBlue()));
			Element attvaluesElement = document.createElement("attvalues");
			edgeElement.appendChild(attvaluesElement);
		}
		if (docListData != null) {
			Element docListElement = document.createElement("doc_list");
			graphElement.appendChild(docListElement);
			String docListString = null;
			// Flattens the nested maps into one line per document, written as doc,element,yyyyMMdd
			// and joined by newlines; if no entries exist the text content is set to null.
			for (Map.Entry<String, DocList> entry : docListData.entrySet()) {
				String elem = entry.getKey();
				for (Map.Entry<String, Date> e : entry.getValue().data.entrySet()) {
					String doc = e.getKey();
					SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
					String date = sdf.format(e.getValue());
					String str = doc + "," + elem + "," + date;
					docListString = docListString == null ? str : docListString + "\n" + str;
				}
			}
			docListElement.setTextContent(docListString);
		}
		return root;
	}

	public void saveToStream(OutputStream stream) throws IOException {
		try {
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = builderFactory.newDocumentBuilder();
			Document document = builder.newDocument();
			// The root element is named gexf; loadFromNode does not check the root name, so the
			// output can be read back.
			Element root = createXmlNode(document, "gexf");
			document.appendChild(root);

			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			DOMSource source = new DOMSource(document);

			StreamResult result = new StreamResult(stream);
			transformer.transform(source, result);
		} catch (ParserConfigurationException ex) {
			throw new IOException(ex);
		} catch (TransformerConfigurationException ex) {
			throw new IOException(ex);
		} catch (TransformerException ex) {
			throw new IOException(ex);
		}
	}

	/**
	 * Returns the first single node whose query equals s, in hash-map order; united nodes are
	 * skipped.
	 */
	public SingleNode getSingleNodeByQuery(String s) {
		for (Node node : getAllNodes()) {
			if (node instanceof SingleNode) {
				SingleNode singleNode = (SingleNode) node;
				if (singleNode.query.equals(s)) {
					return singleNode;
				}
			}
		}
		return null;
	}

	/**
	 * Looks only among visible selected nodes, so a last-selected node that is currently hidden is
	 * not returned.
	 */
	public Node getSelectedLast() {
		for (Node node : getSelectedNodes()) {
			if (node.isSelectedLast()) {
				return node;
			}
		}
		return null;
	}

	public Node getNodeByLabelEx(String label) {
		for (Node node : getAllNodes()) {
			if (node.getLabelSet().contains(label)) {
				return node;
			}
		}
		return null;
	}

	public boolean isEmpty() {
		return nodes.isEmpty();
	}

	public double getMinNodeWeight() {
		return getMinWeight(getAllNodes());
	}

	public double getMaxNodeWeight() {
		return getMaxWeight(getAllNodes());
	}

	public double getMinEdgeWeight() {
		return getMinWeight(getAllEdges());
	}

	public double getMaxEdgeWeight() {
		return getMaxWeight(getAllEdges());
	}

	/**
	 * A null Double marks that nothing has been seen yet, so an empty collection returns 0.0 and
	 * not an infinity.
	 */
	private double getMinWeight(Collection<? extends Weighted> c) {
		Double res = null;
		for (Weighted o : c) {
			double w = o.getWeight();
			if (res == null || w < res) {
				res = w;
			}
		}
		return res == null ? 0.0 : res;
	}

	private double getMaxWeight(Collection<? extends Weighted> c) {
		Double res = null;
		for (Weighted o : c) {
			double w = o.getWeight();
			if (res == null || w > res) {
				res = w;
			}
		}
		return res == null ? 0.0 : res;
	}

	/**
	 * Rebuilds every edge from the main graph: each main edge's endpoint ids are looked up here,
	 * and the edge is dropped if either end is missing or both ends fall in the same node. Edges
	 * are keyed by the two main-node ids, so several main edges joining the same pair merge into
	 * one. For example, with a and c merged into node U, edges a→b and c→b give a single U→b edge,
	 * created from the first and updated with the second's weight. The first non-null label wins.
	 */
	public void buildEdges(SingleGraph mainGraph) {
		Map<SourceAndTarget, Edge> newEdges = new HashMap<>();
		for (SingleEdge mainGraphEdge : mainGraph.getAllEdges()) {
			String sourceId = mainGraphEdge.source.id;
			String targetId = mainGraphEdge.target.id;
			Node sourceNode = getNodeEx(sourceId);
			Node targetNode = getNodeEx(targetId);
			if (sourceNode != null && targetNode != null && sourceNode != targetNode) {
				SourceAndTarget st = new SourceAndTarget(sourceNode.getMainNode().id, targetNode.getMainNode().id);
				Edge edge = newEdges.get(st);
				if (edge == null) {
					edge = new Edge(mainGraphEdge, sourceNode, targetNode);
					edge.setDateBoundaries(min, max);
					newEdges.put(st, edge);
				} else {
					edge.updateWeight(mainGraphEdge.weight);
				}
				if (edge.label == null && mainGraphEdge.label != null) {
					edge.label = mainGraphEdge.label;
				}
			}
		}
		// The list is replaced in place, so references obtained earlier from getAllEdges see the
		// new edges.
		getAllEdges().clear();
		edges.addAll(newEdges.values());
	}

	/**
	 * Takes the largest absolute x or y over visible nodes, which is the half-side of the smallest
	 * origin-centred square that contains them; with no visible node it is 0.
	 */
	public double getRadius() {
		double rad = 0.0;
		for (Node node : getVisibleNodes()) {
			rad = Math.max(rad, Math.abs(node.x));
			rad = Math.max(rad, Math.abs(node.y));
		}
		return rad;
	}

        /**
         * Moves a node only when none of its ids is already in graph2; the id set is captured once
         * before the loop, so nodes moved during the loop do not block later ones. A clone goes
         * into graph2 and the original is removed from graph1 together with its edges, after which
         * both graphs rebuild their edges from mainGraph and refresh their date bounds.
         */
        public static void moveNodes(Collection<Node> nodes, Graph graph1, Graph graph2, SingleGraph mainGraph) {
            Set<String> graph2IdSet = graph2.getNodesIdSet();
            for (Node node: nodes) {
                Set<String> idSet = node.computeIdSet();
                idSet.retainAll(graph2IdSet);
                if (idSet.isEmpty()) {
                    Node newNode = node.clone();
                    graph2.addNode(newNode);
                    graph1.removeNode(node);
                }
            }
            graph1.buildEdges(mainGraph);
            graph2.buildEdges(mainGraph);
            graph1.computeNodeAndEdgeCount();
            graph2.computeNodeAndEdgeCount();
        }

	/**
	 * Builds a matrix over the given nodes and accumulates every edge's weight, visible or not,
	 * for its source and target pair before normalizing.
	 */
	Matrix computeMatrix(Collection<Node> nodes) {
		Matrix matrix = new Matrix(nodes.toArray());
		for (Edge edge : getAllEdges()) {
			matrix.incValue(edge.source, edge.target, edge.getWeight());
		}
		matrix.norm();
		return matrix;
	}

        public void doDbscanIterativeClustering(int minPoints,
                double threshold,
                DbscanClusterer.TabOrder tabOrder,
                int iterations) {
            // Every node starts unclustered, so nodes outside the clustered set keep NOCLUSTER.
            for (Node node : getAllNodes()) {
                node.clusterId = Node.NOCLUSTER;
            }
            // Clusters the selected nodes if there are any, otherwise the visible ones.
            Collection<Node> nodes = getSelectedNodes();
            if (nodes.isEmpty()) {
		nodes = getVisibleNodes();
            }
            Matrix matrix = computeMatrix(nodes);
            List<Cluster> clusters = DbscanClusterer.doIterativeDbscanClustering(matrix, minPoints, threshold, tabOrder, iterations);
            int clusterId = 0;
            // Ids follow the order the clusterer returns; the size sort below reorders the list
            // but leaves the ids on clusters and nodes unchanged.
            for (Cluster cluster : clusters) {
                cluster.id = clusterId;
                for (ClusterItem item : cluster.getItems()) {
                    Node node = (Node) item.getObject();
                    node.clusterId = clusterId;
		}
                ++clusterId;
            }
            Collections.sort(clusters, new Comparator<Cluster>() {

                @Override
                public int compare(Cluster o1, Cluster o2) {
                    return Integer.compare(o2.getItems().size(),o1.getItems().size());
                }
            });
            // unclustered nodes go into a single noise cluster
            Cluster noiseCluster = null;
            // Any node of the clustered set still without a cluster is marked as noise, and a
            // single noise cluster is added the first time that happens, so noise also gets its
            // own gravitation point.
            for (Node node: nodes) {
                if (node.clusterId == Node.NOCLUSTER) {
                    node.clusterId = Node.NOISECLUSTER;
                    if (noiseCluster == null) {
                        noiseCluster = new Cluster(Node.NOISECLUSTER);
                        clusters.add(noiseCluster);
                    }
                }
            }
            Utils.equidistantSort(clusters);
            int gravitationPoints = clusters.size();
            int count = 0;
            gravitation.clear();
            for (Cluster cluster : clusters) {
                // Spaces the points evenly on a circle of radius 1000 with a half-step offset; for
                // 3 clusters the angles are π/3, π and 5π/3.
                double a = Math.PI / gravitationPoints + 2.0 * Math.PI * count / gravitationPoints;
                gravitation.add(new Gravitation(1000 * Math.cos(a), 1000 * Math.sin(a), cluster.id));
                ++count;
            }
        }

    public void doColorClustering() {
        for (Node node: getAllNodes()) {
            node.clusterId = Node.NOCLUSTER;
        }
        int clusterId = 0;
        Map<Color, Integer> colorIdMap = new HashMap<>();
        // Each distinct color among visible nodes gets the next id in first-seen order; for colors
        // red, blue, red the ids are 0, 1, 0. Hidden nodes stay unclustered.
        for (Node node: getVisibleNodes()) {
            Integer i = colorIdMap.get(node.getColor());
            if (i == null) {
                colorIdMap.put(node.getColor(), i = clusterId++);
            }
            node.clusterId = i;
        }
        int gravitationPoints = colorIdMap.size();
        int count = 0;
        gravitation.clear();
        // Gravitation points follow the hash map's entry order, not the id order, but each point
        // carries its own cluster id.
        for (Map.Entry<Color, Integer> entry : colorIdMap.entrySet()) {
            double a = Math.PI / gravitationPoints + 2.0 * Math.PI * count / gravitationPoints;
            gravitation.add(new Gravitation(1000 * Math.cos(a), 1000 * Math.sin(a), entry.getValue()));
            ++count;
        }
    }

    public void cancelClustering() {
        for (Node node : getAllNodes()) {
            node.clusterId = Node.NOCLUSTER;
        }
        gravitation.clear();
    }

    /**
     * Keeps the number heaviest nodes by sorting in ascending weight order and removing the rest
     * from the front; with 5 nodes and number 3, the two lightest go. Nodes are taken from all
     * nodes, not just visible ones.
     */
    public void cut(int number) {
        List<Node> nodes = getAllNodes();
        if (nodes.size() > number) {
            Collections.sort(nodes, new Comparator<Node>() {

                                @Override
                                public int compare(Node o1, Node o2) {
                                    return Double.compare(o1.getWeight(), o2.getWeight());
                                }
                            });
            removeNodes(nodes.subList(0, nodes.size() - number));
        }
    }

    /**
     * Finds the bounding box of the visible nodes and scales x about the origin so the width
     * becomes aspectRatio times the height. For example, a width of 200, a height of 100 and a
     * ratio of 1.5 give a factor of 0.75 and a new width of 150. Nothing happens with no visible
     * nodes or with a zero width or height.
     */
    public void expand(double aspectRatio) {
        Double xMin = null;
        Double xMax = null;
        Double yMin = null;
        Double yMax = null;
        List<Node> visibleNodes = getVisibleNodes();
        for (Node node: visibleNodes) {
            if (xMin == null || node.x < xMin) {
                xMin = node.x;
            }
            if (xMax == null || node.x > xMax) {
                xMax = node.x;
            }
            if (yMin == null || node.y < yMin) {
                yMin = node.y;
            }
            if (yMax == null || node.y > yMax) {
                yMax = node.y;
            }
        }
        if ((xMin != null) && (xMax != null) && (yMin != null) && (yMax != null)) {
            double dx = xMax - xMin;
            double dy = yMax - yMin;
            if ((dx != 0.0) && (dy != 0.0)) {
                for (Node node: visibleNodes) {
                    node.x *= aspectRatio * dy / dx;
                }
            }
        }
    }

    /**
     * Only visible nodes are unfixed; hidden nodes keep their fixed flag.
     */
    public void unfixAll() {
        for (Node node: getVisibleNodes()) {
            node.isFixed = false;
        }
    }
}
