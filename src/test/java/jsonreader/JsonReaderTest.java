package jsonreader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import address.AddressParseException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.json.simple.parser.ParseException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import protocol.ProtocolParseException;
import protocol.Stack;

class JsonReaderTest {

	static final String GOOD = "{\"protocols\":[{\"protocol\":\"eth\",\"src\":\"aa:01\",\"dst\":\"aa:02\"},"
			+ "{\"protocol\":\"ip\",\"src\":\"10.0.0.1\",\"dst\":\"10.0.0.2\"}]}";

	@TempDir
	Path dir;

	JsonReader reader(String... lines) throws Exception {
		Path file = Files.write(dir.resolve("traffic.jsonl"), List.of(lines));
		return new JsonReader(file.toString());
	}

	@Test
	void readsAStackALineThenNull() throws Exception {
		JsonReader reader = reader(GOOD);
		Stack stack = reader.readStack();
		assertEquals(2, stack.protocols.size());
		assertEquals(Set.of("ip/10.0.0.1"), stack.protocols.get(1).getSrcId());
		assertEquals(Set.of("ip/10.0.0.2"), stack.protocols.get(1).getDstId());
		assertNull(reader.readStack());
	}

	@Test
	void eachBadLineThrowsItsOwnException() throws Exception {
		JsonReader reader = reader(
				"{\"protocols\":[",
				"{\"protocols\":[{\"src\":\"a\",\"dst\":\"b\"}]}",
				"{\"protocols\":[{\"protocol\":\"ip\",\"dst\":\"b\"}]}",
				"{\"protocols\":[{\"protocol\":\"ip\",\"src\":\"a\",\"dst\":5}]}",
				GOOD);
		assertThrows(ParseException.class, reader::readStack);
		assertThrows(ProtocolParseException.class, reader::readStack);
		assertThrows(AddressParseException.class, reader::readStack);
		assertThrows(AddressParseException.class, reader::readStack);
		assertNotNull(reader.readStack());
		assertNull(reader.readStack());
	}
}
