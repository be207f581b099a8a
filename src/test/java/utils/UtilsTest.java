package utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

class UtilsTest {

	private static List<Integer> sorted(int size) {
		List<Integer> list = new LinkedList<>(IntStream.range(0, size).boxed().toList());
		Utils.equidistantSort(list);
		return list;
	}

	// item k of the largest-first list lands at the index that places it on the circle
	@Test
	void equidistantSortSpreadsTheLargestRoundTheCircle() {
		assertEquals(List.of(0, 4, 2, 6, 1, 5, 3, 7), sorted(8));
		List<Integer> twelve = sorted(12);
		assertEquals(List.of(0, 6, 3, 9), List.of(twelve.indexOf(0), twelve.indexOf(1), twelve.indexOf(2), twelve.indexOf(3)));
		List<Integer> all = new ArrayList<>(twelve);
		all.sort(null);
		assertEquals(IntStream.range(0, 12).boxed().toList(), all);
	}
}
