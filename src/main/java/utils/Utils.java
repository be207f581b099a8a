package utils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class Utils {

	public static final BasicStroke DASH_STROKE =
			new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, new float[] {5, 5}, 0);
	public static final BasicStroke DASH_STROKE_2 =
			new BasicStroke(2, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, new float[] {5, 5}, 0);

	private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;
	// grid units: calendar field, shortest length in days, label format
	private static final int[] GRID_FIELDS = {Calendar.DAY_OF_MONTH, Calendar.WEEK_OF_YEAR, Calendar.MONTH, Calendar.YEAR};
	private static final int[] GRID_DAYS = {1, 7, 28, 365};
	private static final String[] GRID_FORMATS = {"dd.MM.yy", "dd.MM.yy", "MM.yyyy", "yyyy"};

	public static Color changeAlpha(Color color, int alpha) {
		return new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha);
	}

	public static boolean intersects(Set<String> set1, Set<String> set2) {
		return set1 != null && set2 != null && !Collections.disjoint(set1, set2);
	}

	// The list comes largest first and is laid round a circle in its order: item k goes to the
	// place of k in the van der Corput sequence (bit-reversed k), so the first two end up
	// opposite each other, the first four a quarter apart, and so on.
	public static <T> void equidistantSort(List<T> list) {
		List<T> source = new ArrayList<>(list);
		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < source.size(); i++) {
			order.add(i);
		}
		order.sort((i, j) -> Integer.compareUnsigned(Integer.reverse(i), Integer.reverse(j)));
		for (int i = 0; i < order.size(); i++) {
			list.set(i, source.get(order.get(i)));
		}
	}

	public static void drawDateGrid(Graphics2D graphics, double minMillis, double maxMillis, int width, int height,
			int minStep, int leftOffset, int rightOffset, int topOffset, int bottomOffset) {
		if (maxMillis <= minMillis) {
			return;
		}
		double scale = width / (maxMillis - minMillis);
		int unit = 0;
		while (unit < GRID_DAYS.length - 1 && GRID_DAYS[unit] * DAY_MILLIS * scale < minStep) {
			unit++;
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis((long) minMillis);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		if (unit == 1) {
			calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		}
		if (unit >= 2) {
			calendar.set(Calendar.DAY_OF_MONTH, 1);
		}
		if (unit == 3) {
			calendar.set(Calendar.MONTH, Calendar.JANUARY);
		}
		SimpleDateFormat format = new SimpleDateFormat(GRID_FORMATS[unit]);
		double labelEnd = Double.NEGATIVE_INFINITY;
		for (; calendar.getTimeInMillis() <= maxMillis; calendar.add(GRID_FIELDS[unit], 1)) {
			double x = (calendar.getTimeInMillis() - minMillis) * scale;
			if (x < leftOffset || x > width - rightOffset) {
				continue;
			}
			graphics.setColor(Color.lightGray);
			graphics.setStroke(DASH_STROKE);
			graphics.draw(new Line2D.Double(x, topOffset, x, height - bottomOffset));
			// a label is skipped where it would overlap the previous one
			String label = format.format(calendar.getTime());
			if (x >= labelEnd) {
				graphics.setColor(Color.gray);
				graphics.drawString(label, (float) x + 2, height - 2);
				labelEnd = x + 6 + graphics.getFontMetrics().stringWidth(label);
			}
		}
	}
}
