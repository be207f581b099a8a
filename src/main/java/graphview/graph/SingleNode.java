/*
 * Represents one graph vertex with its id, labels, position, color, type fields and optional
 * weight, and converts it to and from a node element with attvalues, viz:color and viz:position
 * children. The static loader builds a node from an element and returns null when the label is
 * empty. createXmlNode writes the same shape back, so stored values survive a round trip, but the
 * label override does not. The Node overrides answer for a single vertex: the id, label, node type
 * and feat type sets each hold one value, and getSingleNodes and getMainNode return the node
 * itself.
 */
package graphview.graph;

import java.awt.Color;
import java.text.ParseException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class SingleNode extends Node {
    /**
     * When set through setLabel, this replaces both the label and the alternative label in the
     * getters, while the raw fields and createXmlNode keep the loaded values.
     */
    private String labelOverride;
	/**
	 * Explicit weight from the XML; null means getWeight derives the weight from the date line
	 * instead.
	 */
	protected Double weight;

    public String label;
    public String alternative_label;
    public String id;
    public String description;
    public Color color;

    public String node_type;
    public String feat_type;
    public String query;
    public String query_url;
    public boolean isInitialKernel;
    public boolean isInitialStable;

    /**
     * Extra viz:color attributes other than r, g and b, kept so they are written back unchanged.
     */
    public Map<String, String> colorAttributes;

    public SingleNode(SingleNode node) {
        // Copies field by field; colorAttributes ends up as the same map object as in the source,
        // so a change made to the map through one node shows in the other.
        super(node);
        labelOverride = node.labelOverride;
		weight = node.weight;
        label = node.label;
        alternative_label = node.alternative_label;
        id = node.id;
        description = node.description;
        color = node.color;
        node_type = node.node_type;
        feat_type = node.feat_type;
        query = node.query;
        query_url = node.query_url;
        isKernel = node.isKernel;
        isStable = node.isStable;
        colorAttributes = node.colorAttributes;
    }

    public SingleNode(String id, double x, double y, Double weight, String label, String alternative_label, Color color,
                      String description, String query, String query_url, String node_type, String feat_type, DocList docList, Map<String, String> colorAttributes) {
        // The doc list goes to the Node base, and x and y are fields of that base.
        super(docList);

		this.weight = weight;

        this.id = id;
        this.x = x;
        this.y = y;
        this.label = label;
        this.alternative_label = alternative_label;
        this.color = color;

        this.description = description;
        this.query = query;
        this.query_url = query_url;
        this.node_type = node_type;
        this.feat_type = feat_type;
        this.colorAttributes = colorAttributes;
    }

    @Override
    public Node clone() {
        return new SingleNode(this);
    }

    @Override
    public String getLabel() {
        // The override wins when non-null, so setLabel(null) brings back the loaded label.
        return labelOverride==null?label:labelOverride;
    }

    @Override
    public String getAlternativeLabel() {
        return labelOverride==null?alternative_label:labelOverride;
    }

    @Override
    public void setLabel(String label) {
        labelOverride = label;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public Set<String> computeIdSet() {
        Set<String> res = new HashSet<>();
        // A one-element set; SingleGraph.undirectedEdgeExists matches these ids against edge ends.
        res.add(id);
        return res;
    }

    @Override
    public String getSumQuery() {
        return query;
    }

    @Override
    public Collection<SingleNode> getSingleNodes() {
        LinkedList<SingleNode> nodes = new LinkedList<>();
        nodes.add(this);
        return nodes;
    }

    @Override
    public double getWeight() {
		// An explicit weight wins; otherwise the date line's count between minDate and maxDate is
		// used, and with neither the weight is 0.
		if (weight != null)
			return weight;
		else if (getDateLine() != null)
            return getDateLine().getCount(minDate, maxDate);
		else
            return 0;
    }
    
    @Override
    public Set<String> getLabelSet() {
        HashSet<String> res = new HashSet<>();
        res.add(label);
        return res;
    }

    //---------------------------------------------------------------------------------------------------------------
    //load from Xml:

    public static SingleNode loadFromNode(Element nodeElement, int index, Map<String, DocList> docListData) throws ParseException {
        // getAttribute returns an empty string for a missing attribute, so an absent id, label or
        // alternative_label arrives as an empty string, not null.
        String id = nodeElement.getAttribute("id");
        String label = nodeElement.getAttribute("label");
        String alternative_label = nodeElement.getAttribute("alternative_label");

        Color color = Color.black;
        Map<String, String> colorAttributes = new HashMap<>();
        // Without a viz:color child the node is black and its attribute map stays empty.
        Element colorElement = Graph.getElementByTagName(nodeElement, "viz:color");
        if (colorElement != null) {
            int r = Integer.parseInt(colorElement.getAttribute("r"));
            int g = Integer.parseInt(colorElement.getAttribute("g"));
            int b = Integer.parseInt(colorElement.getAttribute("b"));
            color = new Color(r, g, b);

            NamedNodeMap colorAttributeMap = colorElement.getAttributes();
            if (colorAttributes != null) {
                for (int i = 0; i < colorAttributeMap.getLength(); i++) {
                    org.w3c.dom.Node n = colorAttributeMap.item(i);
                    String name = n.getNodeName();
                    String value = n.getNodeValue();
                    // Names contained in the string rgb, such as r, g and b, are left out, because
                    // the Color already holds those values and createXmlNode writes them
                    // separately.
                    if (!"rgb".contains(name))
                        colorAttributes.put(name, value);
                }
            }
        }

        String description=null;
        Element descriptionElement = Graph.getElementByTagName(nodeElement, "description");
        if (descriptionElement!=null) description = descriptionElement.getTextContent();

        double x=0, y=0;
        Element positionElement = Graph.getElementByTagName(nodeElement, "viz:position");
        if (positionElement!=null) {
            x = Double.parseDouble(positionElement.getAttribute("x"));
            y = Double.parseDouble(positionElement.getAttribute("y"));
        }

        // Defaults used when an attvalue is absent: empty strings for the text fields, a null
        // weight so it is derived later, and false flags.
        String query="", query_url="", node_type="", feat_type="";
		Double weight = null;
        boolean isKernel = false, isStable = false;

        Element attvaluesElement = Graph.getElementByTagName(nodeElement, "attvalues");


        if (attvaluesElement != null) {
            NodeList attnodeList = attvaluesElement.getElementsByTagName("attvalue");
            for (int j = 0; j < attnodeList.getLength(); j++) {
                org.w3c.dom.Node attNode = attnodeList.item(j);
                if (attNode instanceof Element) {
                    Element attElement = (Element) attNode;
                    // Unknown names are ignored, and a repeated name overwrites the earlier value.
                    // A numeric value that does not parse throws out of the whole graph load;
                    // kernel and stable count as set when the integer is above 0, so 1 means true
                    // and 0 false.
                    String attname = attElement.getAttribute("for");
                    if ("query".equals(attname))
                        query = attElement.getAttribute("value");
                    else if ("query_url".equals(attname))
                        query_url = attElement.getAttribute("value");
                    else if ("node_type".equals(attname))
                        node_type = attElement.getAttribute("value");
                    else if ("feat_type".equals(attname))
                        feat_type = attElement.getAttribute("value");
					else if ("weight".equals(attname))
						weight = Double.parseDouble(attElement.getAttribute("value"));
                    else if ("kernel".equals(attname))
                        isKernel = Integer.parseInt(attElement.getAttribute("value"))>0;
                    else if ("stable".equals(attname))
                        isStable = Integer.parseInt(attElement.getAttribute("value"))>0;
                }
            }
        }

        // A missing alternative label is built from the feat type and the element index padded to
        // three digits: feat type kw at index 7 gives kw_007, and index 1234 gives kw_1234.
        if (alternative_label.isEmpty())
            alternative_label = feat_type+"_"+String.format("%03d", index);

        // With no doc list data, or no entry for this id, the node gets a null doc list.
        DocList docList = docListData==null?null:docListData.get(id);

        // Checked only after all parsing, so an element with an empty label can still throw on bad
        // numbers; when null is returned, SingleGraph skips the node.
        if (label.isEmpty()) return null;
        
        SingleNode res = new SingleNode(id, x, y, weight, label, alternative_label, color, description, query, query_url, node_type, feat_type, docList, colorAttributes);

        // The flags are set after construction because the constructor takes no parameters for
        // them.
        res.isKernel = isKernel;
        res.isStable = isStable;

        return res;
    }

    //---------------------------------------------------------------------------------------------------------------
    //save to Xml:

    @Override
    public Element createXmlNode(Document document) {
        Element nodeElement = document.createElement("node");
        nodeElement.setAttribute("id", id);
        // The raw label is written, not the override, so a label changed through setLabel is not
        // saved.
        nodeElement.setAttribute("label", label);
        // A generated alternative label is written out too, so a reload reads it from the
        // attribute instead of generating it again.
        nodeElement.setAttribute("alternative_label", alternative_label);

        if (description!=null) {
            Element descriptionElement = document.createElement("description");
            nodeElement.appendChild(descriptionElement);
            descriptionElement.setTextContent(description);
        }

        Element attvaluesElement = document.createElement("attvalues");
        nodeElement.appendChild(attvaluesElement);

        Element attvalueElement = document.createElement("attvalue");
        attvaluesElement.appendChild(attvalueElement);
        attvalueElement.setAttribute("for", "query");
        attvalueElement.setAttribute("value", query);

        attvalueElement = document.createElement("attvalue");
        attvaluesElement.appendChild(attvalueElement);
        attvalueElement.setAttribute("for", "node_type");
        attvalueElement.setAttribute("value", node_type);

        attvalueElement = document.createElement("attvalue");
        attvaluesElement.appendChild(attvalueElement);
        attvalueElement.setAttribute("for", "feat_type");
        attvalueElement.setAttribute("value", feat_type);

        attvalueElement = document.createElement("attvalue");
        attvaluesElement.appendChild(attvalueElement);
        attvalueElement.setAttribute("for", "query_url");
        attvalueElement.setAttribute("value", query_url);

        // Written only when explicit, so a weight derived from the date line is not saved as a
        // fixed number.
        if (weight!=null) {
            attvalueElement = document.createElement("attvalue");
            attvaluesElement.appendChild(attvalueElement);
            attvalueElement.setAttribute("for", "weight");
            attvalueElement.setAttribute("value", String.valueOf(weight));
        }

        attvalueElement = document.createElement("attvalue");
        attvaluesElement.appendChild(attvalueElement);
        attvalueElement.setAttribute("for", "kernel");
        // Written as 1 or 0, which the loader reads back with its above-zero test.
        attvalueElement.setAttribute("value", isKernel ? "1" : "0");

        attvalueElement = document.createElement("attvalue");
        attvaluesElement.appendChild(attvalueElement);
        attvalueElement.setAttribute("for", "stable");
        attvalueElement.setAttribute("value", isStable ? "1" : "0");

        Element colorElement = document.createElement("viz:color");
        nodeElement.appendChild(colorElement);
        colorElement.setAttribute("r", String.valueOf(color.getRed()));
        colorElement.setAttribute("g", String.valueOf(color.getGreen()));
        colorElement.setAttribute("b", String.valueOf(color.getBlue()));
        // Extra attributes are added after r, g and b; the loader never stores those three in the
        // map, so they are not overwritten.
        if (colorAttributes!=null)
            for (Map.Entry<String, String> entry: colorAttributes.entrySet())
                colorElement.setAttribute(entry.getKey(), entry.getValue());

        Element positionElement = document.createElement("viz:position");
        nodeElement.appendChild(positionElement);
        positionElement.setAttribute("x", String.valueOf(x));
        positionElement.setAttribute("y", String.valueOf(y));

        return nodeElement;
    }

    //---------------------------------------------------------------------------------------------------------------

    @Override
    public Color getColor() {
        return color;
    }

    @Override
    public Set<String> getNodeTypeSet() {
        HashSet<String> res = new HashSet<>();
        res.add(node_type);
        return res;
    }

    @Override
    public Set<String> getFeatTypeSet() {
        HashSet<String> res = new HashSet<>();
        res.add(feat_type);
        return res;
    }

    @Override
    public SingleNode getMainNode() {
        // A single node is its own main node; SingleGraph.setLabel relies on this to map an edge
        // end back to an id.
        return this;
    }
}
