package utils;

import java.awt.Shape;
import java.awt.geom.Point2D;

public class Arrow {
	public Point2D source;
	public Point2D target;
	public Point2D curveCenter;
	public Shape line;
	public Shape arrow;
}
