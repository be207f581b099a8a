package clusterer;

public class TextData {

	private final Object object;
	private final String text;

	public TextData(Object object, String text) {
		this.object = object;
		this.text = text;
	}

	public Object getObject() {
		return object;
	}

	public String getText() {
		return text;
	}
}
