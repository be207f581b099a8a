/*
 * Draws a per-day histogram of the base date line across the panel width, with a red overlay for
 * targetLine when set, dashed Monday lines, labelled month starts and two red delimiters bounding
 * the [min, max] window. A press near a delimiter arms it for dragging. Dragging or clicking moves
 * min or max, copies the window to graph1 and graph2, recounts them and repaints the controller
 * panel. Hovering highlights one day and shadows visible nodes whose own date line is zero on that
 * day.
 */
package graphview;

import graphview.graph.DateLine;
import graphview.graph.DocList;
import graphview.graph.Node;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JPanel;

import utils.Utils;

public class DateLinePanel extends JPanel {

	ProjectController projectController;
	public DateLine baseLine; // base line
	public DateLine targetLine; // target line
	public Date min;
	public Date max;
	/**
	 * Number of day columns; stays 0 when there is no base line, which makes every computed
	 * position 0.
	 */
	private int size;
	/**
	 * Bounds of the data, fixed at construction; min and max are the user's window inside them.
	 */
	private Date firstDate;
	private Date lastDate;
	private Date focusedDate;
	/**
	 * Drag flags are set on press and read while dragging; focus flags are set on hover and only
	 * thicken the drawn delimiter.
	 */
	boolean minIsDragged;
	boolean maxIsDragged;
	boolean minIsFocused;
	boolean maxIsFocused;

	DateLinePanel(ProjectController _projectController) {
		projectController = _projectController;
		baseLine = DocList.computeBaseDateLine(projectController.model.mainGraph.docListData);
		// Without a base line all dates stay null and paintComponent draws nothing.
		if (baseLine != null) {
			size = baseLine.daysCount();
			min = firstDate = baseLine.getFirst();
			max = lastDate = baseLine.getLast();
		}

		setBackground(Color.white);
		addMouseListener(new MouseListener() {
			public void mouseClicked(MouseEvent e) {
				int width = getWidth();
				if (width <= 0)
					return;
				Date clickedDate = getDate(e.getX());
				// A click moves whichever delimiter is nearer in days; a tie moves min.
				int minDist = Math.abs(daysDelta(min, clickedDate));
				int maxDist = Math.abs(daysDelta(max, clickedDate));
				if (minDist <= maxDist) {
					min = clickedDate;
				} else if (maxDist < minDist) {
					max = clickedDate;
				}
				// Both graphs receive the same window before their node and edge counts are
				// recomputed.
				projectController.model.graph1.min = min;
				projectController.model.graph2.min = min;
				projectController.model.graph1.max = max;
				projectController.model.graph2.max = max;
				projectController.model.graph1.computeNodeAndEdgeCount();
				projectController.model.graph2.computeNodeAndEdgeCount();
				projectController.projectControllerPanel.repaint();
			}

			public void mouseEntered(MouseEvent e) {
			}

			public void mouseExited(MouseEvent e) {
				projectController.resetFocus();
			}

			public void mousePressed(MouseEvent e) {
				// The press decides which delimiter, if any, the following drag will move.
				delimeterIsClicked(e.getX(), false);
			}

			public void mouseReleased(MouseEvent e) {
			}
		});
		addMouseMotionListener(new MouseMotionListener() {
			public void mouseDragged(MouseEvent e) {
				int width = getWidth();
				if (width <= 0)
					return;
				// Rounds to the nearest day boundary: with width 300 and size 30, x 104 gives
				// 10.9, so boundary 10, while x 106 gives boundary 11.
				int pos = (int) (((double) e.getX()) * size / width + 0.5);
				if (minIsDragged) {
					focusedDate = null;
					min = DateLine.getDate(pos, firstDate);
					if (min.after(max))
						min = max;
					if (min.before(firstDate))
						min = firstDate;
				} else if (maxIsDragged) {
					focusedDate = null;
					// The max delimiter is drawn at the right edge of its day, at boundary index
					// plus one, so boundary pos maps back to day pos - 1.
					max = DateLine.getDate(pos - 1, firstDate);
					if (min.after(max))
						max = min;
					if (max.after(lastDate))
						max = lastDate;
				}
				projectController.model.graph1.min = min;
				projectController.model.graph2.min = min;
				projectController.model.graph1.max = max;
				projectController.model.graph2.max = max;
				projectController.model.graph1.computeNodeAndEdgeCount();
				projectController.model.graph2.computeNodeAndEdgeCount();
				projectController.projectControllerPanel.repaint();
			}

			public void mouseMoved(MouseEvent e) {
				delimeterIsClicked(e.getX(), true);
				focusedDate = getDate(e.getX());
				// Nodes without a date line are never shadowed.
				for (Node node : projectController.model.graph1.getVisibleNodes())
					node.setShadowed(node.getDateLine() != null
							&& node.getDateLine().getValue(focusedDate) == 0);
				for (Node node : projectController.model.graph2.getVisibleNodes())
					node.setShadowed(node.getDateLine() != null
							&& node.getDateLine().getValue(focusedDate) == 0);
				projectController.projectControllerPanel.repaint();
			}
		});
	}

	/**
	 * Rounds the millisecond difference to whole days, so a 23- or 25-hour day across a clock
	 * change still counts as 1; a null date gives 0, treating it as firstDate.
	 */
	public static int daysDelta(Date d1, Date d2) {
		return (d1 != null && d2 != null)
			? (int) Math.round((d1.getTime() - d2.getTime()) / 24d / 60 / 60 / 1000)
			: 0;
	}

	/**
	 * Clears only the flag pair for this mode, then arms the delimiter within 2 boundaries of x,
	 * with min winning ties. min sits at its day's left edge and max at its day's right edge,
	 * hence the + 1.
	 */
	void delimeterIsClicked(int x, boolean focus) {
		if (focus) {
			minIsFocused = false;
			maxIsFocused = false;
		} else {
			minIsDragged = false;
			maxIsDragged = false;
		}
		int width = getWidth();
		if (width <= 0 || firstDate == null)
			return;
		int pos = (int) (((double) x) * size / width + 0.5);
		int minPos = daysDelta(min, firstDate);
		int maxPos = daysDelta(max, firstDate) + 1;
		int minDist = Math.abs(minPos - pos);
		int maxDist = Math.abs(maxPos - pos);
		if (minDist <= maxDist && minDist < 3) {
			if (focus)
				minIsFocused = true;
			else
				minIsDragged = true;
		} else if (maxDist < minDist && maxDist < 3) {
			if (focus)
				maxIsFocused = true;
			else
				maxIsDragged = true;
		}
	}

	/**
	 * returns date by coordinate
	 *
	 * @param x
	 * @return date
	 */
	Date getDate(int x) {
		int width = getWidth();
		// Truncates rather than rounds, so x picks the column under it: with width 300 and size
		// 30, x 104 gives day 10.
		int pos = (width > 0) ? (int) (((double) x) * size / width) : 0;
		return (firstDate == null) ? null
			: DateLine.getDate(pos, firstDate);
	}

	/**
	 * Clears the red overlay and all hover state; drag flags are left alone.
	 */
	void resetFocus() {
		targetLine = null;
		focusedDate = null;
		maxIsFocused = false;
		minIsFocused = false;
	}

	@Override
	public void paintComponent(Graphics graphics) {
		super.paintComponent(graphics);
		Graphics2D graphics2D = (Graphics2D) graphics;
		graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
			RenderingHints.VALUE_ANTIALIAS_ON);
		graphics2D.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
			RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		double width = getWidth();
		double height = getHeight();
		Calendar calendar = Calendar.getInstance();
		if (baseLine != null) {
			Date first = baseLine.getFirst();
			int maxCount = baseLine.maxCount();
			// Each day column is opaque when hovered, over a grey backdrop, 25% opaque outside the
			// window and 50% inside; bar height is count / maxCount of the panel height.
			for (int i = 0; i < size; ++i) {
				Date date = DateLine.getDate(i, firstDate);
				if (date.equals(focusedDate))
					graphics2D.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER));
				else if ((min != null && date.before(min)) || (max != null && date.after(max)))
					graphics2D.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.25f));
				else
					graphics2D.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
				int count = baseLine.getValue(i, firstDate);
				if (date.equals(focusedDate)) {
					graphics2D.setColor(new Color(191, 191, 191));
					graphics2D.fill(new Rectangle2D.Double(width * i / size,
						0,
						width / size,
						height));
				}
				graphics2D.setColor(Color.black);
				graphics2D.fill(new Rectangle2D.Double(width * i / size,
					(maxCount - count) * height / maxCount,
					width / size,
					count * height / maxCount));
				graphics2D.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER));
			}
			if (targetLine != null) {
				graphics2D.setColor(Color.red);
				for (int i = 0; i < size; ++i) {
					Date date = DateLine.getDate(i, firstDate);
					if (date.equals(focusedDate))
						graphics2D.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER));
					else if ((min != null && date.before(min)) || (max != null && date.after(max)))
						graphics2D.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.25f));
					else
						graphics2D.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
					// Target bars use the base line's maxCount, so both series share one vertical
					// scale.
					int count = targetLine.getValue(i, firstDate);
					graphics2D.fill(new Rectangle2D.Double(width * i / size,
						(maxCount - count) * height / maxCount,
						width / size,
						count * height / maxCount));
					graphics2D.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER));
				}
			}
			FontMetrics fm = graphics2D.getFontMetrics();
			// Walking from the last day back means earlier month labels are painted last, on top
			// of any later label they run into.
			for (int i = size - 1; i >= 0; --i) {
				Date date = DateLine.getDate(i, firstDate);
				calendar.setTime(date);
				int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
				if (dayOfWeek == Calendar.MONDAY) {
					graphics2D.setColor(Color.gray);
					graphics2D.setStroke(Utils.DASH_STROKE);
					graphics2D.draw(new Line2D.Double(width * i / size, 0, width * i / size, height));
				}
				int day = calendar.get(Calendar.DAY_OF_MONTH);
				if (day == 1) {
					graphics2D.setColor(Color.black);
					graphics2D.setStroke(new BasicStroke());
					graphics2D.setFont(new Font(null, Font.PLAIN, 12));
					graphics2D.draw(new Line2D.Double(width * i / size, 0, width * i / size, height));
					SimpleDateFormat df = new SimpleDateFormat("MMMM, yyyy");
					String monthLabel = df.format(date);
					Rectangle2D rect = fm.getStringBounds(monthLabel, graphics2D);
					// Using -rect.getY() as the baseline keeps the label's ascent inside the top
					// edge.
					graphics2D.drawString(monthLabel,
						1 + (int) (width * i / size + rect.getX()),
						-(int) rect.getY());
				}
			}
			if (focusedDate != null) {
				graphics2D.setColor(Color.black);
				graphics2D.setFont(new Font(null, Font.PLAIN, 15));
				int i = daysDelta(focusedDate, firstDate);
				SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
				String dateLabel = df.format(focusedDate);
				Rectangle2D rect = fm.getStringBounds(dateLabel, graphics2D);
				// The hover date is written just right of its column, with its baseline on the
				// bottom edge.
				graphics2D.drawString(dateLabel,
					1 + (int) (width * i / size + rect.getX() + width / size),
					(int) height);
			}
			graphics2D.setColor(Color.red);
			if (min != null) {
				graphics2D.setStroke(new BasicStroke(minIsFocused ? 3.0f : 1.0f));
				int i = daysDelta(min, first);
				graphics2D.draw(new Line2D.Double(width * i / size, 0, width * i / size, height));
			}
			if (max != null) {
				graphics2D.setStroke(new BasicStroke(maxIsFocused ? 3.0f : 1.0f));
				int i = daysDelta(max, first) + 1;
				// When max is the last day, its right edge equals the panel width, so the line
				// moves one pixel left to stay visible.
				if (i == size)
					graphics2D.draw(new Line2D.Double(width * i / size - 1, 0, width * i / size - 1, height));
				else
					graphics2D.draw(new Line2D.Double(width * i / size, 0, width * i / size, height));
			}
		}
	}
}
