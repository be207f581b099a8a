// Stand-in for the search engine and the site that serves graphs: a small local
// HTTP server over a folder (configuration, graphs, images, docs.xml).
// Usage: java searchserver.SearchServer <port> <folder>
package searchserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.apache.commons.lang3.StringEscapeUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SearchServer {

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("serving " + args[1] + " on http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

	/** Starts serving folder on 127.0.0.1:port (0 = any free port); stop it with server.stop(0). */
	public static HttpServer start(int port, File folder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> handle(exchange, folder));
		server.start();
		return server;
	}

	private static void handle(HttpExchange exchange, File folder) throws IOException {
		try (exchange) {
			Map<String, String> params = new HashMap<>();
			String rawQuery = exchange.getRequestURI().getRawQuery();
			if (rawQuery != null) {
				for (String pair : rawQuery.split("&")) {
					String[] kv = pair.split("=", 2);
					params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
				}
			}
			File file = new File(folder, exchange.getRequestURI().getPath());
			if (exchange.getRequestMethod().equals("PUT")) {
				file.getParentFile().mkdirs();
				Files.copy(exchange.getRequestBody(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
				exchange.sendResponseHeaders(200, -1);
			} else if (params.containsKey("query") || params.containsKey("id")) {
				search(exchange, new File(folder, "docs.xml"), params);
			} else if (file.isFile()) {
				exchange.sendResponseHeaders(200, file.length());
				Files.copy(file.toPath(), exchange.getResponseBody());
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
		} catch (Exception ex) {
			Logger.getLogger(SearchServer.class.getName()).log(Level.SEVERE, null, ex);
		}
	}

	private static void search(HttpExchange exchange, File docsFile, Map<String, String> params) throws Exception {
		Document docs = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(docsFile);
		NodeList nodes = docs.getElementsByTagName("doc");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (params.containsKey("id")) {
			for (int i = 0; i < nodes.getLength(); i++) {
				Element e = (Element) nodes.item(i);
				if (e.getAttribute("id").equals(params.get("id"))) {
					out.write(("<html><head><meta charset=\"utf-8\"><title>" + StringEscapeUtils.escapeHtml4(e.getAttribute("title"))
						+ "</title></head><body><h1>" + StringEscapeUtils.escapeHtml4(e.getAttribute("title")) + "</h1><p>"
						+ StringEscapeUtils.escapeHtml4(e.getAttribute("source") + ", " + e.getAttribute("dt")) + "</p><p>"
						+ StringEscapeUtils.escapeHtml4(e.getTextContent()) + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
				}
			}
			if (out.size() == 0) {
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		} else {
			Predicate<Element> matcher;
			try {
				matcher = new QueryParser(params.get("query")).parse();
			} catch (IllegalArgumentException ex) {
				exchange.sendResponseHeaders(400, -1);
				return;
			}
			for (int i = nodes.getLength() - 1; i >= 0; i--) {
				if (!matcher.test((Element) nodes.item(i))) {
					nodes.item(i).getParentNode().removeChild(nodes.item(i));
				}
			}
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(docs), new StreamResult(out));
			exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		}
		exchange.sendResponseHeaders(200, out.size());
		out.writeTo(exchange.getResponseBody());
	}

	/** or of ands of [not] terms; a term is a word, /FIELD=value or a parenthesized query; side by side means and. */
	private static class QueryParser {

		private final List<String> tokens = new LinkedList<>();

		QueryParser(String query) {
			Matcher m = Pattern.compile("[()]|[^\\s()\"]+").matcher(query);
			while (m.find()) {
				tokens.add(m.group());
			}
		}

		Predicate<Element> parse() {
			Predicate<Element> p = or();
			if (!tokens.isEmpty()) {
				throw new IllegalArgumentException("unexpected " + tokens.get(0));
			}
			return p;
		}

		private boolean next(String token) {
			if (!tokens.isEmpty() && tokens.get(0).equalsIgnoreCase(token)) {
				tokens.remove(0);
				return true;
			}
			return false;
		}

		private Predicate<Element> or() {
			Predicate<Element> p = and();
			while (next("or")) {
				p = p.or(and());
			}
			return p;
		}

		private Predicate<Element> and() {
			Predicate<Element> p = not();
			while (!tokens.isEmpty() && !tokens.get(0).equals(")") && !tokens.get(0).equalsIgnoreCase("or")) {
				next("and");
				p = p.and(not());
			}
			return p;
		}

		private Predicate<Element> not() {
			if (next("not")) {
				return not().negate();
			}
			if (next("(")) {
				Predicate<Element> p = or();
				if (!next(")")) {
					throw new IllegalArgumentException("missing )");
				}
				return p;
			}
			if (tokens.isEmpty()) {
				throw new IllegalArgumentException("unexpected end of query");
			}
			String term = tokens.remove(0);
			if (term.startsWith("/") && term.contains("=")) {
				String[] fv = term.substring(1).split("=", 2);
				return e -> e.hasAttribute(fv[0]) && e.getAttribute(fv[0]).equals(fv[1]);
			}
			Pattern word = Pattern.compile("(?<![\\p{L}\\p{N}])" + Pattern.quote(term) + "(?![\\p{L}\\p{N}])",
				Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
			return e -> word.matcher(e.getAttribute("title")).find() || word.matcher(e.getTextContent()).find();
		}
	}
}
