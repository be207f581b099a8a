package propagation;

public class PropagationNodeAndWeight {

	public PropagationNode node;
	public double weight = 1.0;

	public PropagationNodeAndWeight(PropagationNode node) {
		this.node = node;
	}
}
