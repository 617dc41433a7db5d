/*
 * Draws a recording progress bar with thin white dividers at the positions where recorded segments
 * begin. Positions are stored in the same units as the progress value and are scaled by the bar
 * width over getMax() at draw time. markCurrentProgress records the current progress as a divider,
 * and removeLastSegment removes the newest divider and redraws.
 */
package sg.zennetra.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ProgressBar;

import java.util.LinkedList;
import java.util.List;

import joyo.musicvideo.showcommunity.R;

public class SegmentProgressBar extends ProgressBar {
	private static final String TAG = SegmentProgressBar.class.getName();

	private Paint paint = new Paint();
	private List<Float> segments = new LinkedList<>();

	public SegmentProgressBar(Context context) {
		super(context);
	}

	public SegmentProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SegmentProgressBar(Context context, AttributeSet attrs,
							  int defStyle) {
		super(context, attrs, defStyle);
	}

	public SegmentProgressBar(Context context, AttributeSet attrs,
							  int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	private final int defaultSegmentWidth = 1;

	@Override
	synchronized protected void onDraw(Canvas canvas) {
		int color = ContextCompat.getColor(getContext(), R.color.record_progress);
		paint.setColor(color);
		// The fill width is proportional to progress. For example, a width of 1000 px with
		// progress 300 and max 1000 gives 300 px.
		float progress = (float) getWidth() * getProgress() / getMax();
		canvas.drawRect(0, 0, progress, getHeight(), paint);
		paint.setARGB(255, 255, 255, 255);
		paint.setStyle(Paint.Style.FILL);
		float density = getResources().getDisplayMetrics().density;
		// One density-independent pixel, rounded to whole pixels: 3 px at density 3.0.
		int segmentWidth = (int) (defaultSegmentWidth * density + 0.5f);
		for (Float startX : segments) {
			float x = (getWidth() * (startX / getMax()));
			canvas.drawRect(x, 0, x + segmentWidth, getHeight(), paint);
		}
	}

	public void markCurrentProgress() {
		int progress = getProgress();
		this.markSegment(progress);
	}

	/**
	 * 添加一段需要画白色间隔的起始位置
	 *
	 * @param x x
	 */
	public void markSegment(float x) {
		// The last start is compared after truncation to int. On an empty list it is 0, so marking
		// 0 first is skipped as a duplicate. No redraw is requested here, so a new divider appears
		// at the next draw.
		Float lastStart =  segments.isEmpty() ? 0 : segments.get(segments.size() - 1);
		if (x == (int) lastStart.floatValue()) {
			Log.w(TAG, "markSegment(): duplicate call ");
			return;
		}
		segments.add(x);
		Log.d(TAG, "markSegment() called with: mSegmentsStart size = [" +
						segments.size() + "]");
	}

	public void removeLastSegment() {
		if (!segments.isEmpty()) {
			segments.remove(segments.size() - 1);
			invalidate();
			Log.w(TAG, "removeLastSegment() called size =" + segments.size());
		}
	}
}
