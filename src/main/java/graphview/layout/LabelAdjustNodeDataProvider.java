/*
 * Supplies the label box and node size used for label adjustment. DEFAULT_PROVIDER is an
 * implicitly static shared instance that caches the graph's coordinate extent, recomputing it only
 * when a different Graph object is passed in. Sizes are scaled by the larger extent divided by
 * 1000: an extent of 5000 by 2000 gives scale 5, so a 40×12 label becomes 200×60. The offscreen
 * 100×100 image only supplies a Graphics2D and font for measuring.
 */
package graphview.layout;

import graphview.GraphPanel;
import graphview.graph.Graph;
import graphview.graph.Node;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

public interface LabelAdjustNodeDataProvider {
	public LabelAdjustNodeDataProvider DEFAULT_PROVIDER = new LabelAdjustNodeDataProvider() {
		Graph graph;
		double realWidth, realHeight;
		BufferedImage image = new BufferedImage(100, 100, BufferedImage.TYPE_INT_ARGB);
		Graphics2D graphics = (Graphics2D)image.getGraphics();
		Font font = graphics.getFont();
		
		@Override
		public LabelAdjustNodeData get(Node node, Graph graph) {
			// The cache is keyed by object identity, so nodes moved within the same graph do not
			// refresh the extent.
			if (this.graph != graph) {
				this.graph = graph;
				Double minX = null, maxX = null, minY = null, maxY = null;
				for (Node n1: graph.getAllNodes()) {
					if (minX == null || n1.x < minX) minX = n1.x;
					if (maxX == null || n1.x > maxX) maxX = n1.x;
					if (minY == null || n1.y < minY) minY = n1.y;
					if (maxY == null || n1.y > maxY) maxY = n1.y;
				}
				// With no nodes the bounds stay null, realWidth and realHeight keep their earlier
				// values (0 at first), and scale becomes 0.
				if (minX != null && maxX != null) realWidth = maxX - minX;
				if (minY != null && maxY != null) realHeight = maxY - minY;
			}
			// label borders and node size are scaled to the graph's extent
			double scale = Math.max(realWidth, realHeight)/1000;
			Point2D borders = GraphPanel.getNodeLabelBorders(node, graphics, font);
			return new LabelAdjustNodeData(new Point2D.Double(borders.getX()*scale, borders.getY()*scale), node.size*scale);
		}
	};
	
	public LabelAdjustNodeData get(Node node, Graph graph);
	
}
