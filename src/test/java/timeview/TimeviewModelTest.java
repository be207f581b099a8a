package timeview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;

import timeview.source.SingleSource;
import timeview.source.VisibleSource;

class TimeviewModelTest {

	private static void source(TimeviewModel model, String id, boolean enabled, long... times) {
		SingleSource source = new SingleSource(id);
		source.isEnabled = enabled;
		for (long time : times) {
			source.outcomingDocList.add(new Document(id + time, new Date(time)));
		}
		model.data.put(id, source);
	}

	// with 3 lines: a and b get their own, the disabled aa and the overflowing c and d share the last
	@Test
	void sourcesPastTheLinesOrDisabledShareTheLastLine() {
		TimeviewModel model = new TimeviewModel();
		source(model, "a", true, 1, 2);
		source(model, "aa", false, 5);
		source(model, "b", true, 3);
		source(model, "c", true, 10, 30);
		source(model, "d", true, 20);
		List<VisibleSource> visible = model.getVisible(3);

		assertEquals(List.of("a", "b", model.restSource.id), visible.stream().map(VisibleSource::getName).toList());
		assertEquals(List.of(0, 1, 2), visible.stream().map(s -> s.pos).toList());
		VisibleSource rest = visible.get(2);
		assertEquals(Set.of(model.restSource.id, "aa", "c", "d"), rest.idSet);
		assertEquals(List.of(5L, 10L, 20L, 30L), rest.docs.stream().map(doc -> doc.date.getTime()).toList());
		assertEquals(2, model.getSourcePosition("d"));
		assertEquals(1, model.getSourcePosition("b"));
		assertTrue(rest.intersects(Set.of("x", "d")));
		assertFalse(visible.get(0).intersects(Set.of("x", "d")));
	}

	// a mail with no fld_3, or an empty one, is in no thread
	@Test
	void mailsWithoutAThreadAreInNone() throws Exception {
		String xml = "<docs><doc id='1' dt='01.03.2024 10:00:00' fld_1='a@x.ru' fld_2='b@x.ru' fld_3='t1'/>"
				+ "<doc id='2' dt='02.03.2024 10:00:00' fld_1='b@x.ru' fld_2='a@x.ru' fld_3=''/>"
				+ "<doc id='3' dt='03.03.2024 10:00:00' fld_1='a@x.ru' fld_2='b@x.ru'/></docs>";
		TimeviewModel model = new TimeviewModel();
		model.loadFromNode(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement());
		assertEquals(Set.of("t1"), model.mailThreads.keySet());
	}
}
