package graphview.layout;

import graphview.graph.Node;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * One node of a quadtree over node positions. repulsion treats a far region as a single mass at
 * its centre instead of visiting every node.
 */
public class Region {
    /**
     * region mass
     */
    public double mass;
    /**
     * coordinates of region center
     */
    public double massCenterX, massCenterY;
    /**
     * max distance of region nodes from the mass center
     */
    double size;
    private final List<Node> nodes;
    /**
     * child regions
     */
    List<Region> subRegions = new ArrayList<>();

    /**
     * The node list is a copy of the collection. Mass counts nodes at weight 1 each. An empty
     * collection leaves mass, centre and size at 0.
     */
    public Region(Collection<Node> nodeCollection) {
        this.nodes = new ArrayList<>(nodeCollection);
        if (!nodeCollection.isEmpty()) {
            // compute mass, center position
            for (Node n : nodeCollection) {
                mass += 1;
                massCenterX += n.x;
                massCenterY += n.y;
            }
            massCenterX /= nodeCollection.size();
            massCenterY /= nodeCollection.size();
            // compute size
            for (Node n : nodeCollection) {
                double distance = Math.sqrt((n.x - massCenterX) * (n.x - massCenterX) + (n.y - massCenterY) * (n.y - massCenterY));
                if (distance > size) {
                    size = distance;
                }
            }
        }
    }

    /**
     * split nodes in current region (if need)
     */
    public void buildSubRegions() {
        // Splitting happens only if no quadrant holds every node. Otherwise, for example when all
        // nodes share one point, recursion would never end, so such a region stays a leaf.
        List<Node> leftTop = new ArrayList<>(), rightTop = new ArrayList<>(), leftBottom = new ArrayList<>(), rightBottom =
                new ArrayList<>();
        for (Node n : nodes) {
            // The comparisons are strict, so a node exactly on a centre line goes to a right or
            // Top list.
            if (n.x < massCenterX) {
                if (n.y < massCenterY) {
                    leftBottom.add(n);
                } else {
                    leftTop.add(n);
                }
            } else {
                if (n.y < massCenterY) {
                    rightBottom.add(n);
                } else {
                    rightTop.add(n);
                }
            }
        }
        // not need to split if all regions have same nodes set (count) as this
        if (leftTop.size() < nodes.size() &&
                leftBottom.size() < nodes.size() &&
                rightTop.size() < nodes.size() &&
                rightBottom.size() < nodes.size()) {
            // build new regions and compute its sizes
            if (!leftTop.isEmpty()) {
                subRegions.add(new Region(leftTop));
            }
            if (!leftBottom.isEmpty()) {
                subRegions.add(new Region(leftBottom));
            }
            if (!rightTop.isEmpty()) {
                subRegions.add(new Region(rightTop));
            }
            if (!rightBottom.isEmpty()) {
                subRegions.add(new Region(rightBottom));
            }
            // go down-level
            for (Region region : subRegions) {
                region.buildSubRegions();
            }
        }
    }

    /**
     * Change the node-displacement relative to the region's center of mass.
     */
    void repulsion(Node n, double theta, double scalingRatio) {
        // A leaf, or a region where distance·theta > size, acts as one mass. A larger theta
        // accepts closer regions.
        double xDist = n.x - massCenterX;
        double yDist = n.y - massCenterY;
        double distance = Math.sqrt(xDist * xDist + yDist * yDist);
        // if current region is a leaf or far enough - just compute repulsion force
        if (subRegions.isEmpty() || (distance * theta > size)) {
            // A node exactly at the centre would divide by zero, so it gets no push from this
            // region.
            if (distance > 0) {
                // Rescales the offset from length d to mass·8000/d (0.2·200·200 = 8000), pushing
                // the node away from the centre. For example, mass 2 at d = 100 adds
                // 160·scalingRatio.
                xDist *= mass * 0.2 * 200 * 200 / distance / distance;
                yDist *= mass * 0.2 * 200 * 200 / distance / distance;
                n.dx += xDist * scalingRatio;
                n.dy += yDist * scalingRatio;
            }
        } else { // not is a leaf - delegate computes to child-regions
            for (Region region : subRegions) {
                region.repulsion(n, theta, scalingRatio);
            }
        }
    }

    /* Получить число регионов, посещаемых при расчёте отталкивания для node */
    int computeRecursionCost(Node n, double theta) {
        // Uses the same descent test as repulsion, so the two must change together.
        double xDist = n.x - massCenterX;
        double yDist = n.y - massCenterY;
        double distance = Math.sqrt(xDist * xDist + yDist * yDist);
        int res = 1;
        if (!subRegions.isEmpty() && !(distance * theta > size)) {
            for (Region region : subRegions) {
                res += region.computeRecursionCost(n, theta);
            }
        }
        return res;
    }

    /* Получить число составляющих подрегионов */
    int getSize() {
        int res = 1;
        for (Region region : subRegions) {
            res += region.getSize();
        }
        return res;
    }

    /* Получить глубину дерева подрегионов */
    int getDepth() {
        // A leaf has depth 1.
        int depth = 0;
        for (Region r : subRegions) {
            int d = r.getDepth();
            if (d > depth) {
                depth = d;
            }
        }
        return depth + 1;
    }
}
