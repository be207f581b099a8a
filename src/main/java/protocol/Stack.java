package protocol;

import java.util.ArrayList;
import java.util.List;

// the protocols of one captured packet, outermost first
public class Stack {

	public List<Protocol> protocols = new ArrayList<>();
}
