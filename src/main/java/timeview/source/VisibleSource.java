package timeview.source;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import timeview.Document;

import utils.Utils;

// a line of the timeview: one source, or the sources gathered in the last line (ids in idSet)
public class VisibleSource {

	public SingleSource source;
	public int pos;
	public List<Document> docs;
	public Color color;
	public Set<String> idSet = new HashSet<>();
	public boolean isFocused;
	// shadowed by hover or focus; a click shadows the source itself
	private boolean isShadowed;

	public VisibleSource(SingleSource source, int pos, List<Document> docs, Color color) {
		this.source = source;
		this.pos = pos;
		this.docs = docs;
		this.color = color;
		idSet.add(source.id);
	}

	public void setShadowed(boolean isShadowed) {
		this.isShadowed = isShadowed;
	}

	public boolean isShadowed() {
		return isShadowed || source.isShadowed;
	}

	public boolean intersects(Set<String> ids) {
		return Utils.intersects(idSet, ids);
	}

	public String getName() {
		return source.id;
	}

	public String getAlternativeName() {
		return source.alternativeName;
	}

	// focused documents last, so that they are painted on top
	public List<Document> getDocsSortedByFocus() {
		List<Document> res = new ArrayList<>(docs);
		res.sort(Comparator.comparing((Document doc) -> doc.isFocused));
		return res;
	}
}
