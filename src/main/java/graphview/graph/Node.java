/*
 * Abstract base for graph nodes, holding layout position and velocity plus selection, focus and
 * shadow state on top of the inherited document list and weight. Selection uses a three-state
 * enum, so one node can be marked as the last selected. Focus uses two flags, where main focus
 * implies focus. Visibility follows the weight, and sortNodesByFocus orders nodes so that focused
 * ones come last. Subclasses supply labels, color, id sets, XML output and the single nodes they
 * stand for.
 */
package graphview.graph;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class Node extends Weighted {

    public final static int NOCLUSTER=-1;
    public final static int NOISECLUSTER=-2;

    public  double              x;
    public  double              y;

    private boolean                 isFocused=false;
    private boolean                 isMainFocused=false;

    private boolean isShadowed=false;
    public double shadowFactor = 1d;

    /**
     * Starts as NOCLUSTER; NOISECLUSTER is the other negative sentinel value.
     */
    public int clusterId=NOCLUSTER;

    public Integer labelFontSize;
    public Integer descriptionFontSize;

    public enum NodeSelectStatus {
        NotSelected,
        Selected,
        SelectedLast
    }
    
    private NodeSelectStatus nodeSelectStatus=NodeSelectStatus.NotSelected;

    public  boolean isFixed=false;

    public boolean isKernel=false;

    
    public boolean isStable=false;

    public double dx;
    public double dy;

    public int adjacentEdgeCount;

    public Object layoutData;
    
    public Node(DocList docList) {
        super(docList);
    }

    /**
     * Copies position, selection and fixed state only. Focus, shadow, cluster, font sizes and
     * layout data start at their defaults.
     */
    public Node(Node node) {
        super(node.getDocList());
        this.x=node.x;
        this.y=node.y;
        this.nodeSelectStatus=node.nodeSelectStatus;
        this.isFixed=node.isFixed;
    }
    
    @Override
    public abstract Node clone();
    
    public Point2D getPoint2D() {
        return new Point2D.Double(x,y);
    }
    
    public void setPoint2D(Point2D point) {
        this.x=point.getX();
        this.y=point.getY();
    }
    
    public boolean isSelected() {
        return nodeSelectStatus!=NodeSelectStatus.NotSelected;
    }

    public boolean isSelectedLast() {
        return nodeSelectStatus==NodeSelectStatus.SelectedLast;
    }

    public void setNotSelected() {
        nodeSelectStatus=NodeSelectStatus.NotSelected;
    }

    public void setSelected() {
        nodeSelectStatus=NodeSelectStatus.Selected;
    }
    
    public void setSelectedLast() {
        nodeSelectStatus=NodeSelectStatus.SelectedLast;
    }
    
    /**
     * Any selected state, including SelectedLast, toggles to NotSelected.
     */
    public void reverseSelect() {
        if (isSelected())
            setNotSelected();
        else
            setSelected();
    }
    
    public void setShadowed(boolean isShadowed) {
        this.isShadowed=isShadowed;
        this.shadowFactor=isShadowed ? 0.25 : 1d;
    }
    
    public boolean isShadowed() {
        return isShadowed;
    }
    
    public abstract Set<String> computeIdSet();

    public abstract String getSumQuery();
    
    /**
     * Returns null when either node has no document list. Otherwise it counts, per date, the
     * documents both nodes share.
     */
    public static DateLine computeDateLine(Node n1,Node n2) {
        DocList dl1=n1.getDocList();
        if (dl1==null)
            return null;
        DocList dl2=n2.getDocList();
        if (dl2==null)
            return null;
        DocList intersection=dl1.intersect(dl2);
        if (intersection==null)
            return null;
        return intersection.getDateLine();
    }

    public abstract String getDescription();

    /**
     * Returns true as soon as any given id is in the node's document list. An empty collection or
     * a null list gives false.
     */
    public boolean containsDoc(Collection<String> docs) {
        if (getDocList()==null)
            return false;
        for (String s:docs)
            if (getDocList().data.containsKey(s))
                return true;
        return false;
    }

    public void setFocused() {
        isFocused=true;
        isMainFocused=false;
    }

    /**
     * Main focus implies focus, while setFocused clears main focus but keeps focus.
     */
    public void setMainFocused() {
        isMainFocused=true;
        isFocused=true;
    }

    public void setNotFocused() {
        isMainFocused=false;
        isFocused=false;
    }

    public boolean isFocused() {
        return isFocused;
    }

    public boolean isMainFocused() {
        return isMainFocused;
    }

    /**
     * Visibility depends only on the weight being positive, not on shadow or selection.
     */
    public boolean isVisible() {
        return getWeight()>0;
    }

    public abstract String getLabel();
    public abstract String getAlternativeLabel();
    public abstract void setLabel(String label);
    public abstract Collection<SingleNode> getSingleNodes();
    public abstract Set<String> getLabelSet();

    public abstract Element createXmlNode(Document document);

    public abstract Color getColor();
    public abstract Set<String> getNodeTypeSet();
    public abstract Set<String> getFeatTypeSet();
    public abstract SingleNode getMainNode();

    // Highlighted nodes must be placed on top
    public static List<Node> sortNodesByFocus(Collection<Node> nodes) {
        LinkedList<Node> begin=new LinkedList<Node>();
        LinkedList<Node> end=new LinkedList<Node>();
        // Example: plain A, focused B, main-focused C and focused D become A, D, B, C. Plain nodes
        // keep their order, focused nodes are prepended to the tail in reverse order, and
        // main-focused nodes are appended after them.
        for (Node node:nodes)
            if (node.isMainFocused())
                end.addLast(node);
            else if (node.isFocused())
                end.addFirst(node);
            else
                begin.addLast(node);
        begin.addAll(end);
        return begin;
    }

}
