package clusterer;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ClusterItem {

    public static final double DEFAULT_WEIGHT = 1.0;

    private Object object;
    private double weight;

    ClusterItem(Object object, double weight) {
        this.object = object;
        this.weight = weight;
    }

    ClusterItem(Object object) {
        this.object = object;
        this.weight = DEFAULT_WEIGHT;
    }

    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public static void sortByWeightAscend(List<ClusterItem> items) {
        Collections.sort(items, new Comparator() {

            public int compare(Object o1, Object o2) {
                ClusterItem i1 = (ClusterItem) o1;
                ClusterItem i2 = (ClusterItem) o2;
                return Double.compare(i1.weight, i2.weight);
            }
        });
    }

    public static void sortByWeightDescent(List<ClusterItem> items) {
        Collections.sort(items, new Comparator() {

            public int compare(Object o1, Object o2) {
                ClusterItem i1 = (ClusterItem) o1;
                ClusterItem i2 = (ClusterItem) o2;
                return -Double.compare(i1.weight, i2.weight);
            }
        });
    }
}
