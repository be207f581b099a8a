package utils;

public class TimeUtils {

	public static String elapseTime(long startNanos) {
		return String.format("%.3f s", (System.nanoTime() - startNanos) / 1e9);
	}
}
