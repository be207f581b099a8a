package documentdialog;

import clusterer.MatrixFilterer;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

// keeps a similarity of two documents when it reaches the threshold or both fall on the same calendar day
public class DateMatrixFilterer implements MatrixFilterer {

	private final double threshold;

	public DateMatrixFilterer(double threshold) {
		this.threshold = threshold;
	}

	@Override
	public double filter(Object o1, Object o2, double v) {
		return v >= threshold || day(((Document) o1).date).equals(day(((Document) o2).date)) ? v : 0;
	}

	private static LocalDate day(Date date) {
		return Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
	}
}
