package clusterer;

public class ObjectWeightStructure {

	private final Object object;
	private double weight;

	public ObjectWeightStructure(Object object, double weight) {
		this.object = object;
		this.weight = weight;
	}

	public Object getObject() {
		return object;
	}

	public double getWeight() {
		return weight;
	}

	public void setWeight(double weight) {
		this.weight = weight;
	}
}
