package propagation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Propagation {

	// Categorizes the nodes pass by pass until a pass changes nothing. In a pass an uncategorized node
	// takes the category holding the largest share of its adjusted nodes' weight, when that share
	// reaches the threshold; the categories found in a pass are applied at its end.
	public static List<PropagationNode> process(List<PropagationNode> nodes, double threshold, boolean useJaccardMeasure) {
		for (PropagationNode node : nodes) {
			for (PropagationNodeAndWeight adjusted : node.adjustedNodes) {
				adjusted.weight = useJaccardMeasure ? jaccard(node, adjusted.node) : 1.0;
			}
		}
		List<PropagationNode> res = new ArrayList<>();
		int[] found = new int[nodes.size()];
		boolean changed;
		do {
			for (int i = 0; i < found.length; i++) {
				found[i] = nodes.get(i).isCategorized() ? -1 : chooseCategory(nodes.get(i), threshold);
			}
			changed = false;
			for (int i = 0; i < found.length; i++) {
				if (found[i] >= 0) {
					nodes.get(i).category = found[i];
					res.add(nodes.get(i));
					changed = true;
				}
			}
		} while (changed);
		return res;
	}

	// the category with the largest share of the weight, or -1 when that share is below the threshold
	private static int chooseCategory(PropagationNode node, double threshold) {
		double[] weights = new double[node.categories];
		double total = 0;
		for (PropagationNodeAndWeight adjusted : node.adjustedNodes) {
			total += adjusted.weight;
			if (adjusted.node.isCategorized()) {
				weights[adjusted.node.category] += adjusted.weight;
			}
		}
		int best = 0;
		for (int i = 1; i < weights.length; i++) {
			if (weights[i] > weights[best]) {
				best = i;
			}
		}
		return weights[best] / total >= threshold ? best : -1;
	}

	private static double jaccard(PropagationNode node1, PropagationNode node2) {
		Set<PropagationNode> union = adjustedSet(node1);
		Set<PropagationNode> intersection = adjustedSet(node1);
		Set<PropagationNode> set2 = adjustedSet(node2);
		union.addAll(set2);
		intersection.retainAll(set2);
		return (double) intersection.size() / union.size();
	}

	private static Set<PropagationNode> adjustedSet(PropagationNode node) {
		Set<PropagationNode> res = new HashSet<>();
		for (PropagationNodeAndWeight adjusted : node.adjustedNodes) {
			res.add(adjusted.node);
		}
		return res;
	}
}
