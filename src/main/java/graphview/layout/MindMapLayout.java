/*
 * Builds a mind-map layout in three stages: a force-based layout while nodes are colour-clustered,
 * then ranking of node sizes, then label-overlap removal. The cut variant runs the full layout and
 * then passes number to graph.cut. Sizes and number come from the mind_map_layout configuration
 * section, with the field values as fallbacks.
 */
package graphview.layout;

import graphview.Configuration;
import graphview.graph.Graph;
import graphview.graph.Weighted;

public class MindMapLayout {
	public int maxSize = 16;
	public int minSize = 5;
	public int number = 20;
	
	Configuration configuration;
	
	public MindMapLayout(Configuration configuration) {
		this.configuration = configuration;
		this.minSize = configuration.getInt("mind_map_layout", "min_size", minSize);
		this.maxSize = configuration.getInt("mind_map_layout", "max_size", maxSize);
		this.number = configuration.getInt("mind_map_layout", "number", number);
	}
	
	
	public void doMindMapLayout(Graph graph, double centralGravitation, double gravitation, LabelAdjustNodeDataProvider provider) {
		graph.doColorClustering();
		ForceBasedLayout fblayout = new ForceBasedLayout(configuration, graph, ForceBasedLayout.AlgorithmFeature.None, centralGravitation, gravitation);
		boolean stop = false;
		// goAlgo is evaluated before the stop flag, so one more step runs after an interrupt;
		// Thread.interrupted also clears the flag. The loop ends on no change, on interrupt, or
		// after 500 steps.
		for (int i=0; fblayout.goAlgo() && !stop && i < 500; i++) {
			if (Thread.interrupted())
				stop = true;
		}
		graph.cancelClustering();
		// Sizes are ranked before the label layout is built because the provider reads node.size
		// when creating layout data.
		Weighted.rankObjectsNonlinear(graph.getAllNodes(), minSize, maxSize, 1);
		LabelAdjustLayout laLayout =  new LabelAdjustLayout(configuration, graph, provider);
		// Empty body: this steps until nothing moves or 100 steps have run.
		for (int j=0; j < 100 && laLayout.goAlgo(); j++);
	}
	
	
	public void doMindMapCutLayout(Graph graph, double centralGravitation, double gravitation, LabelAdjustNodeDataProvider provider) {
		doMindMapLayout(graph, centralGravitation, gravitation, provider);
		graph.cut(number);
	}
	
	
}
