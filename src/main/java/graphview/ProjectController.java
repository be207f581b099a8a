package graphview;

import actiondialog.ActionDialog;
import actiondialog.ActionDialog.ActionMode;

import documentdialog.DocumentPanel;
import documentdialog.TrafficPanel;

import graphview.graph.Graph;
import graphview.graph.Node;
import graphview.graph.SingleNode;
import graphview.graph.UnitedNode;
import graphview.layout.ConceptMapLayout;
import graphview.layout.ForceBasedLayout;
import graphview.layout.Layout;
import graphview.layout.MindMapLayout;
import graphview.layout.Ontology2035Layout;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.BoxLayout;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.ini4j.Profile;

import searchengine.SearchEngine;
import timeview.TimeviewController;
import timeview.source.SingleSource;

/**
 * Проект: основной граф, две панели графа, линия дат, временная шкала писем,
 * панели документов и трафика и хранилище действий пользователя
 */
public class ProjectController {

	public static BufferedImage pinImage = readImage("pin.png");
	public static BufferedImage kernelImage = readImage("kernel.png");
	public static BufferedImage stableImage = readImage("stable.png");

	boolean autoMode;
	Configuration configuration;
	String graphLocation;
	String oldGraphLocation;
	String processedGraphLocation;
	JApplet applet;

	public MultipleGraphModel model;
	Layout.InitLayout initLayout;
	public Properties properties = new Properties();
	public boolean showTimeviewPanel;

	public JPanel mainPanel = new JPanel(new CardLayout());
	public JPanel projectControllerPanel = new JPanel(new BorderLayout());
	GraphController graphController1;
	GraphController graphController2;
	DateLinePanel dateLinePanel;
	public TimeviewController timeviewController;
	public DocumentPanel documentPanel = new DocumentPanel();
	TrafficPanel trafficPanel = new TrafficPanel();

	private final Map<String, BufferedImage> images = new HashMap<>();

	Connection sqlConnection;
	String actionTable;
	ActionMode actionMode;
	String sessionId = UUID.randomUUID().toString();
	String userId;

	public ProjectController(boolean autoMode, Configuration configuration, String graphLocation,
			String oldGraphLocation, String processedGraphLocation, JApplet applet,
			String serverName, String queryTarget) throws IOException {
		this.autoMode = autoMode;
		this.configuration = configuration;
		this.graphLocation = graphLocation;
		this.oldGraphLocation = oldGraphLocation;
		this.processedGraphLocation = processedGraphLocation;
		this.applet = applet;
		SearchEngine.serverName = serverName;
		SearchEngine.queryTarget = queryTarget;

		model = new MultipleGraphModel(SearchEngine.getData(
				processedGraphLocation != null ? processedGraphLocation : graphLocation), configuration);
		initLayout = Layout.parseInitLayout(configuration.getString("main", "init_layout"));
		Profile.Section section = configuration.getSection("properties");
		if (section != null)
			properties.putAll(section);
		openActions();

		graphController1 = new GraphController(this, model.graph1);
		graphController2 = new GraphController(this, model.graph2);
		dateLinePanel = new DateLinePanel(this);
		showTimeviewPanel = model.docsElement != null;
		timeviewController = new TimeviewController(this);
		timeviewController.model.loadFromNode(model.docsElement);
		timeviewController.createMenu();

		JPanel graphPanels = new JPanel(new GridLayout(1, 2));
		graphPanels.add(graphController1);
		graphPanels.add(graphController2);
		projectControllerPanel.add(graphPanels, BorderLayout.CENTER);
		JPanel bottomPanel = new JPanel();
		bottomPanel.setLayout(new BoxLayout(bottomPanel, BoxLayout.PAGE_AXIS));
		dateLinePanel.setPreferredSize(new Dimension(0, 60));
		bottomPanel.add(dateLinePanel);
		timeviewController.mainPanel.setPreferredSize(new Dimension(0, 220));
		bottomPanel.add(timeviewController.mainPanel);
		projectControllerPanel.add(bottomPanel, BorderLayout.PAGE_END);
		JButton actionsButton = new JButton("Действия");
		actionsButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				new ActionDialog(SwingUtilities.getWindowAncestor(mainPanel), sqlConnection, actionTable,
						sessionId, userId).updateAndSetVisible();
			}
		});
		JPanel topPanel = new JPanel(new BorderLayout());
		topPanel.add(actionsButton, BorderLayout.LINE_END);
		projectControllerPanel.add(topPanel, BorderLayout.PAGE_START);

		mainPanel.add(projectControllerPanel, "projectControllerPanel");
		mainPanel.add(withBackButton(documentPanel, null), "Document panel");
		mainPanel.add(withBackButton(trafficPanel, null), "Traffic panel");
		mainPanel.add(withBackButton(createSourcePanel(), new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				timeviewController.model.recalculate = true;
				timeviewController.panel.repaint();
			}
		}), "Timeview panel");
	}

	private JPanel withBackButton(JPanel panel, ActionListener onBack) {
		JPanel card = new JPanel(new BorderLayout());
		card.add(panel, BorderLayout.CENTER);
		JButton backButton = new JButton("Назад");
		if (onBack != null)
			backButton.addActionListener(onBack);
		backButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				((CardLayout) mainPanel.getLayout()).show(mainPanel, "projectControllerPanel");
				mainPanel.repaint();
			}
		});
		card.add(backButton, BorderLayout.PAGE_END);
		return card;
	}

	private JPanel createSourcePanel() {
		final JLabel countLabel = new JLabel();
		JPanel sourcePanel = new JPanel(new BorderLayout());
		JPanel checkBoxPanel = new JPanel(new GridLayout(0, 1));
		for (final SingleSource source : timeviewController.model.data.values()) {
			final JCheckBox checkBox = new JCheckBox(source.id, source.isEnabled);
			checkBox.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					source.isEnabled = checkBox.isSelected();
					countLabel.setText("Выбрано источников: " + timeviewController.model.getEnabledSourceCount());
				}
			});
			checkBoxPanel.add(checkBox);
		}
		countLabel.setText("Выбрано источников: " + timeviewController.model.getEnabledSourceCount());
		sourcePanel.add(countLabel, BorderLayout.PAGE_START);
		sourcePanel.add(new JScrollPane(checkBoxPanel), BorderLayout.CENTER);
		return sourcePanel;
	}

	public void init() {
		double centralGravitation = ForceBasedLayout.DEFAULT_CENTRAL_GRAVITATION;
		double gravitation = ForceBasedLayout.DEFAULT_GRAVITATION;
		switch (initLayout) {
		case None:
			break;
		case DirectedLayout:
		case ForceBasedAndLabelAdjustLayout:
		case MindMapLayout:
			graphController1.init();
			graphController2.init();
			break;
		case ConceptMapLayout:
			conceptMapLayout();
			break;
		case ConceptMapCutLayout:
			new ConceptMapLayout(configuration).doConceptMapCutLayout(model, centralGravitation, gravitation, graphController1.graphPanel);
			break;
		case MindMapCutLayout:
			model.graph1.random();
			graphController1.doForceBasedLabelAdjustLayout(centralGravitation, gravitation, ForceBasedLayout.AlgorithmFeature.None);
			new MindMapLayout(configuration).doMindMapCutLayout(model.graph2, centralGravitation, gravitation, graphController1.graphPanel);
			break;
		case Ontology2035Layout:
		case Ontology2035CutLayout:
			new Ontology2035Layout(configuration).doOntology2035Layout(model, centralGravitation, gravitation, graphController1.graphPanel,
					initLayout == Layout.InitLayout.Ontology2035CutLayout);
			break;
		case Ontology2035LayoutA:
			ontology2035ALayout();
			break;
		case Ontology2035LayoutBSkills:
			ontology2035BSkillsLayout();
			break;
		case Ontology2035LayoutBInstruments:
			ontology2035BInstrumentsLayout();
			break;
		case Ontology2035LayoutBKnowledge:
			ontology2035BKnowledgeLayout();
			break;
		case Ontology2035LayoutBPositions:
			ontology2035BPositionsLayout();
			break;
		case Ontology2035LayoutC:
			ontology2035CLayout();
			break;
		}
		repaintGraphPanels();
	}

	void repaintGraphPanels() {
		graphController1.graphPanel.repaint();
		graphController2.graphPanel.repaint();
	}

	void conceptMapLayout() {
		new ConceptMapLayout(configuration).doConceptMapLayout(model,
				ForceBasedLayout.DEFAULT_CENTRAL_GRAVITATION, ForceBasedLayout.DEFAULT_GRAVITATION, graphController1.graphPanel);
		repaintGraphPanels();
	}

	void ontology2035ALayout() {
		new Ontology2035Layout(configuration).doOntology2035LayoutA(model,
				ForceBasedLayout.DEFAULT_CENTRAL_GRAVITATION, ForceBasedLayout.DEFAULT_GRAVITATION, graphController1.graphPanel, false);
		repaintGraphPanels();
	}

	void ontology2035BSkillsLayout() {
		new Ontology2035Layout(configuration).doOntology2035LayoutBSkills(model,
				ForceBasedLayout.DEFAULT_CENTRAL_GRAVITATION, ForceBasedLayout.DEFAULT_GRAVITATION, graphController1.graphPanel, false);
		repaintGraphPanels();
	}

	void ontology2035BInstrumentsLayout() {
		new Ontology2035Layout(configuration).doOntology2035LayoutBInstruments(model,
				ForceBasedLayout.DEFAULT_CENTRAL_GRAVITATION, ForceBasedLayout.DEFAULT_GRAVITATION, graphController1.graphPanel, false);
		repaintGraphPanels();
	}

	void ontology2035BKnowledgeLayout() {
		new Ontology2035Layout(configuration).doOntology2035LayoutBKnowledge(model,
				ForceBasedLayout.DEFAULT_CENTRAL_GRAVITATION, ForceBasedLayout.DEFAULT_GRAVITATION, graphController1.graphPanel, false);
		repaintGraphPanels();
	}

	void ontology2035BPositionsLayout() {
		new Ontology2035Layout(configuration).doOntology2035LayoutBPositions(model,
				ForceBasedLayout.DEFAULT_CENTRAL_GRAVITATION, ForceBasedLayout.DEFAULT_GRAVITATION, graphController1.graphPanel, false);
		repaintGraphPanels();
	}

	void ontology2035CLayout() {
		new Ontology2035Layout(configuration).doOntology2035LayoutC(model,
				ForceBasedLayout.DEFAULT_CENTRAL_GRAVITATION, ForceBasedLayout.DEFAULT_GRAVITATION, graphController1.graphPanel, false);
		repaintGraphPanels();
	}

	GraphController getAdjacentGraphController(GraphController gc) {
		return gc == graphController1 ? graphController2 : graphController1;
	}

	void saveActionAndDoUnion(GraphController gc) {
		Graph graph = gc.graph;
		Set<Node> nodes = graph.getSelectedNodes();
		if (nodes.size() < 2)
			return;
		List<String> labels = new ArrayList<>();
		for (Node node : nodes)
			labels.add(node.getLabel());
		UnitedNode unitedNode = new UnitedNode(graph.getSelectedLast(), nodes);
		graph.removeNodes(nodes);
		graph.addNode(unitedNode);
		graph.buildEdges(model.mainGraph);
		graph.computeNodeAndEdgeCount();
		gc.graphChanged();
		saveAction("union", String.join(", ", labels));
	}

	void moveNodes(Collection<Node> nodes, GraphController gc) {
		GraphController adjacent = getAdjacentGraphController(gc);
		Graph.moveNodes(nodes, gc.graph, adjacent.graph, model.mainGraph);
		gc.graphChanged();
		adjacent.graphChanged();
		repaintGraphPanels();
	}

	void copyNodes(Collection<Node> nodes, GraphController gc) {
		GraphController adjacent = getAdjacentGraphController(gc);
		// перенос из пустого графа оставляет узлы в исходном графе
		Graph.moveNodes(nodes, new Graph(), adjacent.graph, model.mainGraph);
		adjacent.graphChanged();
		repaintGraphPanels();
	}

	void addPersonNodes(Collection<Node> nodes, GraphController gc) {
		for (Node node : nodes)
			for (SingleNode singleNode : node.getSingleNodes()) {
				SingleNode mainNode = model.mainGraph.getNode(singleNode.id);
				if (mainNode == null)
					continue;
				for (SingleNode person : model.mainGraph.getAdjacentNodes(mainNode))
					if ("person".equals(person.node_type) && gc.graph.getNodeEx(person.id) == null) {
						SingleNode newNode = new SingleNode(person);
						newNode.x = node.x + 20 * (Math.random() - 0.5);
						newNode.y = node.y + 20 * (Math.random() - 0.5);
						gc.graph.addNode(newNode);
					}
			}
		gc.graph.buildEdges(model.mainGraph);
		gc.graph.computeNodeAndEdgeCount();
		gc.graphChanged();
		repaintGraphPanels();
	}

	void applySelection(GraphController gc) {
		for (Node node : getAdjacentGraphController(gc).graph.getAllNodes())
			for (String id : node.computeIdSet()) {
				Node source = gc.graph.getNodeEx(id);
				if (source != null) {
					if (source.isSelectedLast())
						node.setSelectedLast();
					else if (source.isSelected())
						node.setSelected();
					else
						node.setNotSelected();
					break;
				}
			}
		repaintGraphPanels();
	}

	void applyFocus(GraphController gc) {
		Set<String> docs = null;
		for (Node node : gc.graph.getFocusedNodes())
			if (node.getDocList() != null) {
				if (docs == null)
					docs = new HashSet<>();
				docs.addAll(node.getDocList().data.keySet());
			}
		GraphController adjacent = getAdjacentGraphController(gc);
		adjacent.applyFocus(docs);
		adjacent.graphPanel.repaint();
		timeviewController.applyFocus(docs);
	}

	public void applyFocus(Collection<String> docs) {
		graphController1.applyFocus(docs);
		graphController2.applyFocus(docs);
	}

	public void resetFocus() {
		graphController1.resetFocus();
		graphController2.resetFocus();
		dateLinePanel.resetFocus();
		timeviewController.resetFocus();
		mainPanel.repaint();
	}

	String getAdjacentNodeQuery(Node node, Graph otherGraph) {
		StringBuilder adjacentQuery = new StringBuilder();
		for (Node otherNode : otherGraph.getVisibleNodes())
			if (model.mainGraph.undirectedEdgeExists(node, otherNode))
				adjacentQuery.append(adjacentQuery.length() == 0 ? "(" : " or (").append(otherNode.getSumQuery()).append(")");
		if (adjacentQuery.length() == 0)
			return node.getSumQuery();
		return "(" + node.getSumQuery() + ") and (" + adjacentQuery + ")";
	}

	BufferedImage getImageFor(Node node) {
		String type = node.getMainNode().node_type;
		if (!images.containsKey(type)) {
			BufferedImage image = null;
			String location = configuration.getString("images", type);
			if (location != null)
				try {
					image = ImageIO.read(SearchEngine.getData(location));
				} catch (IOException ex) {
					Logger.getLogger(ProjectController.class.getName()).log(Level.SEVERE, null, ex);
				}
			images.put(type, image);
		}
		return images.get(type);
	}

	private static BufferedImage readImage(String name) {
		try {
			return ImageIO.read(ProjectController.class.getResource("/images/" + name));
		} catch (IOException ex) {
			Logger.getLogger(ProjectController.class.getName()).log(Level.SEVERE, null, ex);
			return null;
		}
	}

	private void openActions() {
		String url = configuration.getString("actions", "url");
		actionTable = configuration.getString("actions", "table", "actions");
		actionMode = ActionMode.valueOf(configuration.getString("actions", "mode", "Never"));
		userId = configuration.getString("actions", "user", System.getProperty("user.name"));
		if (url != null)
			try {
				sqlConnection = DriverManager.getConnection(url,
						configuration.getString("actions", "user"), configuration.getString("actions", "password"));
				try (Statement statement = sqlConnection.createStatement()) {
					statement.executeUpdate("create table if not exists " + actionTable
							+ " (id int auto_increment primary key, date timestamp, type varchar(16), data varchar(4000),"
							+ " session_id varchar(64), user_id varchar(64), query varchar(4000))");
				}
			} catch (SQLException ex) {
				Logger.getLogger(ProjectController.class.getName()).log(Level.SEVERE, null, ex);
				try {
					if (sqlConnection != null)
						sqlConnection.close();
				} catch (SQLException closeEx) {
					Logger.getLogger(ProjectController.class.getName()).log(Level.SEVERE, null, closeEx);
				}
				sqlConnection = null;
			}
	}

	void saveAction(String type, String data) {
		if (sqlConnection == null || actionMode == ActionMode.Never)
			return;
		boolean withQuery = actionMode == ActionMode.Query || actionMode == ActionMode.QueryUser;
		boolean withUser = actionMode == ActionMode.QueryUser || actionMode == ActionMode.AllwaysUser;
		try (PreparedStatement statement = sqlConnection.prepareStatement("insert into " + actionTable
				+ " (date, type, data, session_id, user_id, query) values (?, ?, ?, ?, ?, ?)")) {
			statement.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
			statement.setString(2, type);
			statement.setString(3, data);
			statement.setString(4, actionMode == ActionMode.Session ? sessionId : null);
			statement.setString(5, withUser ? userId : null);
			statement.setString(6, withQuery ? model.mainGraph.query : null);
			statement.executeUpdate();
		} catch (SQLException ex) {
			Logger.getLogger(ProjectController.class.getName()).log(Level.SEVERE, null, ex);
		}
	}

	void saveDeleteAction(String query) {
		saveAction("delete", query);
	}

	void saveRenameAction(String oldLabel, String newLabel) {
		saveAction("rename", oldLabel + " -> " + newLabel);
	}

	/**
	 * Пакетный запуск: ProjectController конфигурация граф
	 */
	public static void main(final String[] args) throws Exception {
		final Configuration configuration = new Configuration(SearchEngine.getData(args[0]));
		final ProjectController[] projectController = new ProjectController[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try {
					projectController[0] = new ProjectController(true, configuration, args[1], null, null, null, null, null);
				} catch (IOException ex) {
					Logger.getLogger(ProjectController.class.getName()).log(Level.SEVERE, null, ex);
					System.exit(1);
				}
				JFrame frame = new JFrame("graphview");
				frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				frame.add(projectController[0].mainPanel);
				frame.setSize(1200, 800);
				frame.setVisible(true);
			}
		});
		projectController[0].init();
	}
}
