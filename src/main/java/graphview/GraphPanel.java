/*
 * Draws a graph owned by a GraphController and turns mouse, wheel and key input into edits,
 * selection changes and view changes. Screen and graph coordinates are tied together by the shared
 * scale and vector fields. getScreenPoint maps graph to screen and getGraphPoint maps back, and
 * hit tests, dragging, zooming and painting all go through them. Each paintComponent call re-ranks
 * node and edge sizes and may refit the view, then draws the polygon, edges, gravitation points,
 * selection halos, nodes, edge labels and node labels in that order. A right click stores the
 * node, edge and point under the cursor, and the popup menu actions then act on those fields.
 */
package graphview;

import graphview.graph.Edge;
import graphview.graph.Graph;
import graphview.graph.Gravitation;
import graphview.graph.Node;
import graphview.graph.Polygon;
import graphview.graph.Segment;
import graphview.graph.SingleNode;
import graphview.graph.Weighted;
import graphview.layout.LabelAdjustNodeData;
import graphview.layout.LabelAdjustNodeDataProvider;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.RadialGradientPaint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.QuadCurve2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import utils.Arrow;
import utils.ColorController;
import utils.Utils;
import utils.Vector;

/**
 * Implements LabelAdjustNodeDataProvider, so the label-adjusting layout can ask the panel for each
 * node's label extent and size converted into graph units.
 */
public class GraphPanel extends JPanel implements LabelAdjustNodeDataProvider {
    
    /**
     * Fraction of the panel width that one description line may take before splitDescription wraps
     * it. On an 800-pixel-wide panel, 0.04 allows lines of at most 32 pixels. The field is static,
     * so every panel shares it.
     */
    public static double descriptionMaxWidth = 0.04;
    /**
     * Upper limit on the description lines kept by drawNodeDescription. Wrapped lines past this
     * count are dropped and no ellipsis is added.
     */
    public static int descriptionMaxLines = 3;

    GraphController graphController;
    /**
     * Pixels per graph unit. Each wheel notch multiplies or divides it by 1.5, and setDefaultScale
     * recomputes it to fit the nodes.
     */
    double        scale = 1;
    /**
     * Per-axis fit ratios from the last setDefaultScale run. scale takes the smaller of the two so
     * the whole bounding box fits on both axes.
     */
    double        xScale;
    double        yScale;

    /**
     * Pixel offset of the graph origin on screen, so screen = graph * scale + vector. Right-button
     * panning replaces it, and wheel zoom shifts it.
     */
    Point           vector = new Point();
    /**
     * Screen point where the left button went down. Together with dragButton1FinishPoint it spans
     * the rubber-band rectangle, and both are set to null on release.
     */
    Point           dragButton1StartPoint = new Point();
    /**
     * Set only while dragging over empty space. After a plain click it stays null, so
     * mouseReleased makes no rectangle selection.
     */
    Point 	        dragButton1FinishPoint;
    /**
     * Screen point where a right-button pan began. mouseDragged measures the pan distance from
     * here.
     */
    Point	        dragButton3StartPoint;
    /**
     * Copy of vector taken at the start of a pan. Each drag event recomputes the offset from this
     * fixed base, so movements do not add up twice.
     */
    Point           dragStartVector = new Point();
    /**
     * Key currently held down, or null after release. A left click while C is held selects the
     * adjacent cluster instead of a single node.
     */
    KeyEvent	    pressedKey;

    PopupMenu emptySpacePopupMenu;
    PopupMenu nodePopupMenu;
    PopupMenu edgePopupMenu;
	
    /**
     * Targets of the popup menu actions, set by a right click. selectedPoint is in graph
     * coordinates and gives the position of a newly created node.
     */
    Node		selectedNode;
    Edge        selectedEdge;
    Point2D	    selectedPoint;

    /**
     * Vertical placement of a text block relative to its anchor point, applied by drawText.
     */
    enum Align {TOP, BOTTOM, CENTER}
    
    /**
     * Builds the empty-space, node and edge popup menus and registers the mouse, motion, wheel and
     * key listeners. Every handler reads and updates the shared view and selection fields of the
     * panel.
     */
    GraphPanel(final GraphController _graphController) {
        graphController = _graphController;
        setBackground(Color.white);
////////////////////////////////////////EMPTY SPACE POPUP MENU///////////////////////////////////////////
        emptySpacePopupMenu = new PopupMenu("menu");
        // A PopupMenu has to be added to a component before show can be called on it with that
        // component.
        add(emptySpacePopupMenu);

////////////////////////////////////////NEW NODE////////////////////////////////////////////////////
        MenuItem newNodeMenuItem;
        emptySpacePopupMenu.add(newNodeMenuItem = new MenuItem("Создать новый узел"));
        newNodeMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Cancel returns null. A non-null id is used only if neither the main model graph
                // nor this view's graph already has a node with that id.
                String newNodeId = JOptionPane.showInputDialog("Имя нового узла:");
                if (newNodeId != null &&
                        graphController.projectController.model.mainGraph.getNode(newNodeId) == null &&
                        graphController.graph.getNodeEx(newNodeId) == null) {
                    // Places the node at the right-click position in graph coordinates, with
                    // weight 1.0, black color, the id reused as label, and the USER_NODE type
                    // string.
                    SingleNode node = new SingleNode(
                            newNodeId,
                            selectedPoint.getX(),
                            selectedPoint.getY(),
                            1.0,
                            newNodeId,
                            null,
                            Color.black,
                            null,
                            null,
                            null,
                            "USER_NODE",
                            null,
                            null,
                            null
                    );
                    // The node goes into both the main model graph and this view's graph so that
                    // both stay in step. graphChanged then tells the controller.
                    graphController.projectController.model.mainGraph.addNode(node);
                    graphController.graph.addNode(node);
                    graphController.graphChanged();
                    repaint();
                }
            }
        });



////////////////////////////////////////NEW EDGE////////////////////////////////////////////////////
        MenuItem newEdgeMenuItem;
        emptySpacePopupMenu.add(newEdgeMenuItem = new MenuItem("Связать выделенные узлы рёбрами"));
        newEdgeMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Each ordered pair of distinct selected nodes is visited, so every pair comes up
                // twice. Both visits choose the node with the larger y as the source and link the
                // pair's main node ids. When two nodes have equal y, each visit passes the >=
                // test, so one edge is added in each direction.
                Collection<Node> selectedNodes = graphController.graph.getSelectedNodes();
                for (Node node1 : selectedNodes) {
                    for (Node node2 : selectedNodes) {
                        if (node1 != node2) {
                            if (node1.y >= node2.y) {
                                graphController.projectController.model.mainGraph.addEdge(
                                        node1.getMainNode().id, node2.getMainNode().id
                                );
                            }  else {
                                graphController.projectController.model.mainGraph.addEdge(
                                        node2.getMainNode().id, node1.getMainNode().id
                                );
                            }
                        }
                    }
                }
                // Instead of adding edges to the view one at a time, the view graph's edges are
                // rebuilt from the main graph.
                graphController.graph.buildEdges(graphController.projectController.model.mainGraph);
                graphController.graphChanged();
                repaint();
            }
        });


////////////////////////////////////////DELETE EDGE////////////////////////////////////////////////////
        MenuItem deleteEdgeMenuItem;
        emptySpacePopupMenu.add(deleteEdgeMenuItem = new MenuItem("Удалить рёбра между выделенными узлами"));
        deleteEdgeMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // For each pair of distinct selected nodes, deleteEdge is called for every
                // combination of their single nodes. Both orders of each pair are visited, so each
                // single node is passed once as the first argument and once as the second.
                Collection<Node> selectedNodes = graphController.graph.getSelectedNodes();
                for (Node node1 : selectedNodes) {
                    for (Node node2 : selectedNodes) {
                        if (node1 != node2) {
                            for (SingleNode singleNode1 : node1.getSingleNodes()) {
                                for (SingleNode singleNode2 : node2.getSingleNodes()) {
                                    if (singleNode1 != singleNode2) {
                                        graphController.projectController.model.mainGraph.deleteEdge(
                                                singleNode1.id, singleNode2.id
                                        );
                                    }
                                }
                            }
                        }
                    }
                }
                // Rebuilds the view's edges from the main graph so that the deletions show.
                graphController.graph.buildEdges(graphController.projectController.model.mainGraph);
                repaint();
            }
        });


////////////////////////////////////////CHANGE EDGE LABEL SIZE////////////////////////////////////////////////////
        MenuItem changeEdgeLabelFontSizeObjectMenuItem;
        emptySpacePopupMenu.add(
            changeEdgeLabelFontSizeObjectMenuItem = new MenuItem("Изменить размер шрифта метки ребра")
        );
        changeEdgeLabelFontSizeObjectMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // With no selected edges the item does nothing, not even a repaint.
                List<Edge> selectedEdges = graphController.graph.getSelectedEdges();
                if (!selectedEdges.isEmpty()) {
                    // The spinner starts at the first selected edge's own label size. If that edge
                    // has none, it starts at the controller's node label font size. The minimum is
                    // 0 and there is no maximum.
                    JSpinner spinner = new JSpinner(
                            new SpinnerNumberModel(
                                selectedEdges.get(0).labelFontSize == null ? graphController.nodeLabelFont.getSize() : selectedEdges.get(0).labelFontSize,
                                0, null, 1
                            )
                    );
                    int option = JOptionPane.showOptionDialog(
                            null, spinner, "Enter valid number", 
                            JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,
                            null, null, null);
                    // Cancel leaves the sizes unchanged, but the panel still repaints.
                    if (option == JOptionPane.OK_OPTION) {
                        Integer fontSize = (Integer) spinner.getValue();
                        for (Edge edge : selectedEdges) {
                            // The chosen size applies to every selected edge. A value of 0 clears
                            // the override, so drawEdgeLabel falls back to the shared edge label
                            // font.
                            edge.labelFontSize = fontSize == 0 ? null : fontSize;
                        }
                    }
                    repaint();
                }
            }
        });

////////////////////////////////////////NODE POPUP MENU///////////////////////////////////////////
        nodePopupMenu = new PopupMenu("menu");
        add(nodePopupMenu);

//////////////////////////////////////DOCUMENT MENU ITEM///////////////////////////////////////
        MenuItem docObjectMenuItem;
        // The three document items and the traffic item each call a show method below that
        // switches the main card layout.
        nodePopupMenu.add(docObjectMenuItem = new MenuItem("Показать документы для объекта"));
        docObjectMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) { showDocumentDialog(); }
        });

//////////////////////////////////////DOCUMENT QUERY MENU ITEM///////////////////////////////////////
        MenuItem docQueryObjectMenuItem;
        nodePopupMenu.add(docQueryObjectMenuItem = new MenuItem("Показать документы для запроса и объекта"));
        docQueryObjectMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) { showDocumentQueryDialog(); }
        });

////////////////////////////////////DOCUMENT ADJACENT MENU ITEM/////////////////////////////////////
        MenuItem docAdjacentObjectMenuItem;
        nodePopupMenu.add(
          docAdjacentObjectMenuItem = new MenuItem("Показать документы для объекта и связанных с ним")
        );
        docAdjacentObjectMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) { showAdjacentDocumentDialog(); }
        });

//////////////////////////////////////TRAFFIC MENU ITEM///////////////////////////////////////
        MenuItem trafficObjectMenuItem;
        nodePopupMenu.add(trafficObjectMenuItem = new MenuItem("Показать трафик для объекта"));
        trafficObjectMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) { showTrafficDialog(); }
        });


////////////////////////////////////////CHANGE NODE LABEL SIZE////////////////////////////////////////////////////
        MenuItem changeNodeLabelFontSizeObjectMenuItem;

        nodePopupMenu.add(
            changeNodeLabelFontSizeObjectMenuItem = new MenuItem("Изменить размер шрифта метки узла")
        );
        changeNodeLabelFontSizeObjectMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Acts only when a node was under the cursor at the last right click.
                if (selectedNode != null) {
                    JSpinner spinner = new JSpinner(
                            new SpinnerNumberModel(
                                selectedNode.labelFontSize == null ? graphController.nodeLabelFont.getSize() : selectedNode.labelFontSize,
                                0, null, 1
                            )
                    );
                    int option = JOptionPane.showOptionDialog(
                            null, spinner, "Enter valid number", 
                            JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,
                            null, null, null);
                    if (option == JOptionPane.OK_OPTION) {
                        Integer fontSize = (Integer) spinner.getValue();
                        Collection<Node> nodesToUpdate;
                        // If the right-clicked node is part of the selection, the new size applies
                        // to the whole selection; otherwise it applies to that node alone.
                        if (selectedNode.isSelected()) {
                            nodesToUpdate = graphController.graph.getSelectedNodes();
                        } else {
                            nodesToUpdate = new LinkedList<>();
                            nodesToUpdate.add(selectedNode);
                        }
                        for (Node node : nodesToUpdate) {
                            // A value of 0 removes the per-node size, so getNodeLabelFont uses the
                            // shared node label font again.
                            node.labelFontSize = fontSize == 0 ? null : fontSize;
                        }
                    }
                    repaint();
                }
            }
        });

///////////////////////////////////////CHANGE NODE DESCRIPTION FONT SIZE MENU ITEM////////////////////////////////
        MenuItem changeNodeDescriptionFontSizeObjectMenuItem;
        nodePopupMenu.add(
            changeNodeDescriptionFontSizeObjectMenuItem 
                    = new MenuItem("Изменить размер шрифта описания узла")
        );
        changeNodeDescriptionFontSizeObjectMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Same flow as the label size item, but it edits descriptionFontSize, which
                // getNodeDescriptionFont reads.
                if (selectedNode != null) {
                    JSpinner spinner = new JSpinner(
                            new SpinnerNumberModel(
                                selectedNode.descriptionFontSize == null ? graphController.nodeDescriptionFont.getSize() : selectedNode.descriptionFontSize,
                                0, null, 1
                            )
                    );
                    int option = JOptionPane.showOptionDialog(
                            null, spinner, "Enter valid number", 
                            JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,
                            null, null, null);
                    if (option == JOptionPane.OK_OPTION) {
                        Integer fontSize = (Integer) spinner.getValue();
                        Collection<Node> nodesToUpdate;
                        if (selectedNode.isSelected()) {
                            nodesToUpdate = graphController.graph.getSelectedNodes();
                        } else {
                            nodesToUpdate = new LinkedList<>();
                            nodesToUpdate.add(selectedNode);
                        }
                        for (Node node : nodesToUpdate) {
                            // A value of 0 clears the per-node description size.
                            node.descriptionFontSize = fontSize == 0 ? null : fontSize;
                        }
                    }
                    repaint();
                }
            }
        });


///////////////////////////////////////SELECT SAME TYPE OBJECTS MENU ITEM////////////////////////////////
        MenuItem selectMenuItem;
        nodePopupMenu.add(selectMenuItem = new MenuItem("Выделить все узлы этого типа"));
        selectMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The controller selects the nodes that share the clicked node's type. The next
                // item does the same using its class.
                graphController.selectNodesOfSameType(selectedNode);
                repaint();
            }
        });

///////////////////////////////////////SELECT SAME CLASS OBJECTS MENU ITEM////////////////////////////////
        MenuItem selectFeatMenuItem;
        nodePopupMenu.add(selectFeatMenuItem = new MenuItem("Выделить все узлы этого класса"));
        selectFeatMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                graphController.selectNodesOfSameFeat(selectedNode); repaint();
            }
        });

///////////////////////////////////////LABEL MENU ITEM//////////////////////////////////
        MenuItem labelMenuItem;
        nodePopupMenu.add(labelMenuItem = new MenuItem("Редактировать метку узла"));
        labelMenuItem.addActionListener(
            new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    if (selectedNode != null) {
                        // The dialog shows the node's description and fills in its current label.
                        // Cancel returns null and leaves the label as it is.
                        String label = (String) JOptionPane.showInputDialog(
                        GraphPanel.this, selectedNode.getDescription() + "\nНовое имя:", "Свойства узла",
                        JOptionPane.PLAIN_MESSAGE, null, null, selectedNode.getLabel());

                        if (label != null) {
                            // saveRenameAction receives the old label, so it has to run before
                            // setLabel overwrites it.
                            graphController.projectController.saveRenameAction(selectedNode.getLabel(), label);
                            selectedNode.setLabel(label);
                            repaint();
                        }
                    }
                }
            }
        );

////////////////////////////////////////////EDGE POPUP MENU////////////////////////////////////////
        edgePopupMenu = new PopupMenu("menu");
        add(edgePopupMenu);
///////////////////////////////////////LABEL MENU ITEM//////////////////////////////////
        MenuItem edgeLabelMenuItem;
        edgePopupMenu.add(edgeLabelMenuItem = new MenuItem("Редактировать метку ребра"));
        edgeLabelMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (selectedEdge != null) {
                    String label = JOptionPane.showInputDialog("Новая метка:");
                    if (label != null) {
                        // The new label is written both to the view's edge and, through setLabel,
                        // to the main graph, so the two stay in step.
                        selectedEdge.label = label;
                        graphController.projectController.model.mainGraph.setLabel(selectedEdge, label);
                        repaint();
                    }
                }
            }
        });

////////////////////////////////////////MOUSE LISTENER////////////////////////////////////
        addMouseListener(new MouseListener() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A left click in edge-selection mode selects the clicked edge. Otherwise the
                // modifiers and the click count choose the node action. Because the second
                // argument is !isControlDown, holding Control adds to the existing selection
                // instead of replacing it.
                if (e.getButton() == MouseEvent.BUTTON1) {
                    if (graphController.edgeSelectionMode) {
                        Edge clickedEdge = edgeClicked(e.getX(), e.getY());
                        graphController.selectEdge(clickedEdge, !e.isControlDown());
                    } else {
                        Node clickedNode = nodeClicked(e.getX(), e.getY());
                        // A double click that hits neither a node nor an edge selects the
                        // default-scale menu item.
                        if (
                            clickedNode == null &&
                            edgeClicked(e.getX(), e.getY()) == null &&
                            e.getClickCount() > 1
                        ) {
                          graphController.defaultScaleMenuItem.setSelected(true);
                        }

                        // Alt-click opens a URL in the desktop browser. For a node it is the main
                        // node's query_url. For an edge it is the graph's query_url followed by a
                        // query built from the graph and both endpoints. Note that this branch
                        // overwrites selectedEdge.
                        if (e.isAltDown()) {
                            String url = null;
                            if (clickedNode != null) {
                                url = clickedNode.getMainNode().query_url;
                            } else if ((selectedEdge = edgeClicked(e.getX(), e.getY())) != null) {
                              Node source = selectedEdge.source;
                              Node target = selectedEdge.target;
                              try {
                                  // The three queries are joined with "and", each in parentheses,
                                  // and the result is URL-encoded as UTF-8. For graph query a,
                                  // source query b and target query c, the text encoded is (a) and
                                  // (b) and (c).
                                  url =
                                    graphController.graph.query_url
                                    + URLEncoder.encode(
                                      "("
                                      + graphController.graph.query
                                      + ") and ("
                                      + source.getMainNode().query
                                      + ") and ("
                                      + target.getMainNode().query
                                      + ")",
                                      "UTF-8"
                                    );
                              } catch (UnsupportedEncodingException ex) {
                                  Logger.getLogger(GraphController.class.getName())
                                     .log(Level.SEVERE, null, ex);
                              }
                          }
                          // A URI that fails to parse or to open is only logged. Nothing is shown
                          // to the user.
                          if (url != null) {
                              try {
                                  URI uri = new URI(url);
                                  Desktop.getDesktop().browse(uri);
                              } catch (IOException                ex) {
                                  Logger.getLogger(GraphController.class.getName())
                                     .log(Level.SEVERE, null, ex);
                              } catch (URISyntaxException ex) {
                                  Logger.getLogger(GraphController.class.getName())
                                     .log(Level.SEVERE, null, ex);
                              }
                          }
                        } else if (pressedKey != null && pressedKey.getKeyCode() == KeyEvent.VK_C) {
                            graphController.selectAdjacentClusterNodes(clickedNode, !e.isControlDown());
                        } else if (e.isShiftDown()) {
                            // Shift with a double click fixes the nodes adjacent to the clicked
                            // node. Shift with a single click toggles the node's own isFixed pin.
                            if (clickedNode != null) {
                                if (e.getClickCount() > 1) {
                                    graphController.fixAdjacentNodes(clickedNode);
                                } else {
                                    clickedNode.isFixed = !clickedNode.isFixed;
                                }
                            }
                        } else if (e.getClickCount() > 2) {
                            graphController.selectLevelAdjacentNodes(clickedNode, !e.isControlDown(), e.getClickCount());
                        } else if (e.getClickCount() == 2) {
                            graphController.selectAdjacentNodes(clickedNode, !e.isControlDown());
                        } else {
                            graphController.selectNode(clickedNode, !e.isControlDown());
                        }
                    }
                    repaint();
                } else if (e.getButton() == MouseEvent.BUTTON3) {
                    // A right click stores the graph point, node and edge under the cursor. A node
                    // takes precedence over an edge, and an edge over empty space, when choosing
                    // which menu to show.
                    selectedPoint = getGraphPoint(new Point(e.getX(), e.getY()));
                    selectedNode = nodeClicked(e.getX(), e.getY());
                    selectedEdge = edgeClicked(e.getX(), e.getY());

                    if (selectedNode != null) {
                        nodePopupMenu.show(GraphPanel.this, e.getX(), e.getY());
                    } else if (selectedEdge != null) {
                        edgePopupMenu.show(GraphPanel.this, e.getX(), e.getY());
                    } else {
                        emptySpacePopupMenu.show(GraphPanel.this, e.getX(), e.getY());
                    }
                }
            }

            @Override
            public void mousePressed(MouseEvent e) {
                switch (e.getButton()) {
                    case MouseEvent.BUTTON1:
                        // A node can be grabbed only when no layout thread is running, so dragging
                        // does not compete with the layout for node positions. Pressing over empty
                        // space sets draggedNode to null.
                        if (
                            graphController.layoutThread == null ||
                            !graphController.layoutThread.isAlive()
                        ) {
                            graphController.draggedNode = nodeClicked(e.getX(), e.getY());
                            // Clearing lastDraggedNode when a different node is grabbed makes the
                            // next drag call saveGraphMoveNode once for this node.
                            if (graphController.lastDraggedNode != graphController.draggedNode) {
                                graphController.lastDraggedNode = null;
                            }
                        }
                        // The start point is recorded on every press. The rubber band only appears
                        // if draggedNode is null once dragging begins.
                        dragButton1StartPoint = new Point(e.getX(),e.getY());
                        break;
                    case MouseEvent.BUTTON3:
                        dragButton3StartPoint = new Point(e.getX(),e.getY());
                        // Takes a copy, because vector itself is replaced while the pan goes on.
                        dragStartVector = new Point(vector);
                        break;
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                if (e.getButton() == MouseEvent.BUTTON1) {
                    // Releasing ends any node drag. If a rectangle was dragged, the nodes inside
                    // it are selected, and Control adds them to the current selection.
                    graphController.draggedNode = null;
                    if (dragButton1StartPoint != null && dragButton1FinishPoint != null) {
                        Rectangle rect = new Rectangle(dragButton1StartPoint);
                        rect.add(dragButton1FinishPoint);
                        
                        graphController.selectRectangle(rect, !e.isControlDown());
                    }
                    dragButton1StartPoint = null;
                    dragButton1FinishPoint = null;
                    repaint();
                }
            }

            @Override
            public void mouseEntered(MouseEvent e) { }
            @Override
            public void mouseExited(MouseEvent e) { 
                // Leaving the panel clears the hover focus across the project.
                graphController.projectController.resetFocus();
            }
        });



////////////////////////////////////////MOUSE MOTION LISTENER////////////////////////////////////
        addMouseMotionListener(new MouseMotionListener() {
            @Override
            public void mouseDragged(MouseEvent e) {
                // A left-button drag moves draggedNode to the cursor's graph position, or grows
                // the rubber band when no node was grabbed.
                if ((e.getModifiers() & InputEvent.BUTTON1_MASK) != 0) {
                    if (graphController.draggedNode != null) {
                        if (graphController.lastDraggedNode == null) {
                            // Runs only on the first motion of a drag, since lastDraggedNode is
                            // set right after it.
                            graphController.saveGraphMoveNode();
                            graphController.lastDraggedNode = graphController.draggedNode;
                        }
                        Point2D newPoint = getGraphPoint(new Point(e.getX(), e.getY()));
                        // With Shift held on a selected node, every other selected visible node
                        // moves by the same amount. The offset is computed before draggedNode is
                        // updated. For example, if the dragged node moves from (10,5) to (12,4),
                        // the others shift by (2,-1).
                        if (e.isShiftDown() && graphController.draggedNode.isSelected()) {
                            for (Node node : graphController.graph.getVisibleNodes()) {
                                if (
                                  node != graphController.draggedNode &&
                                  node.isSelected()
                                ) {
                                    node.x += newPoint.getX() - graphController.draggedNode.x;
                                    node.y += newPoint.getY() - graphController.draggedNode.y;
                                }
                            }
                        }
                        graphController.draggedNode.x = newPoint.getX();
                        graphController.draggedNode.y = newPoint.getY();
                    } else {
                        dragButton1FinishPoint = new Point(e.getX(), e.getY());
                    }
                } else if ((e.getModifiers() & InputEvent.BUTTON3_MASK) != 0) {
                    // Panning deselects the default-scale item, so the view is not refit while
                    // panning.
                    if (graphController.defaultScaleEnable) {
			  graphController.defaultScaleMenuItem.setSelected(false);
                    }
                    // Pans relative to where the drag started. For example, a start vector of
                    // (100,50) and a mouse move from (200,200) to (230,190) give a vector of
                    // (130,40).
                    Point dragVector = new Point(
                        e.getX() - dragButton3StartPoint.x,
                        e.getY() - dragButton3StartPoint.y
                    );
                    vector = new Point(
                        dragStartVector.x + dragVector.x,
                        dragStartVector.y + dragVector.y
                    );
                }
                repaint();
            }

            @Override
            public void mouseMoved(MouseEvent e) {
                // Takes keyboard focus on hover so that the key listener receives shortcuts
                // without a click.
                requestFocus();
                // Edges are tested only when no node is hit, so a node drawn over an edge wins.
                Node hoveredNode = nodeClicked(e.getX(), e.getY());
                Edge hoveredEdge = null;
                if (hoveredNode == null) {
                    hoveredEdge = edgeClicked(e.getX(), e.getY());
                }

                // handArrow is also read by the key handlers, so pressing or releasing Alt over an
                // item switches the hand cursor without moving the mouse.
                graphController.handArrow = hoveredNode != null || hoveredEdge != null;
                setCursor(new Cursor(
                    e.isAltDown() && graphController.handArrow ? 
                    Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR
                ));

                if (hoveredNode == null) {
                    // Shows the hovered node's date line in the date line panel, or clears it when
                    // no node is hovered.
                    graphController.projectController.dateLinePanel.targetLine = null;
                } else {
                    graphController.projectController.dateLinePanel.targetLine =
                            hoveredNode.getDateLine();
                }
                graphController.projectController.dateLinePanel.repaint();

                // With nothing hovered, all visible nodes lose shadow and focus. Hovering a node
                // shadows everything except that node and its neighbours and gives it the main
                // focus. Hovering an edge shadows everything except its two endpoints and focuses
                // both.
                if (hoveredNode == null && hoveredEdge == null) {
                    for (Node node : graphController.graph.getVisibleNodes()) {
                        node.setShadowed(false);
                        node.setNotFocused();
                    }
                } else if (hoveredNode != null) {
                    for (Node node : graphController.graph.getVisibleNodes()) {
                        node.setShadowed(true);
                        node.setNotFocused();
                    }
                    hoveredNode.setMainFocused();
                    for (Node node : graphController.graph.getAdjacentNodes(hoveredNode)) {
                        node.setShadowed(false);
                    }
                    hoveredNode.setShadowed(false);
                } else {
                    for (Node node : graphController.graph.getVisibleNodes()) {
                        node.setShadowed(true);
                        node.setNotFocused();
                    }
                    hoveredEdge.source.setShadowed(false);
                    hoveredEdge.target.setShadowed(false);
                    hoveredEdge.source.setFocused();
                    hoveredEdge.target.setFocused();
                }
                // Only the hovered edge keeps isFocused. When a node or empty space is hovered,
                // hoveredEdge is null and every edge is unfocused.
                for (Edge edge : graphController.graph.getVisibleEdges()) {
                    edge.isFocused = (edge == hoveredEdge);
                }

                // Passes this panel's focus state to the project controller.
                graphController.projectController.applyFocus(graphController);

                repaint();
            }
        });



////////////////////////////////////////MOUSE WHEEL LISTENER////////////////////////////////////
        addMouseWheelListener(new MouseWheelListener() {
            @Override
            public void mouseWheelMoved(MouseWheelEvent e) {
                // Each notch up (rotation -1) zooms in by 1.5, and each notch down divides by 1.5.
                double f = Math.pow(1.5, -e.getWheelRotation());
                scale *= f;
                // Shifts vector so that the graph point under the cursor stays fixed. With
                // vector.x 100, cursor x 300 and f 1.5, the new vector.x is 150 - 150 = 0. The
                // point (300-100)/s before equals (300-0)/(1.5s) after.
                vector.x = (int)(f * vector.x + e.getX() * (1 - f));
                vector.y = (int)(f * vector.y + e.getY() * (1 - f));
                if (graphController.defaultScaleEnable) {
                    graphController.defaultScaleMenuItem.setSelected(false);
                }
                repaint();
            }
        });


////////////////////////////////////////KEY LISTENER///////////////////////////////////
        addKeyListener(new KeyListener() {
            @Override
            public void keyTyped(KeyEvent e) { }

            @Override
            public void keyPressed(KeyEvent e) {
                // Keeps the event so that mouseClicked can test for a held C key.
                pressedKey = e;

                setCursor(new Cursor(
                    e.isAltDown() && graphController.handArrow ? 
                    Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR
                ));
                
                switch (e.getKeyCode()) {
                    case KeyEvent.VK_A:
                          if (e.isControlDown()) {
                              // Control+A starts the force-based label-adjust layout, and
                              // Control+Q starts the plain force-based layout.
                              graphController.startForceBasedLabelAdjustLayout();
                          }
                    break;
                    // Delete is ignored while a layout thread runs. Otherwise the graph is saved
                    // first, so the deletion can be taken back through the saved state.
                    case KeyEvent.VK_DELETE:
                        if (
                            graphController.layoutThread == null ||
                            !graphController.layoutThread.isAlive()
                        ) {
                            graphController.saveGraph();
                            graphController.deleteSelectedNodes();
                        }
                    break;
                    case KeyEvent.VK_Q:
                        if (e.isControlDown()) {
                              graphController.startForceBasedLayout();
                        }
                    break;
                    case KeyEvent.VK_Z:
                        // Control+Shift+Z calls redo and Control+Z calls undo. Both are ignored
                        // while a layout thread is alive.
                        if (e.isControlDown()) {
                            if (e.isShiftDown()) {
                                if (
                                    graphController.layoutThread == null ||
                                    !graphController.layoutThread.isAlive()
                                ) {
                                    graphController.redo();
                                    repaint();
                                }
                            } else {
                                if (
                                    graphController.layoutThread == null ||
                                    !graphController.layoutThread.isAlive()
                                ) {
                                    graphController.undo();
                                    repaint();
                                }
                            }
                        }
                    break;
                    case KeyEvent.VK_U:
                        if (e.isControlDown()) {
                            if (
                                graphController.layoutThread == null ||
                                !graphController.layoutThread.isAlive()
                            ) {
                                // Control+U saves the graph and then asks the project controller
                                // to record and perform a union for this graph.
                                graphController.saveGraph();
                                graphController.projectController.saveActionAndDoUnion(graphController);
                                repaint();
                            }
                         }
                      break;
                    case KeyEvent.VK_C:
                        // Control+C copies and Control+M moves the selected nodes through the
                        // project controller. C alone only sets pressedKey for the cluster click.
                        if (e.isControlDown()) {
                            graphController.projectController.copyNodes(
                                    graphController.graph.getSelectedNodes(), 
                                    graphController
                            );
                        }
                        break;
                    case KeyEvent.VK_M:
                        if (e.isControlDown()) {
                            graphController.projectController.moveNodes(
                                    graphController.graph.getSelectedNodes(), 
                                    graphController
                            );
                        }
                        break;
                    case KeyEvent.VK_ADD:
                        // The keypad plus and minus keys scale the selected nodes in graph space
                        // by 1.1 or 0.9. The view scale stays the same.
                        graphController.graph.zoomSelected(1.1);
                        repaint();
                        break;
                    case KeyEvent.VK_SUBTRACT:
                        graphController.graph.zoomSelected(0.9);
                        repaint();
                        break;
                    case KeyEvent.VK_S:
                        if (e.isControlDown()) {
                            // Control+S stops the running layout.
                            graphController.stopLayout();
                        }
                    break;
                }
            }

            @Override
            public void keyReleased(KeyEvent e) {
                // Clearing the key here ends the C-click mode.
                pressedKey = null;
                setCursor(new Cursor(
                    e.isAltDown() && graphController.handArrow ? 
                    Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR
                ));
            }
        });
    }

    /**
     * Runs the selected node's combined query in the document panel. The two clusterer thresholds
     * are passed as the strings held in the project properties. The main card layout then switches
     * to the document card.
     */
    void showDocumentDialog() {
        if (selectedNode != null) {
            ProjectController projectController = graphController.projectController;
            projectController.documentPanel.showQuery(selectedNode.getSumQuery(),
                (String) projectController.properties.get("clusterer_threshold"),
                (String) projectController.properties.get("clusterer_filter_threshold")
            );
            CardLayout cardLayout = (CardLayout) projectController.mainPanel.getLayout();
            cardLayout.show(projectController.mainPanel, "Document panel");
            projectController.mainPanel.repaint();
        }
    }
    
    void showDocumentQueryDialog() {
        if (selectedNode != null) {
            ProjectController projectController = graphController.projectController;
            // Joins the graph query and the node query as (graph) (node), so the document panel
            // searches with both together.
            projectController.documentPanel.showQuery(
                "(" + graphController.graph.query + ") ("
                        + selectedNode.getSumQuery() + ")",
                (String) projectController.properties.get("clusterer_threshold"),
                (String) projectController.properties.get("clusterer_filter_threshold")
            );
            CardLayout cardLayout = (CardLayout) projectController.mainPanel.getLayout();
            cardLayout.show(projectController.mainPanel, "Document panel");
            projectController.mainPanel.repaint();
        }
    }

    void showAdjacentDocumentDialog() {
        if (selectedNode != null) {
            ProjectController projectController = graphController.projectController;
            // Builds the query from the node together with the graph of the adjacent controller
            // the project returns for this one.
            GraphController adjacentGraphController = 
                projectController.getAdjacentGraphController(graphController);
                projectController.documentPanel.showQuery(
                    projectController.getAdjacentNodeQuery(
                            selectedNode,
                            adjacentGraphController.graph
                    ),
                (String) projectController.properties.get("clusterer_threshold"),
                (String) projectController.properties.get("clusterer_filter_threshold")
            );

            CardLayout cardLayout = (CardLayout) projectController.mainPanel.getLayout();
            cardLayout.show(projectController.mainPanel, "Document panel");
            projectController.mainPanel.repaint();
        }
    }

    void showTrafficDialog() {
        if (selectedNode != null) {
            ProjectController projectController = graphController.projectController;
            // The traffic panel gets the main node's id and the main graph's source file. The card
            // layout then switches to the traffic card.
            projectController.trafficPanel.showTraffic(
              selectedNode.getMainNode().id,
              graphController.projectController.model.mainGraph.sourceFile
            );
            CardLayout cardLayout = (CardLayout) projectController.mainPanel.getLayout();
            cardLayout.show(projectController.mainPanel, "Traffic panel");
            projectController.mainPanel.repaint();
        }
    }
    
    /**
     * Uses the cluster palette color when cluster coloring is on, and the node's own color
     * otherwise.
     */
    private Color getNodeColor(Node node) {
      if (graphController.useClusterColor) {
        return ColorController.getColor(node.clusterId);
      } else {
        return node.getColor();
      }
    }

    private Color getEdgeColor(Edge edge) {
        Color edgeColor;
        // Edge alpha follows the more shadowed endpoint. Shadow factors of 1.0 and 0.25 give an
        // alpha of 63.
        if (graphController.useNativeEdgeColor) {
            edgeColor =
                new Color(
                        edge.color.getRed(),
                        edge.color.getGreen(),
                        edge.color.getBlue(),
                        (int) (
                            Math.min(
                                edge.source.shadowFactor,
                                edge.target.shadowFactor
                            ) * 255
                        )
                );
        } else {
            // Without native edge colors, each RGB channel is the integer mean of the endpoint
            // colors. For example, reds of 200 and 100 give 150.
            edgeColor =
                new Color(
                    (edge.source.getColor().getRed()   + edge.target.getColor().getRed()  ) / 2,
                    (edge.source.getColor().getGreen() + edge.target.getColor().getGreen()) / 2,
                    (edge.source.getColor().getBlue()  + edge.target.getColor().getBlue() ) / 2,
                    (int) (Math.min(edge.source.shadowFactor, edge.target.shadowFactor) * 255)
                );
        }
        return edgeColor;
    }

    /**
     * Outlines a selected edge with a dashed stadium shape. A rounded rectangle is laid out along
     * the x axis from the source, with width equal to the edge length plus twice the offset. Its
     * corner arcs equal the full height, so the ends are semicircles. The shape is then rotated
     * about the source onto the edge.
     */
    private void drawEdgeFocus(Graphics2D graphics2D, Edge edge) {
            Point source = getScreenPoint(edge.source.x, edge.source.y);
            Point target = getScreenPoint(edge.target.x, edge.target.y);
            graphics2D.setStroke(Utils.DASH_STROKE_2);
            graphics2D.setColor(Color.black);
            Vector ev = new Vector(source, target);
            double  edgeLength = ev.getNorm();
            double widthOffset =
              20 + getActualEdgeSize(edge) / 2;
            double heightOffset =
              20 + getActualEdgeSize(edge) / 2;
            double width = widthOffset * 2 + edgeLength;
            double height = heightOffset * 2;

            RoundRectangle2D rect =
              new RoundRectangle2D.Double(
                  source.x - widthOffset,
                  source.y - heightOffset,
                  width,
                  height,
                  widthOffset * 2,
                  heightOffset * 2
              );
            // acos of the cosine with the x axis only gives 0 to π. Taking the sign from the
            // edge's y extends the angle to the full circle, so edges pointing up rotate the other
            // way.
            double angle = Math.acos(Vector.cos(ev, Vector.xVector)) * ((ev.y >= 0) ? 1 : -1);
            Shape transformedRect =
                AffineTransform
                  .getRotateInstance(angle, source.x, source.y)
                  .createTransformedShape(rect);
            graphics2D.draw(transformedRect);
            graphics2D.setColor(new Color(0, 0, 0, 31));
            // The translucent fill (alpha 31) shades the inside of the outline.
            graphics2D.fill(transformedRect);
        }

        /**
         * Computes an edge's screen geometry: the line or quadratic curve between the node rims,
         * plus an optional arrowhead at the target. Painting and edgeClicked both use it, so what
         * is drawn and what is hit-tested stay the same.
         */
        public Arrow getEdgeArrow(
            Edge edge, boolean drawArrow, boolean drawCurve
        ) {
            Arrow res = new Arrow();
            res.source = getScreenPoint2D(edge.source.x, edge.source.y);
            res.target = getScreenPoint2D(edge.target.x, edge.target.y);
            Vector edgeVector = new Vector(res.source, res.target);

            Vector center = new Vector(res.source).add(edgeVector.multiply(0.5));

            // The control point is the edge midpoint pushed sideways along the perpendicular and
            // scaled by edgeTan. When drawCurve is false the offset is zero and the control point
            // is the midpoint.
            Point2D curvePoint =
                center.add(
                    edgeVector.rotate(Math.PI / 2).multiply(drawCurve ? graphController.edgeTan : 0)
                )
                .getPoint2D();
            Vector sourceVector = new Vector(res.source, curvePoint);
            Vector targetVector = new Vector(res.target, curvePoint);
            double sourceVectorNorm = sourceVector.getNorm();
            double targetVectorNorm = targetVector.getNorm();

            double sourceSize = getActualNodeSize(edge.source) / 2;
            double targetSize = getActualNodeSize(edge.target) / 2;

            // Moves each end toward the control point by the node's radius so the edge starts at
            // the circle's rim. For a node of size 20 and a distance of 50, the end moves 10/50 of
            // the way. If the control point is inside the node, the end is left in place.
            if (sourceVectorNorm > sourceSize) {
                res.source =
                    new Vector(res.source)
                      .add(sourceVector.multiply(sourceSize / sourceVectorNorm))
                    .getPoint2D();
                // The vectors are recomputed from the moved end, because the arrowhead is measured
                // from the new target.
                sourceVector = new Vector(res.source, curvePoint);
                sourceVectorNorm = sourceVector.getNorm();
            }
            if (targetVectorNorm > targetSize) {
                res.target =
                    new Vector(res.target)
                      .add(targetVector.multiply(targetSize / targetVectorNorm))
                    .getPoint2D();
                targetVector = new Vector(res.target, curvePoint);
                targetVectorNorm = targetVector.getNorm();
            }

            if (drawCurve) {
                res.line =
                    new QuadCurve2D.Double(
                        res.source.getX(),
                        res.source.getY(),
                        curvePoint.getX(),
                        curvePoint.getY(),
                        res.target.getX(),
                        res.target.getY()
                    );
            } else {
                res.line = new Line2D.Double(res.source, res.target);
            }
            if (drawArrow) {
                // Arrow length is arrowSize times the edge width, capped at the distance to the
                // control point so the head never reaches past the curve's middle.
                double actualArrowSize = graphController.arrowSize * getActualEdgeSize(edge);
                if (actualArrowSize > targetVectorNorm) {
                    actualArrowSize = targetVectorNorm;
                }
                // arrowCenter lies one arrow length back from the tip toward the control point.
                // curveCenter lies at three quarters of that length and is later used to fade the
                // line.
                Vector arrowCenter =
                    new Vector(res.target)
                      .add(targetVector.multiply(actualArrowSize / targetVectorNorm));
                res.curveCenter =
                    new Vector(res.target)
                      .add(
                        targetVector.multiply(
                          actualArrowSize * 0.75 / targetVectorNorm
                        )
                      )
                    .getPoint2D();

                // The two back corners lie on either side of arrowCenter, at arrowTan times the
                // arrow length along the perpendicular.
                Point2D right =
                    arrowCenter.add(
                      targetVector
                      .multiply((actualArrowSize * graphController.arrowTan) / targetVectorNorm)
                      .rotate(Math.PI / 2)
                    ).getPoint2D();
                Point2D left =
                    arrowCenter.add(
                        targetVector.multiply((actualArrowSize * graphController.arrowTan) / targetVectorNorm)
                        .rotate(-Math.PI / 2)
                    ).getPoint2D();

                // The path runs from the left corner to the tip to the right corner, then curves
                // back through curveCenter. This gives the head a concave back edge.
                Path2D.Double arrow = new Path2D.Double();
                arrow.moveTo(left.getX(), left.getY());
                arrow.lineTo(res.target.getX(), res.target.getY());
                arrow.lineTo(right.getX(), right.getY());
                arrow.curveTo(
                    res.curveCenter.getX(),
                    res.curveCenter.getY(),
                    res.curveCenter.getX(),
                    res.curveCenter.getY(),
                    left.getX(),
                    left.getY()
                );
                res.arrow = arrow;
            }
            return res;
        }

        private void drawEdge(
            Graphics2D graphics2D, Edge edge, boolean drawArrow, boolean drawCurve
        ) {
          // The selection outline is drawn first so the edge itself lies on top of it.
          if (edge.isSelected) {
              drawEdgeFocus(graphics2D, edge);
          }

          Color edgeColor = getEdgeColor(edge);
          graphics2D.setColor(edgeColor);
          graphics2D.setStroke(new BasicStroke((float) getActualEdgeSize(edge)));


          Arrow arrow = getEdgeArrow(edge, drawArrow, drawCurve);

          if (arrow.line != null) {
            if (arrow.arrow != null) {
              Point2D target = arrow.target, curveCenter = arrow.curveCenter;
              // With an arrowhead present, the line is painted with a non-cyclic gradient that
              // flips from the edge color to transparent over a tiny span at curveCenter. The part
              // of the line past that point, toward the tip, is therefore invisible, and only the
              // filled head shows there.
              Vector vector =
                new Vector(curveCenter, target).norm();
              Point2D pTarget = new Vector(curveCenter).add(vector.multiply(0.0001)).getPoint2D();
              Point2D pSource = new Vector(curveCenter).add(vector.multiply(-0.0001)).getPoint2D();
              graphics2D.setPaint(
                  new GradientPaint(pSource, edgeColor, pTarget, new Color(255, 255, 255, 0))
              );
            }
            graphics2D.draw(arrow.line);
          }
          // setColor replaces the gradient paint, so the head is filled in plain edge color.
          graphics2D.setColor(edgeColor);
          if (arrow.arrow != null) {
            graphics2D.fill(arrow.arrow);
          }
        }

        void drawEdgeLabel(Graphics2D graphics2D, Edge edge, int x, int y) {
            // The font is chosen in this order: the edge's own size in bold; otherwise the shared
            // edge font if it is larger than MIN_FONT_SIZE; otherwise size 12, but only for a
            // focused edge. In any other case no label is drawn. Each newline starts a new line of
            // text.
            if (edge.label != null) {
                graphics2D.setColor(Color.black);
                String[] strings = edge.label.split("\n");
                Font font = null;
                if (edge.labelFontSize != null) {
                    font =
                        new Font(
                            graphController.edgeLabelFont.getFontName(),
                            Font.BOLD, 
                            edge.labelFontSize
                        );
                } else if (graphController.edgeLabelFont.getSize() > GraphController.MIN_FONT_SIZE) {
                    font = graphController.edgeLabelFont;
                } else if (
                    edge.isFocused
                ) {
                    font = new Font(graphController.edgeLabelFont.getFontName(), graphController.edgeLabelFont.getStyle(), 12);
                }
                if (font != null) {
                    graphics2D.setFont(font);
                    Color baseColor =
                            edge.isFocused ? 
                                Color.yellow 
                              : graphController.edgeLabelBaseColor;
                    drawText(
                            graphics2D, x, y, strings,
                            graphController.drawEdgeLabelBase,
                            graphController.drawEdgeLabelBaseOutline,
                            Color.black, baseColor, Align.CENTER
                    );
                }
            }
        }

        // x, y - center (see Align)
        void drawText(
            Graphics2D graphics2D, int x, int y, String[] strings, 
            boolean drawBase, boolean drawBaseOutline,
            Color textColor, Color baseColor, Align align) {
            FontMetrics fm = graphics2D.getFontMetrics();
            
            double width = 0;
            double height = 0;
            for (String s : strings) {
                Rectangle2D rect = fm.getStringBounds(s, graphics2D);
                width = Math.max(width, rect.getWidth());
                height += fm.getHeight();
            }
            double offset = -height / 2;
            
            switch (align) {
            case TOP:
              y = (int) (y - (height / 2 + 3));
              break;
            case BOTTOM:
              y = (int) (y + (height / 2 + 3));
              break;
            default:
              break;
            }

            if (drawBase) {
                graphics2D.setStroke(new BasicStroke());
                graphics2D.setColor(baseColor);
                // The rounded base is padded by arc/2 on each side, where arc is half of the
                // smaller block dimension.
                double arc = Math.min(width, height) / 2;
                Shape rr = new RoundRectangle2D.Double(
                    x - width / 2 - arc / 2, y - height / 2, width + arc, height, arc, arc
                );

                // SRC writes the base color, alpha included, over whatever is already there
                // instead of blending with it. Here that is the offscreen label image, so a later
                // base replaces an overlapping earlier one. SRC_OVER is restored right after.
                graphics2D.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC));
                graphics2D.fill(rr);
                graphics2D.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER));

                if (drawBaseOutline) {
                  graphics2D.setColor(textColor);
                  graphics2D.draw(rr);
                }
            }
            graphics2D.setColor(textColor);
            // Each line is centered on x using its bounds. The baseline steps down by each line's
            // height, starting from the top of the block and less the font descent.
            for (String s : strings) {
                Rectangle2D rect = fm.getStringBounds(s, graphics2D);
                offset += rect.getHeight();
                graphics2D.drawString(
                    s, x - (int) (rect.getWidth() / 2 - rect.getX()),
                    y + ((int)(offset - fm.getDescent()))
                );
            }
        }
        
        void drawNodeLabel(int x, int y, Node node, Graphics2D graphics2D, Color color, Align align) {
            // Keeps at most three lines. If there are more, " ..." is appended to the third. Five
            // lines give the first two lines plus the third line followed by ...
            String text = graphController.getNodeLabel(node);
            int MAX_STRING_NUMBER = 3;
            String[] strings = text.split("\n");
            if (strings.length > MAX_STRING_NUMBER) {
                strings[MAX_STRING_NUMBER - 1] = 
                        strings[MAX_STRING_NUMBER - 1] + " ...";
            }
            strings = 
                    Arrays.copyOfRange(strings, 0, Math.min(MAX_STRING_NUMBER, strings.length));
            // A main-focused node gets a yellow base. Otherwise the base alpha is capped by the
            // text color's alpha, so shadowed nodes also get a faint base.
            Color baseColor =
                node.isMainFocused() ? 
                     Color.yellow 
                  : Utils.changeAlpha(
                      graphController.nodeLabelBaseColor,
                      Math.min(
                          color.getAlpha(),
                          graphController.nodeLabelBaseColor.getAlpha()
                      )
                  );
            drawText(graphics2D, x, y, strings, 
                graphController.drawNodeLabelBase, graphController.drawNodeLabelBaseOutline,
                color, baseColor, align);
        }

        /**
         * Wraps text greedily by characters. Starting at i, the end grows while the substring fits
         * within maxWidth, and max keeps the last end that fitted. If even one character is too
         * wide, max stays at i+1, so each line still gets at least one character. Empty lines add
         * nothing. With 8-pixel characters and maxWidth 32, abcdefghij becomes abcd, efgh and ij.
         */
        String[] splitDescription(Graphics2D graphics2D, String text) {
            FontMetrics fm = graphics2D.getFontMetrics();
            double maxWidth = getWidth() * descriptionMaxWidth;
            List<String> strings = new ArrayList<String>();
            for (String s : text.split("\n")) {
                for (int i=0; i < s.length(); i++) {
                    int x = i + 1;
                    int max = x;
                    while (
                        x <= s.length() && 
                        fm.getStringBounds(s.substring(i, x), graphics2D).getWidth() <= maxWidth
                    ) { max = x++; }
                    strings.add(s.substring(i, max));
                    i = max - 1;
                }
                
            }
            return strings.toArray(new String[0]);
        }
        
        void drawNodeDescription(int x, int y, Node node, Graphics2D graphics2D, Color color) {
            // The description is drawn below the anchor (BOTTOM), using the same base rules as the
            // label.
            String description = node.getDescription();
            if (description != null) {
                String[] strings = splitDescription(graphics2D, description);
                strings = Arrays.copyOfRange(
                        strings, 0, Math.min(descriptionMaxLines, strings.length)
                );
                Color baseColor =
                    node.isMainFocused() ? 
                         Color.yellow 
                      : Utils.changeAlpha(
                          graphController.nodeDescriptionBaseColor,
                          Math.min(
                              color.getAlpha(),
                              graphController.nodeDescriptionBaseColor.getAlpha()
                          )
                    );
                drawText(graphics2D, x , y, strings, 
                    graphController.drawNodeDescriptionBase,
                    graphController.drawNodeDescriptionBaseOutline, color, baseColor, Align.BOTTOM);
            }
        }

        /**
         * Rounds to pixels by adding 0.5 before the int cast. With scale 2 and vector (10,20), the
         * point (3.3,1.2) maps to (17,22).
         */
        public Point getScreenPoint(double x, double y) {
            return new Point((int)(x * scale + vector.x + 0.5), (int)(y * scale + vector.y + 0.5));
        }

        /**
         * Unrounded form, used for edge geometry so arrows do not jitter to whole pixels.
         */
        public Point2D getScreenPoint2D(double x, double y) {
            return new Point2D.Double(x * scale + vector.x, y * scale + vector.y);
        }

       /**
        * Measures node.getLabel() with the given font under the same three-line rule as
        * drawNodeLabel. It returns the widest line as x and the summed line heights as y, in
        * pixels.
        */
       public static Point2D getNodeLabelBorders(Node node, Graphics2D graphics, Font font) {
            FontMetrics fm = graphics.getFontMetrics(font);

            int MAX_STRING_NUMBER = 3;
            String[] strings = node.getLabel().split("\n");
            if (strings.length > MAX_STRING_NUMBER) {
                strings[MAX_STRING_NUMBER - 1] = strings[MAX_STRING_NUMBER - 1] + " ...";
            }
            int stringNum = Math.min(MAX_STRING_NUMBER, strings.length);

            double width = 0;
            double height = 0;
            for (int i = 0; i < stringNum; i++) {
                Rectangle2D rect = fm.getStringBounds(strings[i], graphics);
                width = Math.max(width, rect.getWidth());
                height += rect.getHeight();
            }
            return new Point2D.Double(width, height);
       }
       
       public Point2D getNodeLabelBorders(Node node) {
           // When the shared label font is at or below MIN_FONT_SIZE, labels count as having no
           // extent. Otherwise a Graphics is borrowed to get font metrics and disposed in finally.
           if (graphController.nodeLabelFont.getSize() <= GraphController.MIN_FONT_SIZE) {
               return new Point2D.Double();
           }
           Graphics2D graphics2D = (Graphics2D) getGraphics();
           try {
               return getNodeLabelBorders(node, graphics2D, graphController.nodeLabelFont);
           } finally {
               graphics2D.dispose();
           }
       }
       
       public Point2D getGraphPoint(Point point) {
           // Inverse of getScreenPoint, giving graph coordinates for a screen pixel.
           return new Point2D.Double((point.x - vector.x) / scale, (point.y - vector.y) / scale);
       }
       
       public double getScale() {
         return scale;
       }

        /**
         * Fits the view to the bounding box of the nodes' centers. Each side gets a margin of half
         * the extreme node's label extent or its radius, whichever is larger, capped at a quarter
         * of the panel dimension.
         */
        void setDefaultScale(boolean showOnlySelected) {
            int width = getWidth();
            int height = getHeight();
            Graphics2D graphics2D = (Graphics2D) getGraphics();
            FontMetrics fm = graphics2D.getFontMetrics(graphController.nodeLabelFont);
            Collection<Node> nodes;
            // When showOnlySelected is false, short-circuiting skips the assignment and the
            // visible nodes are used. The same happens when the selection is empty.
            if (
                !showOnlySelected || 
                (nodes = graphController.graph.getSelectedNodes()).isEmpty()
            ) {
                nodes = graphController.graph.getVisibleNodes();
            }
            Node xMinNode = null; 
            Node xMaxNode = null; 
            Node yMinNode = null;
            Node yMaxNode = null;
            for (Node node : nodes) {
                if (
                  xMinNode == null || 
                  node.x < xMinNode.x
                ) { xMinNode = node; }
                if (
                  xMaxNode == null ||
                  node.x > xMaxNode.x
                ) { xMaxNode = node; }
                if (
                  yMinNode == null ||
                  node.y < yMinNode.y
                ) { yMinNode = node; }
                if (
                  yMaxNode == null ||
                  node.y > yMaxNode.y
                ) { yMaxNode = node; }
            }
            // All four nodes are null only when the set is empty. In that case the scale and
            // vector stay unchanged.
            if (
                xMinNode != null &&
                xMaxNode != null &&
                yMinNode != null &&
                yMaxNode != null
            ) {
                double xMin = xMinNode.x;
                double xMax = xMaxNode.x;
                double yMin = yMinNode.y;
                double yMax = yMaxNode.y;
                int xOffset1 = 
                        Math.min(
                            Math.max(
                                    (int) (fm.getStringBounds(graphController.getNodeLabel(xMinNode), graphics2D).getWidth() / 2),
                                    (int) (getActualNodeSize(xMinNode) / 2)),
                            width / 4
                        );
                int xOffset2 = 
                        Math.min(
                            Math.max(
                                    (int) (fm.getStringBounds(graphController.getNodeLabel(xMaxNode), graphics2D).getWidth() / 2),
                                    (int) (getActualNodeSize(xMaxNode) / 2) + 1),
                            width / 4
                        );
                int yOffset1 = 
                        Math.min(
                            Math.max(
                                    (int) (fm.getStringBounds(graphController.getNodeLabel(yMinNode), graphics2D).getHeight() / 2),
                                    (int) (getActualNodeSize(yMinNode) / 2)),
                            height / 4
                        );
                int yOffset2 = 
                        Math.min(
                            Math.max(
                                    (int) (fm.getStringBounds(graphController.getNodeLabel(yMaxNode), graphics2D).getHeight() / 2),
                                    (int) (getActualNodeSize(yMaxNode) / 2) + 1),
                            height / 4
                        );
                // An axis with zero extent gets ratio 1, and a non-positive result falls back to
                // 1. For width 800, x from 0 to 100 and offsets 20 and 30, xScale is 750/100 =
                // 7.5.
                xScale = (xMax - xMin) > 0 ? (width - xOffset1 - xOffset2) / (xMax - xMin) : 1;
                yScale = (yMax - yMin) > 0 ? (height - yOffset1 - yOffset2) / (yMax - yMin) : 1;
                scale = Math.min(xScale, yScale);
                if (scale <= 0) {
                    scale = 1;
                }
                // Puts the box midpoint at the middle of the area between the margins. With scale
                // 5 and the numbers above, vector.x is 790/2 - 100*5/2 = 395 - 250 = 145.
                vector.x = (int) ((width + xOffset1 - xOffset2) / 2 - (xMin + xMax) * scale / 2);
                vector.y = (int) ((height + yOffset1 - yOffset2) / 2 - (yMin + yMax) * scale / 2);
            }
            graphics2D.dispose();
        }

        /**
         * Node size in pixels: the ranked size times the controller factor that
         * setGraphFactorValues sets during paint.
         */
        public double getActualNodeSize(Node node) {
            return node.size * graphController.nodeSizeFactor;
        }

        public double getActualEdgeSize(Edge edge) {
            return edge.size * graphController.edgeSizeFactor;
        }
        
        /**
         * Returns the visible node whose screen center is nearest the point, counting only nodes
         * whose radius covers it. Where nodes overlap, the closer center wins. It returns null
         * when no node covers the point.
         */
        Node nodeClicked(int x, int y) {
            Node closestNode = null;
            double min = 0;
            for (Node node : graphController.graph.getVisibleNodes()) {
                Point p = getScreenPoint(node.x, node.y);
                double dist = Math.sqrt(Math.pow(p.x - x, 2) + Math.pow(p.y - y, 2));
                if (dist < getActualNodeSize(node) / 2) {
                    if (null == closestNode || dist < min) {
                        closestNode = node;
                        min = dist;
                    }
                }
            }
            return closestNode;
        }
        
        Edge edgeClicked(int x, int y) {
            Point point = new Point(x, y);
            // Returns the first hit in visible-edge order. The arrowhead is tested first, and the
            // tolerance is half the edge width, at least 1 pixel.
            for (Edge edge : graphController.graph.getVisibleEdges()) {
                Arrow arrow = getEdgeArrow(edge, graphController.drawDirectedEdge, graphController.drawCurveEdge);
                if (arrow.arrow != null && arrow.arrow.contains(point)) {
                    return edge;
                }
                double halfWidth = Math.max(getActualEdgeSize(edge) / 2, 1);
                // QuadCurve2D.contains tests the area between a curve and its chord. The curve is
                // copied twice, shifted by halfWidth toward and away from the control point. A
                // point inside the outer area but not the inner one lies in a band about halfWidth
                // wide on each side of the curve.
                if (arrow.line instanceof QuadCurve2D) {
                    QuadCurve2D curve = (QuadCurve2D) arrow.line;
                    Vector center =
                        new Vector(curve.getP1()).multiply(0.5).add(new Vector(curve.getP2()).multiply(0.5));
                    Vector moveVector =
                        new Vector(center.getPoint2D(), curve.getCtrlPt()).norm().multiply(halfWidth);
                    QuadCurve2D curveMax =
                            new QuadCurve2D.Double(
                                curve.getX1() + moveVector.x, curve.getY1() + moveVector.y, 
                                curve.getCtrlX() + moveVector.x, curve.getCtrlY() + moveVector.y, 
                                curve.getX2() + moveVector.x, curve.getY2() + moveVector.y
                    );
                    QuadCurve2D curveMin =
                            new QuadCurve2D.Double(
                                curve.getX1() - moveVector.x, curve.getY1() - moveVector.y, 
                                curve.getCtrlX() - moveVector.x, curve.getCtrlY() - moveVector.y, 
                                curve.getX2() - moveVector.x, curve.getY2() - moveVector.y
                    );
                    if (curveMax.contains(point) && !curveMin.contains(point)) {
                        return edge;
                    }
                } else if (arrow.line instanceof Line2D) {
                    Line2D line = (Line2D) arrow.line;
                    // For straight edges, a square 2*halfWidth wide centered on the click must
                    // touch the line.
                    Rectangle2D rect =
                            new Rectangle2D.Double(x - halfWidth, y - halfWidth, halfWidth * 2, halfWidth * 2);
                    if (line.intersects(rect)) {
                        return edge;
                    }
                }
            }
            return null;
        }

        /**
         * Picks the font the same way as drawEdgeLabel does for edges. A null result means the
         * label is not drawn. getNodeDescriptionFont follows the same rules for descriptions.
         */
        Font getNodeLabelFont(Node node) {
            Font res = null;
            if (node.labelFontSize != null) {
                res =
                    new Font(
                        graphController.nodeLabelFont.getFontName(),
                        Font.BOLD, 
                        node.labelFontSize
                );
            } else if (graphController.nodeLabelFont.getSize() > GraphController.MIN_FONT_SIZE) {
                res = graphController.nodeLabelFont;
            } else if (
                node.isFocused()
            ) {
                res = new Font(graphController.nodeLabelFont.getFontName(), graphController.nodeLabelFont.getStyle(), 12);
            }
            return res;
        }

        Font getNodeDescriptionFont(Node node) {
            Font res = null;
            if (node.descriptionFontSize != null) {
                res =
                    new Font(
                        graphController.nodeDescriptionFont.getFontName(),
                        Font.BOLD, 
                        node.descriptionFontSize
                );
            } else if (graphController.nodeDescriptionFont.getSize() > GraphController.MIN_FONT_SIZE) {
                res = graphController.nodeDescriptionFont;
            } else if (
                node.isFocused()
            ) {
                res = new Font(graphController.nodeDescriptionFont.getFontName(), graphController.nodeDescriptionFont.getStyle(), 12);
            }
            return res;
        }

        /**
         * Re-ranks node and edge sizes by weight on every paint, then sets the size factors. This
         * happens before any fitting or drawing, because both use the actual sizes.
         */
        @Override
        public void paintComponent(Graphics graphics) {
            List<Node> visibleNodes = graphController.graph.getVisibleNodes();
            List<Edge> visibleEdges = graphController.graph.getVisibleEdges();

            if (graphController.nodeSizeProgressionMethod) {
              Weighted.rankObjectsProgression(
                graphController.graph.getAllNodes(),
                graphController.minNodeSize,
                graphController.maxNodeSize,
                graphController.nodeSizeStep
              );
            } else {
              Weighted.rankObjectsNonlinear(
                graphController.graph.getAllNodes(),
                graphController.minNodeSize,
                graphController.maxNodeSize,
                graphController.nodeSizeStep
              );
            }
            
            if (graphController.edgeSizeProgressionMethod) {
              Weighted.rankObjectsProgression(
                graphController.graph.getAllEdges(),
                graphController.minEdgeSize,
                graphController.maxEdgeSize,
                graphController.edgeSizeStep
              );
            } else {
              Weighted.rankObjectsNonlinear(
                graphController.graph.getAllEdges(),
                graphController.minEdgeSize,
                graphController.maxEdgeSize,
                graphController.edgeSizeStep
              );
            }
            
            graphController.setGraphFactorValues();
            
            // The optional refit runs here so the frame is drawn with the new scale and vector.
            if (graphController.defaultScaleEnable) {
                setDefaultScale(false);
            }

            // The superclass call clears the panel to the white background before anything is
            // drawn.
            super.paintComponent(graphics);
            Graphics2D graphics2D = (Graphics2D) graphics;
            graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            graphics2D.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

            // A centered message is drawn when there are no visible nodes. Painting still
            // continues.
            if (visibleNodes.isEmpty()) {
                graphics2D.setFont(new Font(null, Font.PLAIN, 30));
                String msg = "Graph is empty";
                FontMetrics fm = graphics2D.getFontMetrics();
                Rectangle2D bounds = fm.getStringBounds(msg, graphics2D);
                graphics2D.drawString(
                  msg,
                  (int) (getWidth()  / 2.0 - bounds.getWidth()  / 2.0 - bounds.getX()),
                  (int) (getHeight() / 2.0 - bounds.getHeight() / 2.0 - bounds.getY())
                );
            }

            // The polygon is rebuilt on every paint and drawn as thick, round-capped pink strokes
            // behind all other shapes.
            graphController.graph.buildPolygon();

            if (graphController.graph.polygon != null) {
                graphics2D.setStroke(new BasicStroke(20, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER));
                graphics2D.setColor(new Color(255, 191, 191));
                for (Segment segment : Polygon.getSegments(graphController.graph.polygon)) {
                   Point first = getScreenPoint(segment.first.getX(), segment.first.getY());
                   Point second = getScreenPoint(segment.second.getX(), segment.second.getY());
                   graphics2D.draw(new Line2D.Double(first, second));
                }
            }

            // Edges are drawn before nodes so that node disks cover the edge ends.
            for (Edge edge : visibleEdges) {
                drawEdge(graphics2D, edge, graphController.drawDirectedEdge, graphController.drawCurveEdge);
            }

            // Each gravitation point is drawn as a 10-pixel dot in its cluster's palette color.
            for (Gravitation gravitation : graphController.graph.gravitation) {
                graphics2D.setColor(ColorController.getColor(gravitation.clusterId));
                Point p = getScreenPoint(gravitation.x, gravitation.y);
                int gravitationSize = 10;
                Ellipse2D ellipse =
                        new Ellipse2D.Double(
                            p.x - gravitationSize / 2, p.y - gravitationSize / 2,
                            gravitationSize, gravitationSize
                        );
                graphics2D.fill(ellipse);
            }

            // A selected node gets a halo 1.5 times its diameter, red for the last selected node
            // and blue for the others. The halo is drawn before the nodes so the disk covers its
            // center.
            for (Node node : visibleNodes) {
                if (node.isSelected()) {
                    graphics2D.setStroke(new BasicStroke());
                    Point p = getScreenPoint(node.x, node.y);
                    int nodeSize = (int) getActualNodeSize(node);
                    graphics2D.setStroke(Utils.DASH_STROKE_2);
                    Ellipse2D selectEllipse =
                        new Ellipse2D.Double(
                            p.x - 0.75 * nodeSize, p.y - 0.75 * nodeSize,
                            nodeSize * 1.5, nodeSize * 1.5
                    );
                    graphics2D.setColor(node.isSelectedLast() ? new Color(255, 0, 0, 31) : new Color(0, 0, 255, 31));
                    graphics2D.fill(selectEllipse);
                    graphics2D.setColor(node.isSelectedLast() ? Color.red : Color.blue);
                    graphics2D.draw(selectEllipse);
                }
            }

            // Sorted by weight and then reordered by focus, which sets the order in which nodes
            // and labels overlap.
            Collections.sort(visibleNodes, Weighted.WEIGHED_COMPARATOR);
            visibleNodes = Node.sortNodesByFocus(visibleNodes);

            for (Node node : visibleNodes) {
                graphics2D.setStroke(new BasicStroke());
                Point p = getScreenPoint(node.x, node.y);
                int nodeSize = (int) getActualNodeSize(node);
                Color nodeColor = getNodeColor(node);
                // Node alpha comes from shadowFactor, so shadowed nodes fade out.
                nodeColor =
                    new Color(
                        nodeColor.getRed(), nodeColor.getGreen(), nodeColor.getBlue(),
                        (int)(node.shadowFactor * 255)
                    );
                Ellipse2D ellipse =
                    new Ellipse2D.Double(
                            p.x - (nodeSize / 2), p.y - (nodeSize / 2), nodeSize, nodeSize
                    );

                BufferedImage nodeImage = graphController.projectController.getImageFor(node);
                // Nodes with an image optionally get a cluster-color disk underneath. The image is
                // then drawn at the node's alpha, and plain SRC_OVER is restored afterwards.
                if (nodeImage != null) {
                  if (graphController.useClusterColor) {
                    Color clusterColor =
                      ColorController.getColor(node.clusterId);
                    graphics2D.setColor(
                        new Color(
                            clusterColor.getRed(), clusterColor.getGreen(), clusterColor.getBlue(),
                            (int)(node.shadowFactor * 255)
                        )
                    );
                    graphics2D.fill(ellipse);
                  }
                  graphics2D.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float)node.shadowFactor));
                  graphics2D.drawImage(
                      nodeImage,
                      p.x - (nodeSize / 2),
                      p.y - (nodeSize / 2),
                      nodeSize, nodeSize,
                      null
                  );
                  graphics2D.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER));
                } else {
                  Color white = new Color(255, 255, 255, nodeColor.getAlpha());
                  // The highlight center is offset toward the upper left. The radius is at least 1
                  // because RadialGradientPaint rejects a radius that is not positive.
                  RadialGradientPaint gp =
                    new RadialGradientPaint(
                        p.x - (nodeSize / 4), p.y - (nodeSize / 4), Math.max(nodeSize / 2f, 1),
                        new float[] {0.0f, 1.0f},
                        new Color[] {white, nodeColor}
                  );

                  graphics2D.setPaint(gp);

                  graphics2D.fill(ellipse);
                }
                if (node.isFocused()) {
                  graphics2D.setStroke(Utils.DASH_STROKE_2);
                  graphics2D.setColor(Color.black);
                  graphics2D.draw(ellipse);
                }
                // Only one marker is drawn, chosen in this order: fixed pin centered above the
                // node, kernel icon above and to the left, stable icon above and to the right.
                if (node.isFixed) {
                  BufferedImage image = ProjectController.pinImage;
                  graphics2D.drawImage(image, p.x - image.getWidth() / 2, p.y - image.getHeight(), null);
                }
                else if (node.isKernel) {
                  BufferedImage image = ProjectController.kernelImage;
                  graphics2D.drawImage(image, p.x - image.getWidth(), p.y - image.getHeight(), null);
                }
                else if (node.isStable) {
                  BufferedImage image = ProjectController.stableImage;
                  graphics2D.drawImage(image, p.x, p.y                - image.getHeight(), null);
                }
            }

            // Edge labels sit at the midpoint between the two node centers, even when the edge is
            // drawn curved.
            for (Edge edge : visibleEdges) {
                double x = (edge.source.x + edge.target.x) / 2;
                double y = (edge.source.y + edge.target.y) / 2;
                Point p = getScreenPoint(x, y);
                drawEdgeLabel(graphics2D, edge, p.x, p.y);
            }

            //Draw labels
            int width = this.getWidth();
            int height = this.getHeight();
            BufferedImage img = 
                    new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D imgGraphics2D = (Graphics2D) img.getGraphics();
            imgGraphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            imgGraphics2D.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);

            for (Node node : visibleNodes) {                
                Font labelFont = getNodeLabelFont(node);
                Font descriptionFont = getNodeDescriptionFont(node);
                // When a description will be drawn below the node, the label moves above it;
                // otherwise the label is centered on the node.
                Align nodeAlign =
                    descriptionFont != null && node.getDescription() != null ? 
                      Align.TOP 
                    : Align.CENTER;
                if (labelFont != null) {
                  imgGraphics2D.setFont(labelFont);
                  Point p = getScreenPoint(node.x, node.y);
                  
                  // Text of a shadowed node is drawn at alpha 63.
                  drawNodeLabel(p.x, p.y, node, imgGraphics2D,
                      Utils.changeAlpha(Color.black, node.isShadowed() ? 63 : 255),
                      nodeAlign);
                }
                if (descriptionFont != null) {
                  imgGraphics2D.setFont(descriptionFont);
                  Point p = getScreenPoint(node.x, node.y);
                  
                  drawNodeDescription(p.x, p.y, node, imgGraphics2D,
                      Utils.changeAlpha(Color.black, node.isShadowed() ? 63 : 255));
                }
            }
            imgGraphics2D.dispose();
            graphics2D.drawImage(img, null, 0, 0);
            
            // The rubber-band rectangle is drawn last so it stays on top.
            if (dragButton1StartPoint != null && dragButton1FinishPoint != null) {
                graphics2D.setColor(Color.black);
                graphics2D.setStroke(new BasicStroke());
                Rectangle rect = new Rectangle(dragButton1StartPoint);
                rect.add(dragButton1FinishPoint);
                graphics2D.drawRect(rect.x, rect.y, rect.width, rect.height);
            }
        }

        /**
         * Converts pixel measures into graph units by dividing by scale. A 20-pixel node at scale
         * 2 has size 10.
         */
        @Override
    public LabelAdjustNodeData get(Node node, Graph graph) {
        double size = getActualNodeSize(node);
        Point2D borders = getNodeLabelBorders(node);
        return
          new LabelAdjustNodeData(
            new Point2D.Double(borders.getX() / scale, borders.getY() / scale),
            size / scale
          );
    }
}
