package application.com.bridatix.asp.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.samsung.android.slinkcloud.R;

/**
 * Draws colored arcs around a circle, one per configured color, followed by a gray arc for the
 * unused remainder. initialize must run before setValues has any effect.
 */
public class CircleCapacityView extends ImageView {
	/**
	 * Angle in degrees where the first arc starts; Android measures 0 as three o'clock and sweeps
	 * clockwise, so -80 begins just right of twelve o'clock.
	 */
	private static final float START_OFFSET = -80f;
	private final Paint mPaint = new Paint();
	private final Path mPath = new Path();
	private final RectF mCircle = new RectF();

	private int mDiameter;
	private SectionDefinition[] sectionDefinitions;

	public CircleCapacityView(Context context) {
		super(context);
	}

	public CircleCapacityView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Configures this view with the desired number of different colored bars to draw and the appearance of the bars.
	 * See {@link #setValues(long[], long)} for specifying the values to actually draw for the bars that were configured.
	 * 
	 * @param diameter the diameter of the circle that the bars are drawn onto
	 * @param thickness the thickness of the bars that are drawn
	 * @param colors the colors of the bars to draw. The size of this array determines the number of bars this view can draw.
	 */
	public void initialize(int diameter, int thickness, int[] colors) {
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(thickness);
		mPaint.setAntiAlias(true);

		mDiameter = diameter;
		
		// add an extra section definition for the unused remainder of the circle
		sectionDefinitions = new SectionDefinition[colors.length+1];
		// The leftover section always sits last, at index colors.length; with three colors it is
		// index 3 of a four-element array.
		final int leftoverSectionIndex = getNumberOfNonleftoverSections();
		for (int i = 0; i < leftoverSectionIndex; i++) {
			sectionDefinitions[i] = new SectionDefinition(colors[i]);
		}
		sectionDefinitions[leftoverSectionIndex] = new SectionDefinition(getResources().getColor(R.color.non_used_memory_bar_color));
	}

	/**
	 * Sets the values for the area of the circle each bar will draw. Each bar consists of an arc bar and an unused space bar.
	 * Unused space will be calculated by taking the total and subtracting from it the values provided. The total will set a max
	 * boundary for the drawing the values.
	 * 
	 * Example:
	 * for values of [1, 1, 1] and total 9 it will draw bars covering 1/9th of the circle for each value and will leave the 
	 * rest of the circle a neutral color (gray). If the values were [3, 3, 3] and total 9, each bar would cover 1/3rd of the circle.
	 * 
	 * @param values the values representing the area in the circle for each bar; values.length must be equal to the number colors 
	 * specified in {@link #initialize(int, int, int[])}.
	 * @param total the total value for all bars, the circle will be divided into {@code total} number of equal slices and then each 
	 * of the {@code values} will divide how many slices for each bar to be drawn along with an unused slice bar 
	 */
	public void setValues(long[] values, long total) {
		if (sectionDefinitions != null) {
			// Values are checked against the count fixed by initialize, so the arrays must match
			// one for one.
			if (values.length != getNumberOfNonleftoverSections()) {
				throw new IllegalArgumentException(
						"Values array must be the same length as the colors array used for initialization. Expected size: " + 
								getNumberOfNonleftoverSections() + "Actual size: " + values.length);
			}

			// A zero or negative total cannot be divided into degrees, so the circle is drawn
			// fully unused instead.
			if (total <= 0) {
				setSectionsEmpty();
			} else {
				long valuesSum = 0l;
				
				// set each arc section's size
				final int leftoverSectionIndex = getNumberOfNonleftoverSections();
				for(int i = 0; i < leftoverSectionIndex; i++) {
					// Example: value 1 of total 9 gives 360 * 1 / 9 = 40 degrees.
					final float sectionSize = (float) calculateSectionSizeInDegrees(values[i], total);
					sectionDefinitions[i].setSize(sectionSize);
					valuesSum += values[i];
				}
				
				// If the values add up to more than the total, the arcs would wrap past a full
				// circle, so everything is cleared to the unused color.
				if (total < valuesSum) {
					setSectionsEmpty();
				} else {
					// Clamped at zero so float rounding cannot yield a small negative sweep.
					final float leftoverSize = Math.max((float) (360f - calculateSectionSizeInDegrees(valuesSum, total)), 0.f);
					sectionDefinitions[leftoverSectionIndex].setSize(leftoverSize);
				}
			}
			
			// Triggers a relayout and redraw so the new sizes show.
			requestLayout();
			invalidate();
		}
	}
	
	/**
	 * Configures this view to be able to draw a single bar of the provided color
	 * @see #initialize(int, int, int[])
	 */
	public void initialize(int diameter, int thickness, int color) {
		this.initialize(diameter, thickness, new int[]{color});
	}
	
	/**
	 * For a single bar configuration of this view, sets the value of the only bar to draw
	 * @see #setValues(long[], long)
	 */
	public void setValues(long value, long total) {
		this.setValues(new long[]{value}, total);
	}

	/**
	 * For a single bar configuration of this view, sets the value of the only bar to draw
	 * @see #setValues(long[], long)
	 */
	public void setValue(int value) {
		// Treats the value as a percentage: total is fixed at 100.
		this.setValues(new long[]{value}, 100l);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Centers the circle in the view; the +1 on y rounds an odd vertical gap down toward the
		// bottom.
		final int x = (getWidth() - mDiameter) / 2;
		final int y = (getHeight() - mDiameter + 1) / 2;
		mCircle.set(x, y, x + mDiameter, y + mDiameter);

		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (sectionDefinitions != null) {
			float start = START_OFFSET;
			
			// Sections are drawn in array order, each starting where the previous ended, so the
			// leftover arc always closes the circle.
			for (SectionDefinition section : sectionDefinitions) {
				start = drawSegment(canvas, section.getColor(), section.getSize(), start);
			}
		}
	}

	/**
	 * Only valid after initialize; sectionDefinitions is null before that.
	 */
	private int getNumberOfNonleftoverSections () {
		return sectionDefinitions.length - 1;
	}
	
	private void setSectionsEmpty () {
		final int leftoverSectionIndex = getNumberOfNonleftoverSections();
		for (int i = 0; i < leftoverSectionIndex; i++) {
			sectionDefinitions[i].setSize(0);
		}
		sectionDefinitions[leftoverSectionIndex].setSize(360f);
	}
	
	private double calculateSectionSizeInDegrees (double sectionSize, double totalSize) {
		return (360.0 * sectionSize) / totalSize;
	}

	private float drawSegment(final Canvas canvas, final int color, final float value, final float start) {
		mPaint.setColor(color);
		mPath.reset();
		mPath.addArc(mCircle, start, value);
		canvas.drawPath(mPath, mPaint);
		// Returns the end angle so the next arc continues from here.
		return start + value;
	}
	
	/**
	 * Internal class for defining sections to be drawn in the CircleCapacityView
	 */
	private static class SectionDefinition {
		private float size;
		private final int color;
		
		public float getSize() {
			return size;
		}
		
		public void setSize (float sizeInDegrees) {
			this.size = sizeInDegrees;
		}
		
		private SectionDefinition(int color) {
			this.color = color;
			this.size = 0;
		}
		
		public int getColor() {
			return color;
		}
	}
}
