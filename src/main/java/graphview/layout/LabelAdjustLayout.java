/*
 * Nudges visible nodes apart so that their circles and their rectangular label boxes stop
 * overlapping, one small step per goAlgo call. The constructor fills each node's layoutData from
 * the provider, and goAlgo casts it back to LabelAdjustNodeData, so the constructor must run
 * before goAlgo. Each step zeroes dx and dy, sums the pushes from every other visible node, and
 * only then moves the non-fixed nodes, so every push in a step is measured from the same
 * positions.
 */
package graphview.layout;

import graphview.Configuration;
import graphview.graph.Graph;
import graphview.graph.Node;

import java.util.List;

/*
 * label borders intersect no label borders,
 * nodes don't intersect nodes
 */
public class LabelAdjustLayout {
	Graph 	  graph;
	LabelAdjustNodeDataProvider dataProvider;
	
	public double speed = 1.0;
	
	
	public LabelAdjustLayout(Configuration configuration, Graph graph, LabelAdjustNodeDataProvider dataProvider) {
		// The current value 1.0 is passed as the fallback for the label_adjust_layout speed
		// setting.
		this.speed = configuration.getDouble("label_adjust_layout", "speed", speed);
		this.graph = graph;
		this.dataProvider = dataProvider;
		// This runs for all nodes, hidden ones included, and replaces whatever layoutData they
		// held before.
		for(Node node: graph.getAllNodes())
			node.layoutData = dataProvider.get(node, graph);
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
				LabelAdjustNodeData nd1 = (LabelAdjustNodeData)node1.layoutData;
				double n1w = nd1.labelBorders.getX();
				double n1h = nd1.labelBorders.getY();
				// The label box is centred on the node, with labelBorders holding its width in X
				// and its height in Y.
				double n1xmin = node1.x-n1w*0.5;
				double n1xmax = node1.x+n1w*0.5;
				double n1ymin = node1.y-n1h*0.5;
				double n1ymax = node1.y+n1h*0.5;

				for(Node node2: visibleNodes) {
					if (node2 != node1) {
						LabelAdjustNodeData nd2 = (LabelAdjustNodeData)node2.layoutData;
						
						// nodes don't intersect
						double xDist = node1.x - node2.x;
						double yDist = node1.y - node2.y;
						dist = Math.sqrt(Math.pow(xDist, 2) + Math.pow(yDist, 2));
						// Centres closer than the mean of the two sizes overlap, and node1 is
						// pushed away from node2 by nd2.nodeSize/dist. For example, nodeSize 10 at
						// dist 2 gives a push of 5 along the unit vector.
						if (dist < (nd1.nodeSize + nd2.nodeSize)/2) {
							if (dist > 0) {
								double f = 1.0 * nd2.nodeSize / dist;
								node1.dx += f * xDist / dist;
								node1.dy += f * yDist / dist;
							} else {
								// With coincident centres there is no direction and dist is zero,
								// so a random jitter of up to ±0.05·size per axis is used instead
								// of dividing.
								node1.dx += 0.1 * nd2.nodeSize * (Math.random() - 0.5);
								node1.dy += 0.1 * nd2.nodeSize * (Math.random() - 0.5);
							}
						}

						// label border intersections
						double n2w = nd2.labelBorders.getX();
						double n2h = nd2.labelBorders.getY();
						double n2xmin = node2.x-n2w*0.5;
						double n2xmax = node2.x+n2w*0.5;
						double n2ymin = node2.y-n2h*0.5;
						double n2ymax = node2.y+n2h*0.5;

						double upDifferentialX = n2xmax - n1xmin;
						double downDifferentialX = n1xmax - n2xmin;
						double upDifferentialY = n2ymax - n1ymin;
						double downDifferentialY = n1ymax - n2ymin;
						
						// The two boxes overlap only when all four differences are positive.
						if (
							upDifferentialX > 0 &&
							downDifferentialX > 0 &&
							upDifferentialY > 0 &&
							downDifferentialY > 0
						) {
							double differentialX = Math.min(upDifferentialX, downDifferentialX);
							double differentialY = Math.min(upDifferentialY, downDifferentialY);
							// The axis with the smaller overlap gets the larger share:
							// differentialX 2 and differentialY 8 give xSpeed 0.8 and ySpeed 0.2,
							// so node1 slides mostly sideways.
							double xSpeed = differentialY / (differentialX + differentialY);
							double ySpeed = differentialX / (differentialX + differentialY);
							double averageSize = (n2w + n2h)/2;
							// up minus down equals 2·(node2.x − node1.x), so this branch means
							// node2 lies to the right and node1 moves left; the random factor is
							// 0.8 to 1.2.
							if (upDifferentialX > downDifferentialX)
								node1.dx += -0.04* averageSize * xSpeed * (0.8 + 0.4 * Math.random());
							else
								node1.dx += 0.04*averageSize * xSpeed * (0.8 + 0.4 * Math.random());
							if (upDifferentialY > downDifferentialY)
								node1.dy += -0.04*averageSize * ySpeed * (0.8 + 0.4 * Math.random());
							else
								node1.dy += 0.04*averageSize * ySpeed * (0.8 + 0.4 * Math.random());
						}
					}
				}
			}

			// second, apply deltas
			for(Node node: visibleNodes) {
				// graphChanged turns true only when a non-fixed node moves, which lets callers
				// stop looping once a step returns false.
				if (!node.isFixed) {
					if (node.dx != 0) {
						node.x += node.dx * speed;
						graphChanged = true;
					}
					if (node.dy != 0) {
						node.y += node.dy * speed;
						graphChanged = true;
					}
				}
			}
		
		return graphChanged;
	}

}
