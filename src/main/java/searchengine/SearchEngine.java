package searchengine;

import documentdialog.Document;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class SearchEngine {

	public static String serverName;
	public static String queryTarget;
	public static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

	public static InputStream getData(String location) throws IOException {
		if (location.matches("(?i)(https?|file):.*")) {
			return new URL(location).openStream();
		}
		return new FileInputStream(location);
	}

	public static LinkedList<Document> computeDocByQuery(String query) {
		String url = "http://" + serverName + "/" + queryTarget + "?query=" + URLEncoder.encode(query, StandardCharsets.UTF_8);
		try (InputStream in = new URL(url).openStream()) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// the answer holds no DTD: refuse one, and with it any external entity
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			NodeList nodes = factory.newDocumentBuilder().parse(in).getElementsByTagName("doc");
			LinkedList<Document> docs = new LinkedList<>();
			for (int i = 0; i < nodes.getLength(); i++) {
				Element e = (Element) nodes.item(i);
				docs.add(new Document(e.getAttribute("id"), e.getAttribute("title"), e.getAttribute("source"),
					e.getTextContent(), e.getAttribute("url"), dateFormat.parse(e.getAttribute("dt"))));
			}
			return docs;
		} catch (IOException | ParserConfigurationException | SAXException | ParseException ex) {
			Logger.getLogger(SearchEngine.class.getName()).log(Level.SEVERE, null, ex);
			return null;
		}
	}

	public static String getDocUrl(String id) {
		return "http://" + serverName + "/" + queryTarget + "?id=" + URLEncoder.encode(id, StandardCharsets.UTF_8);
	}
}
