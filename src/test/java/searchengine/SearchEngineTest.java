package searchengine;

import com.sun.net.httpserver.HttpServer;
import documentdialog.Document;
import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import searchserver.SearchServer;

import static org.junit.jupiter.api.Assertions.*;

public class SearchEngineTest {

	@TempDir
	File folder;

	private static String doc(String id, String title, String thread, String text) {
		return "<doc id=\"" + id + "\" title=\"" + title + "\" source=\"src\" url=\"http://x/" + id
			+ "\" dt=\"0" + id + ".02.2020 10:20:30\" MAIL_THREAD=\"" + thread + "\">" + text + "</doc>\n";
	}

	@Test
	public void testComputeDocByQuery() throws Exception {
		Files.writeString(new File(folder, "docs.xml").toPath(), "<docs>\n"
			+ doc("1", "Apple pie", "t1", "fresh")
			+ doc("2", "Pear", "t1", "a rotten pear")
			+ doc("3", "Apple", "t2", "ok")
			+ doc("4", "Plum", "t1", "PEAR jam")
			+ doc("5", "Pineapple", "t1", "sweet")
			+ "</docs>", StandardCharsets.UTF_8);
		HttpServer server = SearchServer.start(0, folder);
		try {
			SearchEngine.serverName = "127.0.0.1:" + server.getAddress().getPort();
			SearchEngine.queryTarget = "search";
			LinkedList<Document> docs = SearchEngine.computeDocByQuery("(apple or pear) and not rotten /MAIL_THREAD=t1");
			List<String> ids = docs.stream().map(d -> d.id).collect(Collectors.toList());
			assertEquals(List.of("1", "4"), ids);
			Document d = docs.getFirst();
			assertEquals("Apple pie", d.title);
			assertEquals("src", d.source);
			assertEquals("http://x/1", d.url);
			assertEquals("fresh", d.snippet);
			assertEquals("01.02.2020 10:20:30", SearchEngine.dateFormat.format(d.date));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void testNoServer() throws Exception {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		SearchEngine.serverName = "127.0.0.1:" + port;
		SearchEngine.queryTarget = "search";
		assertNull(SearchEngine.computeDocByQuery("apple"));
	}
}
