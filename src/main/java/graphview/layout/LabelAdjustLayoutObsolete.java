/*
 * Runs the same overlap-removal step as LabelAdjustLayout, but measures everything in screen
 * pixels through the controller's panel. Label sizes and node sizes are captured once in the
 * constructor, and goAlgo never recomputes them. Each step, node centres are converted with
 * getScreenPoint, and label pushes are divided by the panel scale to turn them back into graph
 * units. speed is static, so it is shared by every instance.
 */
package graphview.layout;

import graphview.GraphController;
import graphview.graph.Graph;
import graphview.graph.Node;

import java.awt.Point;
import java.awt.geom.Point2D;
import java.util.List;

public class LabelAdjustLayoutObsolete {
	private GraphController graphController;
	Graph 	  graph;
	
	public static double speed = 1.0;
	
	
	public LabelAdjustLayoutObsolete(GraphController graphController) {
		this.graphController = graphController;
		graph = graphController.getGraph();
		 
		for(Node node: graph.getAllNodes())
			node.layoutData = new LabelAdjustNodeData(graphController.graphPanel.getNodeLabelBorders(node), graphController.graphPanel.getActualNodeSize(node));
	}


	public boolean goAlgo() {
		boolean graphChanged = false;
		
		List<Node> visibleNodes = graph.getVisibleNodes();
			double dist = 0;
			
			// first, compute deltas
			for(Node node: visibleNodes) {
				node.dx = 0;
				node.dy = 0;
			}
		
			for(Node node1: visibleNodes) {
				// getScreenPoint returns a java.awt.Point with int fields, so centres are rounded
				// to whole pixels before any distance or overlap is measured.
				Point node1Center = graphController.graphPanel.getScreenPoint(node1.x, node1.y);
				Point2D node1LabelBorders = ((LabelAdjustNodeData)node1.layoutData).labelBorders;
				double n1size = ((LabelAdjustNodeData)node1.layoutData).nodeSize;
				double n1w = node1LabelBorders.getX();
				double n1h = node1LabelBorders.getY();
				double n1xmin = node1Center.x-n1w*0.5;
				double n1xmax = node1Center.x+n1w*0.5;
				double n1ymin = node1Center.y-n1h*0.5;
				double n1ymax = node1Center.y+n1h*0.5;

				for(Node node2: visibleNodes) {
					if (node2 != node1) {
						Point node2Center = graphController.graphPanel.getScreenPoint(node2.x, node2.y);
						Point2D node2LabelBorders = ((LabelAdjustNodeData)node2.layoutData).labelBorders;
						double n2size = ((LabelAdjustNodeData)node2.layoutData).nodeSize;
						
						// nodes don't intersect
						double xDist = node1Center.x - node2Center.x;
						double yDist = node1Center.y - node2Center.y;
						dist = Math.sqrt(Math.pow(xDist, 2) + Math.pow(yDist, 2));
						// Both sizes come from the panel, so this overlap test and the push below
						// are in pixels; unlike the label pushes, these node pushes are added
						// without dividing by the scale.
						if (dist < (n1size + n2size)/2) {
							if (dist > 0) {
								double f = 1.0 * n2size / dist;
								node1.dx += f * xDist / dist;
								node1.dy += f * yDist / dist;
							} else {
								node1.dx += 0.1 * n2size * (Math.random() - 0.5);
								node1.dy += 0.1 * n2size * (Math.random() - 0.5);
							}
						}

						// label border intersections
						double n2w = node2LabelBorders.getX();
						double n2h = node2LabelBorders.getY();
						double n2xmin = node2Center.x-n2w*0.5;
						double n2xmax = node2Center.x+n2w*0.5;
						double n2ymin = node2Center.y-n2h*0.5;
						double n2ymax = node2Center.y+n2h*0.5;

						// up minus down equals twice the pixel gap from node1 to node2 on that
						// axis, which picks the push direction below.
						double upDifferentialX = n2xmax - n1xmin;
						double downDifferentialX = n1xmax - n2xmin;
						double upDifferentialY = n2ymax - n1ymin;
						double downDifferentialY = n1ymax - n2ymin;
						
						if (
							upDifferentialX > 0 &&
							downDifferentialX > 0 &&
							upDifferentialY > 0 &&
							downDifferentialY > 0
						) {
							double differentialX = Math.min(upDifferentialX, downDifferentialX);
							double differentialY = Math.min(upDifferentialY, downDifferentialY);
							double xSpeed = differentialY / (differentialX + differentialY);
							double ySpeed = differentialX / (differentialX + differentialY);
							double averageSize = (n2w + n2h)/2;
							if (upDifferentialX > downDifferentialX)
								node1.dx += -0.04* averageSize * xSpeed * (0.8 + 0.4 * Math.random()) / graphController.graphPanel.getScale();
							else
								node1.dx += 0.04*averageSize * xSpeed * (0.8 + 0.4 * Math.random()) / graphController.graphPanel.getScale();
							if (upDifferentialY > downDifferentialY)
								node1.dy += -0.04*averageSize * ySpeed * (0.8 + 0.4 * Math.random()) / graphController.graphPanel.getScale();
							else
								node1.dy += 0.04*averageSize * ySpeed * (0.8 + 0.4 * Math.random()) / graphController.graphPanel.getScale();
						}
					}
				}
			}

			// second, apply deltas
			for(Node node: visibleNodes) {
				// Fixed nodes keep their computed deltas but are not moved.
				if (node.isFixed) {
					continue;
				}
				if (node.dx != 0) {
					node.x += node.dx * speed;
					graphChanged = true;
				}
				if (node.dy != 0) {
					node.y += node.dy * speed;
					graphChanged = true;
				}
			}
		
		return graphChanged;
	}

}
