/*
 * Base for graph elements that carry a weight, an optional document stream with its date line, and
 * a display size. Two static schemes turn weights into sizes by writing the public size field and
 * reading only getWeight. rankObjectsNonlinear maps powered weights linearly onto a range.
 * rankObjectsProgression gives whole-number size levels by rank, and each level group is larger
 * than the one before it by the factor.
 */
package graphview.graph;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;

public abstract class Weighted{
    
    /**
     * Orders by ascending weight.
     */
    public final static Comparator<Weighted> WEIGHED_COMPARATOR = new Comparator<Weighted>(){
        public int compare(Weighted o1, Weighted o2){
            return Double.compare(o1.getWeight(), o2.getWeight());                                    
        }
    };     
    
    
    protected Date minDate;
    protected Date maxDate;
     
    private final DocList docList;
    private final DateLine dateLine;
    
    
    public void setDateBoundaries(Date minDate, Date maxDate){
        this.minDate = minDate;
        this.maxDate = maxDate;
    }
    
    public double size;
    
    
    public abstract double getWeight();
    
    public DocList getDocList(){
        return docList;
    }
    
    public DateLine getDateLine(){
        return dateLine;
    }
 
    /**
     * The date line is taken once, here, from the doc list; a null doc list gives a null date
     * line, which hasDateLine reports.
     */
    public Weighted(DocList docList){
        this.docList = docList;
        this.dateLine = docList == null ? null : docList.getDateLine();
    }
    
    
    /**
     * Weights 1, 4 and 9 with factor 0.5 become the values 1, 2 and 3. With min 5 and max 16 they
     * get sizes 5, 10.5 and 16. An empty collection or all-equal values give every object the size
     * max.
     */
    public static void rankObjectsNonlinear(Collection<? extends Weighted> collection, 
                                  int min, int max, double factor){
        LinkedList<Weighted> list = new LinkedList<Weighted>(collection);
        Double minValue = null, maxValue= null;
        for (Weighted o: list){
            double value = Math.pow(o.getWeight(), factor);
            if (minValue == null || value < minValue){ minValue = value; }
            if (maxValue == null || value > maxValue){ maxValue = value; }
        }
        if (minValue == null || maxValue == null || maxValue-minValue <= 0){
            for (Weighted o: list){
                o.size = max;
            }
            return;
        }
        for (Weighted o: list){
            double value = Math.pow(o.getWeight(), factor);
            o.size = (value-minValue) * (max - min)/(maxValue-minValue) + min;
        }
    } 
    
    /**
     * Objects are sorted heaviest first, and the heaviest get size max. x is the size of the first
     * group, so the groups x, x*factor and so on add up to count. With 7 distinct weights, min 1,
     * max 3 and factor 2, there are 3 steps and x is 1, which gives the sizes 3,2,2,1,1,1,1.
     */
    public static void rankObjectsProgression(Collection<? extends Weighted> collection, 
            int min, int max, double factor){
        LinkedList<Weighted> list = new LinkedList<Weighted>(collection);
        Collections.sort(list, new Comparator<Weighted>(){
            public int compare(Weighted o1, Weighted o2) {
                return Double.compare(o2.getWeight(), o1.getWeight());
            }            
        });
        int count = list.size();
        int steps = (max - min + 1);
        double x = 0;
        for (int i = 0; i < steps; ++i){
            x += Math.pow(factor, i);                 
        }
        x = count/x;
        // With no objects or an empty range, all sizes are left unchanged.
        if (steps < 1 || count < 1 || x < 0){ return; }
        
        int step = 0;
        int processedObjects = 0;        
        double threshold = x;
        Double last = null;
        for (Weighted item: list){
            if (last == null){ last = item.getWeight(); }
            // The level only drops when the weight strictly decreases, so equal weights always
            // share a size even past a group boundary.
            if (item.getWeight() < last){
                // Several levels can be skipped in one go when a long run of ties has pushed
                // processedObjects past more than one threshold.
                while (processedObjects >= threshold && step < steps){
                    ++step;
                    threshold = threshold * factor + x;
                }
                last = item.getWeight();
            }
            item.size = max - step;
            ++processedObjects;
        }
    }    

    public boolean hasDateLine(){
        return dateLine != null;        
    }

}
