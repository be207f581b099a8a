package jsonreader;

import address.AddressParseException;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import protocol.Protocol;
import protocol.ProtocolParseException;
import protocol.Stack;

// Reads a traffic file in JSON Lines, one captured packet a line:
// {"protocols":[{"protocol":"eth","src":"...","dst":"..."},{"protocol":"ip","src":"10.0.0.1","dst":"10.0.0.2"}]}
public class JsonReader implements Closeable {

	private final BufferedReader reader;
	private final JSONParser parser = new JSONParser();

	public JsonReader(String path) throws FileNotFoundException {
		reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8));
	}

	// the next line's stack, or null at the end of the file
	public Stack readStack() throws IOException, ParseException, ProtocolParseException, AddressParseException {
		String line = reader.readLine();
		if (line == null) {
			reader.close();
			return null;
		}
		Stack stack = new Stack();
		for (Object o : (JSONArray) ((JSONObject) parser.parse(line)).get("protocols")) {
			JSONObject entry = (JSONObject) o;
			Object name = entry.get("protocol"), src = entry.get("src"), dst = entry.get("dst");
			if (!(name instanceof String)) {
				throw new ProtocolParseException("no protocol name: " + line);
			}
			if (!(src instanceof String && dst instanceof String)) {
				throw new AddressParseException("bad src or dst: " + line);
			}
			stack.protocols.add(new Protocol((String) name, (String) src, (String) dst));
		}
		return stack;
	}

	@Override
	public void close() throws IOException {
		reader.close();
	}
}
