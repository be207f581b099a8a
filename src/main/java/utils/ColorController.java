package utils;

import java.awt.Color;

public class ColorController {

	private static final Color NO_CLUSTER_COLOR = Color.gray;

	private static final Color[] PALETTE = {
		new Color(31, 119, 180), new Color(255, 127, 14), new Color(44, 160, 44), new Color(214, 39, 40),
		new Color(148, 103, 189), new Color(140, 86, 75), new Color(227, 119, 194), new Color(23, 190, 207)
	};

	// golden-ratio steps of the hue give every cluster id its own colour
	public static Color getColor(int clusterId) {
		return clusterId < 0 ? NO_CLUSTER_COLOR : Color.getHSBColor((float) (clusterId * 0.618033988749895 % 1), 0.85f, 0.9f);
	}

	public static Color getColorCycled(int index) {
		return PALETTE[index % PALETTE.length];
	}
}
