/*
 * Edge between two SingleNode objects with its own label, weight and color. As in Edge, a null
 * weight falls back to the date-line count between minDate and maxDate, and the document list
 * comes from the endpoints.
 */
package graphview.graph;

import java.awt.Color;

public class SingleEdge extends Weighted {
    
    public  String                 id;
    public  String                 label;
    public  SingleNode             source;
    public  SingleNode             target;
    public  Color                  color;    

    public  Double weight;
    
    public SingleEdge(String id,SingleNode source,SingleNode target,String label,double weight,Color color) {
        super(Edge.computeDocList(source,target));
        this.label=label;
        this.weight=weight;
        this.id=id;
        this.source=source;
        this.target=target;
        // Rebuilding the color from RGB gives an opaque copy, dropping any alpha.
        this.color=new Color(color.getRed(),color.getGreen(),color.getBlue());
    }

    @Override
    public double getWeight() {
        if (weight!=null)
            return weight;
        if (getDateLine()!=null)
            return getDateLine().getCount(minDate,maxDate);
        return 0.0;
    }

    void setLabel(String label) {
        this.label=label;
    }
    
}
