package graphview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.sun.net.httpserver.HttpServer;

import documentdialog.DocumentPanel;

import graphview.graph.Edge;
import graphview.graph.Graph;
import graphview.graph.Node;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

import searchengine.SearchEngine;
import searchserver.SearchServer;
import timeview.Document;
import timeview.TimeviewPanel;
import timeview.source.VisibleSource;

/** On the example page: search, new applet, forecast, marks, documents, traffic, date line, timeview, focus. */
public class ViewsTest extends GraphPanelDriver {

	@AfterEach
	void back() {
		onEdt(() -> ((CardLayout) pc.mainPanel.getLayout()).show(pc.mainPanel, "projectControllerPanel"));
	}

	@Test
	void searchAndAltClickOnAnEdgeHandTheQueryUrlToTheBrowser() {
		assumeFalse(Desktop.getDesktop().isSupported(Desktop.Action.BROWSE), "a real browser would open");
		select(gc1, "person/ivanov");
		assertBrowse(() -> clickMenu(gc1, "Поиск по выделенным узлам (И)"));
		paint(gc1);
		Node a = node(gc1, "person/petrov"), b = node(gc1, "email/petrov@romashka.ru");
		Point p = gc1.graphPanel.getScreenPoint((a.x + b.x) / 2, (a.y + b.y) / 2);
		assertBrowse(() -> click(gc1, p, 1, InputEvent.ALT_DOWN_MASK));
	}

	@Test
	void openInNewAppletSavesTheGraphOnTheServerAndCallsThePage() throws Exception {
		try {
			select(gc1, "person/ivanov");
			String out = stdout(() -> clickMenu(gc1, "Основной запрос и выделенные вершины (И)"));
			assertTrue(out.contains("JS call: createGraphviewApplet((Ромашка or Вектор) and ((Иван Иванов)), graph_2.xml)"), out);
			Graph saved = new Graph();
			saved.loadFromStream(new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/graph_2.xml").openStream());
			assertEquals(gc1.graph.getNodesIdSet(), saved.getNodesIdSet());
			// a save the server does not take opens nothing
			SearchEngine.serverName = "127.0.0.1:1";
			out = stdout(() -> clickMenu(gc1, "Основной запрос и выделенные вершины (И)"));
			assertFalse(out.contains("createGraphviewApplet"), out);
		} finally {
			SearchEngine.serverName = "127.0.0.1:" + server.getAddress().getPort();
			new File("example/graph_2.xml").delete();
		}
	}

	@Test
	void forecastLinksTheNodesToTheirCategory() {
		select(gc1, "person/ivanov");
		clickMenu(gc1, "Вариант №1");
		assertEquals(Set.of("petrov@romashka.ru -> Иван Иванов", "sidorova@vector.ru -> Иван Иванов", "Анна Сидорова -> Иван Иванов"), forecast());
		clickMenu(gc1, "Отмена");
	}

	// after a change of the panel (here Отмена) the new links must still show
	@Test
	void forecastWithNewNodesLinksADuplicateOfTheCategory() {
		select(gc1, "person/ivanov");
		clickMenu(gc1, "Вариант №1");
		clickMenu(gc1, "Отмена");
		clickMenu(gc1, "Создавать новые узлы");
		try {
			clickMenu(gc1, "Вариант №2");
			assertEquals(Set.of("petrov@romashka.ru -> Иван Иванов_DUPLICATE", "sidorova@vector.ru -> Иван Иванов_DUPLICATE"), forecast());
			clickMenu(gc1, "Отмена");
		} finally {
			clickMenu(gc1, "Создавать новые узлы");
		}
	}

	@Test
	void marksOfBothPanelsGoToThePage() throws Exception {
		select(gc1, "person/ivanov");
		clickMenu(gc1, "Пометить как узловые");
		select(gc2, "ip/10.0.0.1");
		clickMenu(gc2, "Пометить как стабильные");
		String out = stdout(() -> clickMenu(gc1, "Применить"));
		clickMenu(gc1, "Пометить как не узловые");
		clickMenu(gc2, "Пометить как не стабильные");
		String call = "JS call: fixFriendsGraphNodes(";
		String json = out.substring(out.indexOf(call) + call.length(), out.indexOf(")\n", out.indexOf(call)));
		Set<String> marks = new HashSet<>();
		for (Object o : (JSONArray) new JSONParser().parse(json))
			marks.add(((JSONObject) o).get("id") + " " + ((JSONObject) o).get("kernel") + " " + ((JSONObject) o).get("stable"));
		assertEquals(Set.of("person/ivanov true false", "ip/10.0.0.1 false true"), marks);
	}

	@Test
	void documentsOfANodeAreShownClustered() throws Exception {
		String text = documents("person/ivanov");
		assertTrue(pc.documentPanel.isShowing());
		assertTrue(text.startsWith("04.03.2024 09:15:00 ivanov@romashka.ru:Поставка оборудования"), text);
		assertTrue(text.contains(" + "), text);	// a document grouped under the first one
	}

	@Test
	void documentPanelShowsAnErrorWhenTheSearchServerIsDown() throws Exception {
		String serverName = SearchEngine.serverName;
		SearchEngine.serverName = "127.0.0.1:1";
		try {
			assertEquals("error", documents("person/petrov"));
		} finally {
			SearchEngine.serverName = serverName;
		}
	}

	// the search engine's highlight spans show bold, in the clustered view and in the plain one
	@Test
	void documentPanelBoldsTheHighlightedWords(@TempDir File folder) throws Exception {
		Files.writeString(new File(folder, "docs.xml").toPath(), "<docs><doc id=\"1\" title=\"t\" source=\"s\" url=\"http://x/1\" "
				+ "dt=\"01.02.2020 10:20:30\">a &lt;span class=\"hl\"&gt;word&lt;/span&gt; b</doc></docs>", StandardCharsets.UTF_8);
		HttpServer search = SearchServer.start(0, folder);
		String serverName = SearchEngine.serverName;
		SearchEngine.serverName = "127.0.0.1:" + search.getAddress().getPort();
		try {
			DocumentPanel clustered = new DocumentPanel(), plain = new DocumentPanel();
			onEdt(() -> {
				clustered.showQuery("word", null, null);
				plain.showQuery("word");
			});
			for (DocumentPanel panel : List.of(clustered, plain)) {
				JTextPane pane = find(panel, JTextPane.class);
				until(() -> !text(pane).contains("waiting"));
				assertTrue(text(pane).endsWith("a word b"), text(pane));
				HTMLDocument doc = (HTMLDocument) pane.getDocument();
				int at = doc.getText(0, doc.getLength()).indexOf("word");
				assertTrue(doc.getCharacterElement(at).getAttributes().isDefined(HTML.Tag.B));
			}
		} finally {
			SearchEngine.serverName = serverName;
			search.stop(0);
		}
	}

	// the table learns of the rows read, and grows past its view to hold them
	@Test
	void trafficTableGrowsWithItsRows(@TempDir File folder) throws Exception {
		File file = new File(folder, "traffic.jsonl");
		Files.write(file.toPath(), Collections.nCopies(100, "10.9.9.9"));
		onEdt(() -> ((CardLayout) pc.mainPanel.getLayout()).show(pc.mainPanel, "Traffic panel"));
		JLabel label = find(pc.trafficPanel, JLabel.class);
		JTable table = find(pc.trafficPanel, JTable.class);
		for (String id : List.of("ip/none", "ip/10.9.9.9")) {	// the first lays the panel out with no rows
			for (int i = 0; i < 5; i++)	// and lets the layout's own events pass
				onEdt(() -> {});
			onEdt(() -> pc.trafficPanel.showTraffic(id, file.getPath()));
			until(() -> label.getText().equals("Traffic for: " + id.substring(3)));
		}
		until(() -> table.getHeight() == 100 * table.getRowHeight());
	}

	@Test
	void trafficOfANodeListsTheLinesWithItsAddress() throws Exception {
		gc2.graphPanel.selectedNode = node(gc2, "ip/10.0.0.2");
		clickPopup(gc2.graphPanel.nodePopupMenu, "Показать трафик для объекта");
		JLabel label = find(pc.trafficPanel, JLabel.class);
		until(() -> label.getText().startsWith("Traffic for"));
		JTable table = find(pc.trafficPanel, JTable.class);
		assertTrue(table.isShowing());
		assertEquals(8, table.getRowCount());
		for (int i = 0; i < table.getRowCount(); i++)
			assertTrue(((String) table.getValueAt(i, 0)).contains("\"10.0.0.2\""));
	}

	@Test
	void dateLineBoundSetsTheWeights() {
		DateLinePanel line = pc.dateLinePanel;
		mouse(line, MouseEvent.MOUSE_CLICKED, new Point((int) (5.5 * line.getWidth() / line.baseLine.daysCount()), 10), 1, 0, MouseEvent.BUTTON1);
		assertEquals(6, node(gc1, "person/ivanov").getWeight());	// from 09.03.2024 on
		assertEquals(1, node(gc2, "ip/10.0.0.2").getWeight());
		mouse(line, MouseEvent.MOUSE_CLICKED, new Point(0, 10), 1, 0, MouseEvent.BUTTON1);
		assertEquals(8, node(gc1, "person/ivanov").getWeight());
		assertEquals(3, node(gc2, "ip/10.0.0.2").getWeight());
	}

	@Test
	void dateLineOfAGraphWithoutDatesTakesAPressAndDrag() throws Exception {
		GraphApplet ontology = start("graph_location", "example/ontology.xml", "main.init_layout", "none");
		DateLinePanel line = ontology.projectController.dateLinePanel;
		mouse(line, MouseEvent.MOUSE_PRESSED, new Point(10, 10), 1, InputEvent.BUTTON1_DOWN_MASK, MouseEvent.BUTTON1);
		mouse(line, MouseEvent.MOUSE_DRAGGED, new Point(100, 10), 0, InputEvent.BUTTON1_DOWN_MASK, MouseEvent.NOBUTTON);
		assertNull(line.min);
		close(ontology);
	}

	@Test
	void sourceChooserAndSourcesOfTheSelectedNodesSetTheTimeviewLines() {
		onEdt(() -> button(pc.timeviewController.mainPanel, "Выбрать источники").doClick());
		Component card = pc.mainPanel.getComponent(3);
		assertTrue(card.isShowing());
		onEdt(() -> button(card, "petrov@romashka.ru").doClick());
		assertEquals("Выбрано источников: 2", find((Container) card, JLabel.class).getText());
		onEdt(() -> button(card, "Назад").doClick());
		assertEquals(List.of("ivanov@romashka.ru", "sidorova@vector.ru", "все остальные"), timeviewLines());
		select(gc1, "email/petrov@romashka.ru");
		clickMenu(gc1, "Показать источники по выделенным узлам");
		assertEquals(List.of("ivanov@romashka.ru", "petrov@romashka.ru", "sidorova@vector.ru"), timeviewLines());

		// a click on a source's name shadows it until the next click, whatever the focus does
		TimeviewPanel timeview = pc.timeviewController.panel;
		VisibleSource first = pc.timeviewController.model.getVisible(TimeviewPanel.MAX_LINES).get(0);
		onEdt(() -> timeview.paint(timeview.getGraphics()));
		mouse(timeview, MouseEvent.MOUSE_CLICKED, new Point(1, 5), 1, 0, MouseEvent.BUTTON1);
		mouse(timeview, MouseEvent.MOUSE_EXITED, new Point(1, 5), 0, 0, MouseEvent.NOBUTTON);
		assertTrue(first.isShadowed());
		mouse(timeview, MouseEvent.MOUSE_CLICKED, new Point(1, 5), 1, 0, MouseEvent.BUTTON1);
		assertFalse(first.isShadowed());
	}

	@Test
	void hoverFocusesAcrossViewsAndLeavingDropsIt() {
		paint(gc2);
		Node romashka = node(gc2, "org/romashka");
		Point p = gc2.graphPanel.getScreenPoint(romashka.x, romashka.y);
		mouse(gc2.graphPanel, MouseEvent.MOUSE_MOVED, p, 1, 0, MouseEvent.NOBUTTON);
		assertTrue(romashka.isMainFocused());
		assertTrue(node(gc2, "org/vector").isShadowed());
		assertFalse(node(gc2, "city/moscow").isShadowed());
		assertSame(romashka.getDateLine(), pc.dateLinePanel.targetLine);
		assertEquals(Set.of("doc05", "doc06", "doc08"), shadowedDocs());
		mouse(gc2.graphPanel, MouseEvent.MOUSE_EXITED, p, 1, 0, MouseEvent.NOBUTTON);
		assertFalse(romashka.isFocused() || node(gc2, "org/vector").isShadowed());
		assertNull(pc.dateLinePanel.targetLine);
		assertEquals(Set.of(), shadowedDocs());
	}

	// without a browser here, Desktop.browse refuses the url it is handed
	static void assertBrowse(Executable action) {
		Throwable t = assertThrows(RuntimeException.class, action);
		while (t.getCause() != null)
			t = t.getCause();
		assertTrue(t instanceof UnsupportedOperationException && t.getMessage().contains("BROWSE"), t.toString());
	}

	static Set<String> forecast() {
		Set<String> res = new HashSet<>();
		for (Edge edge : gc1.graph.getVisibleEdges())
			if ("propagation".equals(edge.id))
				res.add(edge.source.getLabel() + " -> " + edge.target.getLabel());
		return res;
	}

	static String stdout(Runnable action) {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
		try {
			action.run();
		} finally {
			System.setOut(out);
		}
		return buffer.toString(StandardCharsets.UTF_8);
	}

	static String documents(String id) throws Exception {
		gc1.graphPanel.selectedNode = node(gc1, id);
		clickPopup(gc1.graphPanel.nodePopupMenu, "Показать документы для объекта");
		JTextPane pane = find(pc.documentPanel, JTextPane.class);
		until(() -> !text(pane).contains("waiting"));
		return text(pane);
	}

	static String text(JTextPane pane) {
		try {
			return pane.getDocument().getText(0, pane.getDocument().getLength()).trim();
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	static void until(BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(50))
			assertTrue(System.currentTimeMillis() < end, "timed out");
	}

	static List<String> timeviewLines() {
		List<String> res = new ArrayList<>();
		for (VisibleSource source : pc.timeviewController.model.getVisible(TimeviewPanel.MAX_LINES))
			res.add(source.getName());
		return res;
	}

	static Set<String> shadowedDocs() {
		Set<String> res = new HashSet<>();
		for (VisibleSource source : pc.timeviewController.model.getVisible(TimeviewPanel.MAX_LINES))
			for (Document doc : source.docs)
				if (doc.isShadowed)
					res.add(doc.id);
		return res;
	}
}
