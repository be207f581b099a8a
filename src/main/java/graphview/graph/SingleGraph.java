/*
 * Holds a graph of SingleNode vertices joined by SingleEdge links, reads it from and writes it to
 * an XML tree, and offers lookups and edits on it. Loading clears the current nodes and edges. It
 * then reads the doc list first, so that each node can pick up its own DocList by id. Nodes come
 * next, and then edges, which resolve their endpoints against the loaded nodes. Saving writes the
 * same meta, nodes, edges and doc_list elements back. Node lookups scan the list in order, and
 * edge queries scan every edge, comparing nodes by reference.
 */
package graphview.graph;

import graphview.Configuration;

import java.awt.Color;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import utils.Utils;

public class SingleGraph {
    /**
     * Kept in load order; getNode and getNodeByLabel return the first match, so with duplicate ids
     * or labels a later node is never found by them.
     */
    private List<SingleNode> nodes = new ArrayList<>();
    /**
     * Every edge query goes through this collection; buildAlternativeGraph replaces its whole
     * content at once.
     */
    private SingleEdgeCollection edgeCollection = new SingleEdgeCollection();
    public String description = "no description"; //presents in graph and node
    public String query; //presents in graph and node
    public String query_url;
    public String nidx_url;
    public String sourceFile;
    public Map<String, DocList> docListData; //presents in graph and node
    public DateLine baseLine;


    public final SingleNode getNode(String id) {
        // Linear scan by exact id; the null returned when absent is what edge loading and addEdge
        // treat as a reason to skip.
        for (SingleNode node: nodes)
            if (node.id.equals(id))
                return node;
        return null;
    }

    public List<SingleNode> getAllNodes() {
        // Returns the list object itself, so a caller that adds or removes entries changes the
        // graph.
        return nodes;
    }

    public List<SingleEdge> getAllEdges() {
        return edgeCollection.getEdges();
    }

    //---------------------------------------------------------------------------------------------------------------
    //load from XML:

    public void loadFromNode(Element root) throws ParseException {
        // Cleared first so that a reload replaces the graph; the meta fields are not reset, so a
        // meta element missing from the XML leaves the earlier value in place.
        nodes.clear();
        edgeCollection.clear();

        Element metaElement = Graph.getElementByTagName(root, "meta");
        if (metaElement != null) {
            Element descriptionElement = Graph.getElementByTagName(metaElement, "description");
            if (descriptionElement != null)  description = descriptionElement.getTextContent();

            Element queryElement = Graph.getElementByTagName(metaElement, "query");
            if (queryElement != null)  query = queryElement.getTextContent();

            Element queryUrlElement = Graph.getElementByTagName(metaElement, "query_url");
            if (queryUrlElement != null)  query_url = queryUrlElement.getTextContent();

            Element queryNidxElement = Graph.getElementByTagName(metaElement, "nidx_url");
            if (queryNidxElement != null)  nidx_url = queryNidxElement.getTextContent();

            Element sourceFileElement = Graph.getElementByTagName(metaElement, "source_file");
            if (sourceFileElement != null)  sourceFile = sourceFileElement.getTextContent();
        }

        Element graphElement = Graph.getElementByTagName(root, "graph");
        // The doc list must be read before the nodes, because each node looks up its DocList in
        // docListData by its own id.
        Element docListElement = Graph.getElementByTagName(graphElement, "doc_list");
        if (docListElement != null)
            docListData = DocList.loadDocListDataFromXmlElement(docListElement);

        Element nodesElement = Graph.getElementByTagName(graphElement, "nodes");
        // The nodes and edges elements are dereferenced without a check, so both must be present;
        // getElementsByTagName also finds node elements at any depth below them.
        NodeList nodeList = nodesElement.getElementsByTagName("node");
        for (int i = 0; i < nodeList.getLength(); i++) {
            org.w3c.dom.Node nodeNode = nodeList.item(i);

            if (nodeNode instanceof Element) {
                Element nodeElement = (Element) nodeNode;
                // The index i is the position in the XML list, not in the nodes list, so it still
                // counts entries that come back null for an empty label; it feeds the generated
                // alternative label.
                SingleNode node = SingleNode.loadFromNode(nodeElement, i, docListData);
                if (node!=null) nodes.add(node);
            }
        }

        Element edgesElement = Graph.getElementByTagName(graphElement, "edges");
        NodeList edgeList = edgesElement.getElementsByTagName("edge");
        for (int i = 0; i < edgeList.getLength(); i++) {
            org.w3c.dom.Node edgeNode = edgeList.item(i);
            if (edgeNode instanceof Element) {
                Element edgeElement = (Element) edgeNode;
                String id = edgeElement.getAttribute("id");
                String sourceId = edgeElement.getAttribute("source");
                // Endpoints are resolved against the nodes just loaded; an edge naming an unknown
                // or skipped node is reported on standard output and dropped.
                SingleNode source = getNode(sourceId);
                if (source==null)
                    System.out.println("Warning; source not found: \"" + sourceId + "\"");
                else {
                    String targetId = edgeElement.getAttribute("target");
                    SingleNode target = getNode(targetId);
                    if (target==null)
                        System.out.println("Warning; target not found: \"" + targetId + "\"");
                    else {
                        // Weight defaults to 1 when the attribute is absent; a present but
                        // non-numeric value throws NumberFormatException out of the whole load.
                        double weight = edgeElement.hasAttribute("weight")?Double.parseDouble(edgeElement.getAttribute("weight")):1;

                        Color color = Color.black;
                        Element colorElement = Graph.getElementByTagName(edgeElement, "viz:color");
                        if (colorElement != null) {
                            // If r, g or b is missing, getAttribute returns an empty string, which
                            // parseInt rejects with NumberFormatException.
                            int r = Integer.parseInt(colorElement.getAttribute("r"));
                            int g = Integer.parseInt(colorElement.getAttribute("g"));
                            int b = Integer.parseInt(colorElement.getAttribute("b"));
                            color = new Color(r, g, b);
                        }

                        String label = edgeElement.getAttribute("label");
                        // Stored as null so that createXmlNode leaves the label attribute out
                        // again instead of writing an empty one.
                        if (label.isEmpty()) label = null;
                        edgeCollection.addEdge(new SingleEdge(id, source, target, label, weight, color));
                    }
                }
            }
        }
    }

    //---------------------------------------------------------------------------------------------------------------
    //save to XML:

    public Element createXmlNode(Document document, String name) {
        Element root = document.createElement(name);

        Element metaElement = document.createElement("meta");
        root.appendChild(metaElement);

        // Description, query, query_url and source_file are written whatever their value, whereas
        // nidx_url is written only when set.
        Element descriptionElement = document.createElement("description");
        metaElement.appendChild(descriptionElement);
        descriptionElement.setTextContent(description);

        Element queryElement = document.createElement("query");
        metaElement.appendChild(queryElement);
        queryElement.setTextContent(query);

        Element queryUrlElement = document.createElement("query_url");
        metaElement.appendChild(queryUrlElement);
        queryUrlElement.setTextContent(query_url);

        if (nidx_url != null) {
            Element queryNidxElement = document.createElement("nidx_url");
            metaElement.appendChild(queryNidxElement);
            queryNidxElement.setTextContent(nidx_url);
        }

        Element sourceFileElement = document.createElement("source_file");
        metaElement.appendChild(sourceFileElement);
        sourceFileElement.setTextContent(sourceFile);

        Element graphElement = document.createElement("graph");
        root.appendChild(graphElement);

        Element nodesElement = document.createElement("nodes");
        graphElement.appendChild(nodesElement);
        for (SingleNode node: nodes) {
            Element nodeElement = node.createXmlNode(document);
            nodesElement.appendChild(nodeElement);
        }

        Element edgesElement = document.createElement("edges");
        graphElement.appendChild(edgesElement);
        // Each edge gets a viz:color child; weight and label are written only when non-null,
        // matching the defaults the loader applies when they are absent.
        for (SingleEdge edge: edgeCollection.getEdges()) {
            Element edgeElement = document.createElement("edge");
            edgesElement.appendChild(edgeElement);
            edgeElement.setAttribute("id", edge.id);
            edgeElement.setAttribute("source", edge.source.id);
            edgeElement.setAttribute("target", edge.target.id);
            if (edge.weight!=null) edgeElement.setAttribute("weight", String.valueOf(edge.weight));
            if (edge.label!=null) edgeElement.setAttribute("label", edge.label);

            Element colorElement = document.createElement("viz:color");
            edgeElement.appendChild(colorElement);
            colorElement.setAttribute("r", String.valueOf(edge.color.getRed()));
            colorElement.setAttribute("g", String.valueOf(edge.color.getGreen()));
            colorElement.setAttribute("b", String.valueOf(edge.color.getBlue()));
        }

        // Written as plain text with one line per document under each key (the node id the loader
        // looks up), in the form doc,key,yyyyMMdd and ending in a newline; for example key n1 with
        // documents d1 and d2 gives two lines, starting d1,n1, and d2,n1,.
        if (docListData != null) {
            Element docListElement = document.createElement("doc_list");
            graphElement.appendChild(docListElement);


            StringBuilder docListBuilder = new StringBuilder();
            for (Map.Entry<String, DocList> entry : docListData.entrySet()) {
                String elem = entry.getKey();
                for (Map.Entry<String, Date> e : entry.getValue().data.entrySet()) {
                    String doc = e.getKey();
                    // A new formatter is built for each entry; yyyyMMdd is the only pattern
                    // written.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                    String date = sdf.format(e.getValue());
                    String str = doc + "," + elem + "," + date;
                    docListBuilder.append(str+"\n");
                }
            }
            docListElement.setTextContent(docListBuilder.toString());
        }

        return root;
    }

    //---------------------------------------------------------------------------------------------------------------

    public boolean hasDifferentEdgeColors() {
        // Compares every edge color with the first edge's color, so zero or one edge gives false;
        // for example black, black, red returns true at the third edge.
        Color color = null;
        for (SingleEdge edge: edgeCollection.getEdges()) {
            if (color==null) {
                color = edge.color;
                continue;
            }
            if (!color.equals(edge.color)) return true;
        }
        return false;
    }

    public Set<SingleNode> getAdjacentNodes(SingleNode node) {
        // Self-loops are skipped and the set collapses parallel edges, so a node linked twice to B
        // lists B once; nodes are matched by reference, not by id.
        HashSet<SingleNode> adjacentNodes = new HashSet<>();
        for (SingleEdge edge: edgeCollection.getEdges()) {
            if (edge.source==node && edge.target!=node) adjacentNodes.add(edge.target);
            else if (edge.source!=node && edge.target==node) adjacentNodes.add(edge.source);
        }
        return adjacentNodes;
    }
	
	public Set<SingleEdge> getAdjacentEdges(SingleNode node) {
        // Unlike getAdjacentNodes, a self-loop on the node is included here.
        Set<SingleEdge> res = new HashSet<>();
        for (SingleEdge edge: edgeCollection.getEdges())
            if (edge.source==node || edge.target==node) res.add(edge);
        return res;
    }

    public final SingleNode getNodeByLabel(String label) {
        // Matches the raw label field, so a label set through SingleNode.setLabel is not
        // consulted.
        for (SingleNode node: nodes)
            if (node.label.equals(label))
                return node;
        return null;
    }

    public SingleEdge getUndirectedEdge(SingleNode source, SingleNode target) {
        // Direction is ignored, so a query for A and B matches an edge stored as B to A; only the
        // first match by reference is returned.
        for (SingleEdge edge: edgeCollection.getEdges())
            if ((edge.source==source && edge.target==target) || (edge.target==source && edge.source==target))
                return edge;
        return null;
    }

    public void setLabel(Edge edge, String label) {
        // The given edge may join grouped nodes, so each end is reduced to its main node and
        // matched here by id; if either id or the edge between them is not found, nothing changes.
        SingleNode node1 = getNode(edge.source.getMainNode().id);
        SingleNode node2 = getNode(edge.target.getMainNode().id);
        if (node1==null || node2==null) return;
        SingleEdge singleEdge = getUndirectedEdge(node1, node2);
        if (singleEdge!=null)
            singleEdge.setLabel(label);

    }

    //---------------------------------------------------------------------------------------------------------------
    //Edit graph:

    private int getAlternativeCount(SingleNode node1, SingleNode node2, boolean isNodeType1, Set<String> nodeTypes1) {
        // Sums, over each node on the other side of the type split, the smaller of its two edge
        // weights to node1 and node2; a node linked to only one of them adds nothing.
        int weight = 0;
        for (SingleNode node: nodes) {
            // isNodeType1 tells which side node1 and node2 are on, so this keeps only nodes whose
            // membership in nodeTypes1 differs from theirs.
            if (nodeTypes1.contains(node.node_type)!=isNodeType1) {
                SingleEdge edge1 = getUndirectedEdge(node, node1);
                SingleEdge edge2 = getUndirectedEdge(node, node2);
                if (edge1 != null && edge2 != null)
                    weight += Math.min(edge1.getWeight(), edge2.getWeight());
            }
        }
        return weight;
    }

    public void buildAlternativeGraph(Configuration configuration) {
        // Node types listed under main, left_panel_node_types form the first side; every other
        // type forms the second.
        Set<String> nodeTypes1 = configuration.getStringSet("main", "left_panel_node_types");

        int edgeIdCounter = 0;
        List<SingleEdge> newEdges = new ArrayList<>();

        // Pairs on the same side are taken with id ordering, so each unordered pair is visited
        // once and no node is paired with itself. Example: left nodes A and B, both linked to
        // right node X with weights 2 and 3 and to right node Y with 1 and 4, give count 2 + 1 = 3
        // and an edge A to B of weight 3.
        for (SingleNode node1: getAllNodes())
            if (nodeTypes1.contains(node1.node_type))
                for (SingleNode node2: getAllNodes())
                    if (nodeTypes1.contains(node2.node_type) && node1.id.compareTo(node2.id)<0) {
                        // Each pair scans all nodes, and every edge twice per node, so the run
                        // time grows quickly with graph size.
                        int count = getAlternativeCount(node1, node2, true, nodeTypes1);
                        if (count>0)
                            newEdges.add(new SingleEdge(String.valueOf(edgeIdCounter++), node1, node2, null, count, Color.black));
                    }

        for (SingleNode node1: getAllNodes())
            if (!nodeTypes1.contains(node1.node_type))
                for (SingleNode node2: getAllNodes())
                    if (!nodeTypes1.contains(node2.node_type) && node1.id.compareTo(node2.id)<0) {
                        int count = getAlternativeCount(node1, node2, false, nodeTypes1);
                        if (count>0)
                            newEdges.add(new SingleEdge(String.valueOf(edgeIdCounter++), node1, node2, null, count, Color.black));
                    }

        // The old edges are replaced only after both passes, so every count is computed from the
        // original edges rather than from newly built ones.
        edgeCollection.setEdges(newEdges);
    }

    public void addNode(SingleNode node) {
        // No check for a duplicate id is made here.
        nodes.add(node);
    }

    public void addEdge(String id1, String id2) {
        // Skipped when the collection already reports an edge between the ids. New edges get an
        // empty id, weight 1.0 and black, and nothing is added if either id is unknown.
        if (!edgeCollection.edgeExists(id1, id2)) {
            SingleNode n1 = getNode(id1);
            SingleNode n2 = getNode(id2);
            if (n1!=null && n2!=null)
                edgeCollection.addEdge(new SingleEdge("", n1, n2, null, 1.0, Color.black));
        }
    }

    public void deleteEdge(String id1, String id2) {
        edgeCollection.deleteEdge(id1, id2);
    }

    public boolean undirectedEdgeExists(Node node1, Node node2) {
        // Each Node may stand for several single nodes, so both are expanded to id sets, and the
        // check succeeds as soon as any id of node1 is linked to any id of node2.
        Set<String> idSet1 = node1.computeIdSet();
        Set<String> idSet2 = node2.computeIdSet();
        for (String id1: idSet1) {
            Set<String> linkedIds = edgeCollection.getLinkedIds(id1);
            if (Utils.intersects(idSet2, linkedIds))
                return true;
        }
        return false;
    }
}
