package clusterer;

import java.util.LinkedList;

public class Cluster {

    public int id;
    private LinkedList<ClusterItem> items;
    private double norm;

    public ClusterItem getMain() {
        ClusterItem.sortByWeightAscend(items);
        return getItems().getLast();
    }

    public LinkedList<ClusterItem> getItems() {
        return items;
    }

    public void setItems(LinkedList<ClusterItem> items) {
        this.items = items;
    }

    public double getNorm() {
        return norm;
    }

    public void setNorm(double norm) {
        this.norm = norm;
    }

    public Cluster() {
        items = new LinkedList<ClusterItem>();
    }

    public Cluster(int id) {
        this.id = id;
        items = new LinkedList<ClusterItem>();
    }
}
