/*
 * Joins two nodes with a weight that is either stored explicitly or, when it is null, counted from
 * the date line between the inherited minDate and maxDate. The edge's document list is the
 * intersection of the endpoint lists, or one side's list when the other side has none. The copy
 * constructors carry over weight, id, label and color from an Edge or SingleEdge while attaching
 * to new endpoint nodes.
 */
package graphview.graph;

import java.awt.Color;

public class Edge extends Weighted {

    public  String                 id;
    public  String                 label;
    public  final Node             source;
    public  final Node             target;
    public  Color                  color;    

    public  Double weight; 

    public  boolean                isFocused=false;
    public  boolean                isSelected=false;
    public Integer labelFontSize;

    public Edge(String id,Node source,Node target,double weight,Color color) {
        super(computeDocList(source,target));
        this.weight=weight;
        this.id=id;
        this.source=source;
        this.target=target;
        this.color=color;
    }

    public Edge(Edge edge,Node source, Node target) {
        super(edge.getDocList());
        this.weight=edge.weight;
        this.id=edge.id;
        this.label=edge.label;
        this.source=source;
        this.target=target;
        this.color=edge.color;
    }

    public Edge(SingleEdge edge,Node source, Node target) {
        super(edge.getDocList());
        this.weight=edge.weight;
        this.id=edge.id;
        this.label=edge.label;
        this.source=source;
        this.target=target;
        this.color=edge.color;
    }

    /**
     * Compares by reference, so an equal but distinct node object yields null.
     */
    public Node getOtherNode(Node node) {
        if (node==source)
            return target;
        if (node==target)
            return source;
        return null;
    }

    public boolean isVisible() {
        // Zero or negative weight hides the edge even when both endpoints are visible.
        return target.isVisible() && source.isVisible() && getWeight()>0;
    }

    @Override
    public double getWeight() {
        if (weight!=null)
            return weight;
        if (getDateLine()!=null)
            return getDateLine().getCount(minDate,maxDate);
        return 0;
    }

    public static DocList computeDocList(Node source,Node target) {
        DocList sourceDocList=source.getDocList();
        DocList targetDocList=target.getDocList();
        DocList edgeDocList;
        if (sourceDocList==null)
            edgeDocList=targetDocList;
        else if (targetDocList==null)
            edgeDocList=sourceDocList;
        else
            edgeDocList=sourceDocList.intersect(targetDocList);
        return edgeDocList;
    }

    public void updateWeight(Double weight) {
        if (weight==null)
            return;
        // A null stored weight is replaced rather than summed. Once set, weights accumulate, and a
        // null argument changes nothing.
        if (this.weight==null)
            this.weight=weight;
        else
            this.weight+=weight;
    }
}
