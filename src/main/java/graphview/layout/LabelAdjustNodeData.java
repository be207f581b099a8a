/*
 * Holds one node's label box size (width in X, height in Y) and its node size.
 */
package graphview.layout;

import java.awt.geom.Point2D;

public class LabelAdjustNodeData {
	Point2D labelBorders;
	double nodeSize;
	
	public LabelAdjustNodeData(Point2D labelBorders, double nodeSize) {
		this.labelBorders = labelBorders;
		this.nodeSize = nodeSize;
	}
	
	
}
