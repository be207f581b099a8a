package clusterer;

import java.util.LinkedList;

public class ClusterData {

    LinkedList<Integer> items = new LinkedList<Integer>();
    boolean enabled = true;
    double max;
    int maxPosition;
    double norm = 1.0;

    public static ClusterData[] getClusterData(Matrix matrix) {
        ClusterData[] res = new ClusterData[matrix.getSize()];
        for (int i = 0; i < matrix.getSize(); i++) {
            res[i] = new ClusterData(i);
        }
        return res;
    }

    private ClusterData(int i) {
        items.add(i);
    }
}
