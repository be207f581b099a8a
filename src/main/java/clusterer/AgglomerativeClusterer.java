package clusterer;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;

public class AgglomerativeClusterer {

    private static VectorData computeNgramVector(TextData data) {
        /*
         * Строю обычный нграммный вектор
         * В нём название объекта - n-грамма.
         * В конце нужно провести нормализацию
         *
         */
        VectorData res = new VectorData(data);
        return res;
    }

    private static Collection<VectorData> computeVectors(Collection<TextData> data) {
        Collection<VectorData> res = new LinkedList<VectorData>();
        for (TextData textData : data) {
            res.add(AgglomerativeClusterer.computeNgramVector(textData));
        }
        return res;
    }

    private static Collection<VectorData> reverseVectors(Collection<VectorData> data) {
        HashMap<Object, VectorData> map = new HashMap<Object, VectorData>();
        for (VectorData vector : data) {
            for (ObjectWeightStructure elem : vector.getVector()) {
                VectorData v = map.get(elem.getObject());
                if (v == null) {
                    v = new VectorData(elem.getObject());
                    map.put(elem.getObject(), v);
                }
                v.getVector().add(new ObjectWeightStructure(vector.getObject(), elem.getWeight()));
            }
        }
        return map.values();
    }

    private static Collection<Cluster> computeClusters(Matrix matrix, double threshold) {
        int size = matrix.getSize();
        ClusterData[] clusterData = ClusterData.getClusterData(matrix);
        Matrix initialMatrix = new Matrix(matrix);
        for (int i = 0; i < size; i++) {
            clusterData[i].maxPosition = -1;
            for (int j = 0; j < size; j++) {
                if (i != j) {
                    if (clusterData[i].maxPosition == -1
                            || clusterData[i].max < matrix.values[i][j]) {
                        clusterData[i].maxPosition = j;
                        clusterData[i].max = matrix.values[i][j];
                    }
                }
            }
            if (clusterData[i].max < threshold) {
                clusterData[i].maxPosition = -1;
            }
        }
        while (true) {
            int maxPosition = -1;
            double max = 0.0;
            for (int i = 0; i < size; i++) {
                if (clusterData[i].enabled && clusterData[i].maxPosition != -1 && (maxPosition == -1 || clusterData[i].max > max)) {
                    maxPosition = i;
                    max = clusterData[i].max;
                }
            }
            if (maxPosition == -1) {
                LinkedList<Cluster> res = new LinkedList<Cluster>();
                for (ClusterData cd : clusterData) {
                    if (cd.enabled) {
                        Cluster cluster = new Cluster();

                        for (Integer i : cd.items) {
                            double w = 0.0;
                            for (Integer j : cd.items) {
                                w += initialMatrix.values[i][j];
                            }
                            cluster.getItems().add(new ClusterItem(matrix.encode.get(i), w / cd.norm / cd.items.size()));
                        }
                        res.add(cluster);
                    }
                }
                return res;
            } else {
                int c1 = maxPosition;
                int c2 = clusterData[c1].maxPosition;
                clusterData[c2].enabled = false;
                double newNorm = Math.sqrt(Math.pow(clusterData[c1].norm, 2) + Math.pow(clusterData[c2].norm, 2) + 2 * matrix.values[c1][c2]) / 2;

                for (int i = 0; i < size; i++) {
                    if (i != c1 && clusterData[i].enabled) {
                        matrix.values[i][c1] = matrix.values[c1][i] = (clusterData[c1].norm * matrix.values[i][c1] + clusterData[c2].norm * matrix.values[i][c2]) / 2 / newNorm;
                    }
                }
                clusterData[c1].norm = newNorm;
                clusterData[c1].items.addAll(clusterData[c2].items);
                clusterData[c2].items.clear();

                for (int i = 0; i < size; i++) {
                    if (clusterData[i].enabled && clusterData[i].maxPosition != -1) {
                        if (i != c1 && (clusterData[i].maxPosition != c1 && clusterData[i].maxPosition != c2
                                || clusterData[i].max < matrix.values[i][c1])) {
                            if (matrix.values[i][c1] > clusterData[i].max) {
                                clusterData[i].max = matrix.values[i][c1];
                                clusterData[i].maxPosition = c1;
                            }
                        } else {
                            // The best neighbour may have been merged away, so search again.
                            clusterData[i].maxPosition = -1;
                            for (int j = 0; j < size; j++) {
                                if (i != j && clusterData[j].enabled) {
                                    if (clusterData[i].maxPosition == -1
                                            || clusterData[i].max < matrix.values[i][j]) {
                                        clusterData[i].maxPosition = j;
                                        clusterData[i].max = matrix.values[i][j];
                                    }
                                }
                            }
                            if (clusterData[i].max < threshold) {
                                clusterData[i].maxPosition = -1;
                            }
                        }
                    }
                }
            }
        }
    }

    public static Collection<Cluster> doNgramAgglomerativeClustering(Collection<TextData> data, double clustererThreshold, MatrixFilterer matrixFilterer) {
        Collection<VectorData> vectorData = AgglomerativeClusterer.computeVectors(data);
        for (VectorData vector : vectorData) {
            vector.normalize();
        }
        Collection<VectorData> reverseVectorData = AgglomerativeClusterer.reverseVectors(vectorData);
        Matrix matrix = new Matrix(vectorData, reverseVectorData);

        matrix.filter(matrixFilterer);

        return AgglomerativeClusterer.computeClusters(matrix, clustererThreshold);
    }
}
