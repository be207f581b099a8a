package protocol;

// a traffic entry without its protocol name
public class ProtocolParseException extends Exception {

	public ProtocolParseException(String message) {
		super(message);
	}
}
