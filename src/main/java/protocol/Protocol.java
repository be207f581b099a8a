package protocol;

import java.util.Collections;
import java.util.Set;

public class Protocol {

	private final String name;
	private final String src;
	private final String dst;

	public Protocol(String name, String src, String dst) {
		this.name = name;
		this.src = src;
		this.dst = dst;
	}

	// ids in the form of the graph's node ids: "protocol/address"
	public Set<String> getSrcId() {
		return Collections.singleton(name + "/" + src);
	}

	public Set<String> getDstId() {
		return Collections.singleton(name + "/" + dst);
	}
}
