/*
 * Holds the two endpoints of one polygon edge, as getSegments returns them.
 */
package graphview.graph;

import java.awt.geom.Point2D;

public class Segment {
    public Point2D first;
    public Point2D second;
    
    public Segment(Point2D first,Point2D second) {
        this.first=first;
        this.second=second;
    }
}
