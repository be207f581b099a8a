package utils;

import java.awt.geom.Point2D;

public class Vector {

	public static final Vector xVector = new Vector(1, 0);

	public double x;
	public double y;

	private Vector(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public Vector(Point2D from, Point2D to) {
		this(to.getX() - from.getX(), to.getY() - from.getY());
	}

	public Vector(Point2D point) {
		this(point.getX(), point.getY());
	}

	public Vector add(Vector v) {
		return new Vector(x + v.x, y + v.y);
	}

	public Vector multiply(double factor) {
		return new Vector(x * factor, y * factor);
	}

	public Vector rotate(double angle) {
		double cos = Math.cos(angle), sin = Math.sin(angle);
		return new Vector(x * cos - y * sin, x * sin + y * cos);
	}

	public double getNorm() {
		return Math.hypot(x, y);
	}

	// the unit vector of the same direction
	public Vector norm() {
		return multiply(1 / getNorm());
	}

	public Point2D getPoint2D() {
		return new Point2D.Double(x, y);
	}

	public static double cos(Vector v1, Vector v2) {
		return (v1.x * v2.x + v1.y * v2.y) / (v1.getNorm() * v2.getNorm());
	}
}
