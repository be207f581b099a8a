package documentdialog;

import static org.junit.jupiter.api.Assertions.assertEquals;

import clusterer.MatrixFilterer;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

class DateMatrixFiltererTest {

	private static Document doc(int day, int hour) {
		return new Document("" + day + hour, "", "", "", "", new GregorianCalendar(2024, Calendar.MARCH, day, hour, 0).getTime());
	}

	@Test
	void keepsSimilarityAtThresholdOrOnTheSameCalendarDay() {
		MatrixFilterer filterer = new DateMatrixFilterer(0.8);
		Document morning = doc(1, 9), evening = doc(1, 21), nextMorning = doc(2, 9);
		assertEquals(0.3, filterer.filter(morning, evening, 0.3));
		assertEquals(0.0, filterer.filter(evening, nextMorning, 0.3));	// 12 hours apart, another day
		assertEquals(0.8, filterer.filter(evening, nextMorning, 0.8));
	}
}
