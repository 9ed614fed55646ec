/*
 * Shows one labelled horizontal bar whose filled width is a value's share of a total, given as a
 * count or as a duration. The bar's background is wrapped in a ClipDrawable that reveals it from
 * the left, and each setter turns the share into a clip level.
 */
package com.brivetor.android.callhistoryplus;

import android.content.Context;
import android.graphics.drawable.ClipDrawable;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class HorizontalBarGraphView extends LinearLayout {
	private TextView titleView;
	private TextView countView;
	private ImageView barView;
	private ClipDrawable clipDrawable;
	
	public HorizontalBarGraphView(Context context) {
		super(context);
		initViews(context);
	}
	
	public HorizontalBarGraphView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}
	
	private void initViews(Context context) {
		// Passing true attaches the inflated children to this layout, so the lookups below find
		// them; the clip wrapper must be built after the bar exists.
		LayoutInflater.from(context).inflate(R.layout.horizontal_bar_graph_view, this, true);
		this.titleView = (TextView) this.findViewById(R.id.title);
		this.countView = (TextView) this.findViewById(R.id.count);
		this.barView = (ImageView) this.findViewById(R.id.bar);
		clipDrawable = new ClipDrawable(barView.getBackground(), Gravity.LEFT, ClipDrawable.HORIZONTAL);
	}
	
	public void setCountValue(Context context, int count, int totalCount, String title) {
		this.titleView.setText(title);
		this.countView.setText(Integer.toString(count));
		
		// 10000 is the drawable's maximum level
		int level = 0;
		// A zero or negative total leaves the level at 0, an empty bar, and avoids dividing by
		// zero.
		if (totalCount > 0)
			level = (int) Math.ceil((count * 10000.0) / totalCount);
		
		clipDrawable.setLevel(level);
		barView.setBackgroundDrawable(clipDrawable);
	}
	
	public void setDurationValue(Context context, long duration, long totalDuration, String title) {
		this.titleView.setText(title);
		// The duration is taken as seconds and formatted as elapsed time, so 125 shows as "02:05".
		this.countView.setText(DateUtils.formatElapsedTime(duration));
		
		int level = 0;
		if (totalDuration > 0)
			level = (int) Math.ceil((duration * 10000.0) / totalDuration);
		
		clipDrawable.setLevel(level);
		barView.setBackgroundDrawable(clipDrawable);
	}
}
