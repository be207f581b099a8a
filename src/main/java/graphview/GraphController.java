/*
 * Drives one interactive graph view. It is a Swing panel that holds the current Graph, a
 * GraphPanel that draws it, a menu bar whose listeners change drawing options, selection,
 * clustering and layouts, and a status label. Most edits call saveGraph first, which pushes a copy
 * onto the undo list. Undo and redo swap the live graph with list entries and call graphChanged,
 * so the ProjectController model and the weight sliders follow. Layouts run on one background
 * thread in layoutThread, and the menu starters interrupt and join the running thread first.
 * Selection results are handed to the ProjectController.
 */
package graphview;

import address.AddressParseException;

import clusterer.DbscanClusterer;

import graphview.graph.Edge;
import graphview.graph.Graph;
import graphview.graph.Node;
import graphview.graph.Polygon;
import graphview.graph.SingleNode;
import graphview.layout.ForceBasedLayout;
import graphview.layout.LabelAdjustLayout;
import graphview.layout.MindMapLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JColorChooser;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import jsonreader.JsonReader;

import netscape.javascript.JSObject;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;

import propagation.Propagation;
import propagation.PropagationNode;
import propagation.PropagationNodeAndWeight;

import protocol.Protocol;
import protocol.ProtocolParseException;
import protocol.Stack;

import utils.TimeUtils;
import utils.Utils;

/**
 * The constructor lays the panel out with a BorderLayout: createMenu puts the menu bar at
 * PAGE_START, GraphPanel fills CENTER and the status label sits at PAGE_END. Most fields below are
 * drawing or sizing options. A menu listener writes each one and then repaints graphPanel, so a
 * change shows on the next paint.
 */
public class GraphController extends JPanel {
    /**
     * These are the bounds of the three font-size sliders. A JSlider clamps any value set outside
     * this range, including the computed size that setGraphFactorValues pushes into
     * nodeLabelFontSlider.
     */
    public static final int MIN_FONT_SIZE = 5;
    public static final int MAX_FONT_SIZE = 30;
    
    /**
     * Set after the first run of setGraphFactorValues that finds a panel with positive width and
     * height. After that, later calls return at once. While the panel has no size yet, the flag
     * stays false so a later call can retry.
     */
    boolean factorValuesIsSet = false;
    
    /**
     * The node slider stores ten times this factor: its listener divides by 10.0. The default 3.0
     * therefore matches the slider's initial 30, and the slider's range 20–100 maps to factors
     * 2.0–10.0.
     */
    double nodeSizeFactor = 3.0;
    /**
     * The edge slider value is divided by 50.0. The initial slider value 10 gives this default of
     * 0.2, and the range 1–50 maps to 0.02–1.0.
     */
    double edgeSizeFactor = 0.2;
    
    /**
     * Fonts are replaced, never mutated. Each font slider builds a new Font with the old family
     * name and style and the slider's size. A null family name makes AWT fall back to its default
     * logical font.
     */
    Font nodeLabelFont = new Font(null, Font.PLAIN, 20);
    Font nodeDescriptionFont = new Font(null, Font.PLAIN, 5);
    Font edgeLabelFont = new Font(null, Font.PLAIN, 20);
    
    /**
     * This is the shared owner of both graph views. It supplies the layout configuration, the
     * applet, the model, the two controllers and the timeline controller that the listeners below
     * reach into.
     */
    ProjectController projectController;
    
    
    public GraphPanel graphPanel;
    /**
     * The status label is created at the end of the constructor. Anything that calls setStatus,
     * such as setUseClusterColor, must not run before construction finishes.
     */
    JLabel statusBar;
    /**
     * graphListEmptyCheck tests each undo/redo widget for null before touching it. That lets it
     * run whether or not a widget has been created.
     */
    JButton undoButton;
    JMenuItem undoMenuItem;
    JMenuItem redoMenuItem;
    JCheckBoxMenuItem defaultScaleMenuItem;
    JCheckBoxMenuItem useClusterColorMenuItem;
    JCheckBoxMenuItem propagationNewNodeMenuItem;
    
    /**
     * The two gravitation fields are read as text each time a layout starts, not when the user
     * edits them. Text that does not parse falls back to the ForceBasedLayout defaults.
     */
    JTextField centralGravitationTextField;
    JTextField propagationThresholdTextField;
    JTextField gravitationTextField;
    JSlider nodeLabelFontSlider;
    JSlider nodeSlider;
    JSlider edgeSlider;
    /**
     * The min and max spinners feed minNodeSize and maxNodeSize only when a node sizing radio item
     * is clicked. setMinNodeSize and setMaxNodeSize also write to them so they show the applied
     * values.
     */
    JSpinner nodeMinSpinner;
    JSpinner nodeMaxSpinner;
    /**
     * doMindMapLayout selects this item programmatically through setNodeSizeNonlinearMethod.
     * setSelected does not fire its ActionListener, so the spinners are not re-read then.
     */
    JRadioButtonMenuItem nodeSizeNonlinearMenuItem;
    
    /**
     * These sliders are range controls over graph weights. graphChanged resets their bounds from
     * the graph's current minimum and maximum weights.
     */
    CustomSlider minNodeSizeSlider;
    CustomSlider minEdgeSizeSlider;
    
    
    
    
    /**
     * This is the live graph. undo and redo replace it with another object, so anything holding
     * the old reference must be refreshed through graphChanged.
     */
    Graph graph;
    
    /**
     * Both lists are used as stacks: entries are appended with add and taken back with pollLast.
     * The redo list is emptied by every saveGraph call.
     */
    LinkedList<Graph> undoGraphList = new LinkedList<Graph>();
    LinkedList<Graph> redoGraphList = new LinkedList<Graph>();
    
    
    
    
    Node draggedNode;
    /**
     * saveGraph resets this to null; saveGraphMoveNode leaves it as it is.
     */
    Node lastDraggedNode;
    /**
     * This is the node that currently carries the "selected last" mark. When another node takes
     * the mark, this one is demoted to plain selected. Callers check isSelectedLast before
     * demoting, because the node may already have been deselected.
     */
    Node lastSelectedNode;
    
    /**
     * At most one layout thread is meant to be alive. Starters interrupt it and join before
     * replacing it, and join blocks the caller until the running layout notices the interrupt.
     */
    Thread layoutThread;
    
    /**
     * This mirrors defaultScaleMenuItem through its ChangeListener. Layout starters that call
     * setSelected on that item therefore also change this flag.
     */
    boolean defaultScaleEnable = true;
    /**
     * When true, selectRectangle selects edges instead of nodes. It is toggled only by the edge
     * selection check box in the selection menu.
     */
    boolean edgeSelectionMode;
    
    /**
     * createMenu overwrites this default with graph.edgeColorVariety, so the radio pair and this
     * flag start out matching the graph.
     */
    boolean useNativeEdgeColor = true;
    boolean handArrow;
    boolean drawDirectedEdge;
    boolean drawCurveEdge;
    boolean drawNodeLabelBase = true;
    boolean drawNodeDescriptionBase = true;
    boolean drawEdgeLabelBase = true;
    boolean drawNodeLabelBaseOutline = true;
    boolean drawNodeDescriptionBaseOutline = true;
    boolean drawEdgeLabelBaseOutline = true;
    boolean useClusterColor = false;
    boolean drawAlternativeLabel = false;
    
    Color nodeLabelBaseColor = Color.white;
    Color nodeDescriptionBaseColor = Color.white;
    Color edgeLabelBaseColor = Color.white;
    
    /**
     * Both angles come from sliders with range 1–10 multiplied by 0.1, giving 0.1–1.0. The
     * sliders' initial value 2 corresponds to these 0.2 defaults.
     */
    double arrowTan = 0.2;
    double edgeTan = 0.2;
    /**
     * The arrow size slider (range 1–30) writes its value here directly on each change.
     */
    double arrowSize = 15;
    
    /**
     * These are the node sizing parameters applied on repaint. They change only when one of the
     * two node sizing radio items is clicked, or through doMindMapLayout. Editing a spinner alone
     * does not touch them.
     */
    int minNodeSize = 5;
    int maxNodeSize = 10;
    double nodeSizeStep = 1;
    /**
     * true selects the progression method and false the nonlinear one. The initially selected node
     * radio item matches this default.
     */
    boolean nodeSizeProgressionMethod = true;
    
    
    /**
     * These are the edge counterparts of the node sizing fields. The default false matches the
     * edge radio item that starts selected, the nonlinear one.
     */
    int minEdgeSize = 1;
    int maxEdgeSize = 4;
    double edgeSizeStep = 1;
    boolean edgeSizeProgressionMethod = false;
    
    
    
    
    /**
     * Call this before an edit so it can be undone. It pushes new Graph(graph) and empties the
     * redo list, which discards the branch a new edit makes unreachable. For example, with undo
     * [A], redo [B] and live graph C, the lists become undo [A, copy of C] and redo []. It then
     * refreshes the widgets and forgets lastDraggedNode.
     */
    void saveGraph() {
        undoGraphList.add(new Graph(graph));
        redoGraphList.clear();
        graphListEmptyCheck();
        lastDraggedNode = null;
        
    }
    
    /**
     * Same as saveGraph except that lastDraggedNode is kept.
     */
    void saveGraphMoveNode() {
        undoGraphList.add(new Graph(graph));
        redoGraphList.clear();
        graphListEmptyCheck();
    }
    
    /**
     * The live graph object itself, not a copy, moves to the redo list, and the newest snapshot
     * becomes live. For example, undo [S1, S2] with live G becomes undo [S1], redo [G], live S2.
     * graphChanged then points the model and the sliders at S2. The caller repaints. An empty undo
     * list leaves everything unchanged.
     */
    void undo() {
        if (!undoGraphList.isEmpty()) {
            redoGraphList.add(graph);
            graph = undoGraphList.pollLast();
            graphListEmptyCheck();
            graphChanged();
        }
        
    }
    
    /**
     * A copy of the live graph goes onto the undo list before the newest redo entry becomes live.
     * That keeps the list that undo will restore from separate from the object now being edited.
     * An empty redo list does nothing.
     */
    void redo() {
        if (!redoGraphList.isEmpty()) {
            undoGraphList.add(new Graph(graph));
            graph = redoGraphList.pollLast();
            graphListEmptyCheck();
            graphChanged();
        }
        
    }
    
    /**
     * Enables each undo widget exactly when the undo list is non-empty, and the redo item when the
     * redo list is non-empty. Redo has only a menu item here, no button.
     */
    public void graphListEmptyCheck() {
        if (undoGraphList.isEmpty()) {
            if (undoButton != null) undoButton.setEnabled(false);
            if (undoMenuItem != null) undoMenuItem.setEnabled(false);
        } else {
            if (undoButton != null) undoButton.setEnabled(true);
            if (undoMenuItem != null) undoMenuItem.setEnabled(true);
        }
        if (redoGraphList.isEmpty()) {
            if (redoMenuItem != null) redoMenuItem.setEnabled(false);
        } else {
            if (redoMenuItem != null) redoMenuItem.setEnabled(true);
        }
        
    }
    
    public Graph getGraph() {
        return graph;
    }
    
    /**
     * Stretches node coordinates along a single axis, the one whose panel scale is larger; ties go
     * to y. For example, with scale 2, xScale 4 and yScale 3, every x is multiplied by 4/2 = 2 and
     * y is left alone. Nothing moves when scale is zero or negative. Default scaling is switched
     * off on the panel first.
     */
    void expandGraph() {
        graphPanel.setDefaultScale(false);
        if (graphPanel.scale > 0) {
            if (graphPanel.xScale > graphPanel.yScale) {
                for (Node node : graph.getAllNodes()) {
                    node.x *= graphPanel.xScale / graphPanel.scale;
                }
            } else {
                for (Node node : graph.getAllNodes()) {
                    node.y *= graphPanel.yScale / graphPanel.scale;
                }
            }
        }
    }
    
    /**
     * Every selection change funnels through here, so ProjectController.applySelection receives
     * this controller and can read its graph.
     */
    public void applySelection() {
        projectController.applySelection(this);
    }
    
    /**
     * Clears selection on every visible node except the given one. Passing null clears them all.
     * Hidden nodes keep their state.
     */
    public void dropNodeSelection(Node selectedNode) {
        for (Node node : getGraph().getVisibleNodes()) {
            if (node != selectedNode) {
                node.setNotSelected();
            }
        }
    }
    
    /**
     * This is the edge counterpart of dropNodeSelection: visible edges other than the given one
     * are unselected, and null clears all visible edges.
     */
    public void dropEdgeSelection(Edge selectedEdge) {
        for (Edge edge : getGraph().getVisibleEdges()) {
            if (edge != selectedEdge) {
                edge.isSelected = false;
            }
        }
    }
    
    /**
     * Toggles the node. If it was unselected, it becomes the "selected last" node, and the
     * previous holder is demoted to plain selected if it still has that mark. For example, with A
     * marked last, clicking B leaves A plain selected and B marked last. If it was selected, it is
     * deselected, but lastSelectedNode is not cleared; the isSelectedLast guard covers that later.
     * A null node only applies the optional drop.
     */
    public void selectNode(Node selectedNode, boolean dropSelection) {
        if (dropSelection) {
            dropNodeSelection(selectedNode);
        }
        if (selectedNode != null) {
            if (!selectedNode.isSelected()) {
                if (lastSelectedNode != null && lastSelectedNode.isSelectedLast()) {
                    lastSelectedNode.setSelected();
                    lastSelectedNode = null;
                }
                selectedNode.setSelectedLast();
                lastSelectedNode = selectedNode;
            } else {
                selectedNode.setNotSelected();
            }
        }
        applySelection();
    }
    
    /**
     * Flips the edge's flag directly. Edges have no "selected last" mark, so there is nothing to
     * demote.
     */
    public void selectEdge(Edge selectedEdge, boolean dropSelection) {
        if (dropSelection) {
            dropEdgeSelection(selectedEdge);
        }
        if (selectedEdge != null) {
            selectedEdge.isSelected = !selectedEdge.isSelected;
        }
        applySelection();
    }
    
    /**
     * Reads the node's current state instead of toggling it. A selected node spreads selection to
     * all its neighbours and demotes the last-selected node; an unselected node clears its
     * neighbours. The node's own flag is never changed here, so the caller sets it first.
     */
    public void selectAdjacentNodes(Node selectedNode, boolean dropSelection) {
        if (dropSelection) {
            dropNodeSelection(selectedNode);
        }
        if (selectedNode != null) {
            if (selectedNode.isSelected()) {
                for (Node node : graph.getAdjacentNodes(selectedNode)) {
                    node.setSelected();
                }
                if (lastSelectedNode != null && lastSelectedNode.isSelectedLast()) {
                    lastSelectedNode.setSelected();
                    lastSelectedNode = null;
                }
            } else {
                for (Node node : graph.getAdjacentNodes(selectedNode)) {
                    node.setNotSelected();
                }
            }
        }
        applySelection();
    }
    
    
    /**
     * Unlike selectAdjacentNodes, this branches on the node being unselected. In that case every
     * visible node with the same clusterId is selected, which includes the node itself when it is
     * visible. Otherwise the whole cluster is cleared. The effect toggles the cluster as a unit.
     */
    public void selectAdjacentClusterNodes(Node selectedNode, boolean dropSelection) {
        if (dropSelection) {
            dropNodeSelection(selectedNode);
        }
        if (selectedNode != null) {
            if (!selectedNode.isSelected()) {
                for (Node node : graph.getVisibleNodes()) {
                    if (node.clusterId == selectedNode.clusterId) {
                        node.setSelected();
                    }
                }
                if (lastSelectedNode != null && lastSelectedNode.isSelectedLast()) {
                    lastSelectedNode.setSelected();
                    lastSelectedNode = null;
                }
            } else {
                for (Node node : graph.getVisibleNodes()) {
                    if (node.clusterId == selectedNode.clusterId) {
                        node.setNotSelected();
                    }
                }
            }
        }
        applySelection();
    }
    
    /**
     * Same rule as selectAdjacentNodes, carried two hops: each neighbour and each neighbour's
     * neighbours get the node's state. For example, on a path S–A–B–C, starting from S reaches A
     * and B but not C.
     */
    public void selectLevelAdjacentNodes(Node selectedNode, boolean dropSelection, int level) {
        if (dropSelection) {
            dropNodeSelection(selectedNode);
        }
        if (selectedNode != null) {
            if (selectedNode.isSelected()) {
                for (Node node : graph.getAdjacentNodes(selectedNode)) {
                    node.setSelected();
                    for (Node n : graph.getAdjacentNodes(node)) {
                        n.setSelected();
                    }
                }
                if (lastSelectedNode != null && lastSelectedNode.isSelectedLast()) {
                    lastSelectedNode.setSelected();
                    lastSelectedNode = null;
                }
            } else {
                for (Node node : graph.getAdjacentNodes(selectedNode)) {
                    node.setNotSelected();
                    for (Node n : graph.getAdjacentNodes(node)) {
                        n.setNotSelected();
                    }
                }
            }
        }
        applySelection();
    }
    
    /**
     * Only adds to the selection: visible nodes whose type set intersects the given node's set, as
     * judged by Utils.intersects, are selected and nothing is cleared. A null node returns without
     * calling applySelection.
     */
    public void selectNodesOfSameType(Node selectedNode) {
        if (selectedNode != null) {
            if (lastSelectedNode != null && lastSelectedNode.isSelectedLast()) {
                lastSelectedNode.setSelected();
                lastSelectedNode = null;
            }
            Set<String> selectedNodeTypes = selectedNode.getNodeTypeSet();
            for (Node node : graph.getVisibleNodes()) {
                if (Utils.intersects(selectedNodeTypes, node.getNodeTypeSet())) {
                    node.setSelected();
                }
            }
            applySelection();
        }
    }
    
    /**
     * Identical to selectNodesOfSameType but compares the sets from getFeatTypeSet.
     */
    public void selectNodesOfSameFeat(Node selectedNode) {
        if (selectedNode != null) {
            if (lastSelectedNode != null && lastSelectedNode.isSelectedLast()) {
                lastSelectedNode.setSelected();
                lastSelectedNode = null;
            }
            Set<String> selectedNodeTypes = selectedNode.getFeatTypeSet();
            for (Node node : graph.getVisibleNodes()) {
                if (Utils.intersects(selectedNodeTypes, node.getFeatTypeSet())) {
                    node.setSelected();
                }
            }
            applySelection();
        }
    }
    
    /**
     * Copies the node's isFixed flag onto every neighbour. No undo snapshot is taken and nothing
     * is repainted, so the change shows on the next paint or layout.
     */
    public void fixAdjacentNodes(Node selectedNode) {
        if (selectedNode != null) {
            if (selectedNode.isFixed) {
                for (Node node : graph.getAdjacentNodes(selectedNode)) {
                    node.isFixed = true;
                }
            } else {
                for (Node node : graph.getAdjacentNodes(selectedNode)) {
                    node.isFixed = false;
                }
            }
        }
    }
    
    /**
     * The test is done in screen coordinates, so what counts as inside depends on the current zoom
     * and pan. An edge counts only when both endpoint positions lie in the rectangle. With
     * dropSelection, everything outside is cleared. Only the node branch ends with applySelection.
     */
    public void selectRectangle(Rectangle rect, boolean dropSelection) {
        if (edgeSelectionMode) {
            for (Edge edge : graph.getVisibleEdges()) {
                Point source = graphPanel.getScreenPoint(edge.source.x, edge.source.y);
                Point target = graphPanel.getScreenPoint(edge.target.x, edge.target.y);
                if (rect.contains(source) && rect.contains(target)) {
                    edge.isSelected = true;
                } else {
                    if (dropSelection) {
                        edge.isSelected = false;
                    }
                }
            }
        } else {
            for (Node node : graph.getVisibleNodes()) {
                Point p = graphPanel.getScreenPoint(node.x, node.y);
                
                if (rect.contains(p)) {
                    node.setSelected();
                    // Any node captured by the rectangle demotes the previous "selected last"
                    // node, so a rectangle selection leaves no node carrying that mark.
                    if (lastSelectedNode != null && lastSelectedNode.isSelectedLast()) {
                        lastSelectedNode.setSelected();
                        lastSelectedNode = null;
                    }
                } else {
                    if (dropSelection) {
                        node.setNotSelected();
                    }
                }
            }
            applySelection();
        }
    }
    
    /**
     * Clears only visible nodes and does not touch edges. It does not call applySelection, so the
     * ProjectController is not told about the change.
     */
    public void deselectAll() {
        lastSelectedNode = null;
        for (Node node : graph.getVisibleNodes()) {
            node.setNotSelected();
        }
        
    }
    
    /**
     * Does nothing outside an applet. The graph is saved to the server under a derived name: every
     * dot in the file name becomes "_2.", so "graph.xml" becomes "graph_2.xml". A name with no dot
     * gets "_2" appended. The page script function createGraphviewApplet is then called with the
     * query and that name, and only if the upload reports success.
     */
    void openNewApplet(String query) {
        JApplet applet = projectController.applet;
        if (applet != null) {
            File file = new File(projectController.graphLocation);
            String filename = file.getName().replace(".", "_2.");
            if (!filename.contains("."))
                filename += "_2";
            System.out.println("new filename: " + filename);
            if (!MultipleGraphModel.saveGraphToServer(graph, filename))
                return;
            JSObject window = JSObject.getWindow(applet);
            window.call("createGraphviewApplet", new String[] { query, filename });
            
        }
    }
    
    /**
     * Paints the whole controller, so the menu bar and status label are included, not just the
     * graph. The image is the panel's current size, and BufferedImage rejects a zero width or
     * height with IllegalArgumentException. TYPE_3BYTE_BGR carries no alpha. The caller owns and
     * closes the stream.
     */
    void savePngToStream(OutputStream stream) throws IOException {
        
        
        int width = this.getWidth();
        int height = this.getHeight();
        
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
        Graphics2D graphics = (Graphics2D) image.getGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        
        paint(graphics);
        ImageIO.write(image, "png", stream);
        
    }
    
    /**
     * Builds every menu and its listeners, and assigns the widget fields that other methods use
     * later (undo/redo items, sliders, spinners, check boxes). It reads graph.edgeColorVariety and
     * the graph's maximum weights while building, so graph must already be set. Listeners read the
     * graph field when they fire, so after undo or redo they act on the new graph.
     */
    private void createMenu() {
        
        
  
        JMenuBar menuBar = new JMenuBar();
        add(menuBar, BorderLayout.PAGE_START);
        JMenu fileMenu = new JMenu("Файл");
        menuBar.add(fileMenu);
        JMenuItem saveMenuItem = new JMenuItem("Сохранить");
        fileMenu.add(saveMenuItem);
        
        saveMenuItem.addActionListener(new ActionListener() {
            
            @Override
            public void actionPerformed(ActionEvent e) {
                // The save is ignored while a layout thread is alive, so the picture is never
                // taken while node positions are still moving.
                if (layoutThread==null || !layoutThread.isAlive()) {
                    JFileChooser fc = new JFileChooser();
                    int returnVal = fc.showSaveDialog(null);
                    if (returnVal == JFileChooser.APPROVE_OPTION) {
                        File file = fc.getSelectedFile();
                        try {
                            // The finally block closes the file even when painting or encoding
                            // throws. Both exception kinds are only logged, and the user gets no
                            // message.
                            FileOutputStream stream = new FileOutputStream(file);
                            try {
                                savePngToStream(stream);
                            } finally {
                                stream.close();
                            }
                        } catch (FileNotFoundException ex) {
                            Logger.getLogger(GraphController.class.getName()).log(Level.SEVERE, null, ex);
                        } catch (IOException ex) {
                            Logger.getLogger(GraphController.class.getName()).log(Level.SEVERE, null, ex);
                        }
                        
                        
                    }
                    
                    
                }
            }
        });
        
        JMenu editMenu = new JMenu("Правка");
        menuBar.add(editMenu);
        
        JMenuItem deleteMenuItem = new JMenuItem("Удалить");
        editMenu.add(deleteMenuItem);
        
        deleteMenuItem.addActionListener(new ActionListener() {
            
            @Override
            public void actionPerformed(ActionEvent e) {
                // Ignored while a layout runs. The snapshot comes before deletion, so one undo
                // restores the removed nodes.
                if (layoutThread==null || !layoutThread.isAlive()) {
                    saveGraph();
                    deleteSelectedNodes();
                }
            }
        });
        
        JMenuItem colorMenuItem = new JMenuItem("Настроить цвет");
        editMenu.add(colorMenuItem);
        colorMenuItem.addActionListener(new ActionListener() {
            
            @Override
            public void actionPerformed(ActionEvent e) {
                // The chosen color goes onto every SingleNode inside each selected node.
                // Cancelling the chooser returns null and changes nothing. No undo snapshot is
                // taken.
                Collection<Node> selectedNodes = graph.getSelectedNodes();
                if (!selectedNodes.isEmpty()) {
                    Color color = JColorChooser.showDialog(graphPanel, "Select new node color", Color.yellow);
                    if (color != null) {
                        for (Node node : selectedNodes) {
                            for (SingleNode singleNode : node.getSingleNodes()) {
                                singleNode.color = color;
                            }
                        }
                    }
                }
                graphPanel.repaint();
            }
        });
        
        JMenuItem unionMenuItem = new JMenuItem("Объединение");
        editMenu.add(unionMenuItem);
        unionMenuItem.addActionListener(new ActionListener() {
            
            @Override
            public void actionPerformed(ActionEvent e) {
                if (layoutThread==null || !layoutThread.isAlive()) {
                    saveGraph();
                    // The snapshot is pushed here before ProjectController performs and records
                    // the union. One undo therefore reverts it in this view.
                    projectController.saveActionAndDoUnion(GraphController.this);
                    graphPanel.repaint();
                }
            }
        });
        
        JMenuItem moveMenuItem = new JMenuItem("Переместить");
        editMenu.add(moveMenuItem);
        moveMenuItem.addActionListener(new ActionListener() {
            
            @Override
            public void actionPerformed(ActionEvent e) {
                projectController.moveNodes(graph.getSelectedNodes(), GraphController.this);
            }
        });
        
        JMenuItem copyMenuItem = new JMenuItem("Скопировать");
        editMenu.add(copyMenuItem);
        copyMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                projectController.copyNodes(graph.getSelectedNodes(), GraphController.this);
            }
        });
        
        JMenuItem addMenuItem = new JMenuItem("Добавить персон");
        editMenu.add(addMenuItem);
        addMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Unlike delete and union, this snapshot is taken even while a layout thread is
                // alive.
                saveGraph();
                projectController.addPersonNodes(graph.getSelectedNodes(), GraphController.this);
            }
        });
        
        undoMenuItem = new JMenuItem("Отмена");
        editMenu.add(undoMenuItem);
        // The item starts disabled and is enabled later by graphListEmptyCheck, once saveGraph has
        // pushed the first snapshot.
        undoMenuItem.setEnabled(false);
        undoMenuItem.addActionListener(new ActionListener() {
            
            @Override
            public void actionPerformed(ActionEvent e) {
                if (layoutThread==null || !layoutThread.isAlive()) {
                    if (!undoGraphList.isEmpty()) {
                        undo();
                        graphPanel.repaint();
                    }
                    
                }
            }
        });
        
        redoMenuItem = new JMenuItem("Повторить");
        editMenu.add(redoMenuItem);
        redoMenuItem.setEnabled(false);
        redoMenuItem.addActionListener(new ActionListener() {
            
            @Override
            public void actionPerformed(ActionEvent e) {
                if (layoutThread==null || !layoutThread.isAlive()) {
                    if (!redoGraphList.isEmpty()) {
                        redo();
                        graphPanel.repaint();
                    }
                    
                }
            }
        });
        
        JMenu viewMenu = new JMenu("Вид");
        menuBar.add(viewMenu);
        
        defaultScaleMenuItem = new JCheckBoxMenuItem("Показывать весь граф", true);
        viewMenu.add(defaultScaleMenuItem);
        // A ChangeListener on a button fires for every model change, including arming and
        // rollover, not only for check and uncheck. It also fires when code calls setSelected,
        // which is how the layout starters update defaultScaleEnable. It repaints only when the
        // box ends up checked.
        defaultScaleMenuItem.addChangeListener(new ChangeListener() {

            @Override
            public void stateChanged(ChangeEvent e) {
                JCheckBoxMenuItem source = (JCheckBoxMenuItem)e.getSource();
                defaultScaleEnable = source.isSelected();
                if (defaultScaleEnable) {
                    graphPanel.repaint();
                }
            }
        });
        
        JMenuItem defaultScaleSelectMenuItem = new JMenuItem("Показать только выделенные узлы");
        viewMenu.add(defaultScaleSelectMenuItem);
        defaultScaleSelectMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Unchecking whole-graph mode first keeps defaultScaleEnable false, so the panel
                // can fit its view to the selected nodes instead.
                defaultScaleMenuItem.setSelected(false);
                graphPanel.setDefaultScale(true);
                graphPanel.repaint();
            }
        });
        
        viewMenu.addSeparator();
        
        JCheckBoxMenuItem drawDirectedSelectMenuItem = new JCheckBoxMenuItem("Отображать направление рёбер", drawDirectedEdge);
        viewMenu.add(drawDirectedSelectMenuItem);
        drawDirectedSelectMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                JCheckBoxMenuItem source = (JCheckBoxMenuItem)e.getSource();
                drawDirectedEdge = source.isSelected();
                graphPanel.repaint();
            }
        });
        viewMenu.add(new JLabel("Угол стрелок: "));
        JSlider arrowTanSlider = new JSlider(1, 10, 2);
        arrowTanSlider.addChangeListener(new ChangeListener()
        {
            @Override
            public void stateChanged(ChangeEvent e)
            {
                JSlider source = (JSlider)e.getSource();
                // Slider steps of 1–10 become tangents of 0.1–1.0.
                arrowTan = source.getValue()*0.1;
                graphPanel.repaint();
            }
        });
        viewMenu.add(arrowTanSlider);
        viewMenu.add(new JLabel("Размер стрелок: "));
        JSlider arrowSizeSlider = new JSlider(1, 30, 10);
        arrowSizeSlider.addChangeListener(new ChangeListener()
        {
            @Override
            public void stateChanged(ChangeEvent e)
            {
                JSlider source = (JSlider)e.getSource();
                arrowSize = source.getValue();
                graphPanel.repaint();
            }
        });
        viewMenu.add(arrowSizeSlider);
        viewMenu.addSeparator();
        
        JCheckBoxMenuItem drawCurveEdgeMenuItem = new JCheckBoxMenuItem("Отображать рёбра дугами", drawCurveEdge);
        viewMenu.add(drawCurveEdgeMenuItem);
        drawCurveEdgeMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                JCheckBoxMenuItem source = (JCheckBoxMenuItem)e.getSource();
                drawCurveEdge = source.isSelected();
                graphPanel.repaint();
            }
        });
        viewMenu.add(new JLabel("Угол рёбер: "));
        JSlider edgeTanSlider = new JSlider(1, 10, 2);
        edgeTanSlider.addChangeListener(new ChangeListener()
        {
            @Override
            public void stateChanged(ChangeEvent e)
            {
                JSlider source = (JSlider)e.getSource();
                edgeTan = source.getValue()*0.1;
                graphPanel.repaint();
            }
        });
        viewMenu.add(edgeTanSlider);
        viewMenu.addSeparator();
        
        //Group the radio buttons.
        ButtonGroup group = new ButtonGroup();
        JRadioButtonMenuItem rbMenuItem = new JRadioButtonMenuItem("Использовать цвет вершин");
        // The two radio items are exclusive through the ButtonGroup. This one stands for
        // useNativeEdgeColor false, so it starts selected exactly when graph.edgeColorVariety is
        // false.
        rbMenuItem.setSelected(!graph.edgeColorVariety);
        group.add(rbMenuItem);
        viewMenu.add(rbMenuItem);
        rbMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                useNativeEdgeColor = false;
                graphPanel.repaint();
            }
        });
        
        rbMenuItem = new JRadioButtonMenuItem("Заданный цвет рёбер");
        // The flag is synchronised with the initial radio selection here, because neither listener
        // fires until the user clicks.
        useNativeEdgeColor = graph.edgeColorVariety;
        rbMenuItem.setSelected(graph.edgeColorVariety);
        group.add(rbMenuItem);
        viewMenu.add(rbMenuItem);
        rbMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                useNativeEdgeColor = true;
                graphPanel.repaint();
            }
        });
        
        viewMenu.addSeparator();
        
        useClusterColorMenuItem = new JCheckBoxMenuItem("Использовать цвет кластеров", useClusterColor);
        viewMenu.add(useClusterColorMenuItem);
        // The DBSCAN and clear-clustering actions call setSelected on this box. This listener then
        // routes the state through setUseClusterColor, which also updates the status label.
        useClusterColorMenuItem.addChangeListener(new ChangeListener()
        {
            @Override
            public void stateChanged(ChangeEvent e)
            {
                JCheckBoxMenuItem source = (JCheckBoxMenuItem)e.getSource();
                setUseClusterColor(source.isSelected());
                graphPanel.repaint();
            }
        });
        
        viewMenu.addSeparator();

        JCheckBoxMenuItem drawNodeLabelBaseMenuItem = new JCheckBoxMenuItem ("Рисовать подложку меток узлов", drawNodeLabelBase);
        viewMenu.add(drawNodeLabelBaseMenuItem);
        drawNodeLabelBaseMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                JCheckBoxMenuItem source = (JCheckBoxMenuItem)e.getSource();
                drawNodeLabelBase = source.isSelected();
                graphPanel.repaint();
            }
        });
        
        JCheckBoxMenuItem drawNodeDescriptionBaseMenuItem = new JCheckBoxMenuItem ("Рисовать подложку описания узлов", drawNodeDescriptionBase);
        viewMenu.add(drawNodeDescriptionBaseMenuItem);
        drawNodeDescriptionBaseMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                JCheckBoxMenuItem source = (JCheckBoxMenuItem)e.getSource();
                drawNodeDescriptionBase = source.isSelected();
                graphPanel.repaint();
            }
        });
        
        JCheckBoxMenuItem drawEdgeLabelBaseMenuItem = new JCheckBoxMenuItem ("Рисовать подложку меток рёбер", drawEdgeLabelBase);
        viewMenu.add(drawEdgeLabelBaseMenuItem);
        drawEdgeLabelBaseMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                JCheckBoxMenuItem source = (JCheckBoxMenuItem)e.getSource();
                drawEdgeLabelBase = source.isSelected();
                graphPanel.repaint();
            }
        });
        
        JCheckBoxMenuItem drawNodeLabelBaseOutlineMenuItem = new JCheckBoxMenuItem ("Рисовать контур подложки меток узлов", drawNodeLabelBaseOutline);
        viewMenu.add(drawNodeLabelBaseOutlineMenuItem);
        drawNodeLabelBaseOutlineMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                JCheckBoxMenuItem source = (JCheckBoxMenuItem)e.getSource();
                drawNodeLabelBaseOutline = source.isSelected();
                graphPanel.repaint();
            }
        });
        
        JCheckBoxMenuItem drawDescriptionBaseOutlineMenuItem = new JCheckBoxMenuItem ("Рисовать контур подложки описания узлов", drawNodeDescriptionBaseOutline);
        viewMenu.add(drawDescriptionBaseOutlineMenuItem);
        drawDescriptionBaseOutlineMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                JCheckBoxMenuItem source = (JCheckBoxMenuItem)e.getSource();
                drawNodeDescriptionBaseOutline = source.isSelected();
                graphPanel.repaint();
            }
        });
        
        JCheckBoxMenuItem drawEdgeLabelBaseOutlineMenuItem = new JCheckBoxMenuItem ("Рисовать контур подложки меток рёбер", drawEdgeLabelBaseOutline);
        viewMenu.add(drawEdgeLabelBaseOutlineMenuItem);
        drawEdgeLabelBaseOutlineMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                JCheckBoxMenuItem source = (JCheckBoxMenuItem)e.getSource();
                drawEdgeLabelBaseOutline = source.isSelected();
                graphPanel.repaint();
            }
        });
        
        JMenuItem nodeLabelBaseColorMenuItem = new JMenuItem("Настроить цвет подложки меток узлов");
        viewMenu.add(nodeLabelBaseColorMenuItem);
        nodeLabelBaseColorMenuItem.addActionListener(new ActionListener() {
            
            @Override
            public void actionPerformed(ActionEvent e) {
                Color color = JColorChooser.showDialog(graphPanel, "Select new node color", nodeLabelBaseColor);
                if (color != null) {
                    nodeLabelBaseColor = color;
                }
                graphPanel.repaint();
            }
        });
        
        JMenuItem nodeDescriptionBaseColorMenuItem = new JMenuItem("Настроить цвет подложки описания узлов");
        viewMenu.add(nodeDescriptionBaseColorMenuItem);
        nodeDescriptionBaseColorMenuItem.addActionListener(new ActionListener() {
            
            @Override
            public void actionPerformed(ActionEvent e) {
                Color color = JColorChooser.showDialog(graphPanel, "Select new node color", nodeDescriptionBaseColor);
                if (color != null) {
                    nodeDescriptionBaseColor = color;
                }
                graphPanel.repaint();
            }
        });
        
        JMenuItem edgeLabelBaseColorMenuItem = new JMenuItem("Настроить цвет подложки меток рёбер");
        viewMenu.add(edgeLabelBaseColorMenuItem);
        edgeLabelBaseColorMenuItem.addActionListener(new ActionListener() {
            
            @Override
            public void actionPerformed(ActionEvent e) {
                Color color = JColorChooser.showDialog(graphPanel, "Select new node color", edgeLabelBaseColor);
                if (color != null) {
                    edgeLabelBaseColor = color;
                }
                graphPanel.repaint();
            }
        });
        
        viewMenu.addSeparator();
        
        JCheckBoxMenuItem drawAlternativeLabelSelectMenuItem = new JCheckBoxMenuItem("Отображать альтернативные метки", drawAlternativeLabel);
        viewMenu.add(drawAlternativeLabelSelectMenuItem);
        drawAlternativeLabelSelectMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                JCheckBoxMenuItem source = (JCheckBoxMenuItem)e.getSource();
                drawAlternativeLabel = source.isSelected();
                graphPanel.repaint();
            }
        });
        
        viewMenu.addSeparator();
        viewMenu.add(new JLabel("Размер шрифта меток узлов: "));
        // The slider starts at the current font size, 20. Moving it replaces nodeLabelFont.
        // setGraphFactorValues also moves it, and that replaces the font as well.
        nodeLabelFontSlider = new JSlider(MIN_FONT_SIZE, MAX_FONT_SIZE, nodeLabelFont.getSize());
        nodeLabelFontSlider.addChangeListener(new ChangeListener()
        {
            @Override
            public void stateChanged(ChangeEvent e)
            {
                JSlider source = (JSlider)e.getSource();
                nodeLabelFont = new Font (nodeLabelFont.getFontName(), nodeLabelFont.getStyle(), source.getValue());
                graphPanel.repaint();
            }
        });
        viewMenu.add(nodeLabelFontSlider);
        viewMenu.addSeparator();
        viewMenu.add(new JLabel("Размер шрифта дескриптора узлов: "));
        JSlider nodeDescriptionFontSlider = new JSlider(MIN_FONT_SIZE, MAX_FONT_SIZE, nodeDescriptionFont.getSize());
        nodeDescriptionFontSlider.addChangeListener(new ChangeListener()
        {
            @Override
            public void stateChanged(ChangeEvent e)
            {
                JSlider source = (JSlider)e.getSource();
                nodeDescriptionFont = new Font (nodeDescriptionFont.getFontName(), nodeDescriptionFont.getStyle(), source.getValue());
                graphPanel.repaint();
            }
        });
        viewMenu.add(nodeDescriptionFontSlider);
    viewMenu.addSeparator();
    viewMenu.add(new JLabel("Размер шрифта меток рёбер: "));
    JSlider edgeLabelFontSlider = new JSlider(MIN_FONT_SIZE, MAX_FONT_SIZE, edgeLabelFont.getSize());
    edgeLabelFontSlider.addChangeListener(new ChangeListener()
    {
        @Override
        public void stateChanged(ChangeEvent e)
        {
            JSlider source = (JSlider)e.getSource();
            edgeLabelFont = new Font (edgeLabelFont.getFontName(), edgeLabelFont.getStyle(), source.getValue());
            graphPanel.repaint();
        }
    });
    viewMenu.add(edgeLabelFontSlider);
        viewMenu.addSeparator();
        viewMenu.add(new JLabel("Размер узлов: "));
        // Range 20–100 maps to nodeSizeFactor 2.0–10.0. setGraphFactorValues may set it to a
        // computed value of at most 60.
        nodeSlider = new JSlider(20, 100, 30);
        nodeSlider.addChangeListener(new ChangeListener()
        {
            @Override
            public void stateChanged(ChangeEvent e)
            {
                JSlider source = (JSlider)e.getSource();
                nodeSizeFactor = source.getValue()/10.0;
                graphPanel.repaint();
            }
        });
        viewMenu.add(nodeSlider);
        viewMenu.addSeparator();
        viewMenu.add(new JLabel("Толщина ребёр: "));
        edgeSlider = new JSlider(1, 50, 10);
        edgeSlider.addChangeListener(new ChangeListener()
        {
            @Override
            public void stateChanged(ChangeEvent e)
            {
                JSlider source = (JSlider)e.getSource();
                edgeSizeFactor = source.getValue()/50.0;
                graphPanel.repaint();
            }
        });
        viewMenu.add(edgeSlider);
        
        JMenu layoutMenu = new JMenu("Укладка");
        menuBar.add(layoutMenu);
        layoutMenu.add(new JLabel("Центральная сила притяжения"));
        // The defaults "0.5" and "5.0" are plain text that each layout parses when it starts.
        centralGravitationTextField = new JTextField("0.5");
        layoutMenu.add(centralGravitationTextField);
        layoutMenu.add(new JLabel("Сила притяжения кластеров"));
        gravitationTextField = new JTextField("5.0");
        layoutMenu.add(gravitationTextField);
        
        JMenuItem labelAdjustMenuItem = new JMenuItem("Укладка меток");
        layoutMenu.add(labelAdjustMenuItem);
        labelAdjustMenuItem.addActionListener(new ActionListener() {
            
            @Override
            public void actionPerformed(ActionEvent e) {
                // Stops any running layout first. join waits on this event thread until the old
                // thread sees the interrupt and leaves its loop.
                if (layoutThread!=null && layoutThread.isAlive()) {
                    layoutThread.interrupt();
                    try {
                        layoutThread.join();
                    } catch (InterruptedException ex) {
                        Logger.getLogger(GraphController.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
                // Whole-graph mode is switched off for label placement, unlike the force layouts,
                // which switch it on.
                defaultScaleMenuItem.setSelected(false);
                saveGraph();
                layoutThread = new Thread(new Runnable() {
                    public void run() {
                        LabelAdjustLayout layout = new LabelAdjustLayout(projectController.configuration, graph, graphPanel);
                        // goAlgo runs before the interrupt check, so one more step executes after
                        // an interrupt. Thread.interrupted also clears the flag. The loop ends
                        // when goAlgo returns false or an interrupt is seen, and it repaints after
                        // every step.
                        while (layout.goAlgo() && !Thread.interrupted()) {
                            graphPanel.repaint();
                        }
                        setBorder(BorderFactory.createLineBorder(Color.black, 3));
                    }
                });
                // Green is set before start. The thread's final black border therefore always
                // comes after it, even when the layout finishes at once.
                setBorder(BorderFactory.createLineBorder(Color.green, 3));
                layoutThread.start();
                
                
                
            }
        });
        
        
        
        
        
        JMenuItem standardMenuItem = new JMenuItem("Стандартная");
        layoutMenu.add(standardMenuItem);
        standardMenuItem.addActionListener(new ActionListener() {
            
            @Override
            public void actionPerformed(ActionEvent e) {
                // Runs a force phase followed by a label-adjust phase, using
                // doForceBasedLabelAdjustLayout.
                startForceBasedLabelAdjustLayout();
            }
        });
        
        
        
        JMenu forceBasedMenu = new JMenu("Силовая укладка");
        layoutMenu.add(forceBasedMenu);
        
        JMenuItem forceBasedNoneMenuItem = new JMenuItem("Обычная");
        forceBasedMenu.add(forceBasedNoneMenuItem);
        
        
        forceBasedNoneMenuItem.addActionListener(new ActionListener() {
            
            @Override
            public void actionPerformed(ActionEvent e) {
                startForceBasedLayout();
            }
        });
        
        
        // The four force-based items below (Floating, InsidePolygon, OutsidePolygon, Directed)
        // share one sequence: stop the old thread, check whole-graph mode, snapshot, then loop
        // ForceBasedLayout with the chosen AlgorithmFeature until it finishes or is interrupted.
        JMenuItem forceBasedFloatingMenuItem = new JMenuItem("Плавающая фиксация");
        forceBasedMenu.add(forceBasedFloatingMenuItem);
        
        forceBasedFloatingMenuItem.addActionListener(new ActionListener() {
            
            @Override
            public void actionPerformed(ActionEvent e) {
                if (layoutThread!=null && layoutThread.isAlive()) {
                    layoutThread.interrupt();
                    try {
                        layoutThread.join();
                    } catch (InterruptedException ex) {
                        Logger.getLogger(GraphController.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
                defaultScaleMenuItem.setSelected(true);
                saveGraph();
                layoutThread = new Thread(new Runnable() {
                    public void run() {
                        double centralGravitation = ForceBasedLayout.DEFAULT_CENTRAL_GRAVITATION;
                        double gravitation = ForceBasedLayout.DEFAULT_GRAVITATION;
                        // Both values are parsed in one try. If the first parses and the second
                        // fails, the first keeps its parsed value and the second stays at the
                        // default. If the first fails, the second is never parsed and stays at the
                        // default as well.
                        try {
                            centralGravitation = Double.parseDouble(centralGravitationTextField.getText());
                            gravitation = Double.parseDouble(gravitationTextField.getText());
                        } catch (NumberFormatException ex) {
                            Logger.getLogger(GraphController.class.getName()).log(Level.SEVERE, null, ex);
                        }
                        ForceBasedLayout layout = new ForceBasedLayout(projectController.configuration, graph, ForceBasedLayout.AlgorithmFeature.Floating, centralGravitation, gravitation);
                        while (layout.goAlgo() && !Thread.interrupted()) {
                            graphPanel.repaint();
                        }
                        setBorder(BorderFactory.createLineBorder(Color.black, 3));
                    }
                });
                setBorder(BorderFactory.createLineBorder(Color.green, 3));
                layoutThread.start();
                
                
                
            }
        });
        
        JMenuItem forceBasedInsideMenuItem = new JMenuItem("Укладка внутри полигона");
        forceBasedMenu.add(forceBasedInsideMenuItem);
        
        forceBasedInsideMenuItem.addActionListener(new ActionListener() {
            
            @Override
            public void actionPerformed(ActionEvent e) {
                if (layoutThread!=null && layoutThread.isAlive()) {
                    layoutThread.interrupt();
                    try {
                        layoutThread.join();
                    } catch (InterruptedException ex) {
                        Logger.getLogger(GraphController.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
                defaultScaleMenuItem.setSelected(true);
                saveGraph();
                layoutThread = new Thread(new Runnable() {
                    
                    public void run() {
                        double centralGravitation = ForceBasedLayout.DEFAULT_CENTRAL_GRAVITATION;
                        double gravitation = ForceBasedLayout.DEFAULT_GRAVITATION;
                        try {
                            centralGravitation = Double.parseDouble(centralGravitationTextField.getText());
                            gravitation = Double.parseDouble(gravitationTextField.getText());
                        } catch (NumberFormatException ex) {
                            Logger.getLogger(GraphController.class.getName()).log(Level.SEVERE, null, ex);
                        }
                        ForceBasedLayout layout = new ForceBasedLayout(projectController.configuration, graph, ForceBasedLayout.AlgorithmFeature.InsidePolygon, centralGravitation, gravitation);
                        while (layout.goAlgo() && !Thread.interrupted()) {
                            graphPanel.repaint();
                        }
                        setBorder(BorderFactory.createLineBorder(Color.black, 3));
                    }
                });
                setBorder(BorderFactory.createLineBorder(Color.green, 3));
                layoutThread.start();
                
                
                
            }
        });
        
        
        
        JMenuItem forceBasedOutsideMenuItem = new JMenuItem("Укладка вне полигона");
        forceBasedMenu.add(forceBasedOutsideMenuItem);
        
        forceBasedOutsideMenuItem.addActionListener(new ActionListener() {
            
            @Override
            public void actionPerformed(ActionEvent e) {
                if (layoutThread!=null && layoutThread.isAlive()) {
                    layoutThread.interrupt();
                    try {
                        layoutThread.join();
                    } catch (InterruptedException ex) {
                        Logger.getLogger(GraphController.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
                defaultScaleMenuItem.setSelected(true);
                saveGraph();
                layoutThread = new Thread(new Runnable() {
                    public void run() {
                        double centralGravitation = ForceBasedLayout.DEFAULT_CENTRAL_GRAVITATION;
                        double gravitation = ForceBasedLayout.DEFAULT_GRAVITATION;
                        try {
                            centralGravitation = Double.parseDouble(centralGravitationTextField.getText());
                            gravitation = Double.parseDouble(gravitationTextField.getText());
                        } catch (NumberFormatException ex) {
                            Logger.getLogger(GraphController.class.getName()).log(Level.SEVERE, null, ex);
                        }
                        ForceBasedLayout layout = new ForceBasedLayout(projectController.configuration, graph, ForceBasedLayout.AlgorithmFeature.OutsidePolygon, centralGravitation, gravitation);
                        while (layout.goAlgo() && !Thread.interrupted()) {
                            graphPanel.repaint();
                        }
                        setBorder(BorderFactory.createLineBorder(Color.black, 3));
                    }
                });
                setBorder(BorderFactory.createLineBorder(Color.green, 3));
                layoutThread.start();
                
                
                
            }
        });
        
        
        JMenuItem forceBasedDirectedMenuItem = new JMenuItem("Направленная укладка");
        forceBasedMenu.add(forceBasedDirectedMenuItem);
        
        forceBasedDirectedMenuItem.addActionListener(new ActionListener() {
            
            @Override
            public void actionPerformed(ActionEvent e) {
                if (layoutThread!=null && layoutThread.isAlive()) {
                    layoutThread.interrupt();
                    try {
                        layoutThread.join();
                    } catch (InterruptedException ex) {
                        Logger.getLogger(GraphController.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
                defaultScaleMenuItem.setSelected(true);
                saveGraph();
                layoutThread = new Thread(new Runnable() {
                    public void run() {
                        double centralGravitation = ForceBasedLayout.DEFAULT_CENTRAL_GRAVITATION;
                        double gravitation = ForceBasedLayout.DEFAULT_GRAVITATION;
                        try {
                            centralGravitation = Double.parseDouble(centralGravitationTextField.getText());
                            gravitation = Double.parseDouble(gravitationTextField.getText());
                        } catch (NumberFormatException ex) {
                            Logger.getLogger(GraphController.class.getName()).log(Level.SEVERE, null, ex);
                        }
                        ForceBasedLayout layout = new ForceBasedLayout(projectController.configuration, graph, ForceBasedLayout.AlgorithmFeature.Directed, centralGravitation, gravitation);
                        while (layout.goAlgo() && !Thread.interrupted()) {
                            graphPanel.repaint();
                        }
                        setBorder(BorderFactory.createLineBorder(Color.black, 3));
                    }
                });
                setBorder(BorderFactory.createLineBorder(Color.green, 3));
                layoutThread.start();
                
                
                
            }
        });
        
        
        
        
        JMenuItem randomMenuItem = new JMenuItem("Произвольная укладка");
        layoutMenu.add(randomMenuItem);
        randomMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (layoutThread!=null && layoutThread.isAlive()) {
                    layoutThread.interrupt();
                    try {
                        layoutThread.join();
                    } catch (InterruptedException ex) {
                        Logger.getLogger(GraphController.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
                defaultScaleMenuItem.setSelected(true);
                saveGraph();
                // Random placement runs synchronously on the event thread after the snapshot, so
                // the old layout thread is stopped first to keep it from moving the nodes too.
                graph.random();
                graphPanel.repaint();
            }
        });
        
        
        
        JMenuItem insideMenuItem = new JMenuItem("Перетащить внутрь полигона");
        layoutMenu.add(insideMenuItem);
        
        insideMenuItem.addActionListener(new ActionListener() {
            
            @Override
            public void actionPerformed(ActionEvent e) {
                
                // Stops any layout but takes no undo snapshot. The polygon built with false is
                // passed to moveNodes with false; the outside item below uses true for both.
                stopLayout();
                List<Point2D> polygon = ForceBasedLayout.buildPolygon(graph, false);
                Polygon.moveNodes(graph, polygon, false);
                graphPanel.repaint();
                
                
                
            }
        });
        
        JMenuItem outsideMenuItem = new JMenuItem("Перетащить наружу полигона");
        layoutMenu.add(outsideMenuItem);
        
        outsideMenuItem.addActionListener(new ActionListener() {
            
            @Override
            public void actionPerformed(ActionEvent e) {
                
                stopLayout();
                List<Point2D> polygon = ForceBasedLayout.buildPolygon(graph, true);
                Polygon.moveNodes(graph, polygon, true);
                graphPanel.repaint();
                
                
                
            }
        });
        
        
        
         JMenuItem expandMenuItem = new JMenuItem("Растянуть");
        layoutMenu.add(expandMenuItem);
        
        expandMenuItem.addActionListener(new ActionListener() {
            
            @Override
            public void actionPerformed(ActionEvent e) {
                // Stretching is synchronous: it stops the layout, snapshots, then calls
                // expandGraph, which changes one axis based on the panel's scale factors.
                if (layoutThread!=null && layoutThread.isAlive()) {
                    layoutThread.interrupt();
                    try {
                        layoutThread.join();
                    } catch (InterruptedException ex) {
                        Logger.getLogger(GraphController.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
                defaultScaleMenuItem.setSelected(true);
                saveGraph();
                expandGraph();
                graphPanel.repaint();
                
                
                
            }
        });
        
        JMenuItem conceptMapMenuItem = new JMenuItem("Укладка \"концептуальная схема\"");
        layoutMenu.add(conceptMapMenuItem);
        
        conceptMapMenuItem.addActionListener(new ActionListener() {
     
            @Override
            public void actionPerformed(ActionEvent e) {
                // The next several items delegate to ProjectController, which does its own work,
                // and then repaint. No layout thread is stopped and no snapshot is taken here.
                projectController.conceptMapLayout();
                graphPanel.repaint();
            }
        });
        
        JMenuItem mindMapMenuItem = new JMenuItem("Укладка \"тематических линий\"");
        layoutMenu.add(mindMapMenuItem);
        
        mindMapMenuItem.addActionListener(new ActionListener() {
     
            @Override
            public void actionPerformed(ActionEvent e) {
                // The mind map layout runs synchronously on the event thread once any background
                // layout has been stopped.
                stopLayout();
                doMindMapLayout();
                graphPanel.repaint();
            }
        });
        
        JMenuItem ontology2035AMenuItem = new JMenuItem("Укладка \"онтология 2035 A\"");
        layoutMenu.add(ontology2035AMenuItem);
        
        ontology2035AMenuItem.addActionListener(new ActionListener() {
     
            @Override
            public void actionPerformed(ActionEvent e) {
                projectController.ontology2035ALayout();
                graphPanel.repaint();
            }
        });
        
        JMenuItem ontology2035BSkillsMenuItem = new JMenuItem("Укладка \"онтология 2035 B Навыки\"");
        layoutMenu.add(ontology2035BSkillsMenuItem);
        
        ontology2035BSkillsMenuItem.addActionListener(new ActionListener() {
     
            @Override
            public void actionPerformed(ActionEvent e) {
                projectController.ontology2035BSkillsLayout();
                graphPanel.repaint();
            }
        });
        
        JMenuItem ontology2035BInstrumentsMenuItem = new JMenuItem("Укладка \"онтология 2035 B Инструменты\"");
        layoutMenu.add(ontology2035BInstrumentsMenuItem);
        
        ontology2035BInstrumentsMenuItem.addActionListener(new ActionListener() {
     
            @Override
            public void actionPerformed(ActionEvent e) {
                projectController.ontology2035BInstrumentsLayout();
                graphPanel.repaint();
            }
        });
        
        JMenuItem ontology2035BKnowledgeMenuItem = new JMenuItem("Укладка \"онтология 2035 B Знание\"");
        layoutMenu.add(ontology2035BKnowledgeMenuItem);
        
        ontology2035BKnowledgeMenuItem.addActionListener(new ActionListener() {
     
            @Override
            public void actionPerformed(ActionEvent e) {
                projectController.ontology2035BKnowledgeLayout();
                graphPanel.repaint();
            }
        });
        
        JMenuItem ontology2035BPositionsMenuItem = new JMenuItem("Укладка \"онтология 2035 B Позиции\"");
        layoutMenu.add(ontology2035BPositionsMenuItem);
        
        ontology2035BPositionsMenuItem.addActionListener(new ActionListener() {
     
            @Override
            public void actionPerformed(ActionEvent e) {
                projectController.ontology2035BPositionsLayout();
                graphPanel.repaint();
            }
        });
        
        
        JMenuItem ontology2035CMenuItem = new JMenuItem("Укладка \"онтология 2035 C\"");
        layoutMenu.add(ontology2035CMenuItem);
        
        ontology2035CMenuItem.addActionListener(new ActionListener() {
     
            @Override
            public void actionPerformed(ActionEvent e) {
                projectController.ontology2035CLayout();
                graphPanel.repaint();
            }
        });
        
        JMenuItem fixedLayoutMenuItem = new JMenuItem("Фиксированная укладка");
        layoutMenu.add(fixedLayoutMenuItem);
        
        fixedLayoutMenuItem.addActionListener(new ActionListener() {
     
            @Override
            public void actionPerformed(ActionEvent e) {
                if (layoutThread!=null && layoutThread.isAlive()) {
                    layoutThread.interrupt();
                    try {
                        layoutThread.join();
                    } catch (InterruptedException ex) {
                        Logger.getLogger(GraphController.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
                defaultScaleMenuItem.setSelected(true);
                // Two undo entries result: this one and the one startForceBasedLayout pushes after
                // fixing. The first undo returns to the graph with nodes fixed but not yet laid
                // out.
                saveGraph();
                Graph.fixNodes(graph.getSelectedNodes());
                startForceBasedLayout();
                graphPanel.repaint();
            }
        });
        
        layoutMenu.addSeparator();
        JPanel panel = new JPanel();
        layoutMenu.add(panel);
        // Count of largest nodes to fix: default 4, at least 2, no upper bound. A
        // SpinnerNumberModel built from an int returns Integer, matching the cast below.
        final JSpinner fixedNodeCountSpinner = new JSpinner(new SpinnerNumberModel(4, 2, null, 1));
        panel.add(new JLabel("Количество узлов:"));
        panel.add(fixedNodeCountSpinner);
        
        
        JMenuItem fixMenuItem = new JMenuItem("Зафиксировать главные узлы");
        layoutMenu.add(fixMenuItem);
        
        fixMenuItem.addActionListener(new ActionListener() {
     
            @Override
            public void actionPerformed(ActionEvent e) {
                if (layoutThread!=null && layoutThread.isAlive()) {
                    layoutThread.interrupt();
                    try {
                        layoutThread.join();
                    } catch (InterruptedException ex) {
                        Logger.getLogger(GraphController.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
                defaultScaleMenuItem.setSelected(true);
                saveGraph();
                // Fixes the largest nodes by the count above, then pulls nodes inside the polygon
                // built from the graph, within the same snapshot.
                graph.fixLargestNodes((Integer)fixedNodeCountSpinner.getValue());
                List<Point2D> polygon = ForceBasedLayout.buildPolygon(graph, false);
                Polygon.moveNodes(graph, polygon, false);
                graphPanel.repaint();
            }
        });
        
        
        
        layoutMenu.addSeparator();
        
        
        JMenuItem stopMenuItem = new JMenuItem("Остановить");
        layoutMenu.add(stopMenuItem);
        
        stopMenuItem.addActionListener(new ActionListener() {
            
            @Override
            public void actionPerformed(ActionEvent e) {
                // Interrupts and joins without a snapshot. The stopped thread resets the border to
                // black itself.
                stopLayout();
            }
        });
        
        
        layoutMenu.addSeparator();
        
        
        
        
        
        
        panel = new JPanel();
        layoutMenu.add(panel);
        // Integer models with a minimum of 1 and no maximum. Nothing forces the minimum to stay
        // below the maximum.
        nodeMinSpinner = new JSpinner(new SpinnerNumberModel(5, 1, null, 1));
        panel.add(new JLabel("минимальный размер узла: "));
        panel.add(nodeMinSpinner);
        
        
        panel = new JPanel();
        layoutMenu.add(panel);
        nodeMaxSpinner = new JSpinner(new SpinnerNumberModel(10, 1, null, 1));
        panel.add(new JLabel("максимальный размер узла: "));
        panel.add(nodeMaxSpinner);
        
        
        panel = new JPanel();
        layoutMenu.add(panel);
        // A Double model starting at 1.0, with 0.1 both as the minimum and the step. The radio
        // listeners cast its value to Double.
        JSpinner nodeRankFactorSpinner = new JSpinner(new SpinnerNumberModel(1.0, 0.1, null, 0.1));
        panel.add(new JLabel("множитель ранжирования узлов: "));
        panel.add(nodeRankFactorSpinner);
        
        
        group = new ButtonGroup();
        // A radio item fires its ActionListener on every click, even when already selected.
        // Clicking it again therefore re-reads all three spinners, which is the way to apply new
        // spinner values.
        JRadioButtonMenuItem nodeSizeProgressionMenuItem = new JRadioButtonMenuItem("пересчитать размеры узлов по прогрессии", true);
        group.add(nodeSizeProgressionMenuItem);
        layoutMenu.add(nodeSizeProgressionMenuItem);
        nodeSizeProgressionMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                minNodeSize = (Integer)nodeMinSpinner.getValue();
                maxNodeSize = (Integer)nodeMaxSpinner.getValue();
                nodeSizeStep = (Double)nodeRankFactorSpinner.getValue();
                nodeSizeProgressionMethod = true;
                graphPanel.repaint();
            }
        });
        nodeSizeNonlinearMenuItem = new JRadioButtonMenuItem("пересчитать размеры узлов нелинейно");
        group.add(nodeSizeNonlinearMenuItem);
        layoutMenu.add(nodeSizeNonlinearMenuItem);
        nodeSizeNonlinearMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                minNodeSize = (Integer)nodeMinSpinner.getValue();
                maxNodeSize = (Integer)nodeMaxSpinner.getValue();
                nodeSizeStep = (Double)nodeRankFactorSpinner.getValue();
                nodeSizeProgressionMethod = false;
                graphPanel.repaint();
            }
        });
        
        
        
        
        
        
        
        layoutMenu.addSeparator();
        
        
        panel = new JPanel();
        layoutMenu.add(panel);
        JSpinner edgeMinSpinner = new JSpinner(new SpinnerNumberModel(1, 1, null, 1));
        panel.add(new JLabel("минимальный размер ребра: "));
        panel.add(edgeMinSpinner);
        
        panel = new JPanel();
        layoutMenu.add(panel);
        JSpinner edgeMaxSpinner = new JSpinner(new SpinnerNumberModel(4, 1, null, 1));
        panel.add(new JLabel("максимальный размер ребра: "));
        panel.add(edgeMaxSpinner);
        
        
        panel = new JPanel();
        layoutMenu.add(panel);
        JSpinner edgeRankFactorSpinner = new JSpinner(new SpinnerNumberModel(1.0, 0.1, null, 0.1));
        panel.add(new JLabel("множитель ранжирования рёбер: "));
        panel.add(edgeRankFactorSpinner);
        
        group = new ButtonGroup();
        // Edge sizing mirrors the node controls, but here the nonlinear item starts selected,
        // matching edgeSizeProgressionMethod's default false.
        JRadioButtonMenuItem edgeSizeProgressionMenuItem = new JRadioButtonMenuItem("пересчитать размеры рёбер по прогрессии");
        group.add(edgeSizeProgressionMenuItem);
        layoutMenu.add(edgeSizeProgressionMenuItem);
        edgeSizeProgressionMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                minEdgeSize = (Integer)edgeMinSpinner.getValue();
                maxEdgeSize = (Integer)edgeMaxSpinner.getValue();
                edgeSizeStep = (Double)edgeRankFactorSpinner.getValue();
                edgeSizeProgressionMethod = true;
                graphPanel.repaint();
            }
        });
        JRadioButtonMenuItem edgeSizeNonlinearMenuItem = new JRadioButtonMenuItem("пересчитать размеры рёбер нелинейно", true);
        group.add(edgeSizeNonlinearMenuItem);
        layoutMenu.add(edgeSizeNonlinearMenuItem);
        edgeSizeNonlinearMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                minEdgeSize = (Integer)edgeMinSpinner.getValue();
                maxEdgeSize = (Integer)edgeMaxSpinner.getValue();
                edgeSizeStep = (Double)edgeRankFactorSpinner.getValue();
                edgeSizeProgressionMethod = false;
                graphPanel.repaint();
            }
        });
        
        
        
        
        layoutMenu.addSeparator();
        
        
        
        // The slider spans 1 to the current maximum node weight. updateValue writes into whatever
        // object the graph field holds at that moment, so it follows undo and redo, and
        // graphChanged re-bounds it.
        layoutMenu.add(minNodeSizeSlider = new CustomSlider("Минимальный вес узла", 1, graph.getMaxNodeWeight()) {
            @Override
            public void updateValue (double value) {
                graph.minNodeWeight = value;
                graphPanel.repaint();
            }
        });
        
        layoutMenu.addSeparator();
        
        layoutMenu.add(minEdgeSizeSlider = new CustomSlider("Минимальный вес ребра", 1, graph.getMaxEdgeWeight()) {
            @Override
            public void updateValue (double value) {
                graph.minEdgeWeight = value;
                graphPanel.repaint();
            }
        });
        
        JMenu clustererMenu = new JMenu("Кластеризация");
        menuBar.add(clustererMenu);
        
        panel = new JPanel();
        clustererMenu.add(panel);
        JSpinner dbscanMinNodesSpinner = new JSpinner(new SpinnerNumberModel(1, 1, null, 1));
        panel.add(new JLabel("Минимальное кол-во узлов: "));
        panel.add(dbscanMinNodesSpinner);
        
        panel = new JPanel();
        clustererMenu.add(panel);
        // The threshold ranges 0.01–1.0 in steps of 0.01; the minimum node count is at least 1.
        // The three radio buttons choose the tab order passed to the clusterer.
        JSpinner dbscanThresholdSpinner = new JSpinner(new SpinnerNumberModel(0.5, 0.01, 1.0, 0.01));
        panel.add(new JLabel("порог: "));
        panel.add(dbscanThresholdSpinner);
        
        group = new ButtonGroup();
        JRadioButton dbscanAscendingMenuItem = new JRadioButton("по возрастанию плотности", true);
        group.add(dbscanAscendingMenuItem);
        clustererMenu.add(dbscanAscendingMenuItem);
        
        JRadioButton dbscanDescendingMenuItem = new JRadioButton("по убыванию плотности", false);
        group.add(dbscanDescendingMenuItem);
        clustererMenu.add(dbscanDescendingMenuItem);
        
        JRadioButton dbscanDefaultMenuItem = new JRadioButton("произвольно", false);
        group.add(dbscanDefaultMenuItem);
        clustererMenu.add(dbscanDefaultMenuItem);
        
        panel = new JPanel();
        clustererMenu.add(panel);
        final JSpinner dbscanIterationSpinner = new JSpinner(new SpinnerNumberModel(10, 1, null, 1));
        panel.add(new JLabel("кол-во итераций: "));
        panel.add(dbscanIterationSpinner);
        
        JMenuItem dbscanMenuItem = new JMenuItem("Кластеризовать алгоритмом DBSCAN ITERATIVE");
        clustererMenu.add(dbscanMenuItem);
        dbscanMenuItem.addActionListener(new ActionListener() {
            
            @Override
            public void actionPerformed(ActionEvent e) {
                // Snapshots before clustering so one undo restores the previous cluster ids.
                // Checking the cluster color box turns on cluster coloring through its listener.
                saveGraph();
                useClusterColorMenuItem.setSelected(true);
                // Ascending takes precedence over descending, and if neither is selected the
                // default order is used.
                DbscanClusterer.TabOrder tabOrder = dbscanAscendingMenuItem.isSelected() ? DbscanClusterer.TabOrder.ACSENDING : (dbscanDescendingMenuItem.isSelected() ? DbscanClusterer.TabOrder.DESCENDING : DbscanClusterer.TabOrder.DEFAULT);
                graph.doDbscanIterativeClustering((Integer)dbscanMinNodesSpinner.getValue(), (Double)dbscanThresholdSpinner.getValue(), tabOrder, (Integer)dbscanIterationSpinner.getValue());
                graphPanel.repaint();
            }
        });
        
        JMenuItem clearClusteringMenuItem = new JMenuItem("Очистить результаты");
        clustererMenu.add(clearClusteringMenuItem);
        clearClusteringMenuItem.addActionListener(new ActionListener() {
            
            @Override
            public void actionPerformed(ActionEvent e) {
                // Clears clustering without a snapshot, then unchecks cluster coloring, which also
                // clears the status text.
                graph.cancelClustering();
                useClusterColorMenuItem.setSelected(false);
                graphPanel.repaint();
            }
        });
        
        JMenu selectMenu = new JMenu("Выбор");
        menuBar.add(selectMenu);
        
        JMenuItem edgeSelectionModeMenuItem = new JCheckBoxMenuItem("Режим выделения рёбер", edgeSelectionMode);
        selectMenu.add(edgeSelectionModeMenuItem);
        edgeSelectionModeMenuItem.addChangeListener(new ChangeListener() {
            
            @Override
            public void stateChanged(ChangeEvent e) {
                JCheckBoxMenuItem source = (JCheckBoxMenuItem)e.getSource();
                edgeSelectionMode = source.isSelected();
            }
        });
        
        
        JMenuItem selectAllNodesMenuItem = new JMenuItem("Выбрать все узлы");
        selectMenu.add(selectAllNodesMenuItem);
        selectAllNodesMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Clearing lastSelectedNode first means a later click will not try to demote a
                // node that a bulk selection may have changed.
                lastSelectedNode = null;
                
                graph.selectAllNodes();
                
                graphPanel.repaint();
                projectController.applySelection(GraphController.this);
            }
        });
        
        JMenuItem selectAllEdgesMenuItem = new JMenuItem("Выбрать все рёбра");
        selectMenu.add(selectAllEdgesMenuItem);
        selectAllEdgesMenuItem.addActionListener(new ActionListener() {
            
            @Override
            public void actionPerformed(ActionEvent e) {
                graph.selectAllEdges();
                
                graphPanel.repaint();
                projectController.applySelection(GraphController.this);
            }
        });
        JMenuItem selectEdgesByNodesMenuItem = new JMenuItem("Выбрать рёбра по выбранным узлам");
        selectMenu.add(selectEdgesByNodesMenuItem);
        selectEdgesByNodesMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                graph.selectEdgesByNodes();
                
                graphPanel.repaint();
                projectController.applySelection(GraphController.this);
            }
        });
        
        JMenuItem selectAllAdjacentMenuItem = new JMenuItem("Выделить связанную компоненту");
        selectMenu.add(selectAllAdjacentMenuItem);
        selectAllAdjacentMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                lastSelectedNode = null;
                graph.selectAllAdjacent();
                
                graphPanel.repaint();
                projectController.applySelection(GraphController.this);
            }
        });
        
        JMenuItem reverseSelectMenuItem = new JMenuItem("Обратное выделение");
        selectMenu.add(reverseSelectMenuItem);
        reverseSelectMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                lastSelectedNode = null;
                graph.reverseSelect();
                
                graphPanel.repaint();
                projectController.applySelection(GraphController.this);
            }
        });
        
        
        JMenuItem selectTimeviewMenuItem = new JMenuItem("Показать источники по выделенным узлам");
        selectMenu.add(selectTimeviewMenuItem);
        selectTimeviewMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Collects the document keys from every selected node that has a doc list, plus
                // every selected label. It then enables the matching sources in the timeline model
                // and repaints the timeline panel.
                Set<String> docs = new HashSet<String>();
                Set<String> labels = new HashSet<String>();
                for (Node node : graph.getSelectedNodes()) {
                    if (node.getDocList() != null)
                        docs.addAll(node.getDocList().data.keySet());
                    labels.add(node.getLabel());
                }
                projectController.timeviewController.model.enableSourcesByDocList(docs, labels);
                projectController.timeviewController.panel.repaint();
            }
        });
        
        JMenuItem selectByMaskMenuItem = new JMenuItem("Выделить по маске");
        selectMenu.add(selectByMaskMenuItem);
        selectByMaskMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                String mask = JOptionPane.showInputDialog("введите маску идентификаторов узлов:");
                if (mask != null) {
                    // '*' matches any sequence, everything else is matched literally
                    String patternString = "\\Q" + StringUtils.join(mask.split("\\*",-1), "\\E.*\\Q") + "\\E";
                    Pattern pattern = Pattern.compile(patternString);
                    for (Node node : graph.getVisibleNodes()) {
                        if (pattern.matcher(node.getMainNode().label).matches())
                            node.setSelected();
                        else node.setNotSelected();
                    }
                    
                    
                }
                // A cancelled dialog returns null, skips the matching and still calls
                // applySelection.
                applySelection();
            }
        });
        
        JMenuItem selectByPathMenuItem = new JMenuItem("Выделить по путям");
        selectMenu.add(selectByPathMenuItem);
        selectByPathMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    // Gathers every id of the selected nodes. Each stack in the main graph's
                    // source file then adds its source and destination addresses to resIdSet, but
                    // only when the stack shares none of those ids. The selected ids are added at
                    // the end.
                    Set<String> idSet = new HashSet<String>();
                    for (Node node : graph.getSelectedNodes()) {
                        idSet.addAll(node.computeIdSet());
                    }
                    Set<String> resIdSet = new HashSet<String>();
                    // try-with-resources closes the reader even when reading throws. Every
                    // exception is only logged, and because no node is changed until reading is
                    // done, a failure leaves the selection as it was.
                    try (JsonReader reader = new JsonReader(projectController.model.mainGraph.sourceFile)) {
                        Stack stack;
                        while ((stack = reader.readStack()) != null) {
                            Set<String> addresses = new HashSet<String>();
                            for (Protocol protocol : stack.protocols) {
                                addresses.addAll(protocol.getSrcId());
                                addresses.addAll(protocol.getDstId());
                            }
                            if (Collections.disjoint(idSet, addresses))
                                resIdSet.addAll(addresses);
                        }
                    }
                    resIdSet.addAll(idSet);
                    // This loop covers all nodes, hidden ones too. For example, with selected ids
                    // {a} and stacks {a,b} and {c,d}, resIdSet becomes {c,d,a}. A node with ids
                    // {b} is then disjoint and selected, while nodes with a, c or d are
                    // deselected.
                    for (Node node : graph.getAllNodes()) {
                        if (Collections.disjoint(resIdSet, node.computeIdSet()))
                            node.setSelected();
                        else node.setNotSelected();
                    }
                    
                    
                    
                    
                    
                    projectController.applySelection(GraphController.this);
                    
                } catch (FileNotFoundException ex) {
                    Logger.getLogger(GraphController.class.getName()).log(Level.SEVERE, null, ex);
                } catch (IOException ex) {
                    Logger.getLogger(GraphController.class.getName()).log(Level.SEVERE, null, ex);
                } catch (ParseException ex) {
                    Logger.getLogger(GraphController.class.getName()).log(Level.SEVERE, null, ex);
                } catch (ProtocolParseException ex) {
                    Logger.getLogger(GraphController.class.getName()).log(Level.SEVERE, null, ex);
                } catch (AddressParseException ex) {
                    Logger.getLogger(GraphController.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        });
        
        
        JMenuItem fixSelectedMenuItem = new JMenuItem("Зафиксировать выделенные узлы");
        selectMenu.add(fixSelectedMenuItem);
        fixSelectedMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Marks the selected nodes as fixed with no snapshot. It repaints the whole
                // controller, which includes graphPanel.
                for (Node node : graph.getSelectedNodes())
                    node.isFixed = true;
                repaint();
            }
        });
        
        JMenuItem unfixSelectedMenuItem = new JMenuItem("Убрать фиксацию для выделенных узлов");
        selectMenu.add(unfixSelectedMenuItem);
        unfixSelectedMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                for (Node node : graph.getSelectedNodes())
                    node.isFixed = false;
                repaint();
            }
        });
        
        JMenuItem expandAndFixSelectedMenuItem = new JMenuItem("Растянуть и зафиксировать выделенные узлы");
        selectMenu.add(expandAndFixSelectedMenuItem);
        expandAndFixSelectedMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                for (Node node : graph.getSelectedNodes()) {
                    // Pushes each selected node along its direction from the origin to distance
                    // 1500. For example, (300, 400) has norm 250000, so the factor is 1500/500 = 3
                    // and the node moves to (900, 1200). A node exactly at the origin has no
                    // direction; it is skipped and stays unfixed.
                    double norm = Math.pow(node.x, 2) + Math.pow(node.y, 2);
                    if (norm > 0.0) {
                        double factor = 1500 / Math.sqrt(norm);
                        node.x *= factor;
                        node.y *= factor;
                        node.isFixed = true;
                    }
                }
                repaint();
            }
        });
        
        JMenuItem orderAndFixSelectedMenuItem = new JMenuItem("Упорядочить и зафиксировать выделенные узлы");
        selectMenu.add(orderAndFixSelectedMenuItem);
        orderAndFixSelectedMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                graph.orderAndFixNodes(graph.getSelectedNodes());
                repaint();
            }
        });
        
        JMenu searchMenu = new JMenu("Поиск");
        menuBar.add(searchMenu);
        JMenuItem searchAndItem = new JMenuItem("Поиск по выделенным узлам (И)");
        searchMenu.add(searchAndItem);
        searchAndItem.addActionListener(new ActionListener() {
            
            @Override
            public void actionPerformed(ActionEvent e) {
                // Nothing happens with an empty selection. Node queries are joined with " and " in
                // set iteration order, each wrapped in parentheses. With nodes A and B the text is
                // "(A) and (B)", then ANDed with the main query as "(main) and ((A) and (B))".
                Set<Node> selectedNodes = graph.getSelectedNodes();
                if (!selectedNodes.isEmpty()) {
                    String query = null;
                    for (Node node : selectedNodes) {
                        query = query == null ? "(" + node.getSumQuery() + ")" : query + " and (" + node.getSumQuery() + ")";
                    }
                    
                    String url = null;
                    try {
                        // Only the query part is URL-encoded as UTF-8; query_url is prepended as
                        // it is. Desktop.browse then opens the result in the system browser.
                        url = graph.query_url + URLEncoder.encode("(" + graph.query + ") and (" + query + ")", "UTF-8");
                        
                    } catch (UnsupportedEncodingException ex) {
                        Logger.getLogger(GraphController.class.getName()).log(Level.SEVERE, null, ex);
                    }
                    try {
                        URI uri = new URI(url);
                        Desktop.getDesktop().browse(uri);
                        
                    } catch (IOException ex) {
                        Logger.getLogger(GraphController.class.getName()).log(Level.SEVERE, null, ex);
                        
                    } catch (URISyntaxException ex) {
                        Logger.getLogger(GraphController.class.getName()).log(Level.SEVERE, null, ex);
                        
                    }
                    
                    
                }
            }
        });
        
        JMenuItem searchOrMenuItem = new JMenuItem("Поиск по выделенным узлам (ИЛИ)");
        searchMenu.add(searchOrMenuItem);
        searchOrMenuItem.addActionListener(new ActionListener() {
            
            @Override
            public void actionPerformed(ActionEvent e) {
                Set<Node> selectedNodes = graph.getSelectedNodes();
                if (!selectedNodes.isEmpty()) {
                    String query = null;
                    for (Node node : selectedNodes) {
                        // Same as the AND search except the node queries are joined with " or ".
                        // The combined group is still ANDed with the main query.
                        query = query == null ? "(" + node.getSumQuery() + ")" : query + " or (" + node.getSumQuery() + ")";
                    }
                    String url = null;
                    try {
                        url = graph.query_url + URLEncoder.encode("(" + graph.query + ") and (" + query + ")", "UTF-8");
                        
                    } catch (UnsupportedEncodingException ex) {
                        Logger.getLogger(GraphController.class.getName()).log(Level.SEVERE, null, ex);
                    }
                    try {
                        URI uri = new URI(url);
                        Desktop.getDesktop().browse(uri);
                        
                    } catch (IOException ex) {
                        Logger.getLogger(GraphController.class.getName()).log(Level.SEVERE, null, ex);
                        
                    } catch (URISyntaxException ex) {
                        Logger.getLogger(GraphController.class.getName()).log(Level.SEVERE, null, ex);
                        
                    }
                    
                    
                    
                }
            }
        });
        
        JMenu appletMenu = new JMenu("Открыть в новом апплете");
        searchMenu.add(appletMenu);
        
        
         // The six items in this submenu build the same node query with " and " or " or ". They
         // then either AND it with the main query, AND NOT it, or send it alone. The text goes to
         // openNewApplet unencoded.
         JMenuItem appletQueryAndMenuItem = new JMenuItem("Основной запрос и выделенные вершины (И)");
        appletMenu.add(appletQueryAndMenuItem);
        appletQueryAndMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Set<Node> selectedNodes = graph.getSelectedNodes();
                if (!selectedNodes.isEmpty()) {
                    String query = null;
                    for (Node node : selectedNodes) {
                        query = query == null ? "(" + node.getSumQuery() + ")" : query + " and (" + node.getSumQuery() + ")";
                    }
                    query = "(" + graph.query + ") and (" + query + ")";
                    openNewApplet(query);
                    
                }
            }
        });
        
           JMenuItem appletQueryOrMenuItem = new JMenuItem("Основной запрос и выделенные вершины (ИЛИ)");
        appletMenu.add(appletQueryOrMenuItem);
        appletQueryOrMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Set<Node> selectedNodes = graph.getSelectedNodes();
                if (!selectedNodes.isEmpty()) {
                    String query = null;
                    for (Node node : selectedNodes) {
                        query = query == null ? "(" + node.getSumQuery() + ")" : query + " or (" + node.getSumQuery() + ")";
                    }
                    query = "(" + graph.query + ") and (" + query + ")";
                    openNewApplet(query);
                    
                }
            }
        });
        
         JMenuItem appletQueryNotAndMenuItem = new JMenuItem("Основной запрос без выделенных вершин (И)");
        appletMenu.add(appletQueryNotAndMenuItem);
        appletQueryNotAndMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Set<Node> selectedNodes = graph.getSelectedNodes();
                if (!selectedNodes.isEmpty()) {
                    String query = null;
                    for (Node node : selectedNodes) {
                        query = query == null ? "(" + node.getSumQuery() + ")" : query + " and (" + node.getSumQuery() + ")";
                    }
                    // "not" applies to the whole node group. "(main) and not ((A) and (B))" keeps
                    // results matching the main query unless they match every selected node.
                    query = "(" + graph.query + ") and not (" + query + ")";
                    openNewApplet(query);
                }
            }
        });
        
        
        
         JMenuItem appletQueryNotOrMenuItem = new JMenuItem("Основной запрос без выделенных вершин (ИЛИ)");
        appletMenu.add(appletQueryNotOrMenuItem);
        appletQueryNotOrMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Set<Node> selectedNodes = graph.getSelectedNodes();
                if (!selectedNodes.isEmpty()) {
                    String query = null;
                    for (Node node : selectedNodes) {
                        query = query == null ? "(" + node.getSumQuery() + ")" : query + " or (" + node.getSumQuery() + ")";
                    }
                    query = "(" + graph.query + ") and not (" + query + ")";
                    openNewApplet(query);
                }
            }
        });
        
        
        
         JMenuItem appletAndMenuItem = new JMenuItem("Только выделенные вершины (И)");
        appletMenu.add(appletAndMenuItem);
        appletAndMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Set<Node> selectedNodes = graph.getSelectedNodes();
                if (!selectedNodes.isEmpty()) {
                    String query = null;
                    for (Node node : selectedNodes) {
                        query = query == null ? "(" + node.getSumQuery() + ")" : query + " and (" + node.getSumQuery() + ")";
                    }
                    openNewApplet(query);
                    
                }
            }
        });
        
        JMenuItem appletOrMenuItem = new JMenuItem("Только выделенные вершины (ИЛИ)");
        appletMenu.add(appletOrMenuItem);
        appletOrMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Set<Node> selectedNodes = graph.getSelectedNodes();
                if (!selectedNodes.isEmpty()) {
                    String query = null;
                    for (Node node : selectedNodes) {
                        query = query == null ? "(" + node.getSumQuery() + ")" : query + " or (" + node.getSumQuery() + ")";
                    }
                    openNewApplet(query);
                    
                }
            }
        });
        
        
        
        JMenu propagationMenu = new JMenu("Прогноз");
        menuBar.add(propagationMenu);
        propagationMenu.add(new JLabel("Порог"));
        // The threshold is read as text each time a variant runs. Double.valueOf runs before
        // saveGraph, so text it rejects throws out of the listener before any snapshot is pushed.
        propagationThresholdTextField = new JTextField("0.5");
        propagationMenu.add(propagationThresholdTextField);
        // When checked, propagated nodes connect to one new duplicate per selected category node
        // instead of to the selected node itself.
        propagationNewNodeMenuItem = new JCheckBoxMenuItem("Создавать новые узлы");
        propagationMenu.add(propagationNewNodeMenuItem);
        
        JMenuItem propagation1Item = new JMenuItem("Вариант №1");
        propagationMenu.add(propagation1Item);
        propagation1Item.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                double threshold = Double.valueOf(propagationThresholdTextField.getText());
                saveGraph();
                System.out.println(propagationThresholdTextField.getText());
                // Variant one passes useJaccardMeasure false; variant two passes true.
                propagation(propagationNewNodeMenuItem.isSelected(), false, threshold);
                repaint();
            }
        });
        
        
        JMenuItem propagation2Item = new JMenuItem("Вариант №2");
        propagationMenu.add(propagation2Item);
        propagation2Item.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                double threshold = Double.valueOf(propagationThresholdTextField.getText());
                saveGraph();
                propagation(propagationNewNodeMenuItem.isSelected(), true, threshold);
                repaint();
            }
        });
        
        
        
        JMenu markMenu = new JMenu("Метка");
        menuBar.add(markMenu);
        
        JMenuItem markKernelMenuItem = new JMenuItem("Пометить как узловые");
        markMenu.add(markKernelMenuItem);
        markKernelMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The kernel and stable flags below are set on the selected nodes only. They take
                // effect outside this view when "apply" sends them to the page.
                for (Node node : graph.getSelectedNodes())
                    node.isKernel = true;
                graphPanel.repaint();
            }
        });
        JMenuItem markNotKernelMenuItem = new JMenuItem("Пометить как не узловые");
        markMenu.add(markNotKernelMenuItem);
        markNotKernelMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                for (Node node : graph.getSelectedNodes())
                    node.isKernel = false;
                graphPanel.repaint();
            }
        });
        JMenuItem markStableMenuItem = new JMenuItem("Пометить как стабильные");
        markMenu.add(markStableMenuItem);
        markStableMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                for (Node node : graph.getSelectedNodes())
                    node.isStable = true;
                graphPanel.repaint();
            }
        });
        JMenuItem markNotStableMenuItem = new JMenuItem("Пометить как не стабильные");
        markMenu.add(markNotStableMenuItem);
        markNotStableMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                for (Node node : graph.getSelectedNodes())
                    node.isStable = false;
                graphPanel.repaint();
            }
        });
        JMenuItem applyMarkMenuItem = new JMenuItem("Применить");
        markMenu.add(applyMarkMenuItem);
        applyMarkMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Walks the nodes of both controllers. For each node flagged kernel or stable, one
                // JSON object is written per SingleNode, with that SingleNode's id and label but
                // the enclosing node's two flags. A node with two single nodes and isKernel true
                // gives two objects, each with kernel true. Without an applet nothing is sent.
                JSONArray array = new JSONArray();
                List<Node> allNodes = new ArrayList<Node>();
                allNodes.addAll(projectController.graphController1.graph.getAllNodes());
                allNodes.addAll(projectController.graphController2.graph.getAllNodes());
                for (Node n : allNodes)
                    for (SingleNode sn : n.getSingleNodes())
                        if (n.isKernel || n.isStable) {
                            JSONObject o = new JSONObject();
                            o.put("id", sn.id);
                            o.put("label", sn.label);
                            o.put("kernel", n.isKernel);
                            o.put("stable", n.isStable);
                            array.add(o);
                        }
                
                if (projectController.applet != null) {
                    JSObject window = JSObject.getWindow(projectController.applet);
                    window.call("fixFriendsGraphNodes", array.toJSONString());
                }
                
                
                
            
            }
        });
    }
    
    /**
     * Derives starting sizes from the panel area. For an 800x600 panel the area is 480000 and its
     * square root about 692.8. Label lengths summing to 1000 give font min(15*692.8/1000, 17),
     * about 10. Node sizes summing to 300 give min(2*sqrt(1600), 60) = 60, so a node factor of
     * 6.0. Edge sizes summing to 600 give min(0.005*480000/600, 10) = 4 on the edge slider. Each
     * part is skipped when its sum is zero.
     */
    public void setGraphFactorValues() {
        
        if (factorValuesIsSet)
            return;

        double w = graphPanel.getWidth();
        double h = graphPanel.getHeight();
        
        System.out.println("Setting graph factor values");
        System.out.println("width: " + w + "; height: " + h);
        
        // Returning before the flag is set leaves the computation pending, so a later call can
        // retry once the panel has been laid out with a real size.
        if (w <= 0 || h <= 0)
            return;

        factorValuesIsSet = true;
        double area = w * h;
        
        int sumLength = 0;
        for (Node node : graph.getVisibleNodes())
            sumLength += node.getLabel().length();
        if (sumLength > 0) {
            
            double fontSize = Math.min(15 * Math.sqrt(area) / sumLength, 17);
            nodeLabelFont = new Font (nodeLabelFont.getFontName(), nodeLabelFont.getStyle(), (int)fontSize);
            // setValue fires the slider's listener only if the value changes. That listener
            // rebuilds the font from the slider value, which is clamped to 5–30, and can override
            // the font assigned just above.
            nodeLabelFontSlider.setValue((int)fontSize);
            
        }

        double sumSize = 0;
        for (Node node : graph.getVisibleNodes())
            sumSize += node.size;
        if (sumSize > 0) {
            
            double nodeSizeFactor = Math.min(2 * Math.sqrt(area / sumSize), 60.0);
            nodeSlider.setValue((int)nodeSizeFactor);
            this.nodeSizeFactor = nodeSizeFactor / 10.0;
            
        }
        
        double sumWeight = 0;
        for (Edge edge : graph.getVisibleEdges())
            sumWeight += edge.size;
        if (sumWeight > 0) {
            
            double edgeSizeFactor = Math.min(0.005 * area / sumWeight, 10.0);
            // The edge factor reaches edgeSizeFactor only through the slider listener, which
            // divides by 50. A computed 4 therefore yields 0.08, provided the slider value
            // actually changes.
            edgeSlider.setValue((int)edgeSizeFactor);
            
            
        }
        
        
    }
    
    
    
    
    /**
     * Runs on the calling thread, normally a layout thread. It does at most 500 force steps,
     * repainting at steps 0, 100, 200 and so on, then at most 50 label-adjust steps, repainting
     * every 10th. An interrupt sets stop, which ends the force loop and skips the label loop.
     * goAlgo is evaluated before stop, so one extra step runs first. Whole-graph mode is on for
     * the force phase, off for labels, then on again before expandGraph.
     */
    public void doForceBasedLabelAdjustLayout(double centralGravitation, double gravitation, ForceBasedLayout.AlgorithmFeature feature) {
        boolean stop = false;
        defaultScaleMenuItem.setSelected(true);
        ForceBasedLayout fblayout = new ForceBasedLayout(projectController.configuration, graph, feature, centralGravitation, gravitation);
        long nanotime = System.nanoTime();
        int i;
        for (i = 0; fblayout.goAlgo() && ! stop && i < 500; i ++) {
            if (Thread.interrupted())
                stop = true;
            if (i % 100 == 0)
                graphPanel.repaint();
        }
        // i counts the force steps whose goAlgo returned true before the loop ended. The timing
        // comes from TimeUtils.elapseTime on the start nanoTime.
        System.out.println("processed " + i + " iterations in: " + TimeUtils.elapseTime(nanotime));
        System.out.println("average iteration time: " + fblayout.getAverageIterationTime());
        defaultScaleMenuItem.setSelected(false);
        LabelAdjustLayout laLayout = new LabelAdjustLayout(projectController.configuration, graph, graphPanel);
        for (int j = 0; laLayout.goAlgo() && ! stop && j < 50; j ++) {
            if (Thread.interrupted())
                stop = true;
            if (j % 10 == 0)
                graphPanel.repaint();
        }
        defaultScaleMenuItem.setSelected(true);
        expandGraph();
    }
    
    
    
    
    
    
    
    
    /**
     * Sizes from the panel area are set first. The initial layout then starts only if no layout
     * thread is alive; otherwise init does nothing more. The layout kind comes from
     * projectController.initLayout, and any other value still shows the green-then-black border
     * without moving nodes.
     */
    public void init() {
        setGraphFactorValues();
        if (layoutThread==null || !layoutThread.isAlive()) {
            layoutThread = new Thread(new Runnable() {
                public void run() {
                    switch (projectController.initLayout) {
                        
                        
                        
                        case DirectedLayout:
                            graph.random();
                            doForceBasedLabelAdjustLayout(ForceBasedLayout.DEFAULT_CENTRAL_GRAVITATION, ForceBasedLayout.DEFAULT_GRAVITATION, ForceBasedLayout.AlgorithmFeature.Directed);
                            break;
                        case ForceBasedAndLabelAdjustLayout:
                            graph.random();
                            doForceBasedLabelAdjustLayout(ForceBasedLayout.DEFAULT_CENTRAL_GRAVITATION, ForceBasedLayout.DEFAULT_GRAVITATION, ForceBasedLayout.AlgorithmFeature.None);
                            break;
                        case MindMapLayout:
                            graph.random();
                            // In mind map mode the first controller gets the force and label
                            // layout, and any other controller gets the mind map layout.
                            if (GraphController.this == projectController.graphController1)
                                doForceBasedLabelAdjustLayout(ForceBasedLayout.DEFAULT_CENTRAL_GRAVITATION, ForceBasedLayout.DEFAULT_GRAVITATION, ForceBasedLayout.AlgorithmFeature.None);
                            else {
                                doMindMapLayout();
                                // In auto mode the graph and the full model are written next to
                                // graphLocation with ".mind_map" and ".mind_map.full" suffixes,
                                // and the process exits. If either write throws, the error is
                                // logged, exit is skipped and the thread goes on to reset the
                                // border.
                                if (projectController.autoMode)
                                    try {
                                        OutputStream stream = new FileOutputStream(projectController.graphLocation + ".mind_map");
                                        graph.saveToStream(stream);
                                        stream.close();
                                        stream = new FileOutputStream(projectController.graphLocation + ".mind_map.full");
                                        projectController.model.saveXmlToStream(stream);
                                        stream.close();
                                        System.exit(0);
                                    } catch (FileNotFoundException ex) {
                                        Logger.getLogger(GraphController.class.getName()).log(Level.SEVERE, null, ex);
                                    } catch (IOException ex) {
                                        Logger.getLogger(GraphController.class.getName()).log(Level.SEVERE, null, ex);
                                    }
                                
                            }
                            break;
                        
                        default:
                            break;
                    }
                    setBorder(BorderFactory.createLineBorder(Color.black, 3));
                }
            });
            setBorder(BorderFactory.createLineBorder(Color.green, 3));
            layoutThread.start();
        }
    }

    /**
     * Records a delete action for each SingleNode's query while the nodes are still selected, then
     * removes them, because the selection is gone after removal. graphChanged re-bounds the weight
     * sliders. Taking the undo snapshot is left to the caller.
     */
    public void deleteSelectedNodes() {
        for (Node node : graph.getSelectedNodes())
            for (SingleNode singleNode : node.getSingleNodes())
                projectController.saveDeleteAction(singleNode.query);
        graph.removeSelectedNodes();
        graphChanged();
        graphPanel.repaint();
    }

    /**
     * graph must be assigned before createMenu, which reads its edge color setting and maximum
     * weights. graphPanel is created before the menu so the listeners' references to it are set,
     * and the status label comes last.
     */
    public GraphController(ProjectController _projectController, Graph _graph) {
        projectController = _projectController;
        graph = _graph;
        
        setBorder(BorderFactory.createLineBorder(Color.black, 3));
        setLayout(new BorderLayout());
        add(graphPanel = new GraphPanel(this), BorderLayout.CENTER);
        
        createMenu();
        
        add(statusBar = new JLabel(""), BorderLayout.PAGE_END);
    }
    
    
    
    
    /**
     * Same sequence as the force-based menu items with feature None. Each step repaints with no
     * throttling, and the loop runs until goAlgo returns false or the thread is interrupted.
     */
    void startForceBasedLayout() {
        if (layoutThread!=null && layoutThread.isAlive()) {
            layoutThread.interrupt();
            try {
                layoutThread.join();
            } catch (InterruptedException ex) {
                Logger.getLogger(GraphController.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        defaultScaleMenuItem.setSelected(true);
        saveGraph();
        layoutThread = new Thread(new Runnable() {
            public void run() {
                double centralGravitation = ForceBasedLayout.DEFAULT_CENTRAL_GRAVITATION;
                double gravitation = ForceBasedLayout.DEFAULT_GRAVITATION;
                try {
                    centralGravitation = Double.parseDouble(centralGravitationTextField.getText());
                    gravitation = Double.parseDouble(gravitationTextField.getText());
                } catch (NumberFormatException ex) {
                    Logger.getLogger(GraphController.class.getName()).log(Level.SEVERE, null, ex);
                }
                ForceBasedLayout layout = new ForceBasedLayout(projectController.configuration, graph, ForceBasedLayout.AlgorithmFeature.None, centralGravitation, gravitation);
                while (layout.goAlgo() && !Thread.interrupted()) {
                    graphPanel.repaint();
                }
                setBorder(BorderFactory.createLineBorder(Color.black, 3));
            }
        });
        setBorder(BorderFactory.createLineBorder(Color.green, 3));
        layoutThread.start();
    }
    
    /**
     * Text that does not parse returns defaultValue. For example, "abc" gives the default, while "
     * 2.5 " gives 2.5 because Double.parseDouble trims surrounding whitespace. A null string is
     * not caught: parseDouble throws NullPointerException for it.
     */
    double parseDouble(String string, double defaultValue) {
        try {
            return Double.parseDouble(string);
        } catch ( NumberFormatException e) {
            return defaultValue;
        }
        
        
        
    }
    
    /**
     * The text fields are parsed on the event thread before the old layout is stopped, each
     * falling back to its own default. They are then captured as final values for the new thread.
     */
    void startForceBasedLabelAdjustLayout() {
        final double centralGravitation = parseDouble(centralGravitationTextField.getText(), ForceBasedLayout.DEFAULT_CENTRAL_GRAVITATION);
        final double gravitation = parseDouble(gravitationTextField.getText(), ForceBasedLayout.DEFAULT_GRAVITATION);
        if (layoutThread!=null && layoutThread.isAlive()) {
            layoutThread.interrupt();
            try {
                layoutThread.join();
            } catch (InterruptedException ex) {
                Logger.getLogger(GraphController.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        defaultScaleMenuItem.setSelected(true);
        saveGraph();
        layoutThread = new Thread(new Runnable() {
            public void run() {
                doForceBasedLabelAdjustLayout(centralGravitation, gravitation, ForceBasedLayout.AlgorithmFeature.None);
                setBorder(BorderFactory.createLineBorder(Color.black, 3));
            }
        });
        setBorder(BorderFactory.createLineBorder(Color.green, 3));
        layoutThread.start();
        
    }
    
    
    
    /**
     * Waits for the running layout to end but takes no snapshot and does not touch the border; the
     * stopped thread sets the border black itself. Returns at once when no layout is alive.
     */
    void stopLayout() {
        if (layoutThread!=null && layoutThread.isAlive()) {
            layoutThread.interrupt();
            try {
                layoutThread.join();
            } catch (InterruptedException ex) {
                Logger.getLogger(GraphController.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
    
    
    
    
    /**
     * Shadows every visible node for which containsDoc(docs) is false. A null collection unshadows
     * all visible nodes. Hidden nodes are not touched.
     */
    void applyFocus(Collection<String> docs) {
        for (Node node : graph.getVisibleNodes())
            node.setShadowed(docs!=null && ! node.containsDoc(docs));
    }
    
    /**
     * Clears both the shadow and the focus state of visible nodes only.
     */
    void resetFocus() {
        for (Node node : graph.getVisibleNodes()) {
            node.setShadowed(false);
            node.setNotFocused();
        }
    }
    
    /**
     * The drawAlternativeLabel flag set from the view menu decides which of the node's two labels
     * is shown.
     */
    String getNodeLabel(Node node) {
        return drawAlternativeLabel ? node.getAlternativeLabel() : node.getLabel();
    }
    
    void setStatus(String message) {
        statusBar.setText(message);
    }
    
    
    
    /**
     * Needs statusBar to exist, so calling it during construction before the status label is added
     * would fail.
     */
    void setUseClusterColor(boolean value) {
        useClusterColor = value;
        setStatus(value ? "цвета кластеров" : "");
        
    }
    
    /**
     * Runs synchronously, with the gravitation text falling back to defaults. The layout's
     * computed minSize and maxSize become the node size bounds and spinner values, and nonlinear
     * node sizing is selected. The graph is then stretched and repainted. No snapshot is taken
     * here.
     */
    void doMindMapLayout() {
        double centralGravitation = parseDouble(centralGravitationTextField.getText(), ForceBasedLayout.DEFAULT_CENTRAL_GRAVITATION);
        double gravitation = parseDouble(gravitationTextField.getText(), ForceBasedLayout.DEFAULT_GRAVITATION);
        MindMapLayout layout = new MindMapLayout(projectController.configuration);
        layout.doMindMapLayout(graph, centralGravitation, gravitation, graphPanel);
        setMinNodeSize(layout.minSize);
        setMaxNodeSize(layout.maxSize);
        setNodeSizeNonlinearMethod();
        expandGraph();
        graphPanel.repaint();
    }
    
    /**
     * Writing to the spinner as well keeps it showing the applied value, so a later click on a
     * node sizing radio item re-reads the same number.
     */
    void setMinNodeSize(int minNodeSize) {
        this.minNodeSize = minNodeSize;
        nodeMinSpinner.setValue(minNodeSize);
    }
    
    void setMaxNodeSize(int maxNodeSize) {
        this.maxNodeSize = maxNodeSize;
        nodeMaxSpinner.setValue(maxNodeSize);
    }
    
    void setNodeSizeNonlinearMethod() {
        nodeSizeProgressionMethod = false;
        nodeSizeNonlinearMenuItem.setSelected(true);
    }
    
    /**
     * Each selected node defines one category, indexed by its position in selectedNodeList. For
     * every visible unselected node a PropagationNode is created, keyed by main node id, so nodes
     * sharing that id share one entry. A selected neighbour assigns its index as the node's
     * category, and if several are adjacent the last one wins. Other visible neighbours become
     * weighted links. Nodes that remain uncategorized are then classified by Propagation.process
     * using the threshold.
     */
    void propagation(boolean createNewNodes, boolean useJaccardMeasure, double threshold) {
        Set<Node> selectedNodeSet = graph.getSelectedNodes();
        List<Node> selectedNodeList = new ArrayList<Node>(selectedNodeSet);
        // selectedNodeList is copied once from the set, so the category indexes stay stable for
        // the whole call.
        int categories = selectedNodeSet.size();
        Map<String,PropagationNode> pnodes = new HashMap<String, PropagationNode>();
        
        if (!selectedNodeSet.isEmpty()) {
            for (Node node : graph.getVisibleNodes()) {
                if (! selectedNodeSet.contains(node)) {
                    PropagationNode pnode = pnodes.get(node.getMainNode().id);
                    if (pnode==null) {
                        pnodes.put(node.getMainNode().id, pnode = new PropagationNode(node, categories));
                    }
                    for (Node anode : graph.getAdjacentNodes(node)) {
                        if (! anode.isVisible()) continue;
                        int index;
                        if ((index = selectedNodeList.indexOf(anode)) >= 0) {
                            pnode.category = index;
                            continue;
                        }
                        PropagationNode panode = pnodes.get(anode.getMainNode().id);
                        if (panode==null) {
                            pnodes.put(anode.getMainNode().id, panode = new PropagationNode(anode, categories));
                        }
                        pnode.adjustedNodes.add(new PropagationNodeAndWeight(panode));
                    }
                }
            }
        }
        
        List<PropagationNode> notCategorizedNodes = new ArrayList<PropagationNode>();
        for (PropagationNode node : pnodes.values()) {
            if (! node.isCategorized())
                notCategorizedNodes.add(node);
        }
        List<PropagationNode> res = Propagation.process(notCategorizedNodes, threshold, useJaccardMeasure);
        // Holds at most one duplicate per category, created on first use. Later results in the
        // same category link to that same copy.
        SingleNode[] duplicateNodes = new SingleNode[categories];
        for (PropagationNode rnode : res) {
            System.out.println("propagation: " + ((Node)rnode.object).getLabel() + " ===> " + selectedNodeList.get(rnode.getCategory()).getLabel());
            if (createNewNodes) {
                SingleNode newNode = duplicateNodes[rnode.getCategory()];
                if (newNode==null) {
                    newNode = duplicateNodes[rnode.getCategory()] =  new SingleNode(selectedNodeList.get(rnode.getCategory()).getMainNode());
                    newNode.id += "_DUPLICATE";
                    // The duplicate starts 10% of the way from its source toward the first node
                    // propagated to it. For example, a source at (0,0) and a result at (100,50)
                    // place it at (10,5). Both its id and its label get the "_DUPLICATE" suffix.
                    newNode.x += 0.1 * (((Node)rnode.object).x - newNode.x);
                    newNode.y += 0.1 * (((Node)rnode.object).y - newNode.y);
                    newNode.label += "_DUPLICATE";
                    
                    graph.addNode(newNode);
                }
                
                // Every propagation edge has the label "propagation", weight 1.0 and color black,
                // and runs from the propagated node to the category's node or its duplicate.
                graph.addEdge(new Edge("propagation", (Node)rnode.object, newNode , 1.0, Color.black));
            } else {
                graph.addEdge(new Edge("propagation", (Node)rnode.object, selectedNodeList.get(rnode.getCategory()), 1.0, Color.black));
            }
        }
        graphChanged();
    }

    /**
     * Because undo and redo replace the graph object, the model's graph1 or graph2, chosen by
     * which controller this is, is pointed at the live graph. The weight sliders are then
     * re-bounded to the new graph's minimum and maximum weights.
     */
    void graphChanged() {
        if (this == projectController.graphController1)
            projectController.model.graph1 = graph;
        else if (this == projectController.graphController2)
            projectController.model.graph2 = graph;
        minNodeSizeSlider.update(graph.getMinNodeWeight(), graph.getMaxNodeWeight());
        minEdgeSizeSlider.update(graph.getMinEdgeWeight(), graph.getMaxEdgeWeight());
        
    }
    
    
    
    
}
