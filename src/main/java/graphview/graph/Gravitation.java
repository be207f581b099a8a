package graphview.graph;

public class Gravitation {

	public double x;
	public double y;
	public int clusterId;
	public double mass = 1.0;

	public Gravitation(double x, double y, int clusterId) {
		this.x = x;
		this.y = y;
		this.clusterId = clusterId;
	}
}
