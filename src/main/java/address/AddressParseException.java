package address;

// a traffic entry whose src or dst is missing or not a string
public class AddressParseException extends Exception {

	public AddressParseException(String message) {
		super(message);
	}
}
