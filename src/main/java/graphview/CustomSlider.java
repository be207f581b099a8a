/*
 * A titled horizontal scroll bar whose integer position 0..100 maps linearly onto [min, max]. Both
 * a user move and update() end by relabelling and passing the double value to the subclass's
 * updateValue. Because the constructor calls update, updateValue runs before any subclass field
 * initializers.
 */
package graphview;

import java.awt.BorderLayout;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;

public abstract class CustomSlider extends JPanel {

	String title;
	JLabel titleLabel;
	JLabel minLabel;
	JLabel maxLabel;
	JScrollBar scrollBar;
	double min, max;
	double val;

	public abstract void updateValue(double value);

	public CustomSlider(String title, double min, double max) {
		super(new BorderLayout());

		this.title = title;
		add(titleLabel = new JLabel(), BorderLayout.PAGE_START);
		add(minLabel = new JLabel(), BorderLayout.LINE_START);
		add(maxLabel = new JLabel(), BorderLayout.LINE_END);
		add(scrollBar = new JScrollBar(JScrollBar.HORIZONTAL, 0, 0, 0, 100), BorderLayout.CENTER);
		scrollBar.addAdjustmentListener(new AdjustmentListener() {
			@Override
			public void adjustmentValueChanged(final AdjustmentEvent e) {
				int x = e.getValue();
				// For example, min 2, max 4 and position 50 give 3.0.
				val = (CustomSlider.this.max - CustomSlider.this.min) * x / 100.0 + CustomSlider.this.min;
				updateTitle();
				updateValue(val);
			}
		});
		update(min, max);
	}

	public void updateTitle() {
		titleLabel.setText(title + ": " + String.format("%.2f", val));
	}

	public void update(double min, double max) {
		// A value resting on the old minimum, including the initial 0, follows the new minimum;
		// otherwise it is clamped into the new range.
		if (val == this.min || val < min) {
			val = min;
		} else if (val > max) {
			val = max;
		}
		this.min = min;
		this.max = max;
		minLabel.setText(String.format("%.2f", min));
		maxLabel.setText(String.format("%.2f", max));
		int pos = max == min ? 0 : (int) (100.0 * ((val - min) / (max - min)));
		// If the position changes, the listener fires and recomputes val from the truncated
		// position, so val can snap to that grid before it is reported.
		scrollBar.setValue(pos);
		updateTitle();
		updateValue(val);
	}

	public double getValue() {
		return val;
	}
}
