/*
 * Each goAlgo call runs one iteration of a force-directed layout over the graph's visible nodes.
 * Edge springs, node repulsion (exact, or approximated through Region), a pull toward the origin
 * and weighted gravitation centers all add into each node's dx/dy. Every non-fixed node then moves
 * a fixed step along its force direction. The step shrinks by stepRatio on every call, and goAlgo
 * returns false once the total force changes by less than 1e-4 relative, so callers loop until
 * false or a cap. The feature chosen at construction adds a constraint: a polygon built from the
 * fixed nodes, directed edge bias with band shifts, or fixed nodes that float together.
 */
package graphview.layout;

import graphview.Configuration;
import graphview.graph.Edge;
import graphview.graph.Graph;
import graphview.graph.Gravitation;
import graphview.graph.Node;
import graphview.graph.Polygon;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ForceBasedLayout {
    
    public static final double DEFAULT_GRAVITATION = 5.0;
    public static final double DEFAULT_CENTRAL_GRAVITATION = 0.5;
    
    public static enum AlgorithmFeature{None, Floating, InsidePolygon, OutsidePolygon, Directed};

    public boolean useBarnesHutOptimization = true; 
    public double barnesHutTheta = 1.0; 
    public double scaling = 1.0;
    public double directLayoutXFactor = 0.7;
    public double directLayoutYFactor = 0.2;
    public double directLayoutYShift = 10;
    public String directLayoutBands;
    public double fixModifierAlpha = 1;
    public double fixModifierBeta = 2;

    double step = 40;
    double stepRatio = 0.99;
    
    
    private double energy0, energy = Double.POSITIVE_INFINITY;
    
    AlgorithmFeature feature;
    BandQueue bandQueue;
    
    double gravitation, centralGravitation;
    
    Graph graph;
    List<Point2D> polygon;
    
    long sumTime, iterations;
    
    /**
     * The polygon is built once, here, from where the fixed nodes stand at construction. bandQueue
     * exists only for Directed and stays null for every other feature.
     */
    public ForceBasedLayout(Configuration configuration, Graph graph, AlgorithmFeature feature, 
                            double centralGravitation, double gravitation){
        useBarnesHutOptimization = configuration.getBoolean("force_based_layout", 
                                                  "use_barnes_hut_optimization", useBarnesHutOptimization);  
        barnesHutTheta = configuration.getDouble("force_based_layout", 
                                       "barnes_hut_optimization_theta", barnesHutTheta);  
        scaling = configuration.getDouble("force_based_layout", 
                        "scaling", scaling);
        directLayoutXFactor = configuration.getDouble("direct_force_based_layout", 
                                            "x_axis_factor", directLayoutXFactor);            
        directLayoutYFactor = configuration.getDouble("direct_force_based_layout", 
                                            "y_axis_factor", directLayoutYFactor);
        directLayoutYShift = configuration.getDouble("direct_force_based_layout", 
                                            "y_axis_shift", directLayoutYShift);    
        fixModifierAlpha = configuration.getDouble("direct_force_based_layout", 
                                          "fix_alpha", fixModifierAlpha);
        fixModifierBeta = configuration.getDouble("direct_force_based_layout", 
                                          "fix_beta", fixModifierBeta);    
        directLayoutBands = configuration.getString("direct_force_based_layout", 
                                          "bands", directLayoutBands);        
    
        this.graph = graph;
        this.feature = feature;
        this.centralGravitation = centralGravitation;
        this.gravitation = gravitation;
        switch(feature){
            case InsidePolygon: 
                polygon = buildPolygon(graph, false);
                break;
            case OutsidePolygon:
                polygon = buildPolygon(graph, true);
                break;
            case Directed:
                bandQueue = new BandQueue(directLayoutBands);
                break;
            default:
                break;
        }        
    }
    
    /**
     * The convex hull of the fixed nodes' current positions.
     */
    public static List<Point2D> buildPolygon(Graph graph){
        List<Point2D> points = new ArrayList<Point2D>();
        for (Node node: graph.getFixedNodes()){
            points.add(new Point2D.Double(node.x, node.y));
        }        
        return Polygon.getConvexPolygon(points);
    }
    
    public static List<Point2D> buildPolygon(Graph graph, boolean moveOutside){
        return Polygon.scalePolygon(buildPolygon(graph), moveOutside ? 1.3 : 0.7);
    }    
    
    
    public boolean goAlgo() {
        long nanotime = System.nanoTime();
        List<Node> visibleNodes = graph.getVisibleNodes();
        List<Edge> visibleEdges = graph.getVisibleEdges();
        int nodeCount = visibleNodes.size();
        // Reset each iteration, because every force term below adds to these fields.
        for (Node node : visibleNodes) {
            node.dx = 0;
            node.dy = 0;
        }

        for (Edge edge : visibleEdges) {
            Node source = edge.source;
            Node target = edge.target;
            // The spring force grows with distance squared over 200: nodes 100 apart along x get
            // 50 added toward each other.
            double dx = (source.x - target.x);
            double dy = (source.y - target.y);
            double dist = Math.sqrt(dx * dx + dy * dy);
            dx *= dist / 200;
            dy *= dist / 200;

            if (source.isFixed || target.isFixed) {
                int count = (source.isFixed) ?
                        graph.getAdjacentEdges(source).size() :
                        graph.getAdjacentEdges(target).size();
                // the more edges a fixed node has, the weaker this edge's force
                final double alpha = fixModifierAlpha + count * fixModifierBeta;
                // With the default alpha and beta, a fixed node with 3 edges gives alpha 7, so the
                // force is divided by 7. An alpha of 0 is treated as 1 to avoid dividing by zero.
                double c = 1 / (alpha == 0 ? 1 : alpha);
                dx *= c;
                dy *= c;
            }

            source.dx -= dx;
            source.dy -= dy;
            target.dx += dx;
            target.dy += dy;

        }
        if (useBarnesHutOptimization) {
            // The region tree is rebuilt every iteration because nodes have moved since the last
            // one.
            Region region = new Region(graph.getVisibleNodes());
            region.buildSubRegions();
            for (Node node : graph.getVisibleNodes()) {
                region.repulsion(node, 1.0, scaling);
            }
        } else {

            // Exact pairwise repulsion with magnitude 8000*scaling/dist, so two nodes 200 apart
            // push with 40. Each ordered pair is visited, and only node1 is updated, so every pair
            // acts once on each side; coincident nodes exert nothing.
            for (Node node1 : visibleNodes) {
                for (Node node2 : visibleNodes) {
                    if (node1 != node2) {

                        double dx = (node1.x - node2.x);
                        double dy = (node1.y - node2.y);
                        double dist = Math.sqrt(dx * dx + dy * dy);
                        if (dist > 0) {
                            dx *= scaling * 0.2 * 200 * 200 / dist / dist;
                            dy *= scaling * 0.2 * 200 * 200 / dist / dist;
                            node1.dx += dx;
                            node1.dy += dy;
                        }
                    }
                }
            }

        }

        // The pull toward the origin grows linearly with distance from it.
        for (Node node : visibleNodes) {
            node.dx += -centralGravitation * node.x;
            node.dy += -centralGravitation * node.y;
        }        
        
        for (Node node: visibleNodes){
            for (Gravitation center: graph.gravitation){
                // A center with NOCLUSTER pulls every node; any other center pulls only nodes of
                // its own cluster, scaled by its mass.
                if (center.clusterId != Node.NOCLUSTER && center.clusterId != node.clusterId) {
                    continue;
                }
                double weight = center.mass;
                node.dx += -gravitation * (node.x - center.x) * weight;
                node.dy += -gravitation * (node.y - center.y) * weight;
            }
        }
        
        // Energy is the sum of force magnitudes before the directed bias and normalization. On the
        // first call energy0 is infinite, so that call never reports convergence. maxForce starts
        // at 1, so forces smaller than 1 are never scaled up.
        energy0 = energy;
        energy = 0;
        double maxForce = 1;
        for (Node node : visibleNodes) {
            double norm = Math.sqrt(node.dx * node.dx + node.dy * node.dy);
            
            energy += norm;
            if (norm > maxForce){
                maxForce = norm;
            }
        }
        
        // Every edge pushes its source toward smaller x and y and its target toward larger ones,
        // scaled by node count. This runs after the energy is measured, so it does not affect the
        // convergence test.
        if (feature == AlgorithmFeature.Directed){
            for (Edge edge: visibleEdges){
                edge.source.dy -= directLayoutYFactor * nodeCount;
                edge.target.dy += directLayoutYFactor * nodeCount;
                
                edge.source.dx -= directLayoutXFactor * nodeCount;
                edge.target.dx += directLayoutXFactor * nodeCount;
            }
            
            // The main node's node_type picks the band. All updates must finish before process,
            // and process before useForce.
            for (Node node: visibleNodes){
                bandQueue.update(node.getMainNode().node_type, node.y);    
            }
            bandQueue.process();
            
            for (Node node: visibleNodes){
                if (bandQueue.useForce(node.getMainNode().node_type, node.y)){
                    // This shift changes y directly rather than the force, so it applies even to
                    // fixed nodes and is not limited by step.
                    node.y += directLayoutYShift;
                }                
            }
        }        
        
        if (maxForce > 0){
            for (Node node : visibleNodes) {
                node.dx /= maxForce;
                node.dy /= maxForce;
            }
        }
        

        // Each free node moves exactly step units along its force direction, whatever the force's
        // size: 40 on the first call, then 39.6 and so on.
        for (Node node: visibleNodes){
            if (node.isFixed) continue;
            double norm = Math.sqrt(node.dx * node.dx + node.dy * node.dy);
            if (norm > 0){
                node.x += (node.dx * step)/norm;
                node.y += (node.dy * step)/norm;        
            }
        }
        switch (feature){
            case InsidePolygon: 
                Polygon.moveNodes(graph, polygon, false);
                break;
            case OutsidePolygon:
                Polygon.moveNodes(graph, polygon, true);
                break;
            // With at least two fixed nodes, they move radially from their centroid, outward when
            // the average radial force points outward and inward otherwise. Each moves step times
            // its distance over the largest distance, so fixed nodes at (-10,0) and (10,0) with
            // outward forces each move 40 on the first call.
            case Floating:
                Collection<Node> fixedNodes = graph.getFixedNodes(); 
                if (fixedNodes.size() >= 2){
                    double xc = 0, yc = 0;
                    for (Node node: fixedNodes){
                        xc += node.x;
                        yc += node.y;
                    }
                    xc /= fixedNodes.size();
                    yc /= fixedNodes.size();
                    double fAverage = 0;
                    double fMax = 0;                    
                    for (Node node: fixedNodes) {
                        double x0 = node.x - xc;
                        double y0 = node.y - yc;
                        final double norm = Math.sqrt(x0 * x0 + y0 * y0);
                        if (norm > fMax){
                            fMax = norm;
                        }
                        double f = norm > 0 ? (node.dx * x0 + node.dy * y0) / norm : 0;
                        fAverage += f;
                    }
                    fAverage /= fixedNodes.size();
                    if (fMax > 0){
                        for (Node node: fixedNodes) {
                            double x0 = node.x - xc;
                            double y0 = node.y - yc;
                            double dx = x0/fMax * Math.signum(fAverage);
                            double dy = y0/fMax * Math.signum(fAverage); 
                            node.x += dx * step;
                            node.y += dy * step;                            
                        }
                    }
                }   
                break;
            default:
                break;
        }
        
        // The step decays geometrically: after 100 calls it is about 40*0.366, roughly 14.6.
        step *= stepRatio;
        sumTime += System.nanoTime() - nanotime;
        ++iterations;
        // An energy going from 1000 to 1000.05 gives a relative change of 5e-5, below 1e-4, so
        // this returns false.
        return Math.abs((energy - energy0)/energy) >= 1e-4f;
    }   
    
    public long getAverageIterationTime(){
        // Average nanoseconds per call, or 0 before any call.
        return iterations > 0 ? sumTime / iterations : 0;        
    }    
}
