package timeview.source;

import java.util.ArrayList;
import java.util.List;

import timeview.Document;

public class SingleSource {

	public String id;
	public String alternativeName;
	public boolean isEnabled;
	public boolean isShadowed;
	public List<Document> outcomingDocList = new ArrayList<>();
	public List<Document> incomingDocList = new ArrayList<>();

	public SingleSource(String id) {
		this(id, id);
	}

	public SingleSource(String id, String alternativeName) {
		this.id = id;
		this.alternativeName = alternativeName;
	}
}
