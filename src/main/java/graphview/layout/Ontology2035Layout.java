/*
 * Lays out a two-part concept-map graph. Nodes of the types "Ontology2035", "Факт", "RealFact" and
 * "AddNode" are taken from graph2 into graph1. Labelled anchor nodes, and the chains of related
 * nodes reachable from them, are then pinned at computed positions, and a force-based pass
 * arranges the rest. Every public layout method follows the same order: run the no-move
 * concept-map layout (cut or uncut variant), read graph1's radius, move the typed nodes, place the
 * anchors, then iterate ForceBasedLayout. The corner helpers work in tiers: an anchor's adjacent
 * "Факт" nodes, then their "RealFact" neighbours, then those nodes' "AddNode" neighbours. Each
 * tier is spread along its own segment and pinned.
 */
package graphview.layout;

import graphview.Configuration;
import graphview.MultipleGraphModel;
import graphview.graph.Graph;
import graphview.graph.Node;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Uses the configuration field it inherits to build each ForceBasedLayout, and, in
 * doOntology2035LayoutC, to read anchor angles.
 */
public class Ontology2035Layout extends ConceptMapLayout {

    public Ontology2035Layout(Configuration configuration) {
        super(configuration);
    }

    /**
     * Unlike the other variants, this pins every visible graph1 node left by the base layout. It
     * places only the four anchors, without their tiers, runs exactly 100 force iterations
     * whatever goAlgo returns, and never unfixes, so pinned nodes stay pinned after it returns.
     */
    public void doOntology2035Layout(
            MultipleGraphModel model,
            double centralGravitation,
            double gravitation,
            LabelAdjustNodeDataProvider provider,
            boolean cut) {
        // cut chooses between the two base layouts; both receive the same gravitation values and
        // label provider.
        if (cut) {
            doNoMoveConceptMapCutLayout(model, centralGravitation, gravitation, provider);
        } else {
            doNoMoveConceptMapLayout(model, centralGravitation, gravitation, provider);
        }
        // The radius is read after the base layout but before the typed nodes join graph1, so all
        // anchor distances scale with graph1 as the base layout left it.
        double rad = model.graph1.getRadius();
        for (Node n : model.graph1.getVisibleNodes()) {
            n.isFixed = true;
        }
        // The list gathers the four node types in a fixed order: "Ontology2035", then "Факт",
        // "RealFact" and "AddNode"; all of them are passed to Graph.moveNodes together.
        List<Node> nodes = model.graph2.getNodesByType("Ontology2035");
        nodes.addAll(model.graph2.getNodesByType("Факт"));
        nodes.addAll(model.graph2.getNodesByType("RealFact"));
        nodes.addAll(model.graph2.getNodesByType("AddNode"));
        Graph.moveNodes(nodes, model.graph2, model.graph1, model.mainGraph);
        // Anchors go at 1.1 times the radius on both axes, for example rad = 100 puts "НАВЫКИ" at
        // (-110, -110) and "ЗНАНИЯ" at (110, 110); each label gets its own sign pair.
        double multiplier = 1.1;
        Node tabNode = model.graph1.getNodeByLabelEx("НАВЫКИ");
        // A label absent from graph1 is skipped; the remaining anchors are still placed.
        if (tabNode != null) {
            tabNode.x = -multiplier * rad;
            tabNode.y = -multiplier * rad;
            tabNode.isFixed = true;
        }
        tabNode = model.graph1.getNodeByLabelEx("ИНСТРУМЕНТЫ");
        if (tabNode != null) {
            tabNode.x = multiplier * rad;
            tabNode.y = -multiplier * rad;
            tabNode.isFixed = true;
        }
        tabNode = model.graph1.getNodeByLabelEx("ЗНАНИЯ");
        if (tabNode != null) {
            tabNode.x = multiplier * rad;
            tabNode.y = multiplier * rad;
            tabNode.isFixed = true;
        }
        tabNode = model.graph1.getNodeByLabelEx("ПОЗИЦИИ");
        if (tabNode != null) {
            tabNode.x = -multiplier * rad;
            tabNode.y = multiplier * rad;
            tabNode.isFixed = true;
        }
        // Nodes marked isFixed above are meant to hold their positions while the unpinned nodes
        // move around them.
        ForceBasedLayout fbLayout = new ForceBasedLayout(configuration, model.graph1, ForceBasedLayout.AlgorithmFeature.None, centralGravitation, gravitation);
        // goAlgo's return value is ignored here, so all 100 iterations always run.
        for (int i = 0; i < 100; i++) {
            fbLayout.goAlgo();
        }

    }

    /**
     * Base-layout nodes are not pinned in this variant; only the four anchors and their tiers
     * placed by cornerLayoutA are fixed for the force pass, and unfixAll is called afterwards.
     */
    public void doOntology2035LayoutA(
            MultipleGraphModel model,
            double centralGravitation,
            double gravitation,
            LabelAdjustNodeDataProvider provider,
            boolean cut) {
        if (cut) {
            doNoMoveConceptMapCutLayout(model, centralGravitation, gravitation, provider);
        } else {
            doNoMoveConceptMapLayout(model, centralGravitation, gravitation, provider);
        }
        double rad = model.graph1.getRadius();
        List<Node> nodes = model.graph2.getNodesByType("Ontology2035");
        nodes.addAll(model.graph2.getNodesByType("Факт"));
        nodes.addAll(model.graph2.getNodesByType("RealFact"));
        nodes.addAll(model.graph2.getNodesByType("AddNode"));
        Graph.moveNodes(nodes, model.graph2, model.graph1, model.mainGraph);
        // Passing 2 * rad puts anchors at twice the radius, for example rad = 100 puts "НАВЫКИ" at
        // (-200, -200) with its "Факт" tier running from (-200, -100) to (-100, -200).
        cornerLayoutA(model.graph1, "НАВЫКИ", 2 * rad, -1, -1);
        cornerLayoutA(model.graph1, "ИНСТРУМЕНТЫ", 2 * rad, 1, -1);
        cornerLayoutA(model.graph1, "ЗНАНИЯ", 2 * rad, 1, 1);
        cornerLayoutA(model.graph1, "ПОЗИЦИИ", 2 * rad, -1, 1);
        ForceBasedLayout fbLayout = new ForceBasedLayout(configuration, model.graph1, ForceBasedLayout.AlgorithmFeature.None, centralGravitation, gravitation);
        // Up to 500 iterations; the loop stops early on the first iteration where goAlgo returns
        // false.
        for (int i = 0; i < 500; i++) {
            if (!fbLayout.goAlgo()) {
                break;
            }
        }
        model.graph1.unfixAll();
    }

    /**
     * Lays out a single corner, the "НАВЫКИ" anchor with signs (-1, -1), through cornerLayoutB.
     * Otherwise it matches doOntology2035LayoutA, including the early-stopping loop and the final
     * unfixAll.
     */
    public void doOntology2035LayoutBSkills(
            MultipleGraphModel model,
            double centralGravitation,
            double gravitation,
            LabelAdjustNodeDataProvider provider,
            boolean cut) {
        if (cut) {
            doNoMoveConceptMapCutLayout(model, centralGravitation, gravitation, provider);
        } else {
            doNoMoveConceptMapLayout(model, centralGravitation, gravitation, provider);
        }
        double rad = model.graph1.getRadius();
        List<Node> nodes = model.graph2.getNodesByType("Ontology2035");
        nodes.addAll(model.graph2.getNodesByType("Факт"));
        nodes.addAll(model.graph2.getNodesByType("RealFact"));
        nodes.addAll(model.graph2.getNodesByType("AddNode"));
        Graph.moveNodes(nodes, model.graph2, model.graph1, model.mainGraph);
        // rad is passed unscaled because cornerLayoutB multiplies it by 3 itself.
        cornerLayoutB(model.graph1, "НАВЫКИ", rad, -1, -1);
        ForceBasedLayout fbLayout = new ForceBasedLayout(configuration, model.graph1, ForceBasedLayout.AlgorithmFeature.None, centralGravitation, gravitation);
        for (int i = 0; i < 500; i++) {
            if (!fbLayout.goAlgo()) {
                break;
            }
        }
        model.graph1.unfixAll();
    }

    /**
     * Same steps as doOntology2035LayoutBSkills, but for the "ИНСТРУМЕНТЫ" anchor with signs (1,
     * -1).
     */
    public void doOntology2035LayoutBInstruments(
            MultipleGraphModel model,
            double centralGravitation,
            double gravitation,
            LabelAdjustNodeDataProvider provider,
            boolean cut) {
        if (cut) {
            doNoMoveConceptMapCutLayout(model, centralGravitation, gravitation, provider);
        } else {
            doNoMoveConceptMapLayout(model, centralGravitation, gravitation, provider);
        }
        double rad = model.graph1.getRadius();
        List<Node> nodes = model.graph2.getNodesByType("Ontology2035");
        nodes.addAll(model.graph2.getNodesByType("Факт"));
        nodes.addAll(model.graph2.getNodesByType("RealFact"));
        nodes.addAll(model.graph2.getNodesByType("AddNode"));
        Graph.moveNodes(nodes, model.graph2, model.graph1, model.mainGraph);
        cornerLayoutB(model.graph1, "ИНСТРУМЕНТЫ", rad, 1, -1);
        ForceBasedLayout fbLayout = new ForceBasedLayout(configuration, model.graph1, ForceBasedLayout.AlgorithmFeature.None, centralGravitation, gravitation);
        for (int i = 0; i < 500; i++) {
            if (!fbLayout.goAlgo()) {
                break;
            }
        }
        model.graph1.unfixAll();
    }

    /**
     * Same steps as doOntology2035LayoutBSkills, but for the "ЗНАНИЯ" anchor with signs (1, 1).
     */
    public void doOntology2035LayoutBKnowledge(
            MultipleGraphModel model,
            double centralGravitation,
            double gravitation,
            LabelAdjustNodeDataProvider provider,
            boolean cut) {
        if (cut) {
            doNoMoveConceptMapCutLayout(model, centralGravitation, gravitation, provider);
        } else {
            doNoMoveConceptMapLayout(model, centralGravitation, gravitation, provider);
        }
        double rad = model.graph1.getRadius();
        List<Node> nodes = model.graph2.getNodesByType("Ontology2035");
        nodes.addAll(model.graph2.getNodesByType("Факт"));
        nodes.addAll(model.graph2.getNodesByType("RealFact"));
        nodes.addAll(model.graph2.getNodesByType("AddNode"));
        Graph.moveNodes(nodes, model.graph2, model.graph1, model.mainGraph);
        cornerLayoutB(model.graph1, "ЗНАНИЯ", rad, 1, 1);
        ForceBasedLayout fbLayout = new ForceBasedLayout(configuration, model.graph1, ForceBasedLayout.AlgorithmFeature.None, centralGravitation, gravitation);
        for (int i = 0; i < 500; i++) {
            if (!fbLayout.goAlgo()) {
                break;
            }
        }
        model.graph1.unfixAll();
    }

    /**
     * Same steps as doOntology2035LayoutBSkills, but for the "ПОЗИЦИИ" anchor with signs (-1, 1).
     */
    public void doOntology2035LayoutBPositions(
            MultipleGraphModel model,
            double centralGravitation,
            double gravitation,
            LabelAdjustNodeDataProvider provider,
            boolean cut) {
        if (cut) {
            doNoMoveConceptMapCutLayout(model, centralGravitation, gravitation, provider);
        } else {
            doNoMoveConceptMapLayout(model, centralGravitation, gravitation, provider);
        }
        double rad = model.graph1.getRadius();
        List<Node> nodes = model.graph2.getNodesByType("Ontology2035");
        nodes.addAll(model.graph2.getNodesByType("Факт"));
        nodes.addAll(model.graph2.getNodesByType("RealFact"));
        nodes.addAll(model.graph2.getNodesByType("AddNode"));
        Graph.moveNodes(nodes, model.graph2, model.graph1, model.mainGraph);
        cornerLayoutB(model.graph1, "ПОЗИЦИИ", rad, -1, 1);
        ForceBasedLayout fbLayout = new ForceBasedLayout(configuration, model.graph1, ForceBasedLayout.AlgorithmFeature.None, centralGravitation, gravitation);
        for (int i = 0; i < 500; i++) {
            if (!fbLayout.goAlgo()) {
                break;
            }
        }
        model.graph1.unfixAll();
    }


    /**
     * Places five anchors, including "ПРОЕКТЫ", on a circle by angle instead of in corners. Each
     * anchor's base angle and tier tilt come from the "ontology2035_layout" configuration section.
     */
    public void doOntology2035LayoutC(
            MultipleGraphModel model,
            double centralGravitation,
            double gravitation,
            LabelAdjustNodeDataProvider provider,
            boolean cut) {
        if (cut) {
            doNoMoveConceptMapCutLayout(model, centralGravitation, gravitation, provider);
        } else {
            doNoMoveConceptMapLayout(model, centralGravitation, gravitation, provider);
        }
        double rad = model.graph1.getRadius();
        List<Node> nodes = model.graph2.getNodesByType("Ontology2035");
        nodes.addAll(model.graph2.getNodesByType("Факт"));
        nodes.addAll(model.graph2.getNodesByType("RealFact"));
        nodes.addAll(model.graph2.getNodesByType("AddNode"));
        Graph.moveNodes(nodes, model.graph2, model.graph1, model.mainGraph);
        // Default base angles are 0, 0.4π, 0.8π, 1.2π and 1.6π, spacing the anchors evenly at 72°
        // apart. The default upper angle π/2 makes each tier segment perpendicular to its anchor's
        // direction.
        cornerLayoutC(model.graph1,
                "НАВЫКИ",
                rad,
                configuration.getDouble("ontology2035_layout", "skills_a", 0.0),
                configuration.getDouble("ontology2035_layout", "skills_b", Math.PI / 2));
        cornerLayoutC(model.graph1,
                "ИНСТРУМЕНТЫ",
                rad,
                configuration.getDouble("ontology2035_layout", "instruments_a", 0.4 * Math.PI),
                configuration.getDouble("ontology2035_layout", "instruments_b", Math.PI / 2));
        cornerLayoutC(model.graph1,
                "ЗНАНИЯ",
                rad,
                configuration.getDouble("ontology2035_layout", "knowledge_a", 0.8 * Math.PI),
                configuration.getDouble("ontology2035_layout", "knowledge_b", Math.PI / 2));
        cornerLayoutC(model.graph1,
                "ПОЗИЦИИ",
                rad,
                configuration.getDouble("ontology2035_layout", "positions_a", 1.2 * Math.PI),
                configuration.getDouble("ontology2035_layout", "positions_b", Math.PI / 2));
        cornerLayoutC(model.graph1,
                "ПРОЕКТЫ",
                rad,
                configuration.getDouble("ontology2035_layout", "projects_a", 1.6 * Math.PI),
                configuration.getDouble("ontology2035_layout", "projects_b", Math.PI / 2));
        ForceBasedLayout fbLayout = new ForceBasedLayout(configuration, model.graph1, ForceBasedLayout.AlgorithmFeature.None, centralGravitation, gravitation);
        for (int i = 0; i < 500; i++) {
            if (!fbLayout.goAlgo()) {
                break;
            }
        }
        model.graph1.unfixAll();
    }


    /**
     * Pins one anchor at (xMultiplier * rad, yMultiplier * rad), the signs choosing the quadrant.
     * Its three tiers go on parallel diagonal segments, each tier's segment nearer the origin than
     * the one before.
     */
    public static void cornerLayoutA(Graph graph, String nodeLabel, double rad, int xMultiplier, int yMultiplier) {
        Node tabNode = graph.getNodeByLabelEx(nodeLabel);
        // A missing anchor leaves the graph untouched, with no node moved or fixed.
        if (tabNode == null) {
            return;
        }
        tabNode.x = xMultiplier * rad;
        tabNode.y = yMultiplier * rad;
        // The tier order is required: "RealFact" nodes are found only through the fact list, and
        // "AddNode" nodes only through the "RealFact" list. Nodes not reached along that chain are
        // neither moved nor fixed.
        List<Node> factNodes = getFactNodes(tabNode, graph);
        List<Node> realFactNodes = getRealFactNodes(factNodes, graph);
        List<Node> addNodeNodes = getAddNodeNodes(realFactNodes, graph);
        // With rad = 200 and both signs -1, facts span (-200, -100) to (-100, -200), "RealFact"
        // nodes span (-200, -40) to (-40, -200), and "AddNode" nodes span (-200, 0) to (0, -200).
        moveNodesOnLine(factNodes, new Point2D.Double(xMultiplier * rad, yMultiplier * 0.5 * rad), new Point2D.Double(xMultiplier * 0.5 * rad, yMultiplier * rad));
        moveNodesOnLine(realFactNodes, new Point2D.Double(xMultiplier * rad, yMultiplier * 0.2 * rad), new Point2D.Double(xMultiplier * 0.2 * rad, yMultiplier * rad));
        moveNodesOnLine(addNodeNodes, new Point2D.Double(xMultiplier * rad, 0), new Point2D.Double(0, yMultiplier * rad));
        // Pinning happens only after every tier has its position, so the force pass treats all of
        // them as fixed.
        tabNode.isFixed = true;
        for (Node n : factNodes) {
            n.isFixed = true;
        }
        for (Node n : realFactNodes) {
            n.isFixed = true;
        }
        for (Node n : addNodeNodes) {
            n.isFixed = true;
        }
    }

    /**
     * Same tier scheme as cornerLayoutA but scaled by 3, with the tiers spread further out. The
     * "AddNode" segment crosses to the opposite side of both axes.
     */
    public static void cornerLayoutB(Graph graph, String nodeLabel, double rad, int xMultiplier, int yMultiplier) {
        Node tabNode = graph.getNodeByLabelEx(nodeLabel);
        if (tabNode == null) {
            return;
        }
        tabNode.x = xMultiplier * 3 * rad;
        tabNode.y = yMultiplier * 3 * rad;
        List<Node> factNodes = getFactNodes(tabNode, graph);
        List<Node> realFactNodes = getRealFactNodes(factNodes, graph);
        List<Node> addNodeNodes = getAddNodeNodes(realFactNodes, graph);
        moveNodesOnLine(factNodes, new Point2D.Double(xMultiplier * 3 * rad, yMultiplier * 1.66 * rad), new Point2D.Double(xMultiplier * 1.66 * rad, yMultiplier * 3 * rad));
        // With rad = 100 and both signs -1, the anchor sits at (-300, -300), facts span (-300,
        // -166) to (-166, -300), "RealFact" nodes span (-300, -33) to (-33, -300), and "AddNode"
        // nodes span (-300, 100) to (100, -300).
        moveNodesOnLine(realFactNodes, new Point2D.Double(xMultiplier * 3 * rad, yMultiplier * 0.33 * rad), new Point2D.Double(xMultiplier * 0.33 * rad, yMultiplier * 3 * rad));
        moveNodesOnLine(addNodeNodes, new Point2D.Double(xMultiplier * 3 * rad, yMultiplier * -1 * rad), new Point2D.Double(xMultiplier * -1 * rad, yMultiplier * 3 * rad));
        tabNode.isFixed = true;
        for (Node n : factNodes) {
            n.isFixed = true;
        }
        for (Node n : realFactNodes) {
            n.isFixed = true;
        }
        for (Node n : addNodeNodes) {
            n.isFixed = true;
        }
    }

    /**
     * Puts the anchor at distance 2 * rad in direction baseAngle. Each tier goes on a segment of
     * length rad, centred on the anchor's ray and tilted by upperAngle from it.
     */
    public static void cornerLayoutC(Graph graph, String nodeLabel, double rad, double baseAngle, double upperAngle) {
        Node tabNode = graph.getNodeByLabelEx(nodeLabel);
        if (tabNode == null) {
            return;
        }
        tabNode.x = 2 * rad * Math.cos(baseAngle);
        tabNode.y = 2 * rad * Math.sin(baseAngle);

        List<Node> factNodes = getFactNodes(tabNode, graph);
        List<Node> realFactNodes = getRealFactNodes(factNodes, graph);
        List<Node> addNodeNodes = getAddNodeNodes(realFactNodes, graph);
        // Segment centres sit at 5/6, 4/6 and 3/6 of the anchor position. For rad = 60, baseAngle
        // = 0 and upperAngle = π/2, the anchor is at (120, 0) and facts span (100, 30) to (100,
        // -30); "RealFact" nodes sit at x = 80 and "AddNode" nodes at x = 60.
        double lineCenterX = tabNode.x * 5 / 6;
        double lineCenterY = tabNode.y * 5 / 6;
        Point2D p1 = new Point2D.Double(lineCenterX + 0.5 * rad * Math.cos(baseAngle + upperAngle), lineCenterY + 0.5 * rad * Math.sin(baseAngle + upperAngle));
        Point2D p2 = new Point2D.Double(lineCenterX - 0.5 * rad * Math.cos(baseAngle + upperAngle), lineCenterY - 0.5 * rad * Math.sin(baseAngle + upperAngle));
        lineCenterX = tabNode.x * 4 / 6;
        lineCenterY = tabNode.y * 4 / 6;
        Point2D p3 = new Point2D.Double(lineCenterX + 0.5 * rad * Math.cos(baseAngle + upperAngle), lineCenterY + 0.5 * rad * Math.sin(baseAngle + upperAngle));
        Point2D p4 = new Point2D.Double(lineCenterX - 0.5 * rad * Math.cos(baseAngle + upperAngle), lineCenterY - 0.5 * rad * Math.sin(baseAngle + upperAngle));
        lineCenterX = tabNode.x * 3 / 6;
        lineCenterY = tabNode.y * 3 / 6;
        Point2D p5 = new Point2D.Double(lineCenterX + 0.5 * rad * Math.cos(baseAngle + upperAngle), lineCenterY + 0.5 * rad * Math.sin(baseAngle + upperAngle));
        Point2D p6 = new Point2D.Double(lineCenterX - 0.5 * rad * Math.cos(baseAngle + upperAngle), lineCenterY - 0.5 * rad * Math.sin(baseAngle + upperAngle));
        moveNodesOnLine(factNodes, p1, p2);
        moveNodesOnLine(realFactNodes, p3, p4);
        moveNodesOnLine(addNodeNodes, p5, p6);
        // All tiers are pinned after placement, as in the other corner helpers.
        tabNode.isFixed = true;
        for (Node n : factNodes) {
            n.isFixed = true;
        }
        for (Node n : realFactNodes) {
            n.isFixed = true;
        }
        for (Node n : addNodeNodes) {
            n.isFixed = true;
        }
    }

    /**
     * Sorts the adjacent "Факт" nodes by label length, shortest first, so that moveNodesOnLine
     * places the shortest label nearest the segment start. The sort reorders the list that
     * getAdjacentNodesByType returned.
     */
    public static List<Node> getFactNodes(Node tabNode, Graph graph) {
        List<Node> nodes = graph.getAdjacentNodesByType(tabNode, "Факт");
        nodes.sort(new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                Node n1 = (Node) o1;
                Node n2 = (Node) o2;
                // Labels of lengths 3 and 7 compare as negative, so the 3-character node comes
                // first.
                return Integer.compare(n1.getLabel().length(), n2.getLabel().length());
            }
        });
        return nodes;
    }

    /**
     * Collects the "RealFact" neighbours of every fact in fact order, keeping each node only once,
     * at the position where it is first seen. An empty fact list yields an empty list.
     */
    public static List<Node> getRealFactNodes(List<Node> factNodes, Graph graph) {
        List<Node> nodes = new ArrayList<>();
        Set<Node> processed = new HashSet<>();
        for (Node factNode : factNodes) {
            List<Node> delta = graph.getAdjacentNodesByType(factNode, "RealFact");
            for (Node n : delta) {
                // HashSet.add returns false for a node already seen, so a node adjacent to several
                // facts is listed only under the first of them.
                if (processed.add(n)) {
                    nodes.add(n);
                }
            }
        }
        return nodes;
    }

    /**
     * Same first-seen, de-duplicated union as getRealFactNodes, one tier further along the chain.
     */
    public static List<Node> getAddNodeNodes(List<Node> realFactNodes, Graph graph) {
        List<Node> nodes = new ArrayList<>();
        Set<Node> processed = new HashSet<>();
        for (Node realFactNode : realFactNodes) {
            List<Node> delta = graph.getAdjacentNodesByType(realFactNode, "AddNode");
            for (Node n : delta) {
                if (processed.add(n)) {
                    nodes.add(n);
                }
            }
        }
        return nodes;
    }

    /**
     * Places the nodes evenly along the segment, each at the middle of its equal share of the segment.
     */
    public static void moveNodesOnLine(List<Node> nodes, Point2D start, Point2D end) {
        // Node i gets weight (i + 0.5) / n toward the end point. For 4 nodes the weights are
        // 0.125, 0.375, 0.625 and 0.875, so no node lands on either endpoint. A single node lands
        // at the midpoint, and an empty list leaves the loop unrun.
        for (int i = 0; i < nodes.size(); i++) {
            double all = nodes.size();
            double factor2 = 0.5 / all + i / all;
            // factor1 weights the start point, so index 0 lies nearest start and later indexes
            // move toward end.
            double factor1 = 1 - factor2;
            nodes.get(i).x = factor1 * start.getX() + factor2 * end.getX();
            nodes.get(i).y = factor1 * start.getY() + factor2 * end.getY();
        }
    }
}
