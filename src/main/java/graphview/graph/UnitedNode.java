/*
 * A graph node that merges several single nodes into one, keeping them in a list and deriving its
 * shown properties from them. Labels are joined with " * ", queries are or-ed in parentheses,
 * weights are summed, colours and positions are averaged, and document streams are combined by
 * union. The collection constructor flattens any nested united nodes into their single nodes.
 * loadFromNode rebuilds the same structure from "node" elements, and createXmlNode writes it back
 * as a "united_node" element. A label passed to setLabel replaces both computed labels until null
 * is set again.
 */
package graphview.graph;

import java.awt.Color;
import java.text.ParseException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class UnitedNode extends Node{

    /**
     * Public and mutable; getSingleNodes returns this same list, so anything added through that
     * collection changes this node.
     */
    public List<SingleNode> nodes = new LinkedList<SingleNode>();
    
    private String labelOverride;

    /**
     * Each member is copied through the SingleNode copy constructor, so the copy and the source
     * hold separate SingleNode objects.
     */
    public UnitedNode(UnitedNode node){
        super(node);
        labelOverride = node.labelOverride;
        isKernel = node.isKernel;
        isStable = node.isStable;
        for (SingleNode singleNode: node.nodes){
            nodes.add(new SingleNode(singleNode));
        }
            
    }
    
    /**
     * The main node's members go first, so getMainNode returns its first single node. If mainNode
     * is not itself in nodes, its members are still added, but its position and document stream
     * are not counted. The position is the mean of the input nodes: nodes at (0,0) and (10,4) give
     * (5,2).
     */
    public UnitedNode(Node mainNode, Collection<Node> nodes){
        super(computeDocList(nodes));
        x = 0;
        y = 0;
        if (mainNode != null)
            this.nodes.addAll(mainNode.getSingleNodes());         
        for (Node n: nodes){
            x += n.x;
            y += n.y;
            if (n != mainNode){
                this.nodes.addAll(n.getSingleNodes());        
            }
        }
        // Empty input skips the division and leaves the position at the origin.
        if (nodes.size() > 0){
            x /= nodes.size();
            y /= nodes.size();
        }
    }
    
    @Override
    public Node clone() {
        return new UnitedNode(this);
    }

    /**
     * Members "a" and "b" give "a * b", in list order; with no members the result is null.
     */
    private String computeLabel(boolean useAlternativeLabel){
        String result = null;
        for (SingleNode node: nodes){
            String label = useAlternativeLabel ? node.getAlternativeLabel() : node.getLabel();
            if (result == null){ result = label;
            }else result += " * " + label;
        }
        return result;
    }
    
    @Override 
    public String getLabel(){
        return labelOverride == null ? computeLabel(false) : labelOverride;
    }

    @Override 
    public String getAlternativeLabel(){
        return labelOverride == null ? computeLabel(true) : labelOverride;
    }

    
    @Override 
    public void setLabel(String label){
        labelOverride = label;
    }
    
    /**
     * Writes a fixed heading, then one member label per line.
     */
    @Override
    public String getDescription() {
        String res = "Содержит узлы:\n"; 
        for (Node node: nodes){
            res += node.getLabel() + "\n"; 
        }
        return res;
    }   
    
    
    @Override
    public Set<String> computeIdSet(){
        Set<String> res = new HashSet<String>();
        for (SingleNode n: nodes){
            res.add(n.id);
        }
        return res;
    }
    
    /**
     * Sorting makes the result independent of member order: queries "b" and "a" give "(a) or (b)";
     * with no members the result is null.
     */
    @Override
    public String getSumQuery(){
        String sumQuery = null;
        List<String> list = new LinkedList<String>();
        for (SingleNode n: nodes){
            list.add(n.query);
        }
        Collections.sort(list);
        for (String s: list){
            if (sumQuery == null){ 
                sumQuery = "(" + s + ")";
            }else{
                sumQuery += " or (" + s + ")";
            }
        }
        return sumQuery;
    } 
    
    @Override
    public Collection<SingleNode> getSingleNodes(){
        return nodes;
    }    
    
    /**Возвращает объединение потоков документов всех одиночных узлов.*/
    public static DocList computeDocList(Collection<Node> nodes){
        // Members without a doc list are skipped, and the first one found is used as is; the
        // result is null when no member has one.
        DocList unitedDocList = null;
        for (Node node: nodes){
            for (SingleNode singleNode: node.getSingleNodes()){
                DocList docList = singleNode.getDocList();
                if (docList != null){
                    if (unitedDocList == null){
                        unitedDocList = docList;
                    }else{
                        unitedDocList = unitedDocList.union(docList);    
                    }                
                }
            }
        }
        return unitedDocList;
    }     
    
    
    
    /**
     * The weight is the plain sum of member weights, so merging always adds them together.
     */
    @Override
    public double getWeight() {
        double weight = 0;
        for (SingleNode node: nodes){
           weight += node.getWeight();
        }
        return weight;
    }
  
    
    /**
     * Reads the raw label field of each member, not getLabel, and equal labels collapse into one
     * entry.
     */
    @Override
    public Set<String> getLabelSet(){
        HashSet<String> res = new HashSet<String>();         
        for (SingleNode node: nodes){
            res.add(node.label);
        }        
        return res;
    }
    
    
    /**
     * getElementsByTagName matches "node" elements at any depth below this element. Each match's
     * position in that list is passed on as its index. Members for which SingleNode.loadFromNode
     * returns null are dropped, and with no main node the first loaded member becomes the main
     * node.
     */
    public static UnitedNode loadFromNode(Element unitedNodeElement, int index, 
                                          Map<String, DocList> docListData) throws ParseException{
        Collection<Node> nodes = new LinkedList<Node>();
        NodeList nodeList = unitedNodeElement.getElementsByTagName("node");
        for (int i = 0; i < nodeList.getLength(); ++i){
             org.w3c.dom.Node nodeNode = nodeList.item(i);
             if (nodeNode instanceof Element){
                 Element nodeElement = (Element) nodeNode;
                 SingleNode singleNode = SingleNode.loadFromNode(nodeElement, i, docListData);
                 if (singleNode != null){
                     nodes.add(singleNode);
                 }
             }                        
        }
        return new UnitedNode(null, nodes);
        
    }
    
    @Override
    public Element createXmlNode(Document document) {
        Element unitedNodeElement = document.createElement("united_node");
        for (SingleNode node: nodes){
            unitedNodeElement.appendChild(node.createXmlNode(document));
        }
        return unitedNodeElement;
    }

    /**
     * Each channel is an integer mean, so the result truncates: (255,0,0) and (0,0,255) give
     * (127,0,127). With no members the colour is black.
     */
    @Override
    public Color getColor() {
        int r = 0, g = 0, b = 0;
        for (SingleNode node: nodes){
            r += node.getColor().getRed();
            g += node.getColor().getGreen();
            b += node.getColor().getBlue();
        }
        if (nodes.size() > 0){
            r /= nodes.size();
            g /= nodes.size();
            b /= nodes.size();
        }
        return new Color(r,g,b);
    }

    @Override
    public Set<String> getNodeTypeSet() {
        HashSet<String> res = new HashSet<String>();         
        for (SingleNode node: nodes){
            res.add(node.node_type);
        }        
        return res;
    }       

    @Override
    public Set<String> getFeatTypeSet() {
        HashSet<String> res = new HashSet<String>();         
        for (SingleNode node: nodes){
            res.add(node.feat_type);
        }        
        return res;
    }

    /**
     * Fails with an IndexOutOfBoundsException when the node has no members.
     */
    @Override 
    public SingleNode getMainNode(){
        return nodes.get(0);
    }

}
