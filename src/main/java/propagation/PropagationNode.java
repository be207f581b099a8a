package propagation;

import java.util.ArrayList;
import java.util.List;

public class PropagationNode {

	public Object object;
	public int category = -1;
	public List<PropagationNodeAndWeight> adjustedNodes = new ArrayList<>();
	final int categories;

	public PropagationNode(Object object, int categories) {
		this.object = object;
		this.categories = categories;
	}

	public boolean isCategorized() {
		return category >= 0;
	}

	public int getCategory() {
		return category;
	}
}
