/*
 * Draws a 200 by 200 pixel hue ring around a centre circle and turns touches into a colour. A
 * touch that starts outside the centre circle maps its angle to a colour interpolated from
 * gradientColors and stores it in colorPaint. A touch that starts inside the centre circle instead
 * drives the selected flag, which onDraw shows as a fully or half opaque outline. Both onDraw and
 * onTouchEvent take the point (PANEL_SIZE, PANEL_SIZE) as the centre, which matches the fixed size
 * set in onMeasure.
 */
package com.brivetor.android.callhistoryplus;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.view.MotionEvent;
import android.view.View;

public class ColorPickerView extends View
{
	private final static float PANEL_SIZE = 100.0f;
	private final static float INNER_SIZE = 32.0f;
	// hue stops around the ring, red first and last so that it closes
	private int[] gradientColors = { 0xFFFF0000, 0xFFFF00FF, 0xFF0000FF, 0xFF00FFFF, 0xFF00FF00,
			0xFFFFFF00, 0xFFFF0000 };
	private final Paint colorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean touchInside;
	private boolean selected;

	public ColorPickerView(Context context)
	{
		super(context);
		// The ring is a stroke as wide as the centre circle, shaded with the hue stops.
		colorPaint.setShader(new SweepGradient(0, 0, gradientColors, null));
		colorPaint.setStyle(Paint.Style.STROKE);
		colorPaint.setStrokeWidth(INNER_SIZE);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// The ring stroke is centred on its path, so the radius is pulled in by half the stroke
		// width to keep the ring inside the panel: 100 - 32 / 2 = 84, and the 32-pixel stroke
		// covers radii 68 to 100.
		final float outerSize = PANEL_SIZE - (colorPaint.getStrokeWidth() * 0.5f);
		canvas.translate(PANEL_SIZE, PANEL_SIZE);
		canvas.drawOval(new RectF(-outerSize, -outerSize, outerSize, outerSize), colorPaint);
		// The centre circle is drawn with the same stroke paint as the ring, at radius 32.
		canvas.drawCircle(0, 0, INNER_SIZE, colorPaint);
		if (touchInside)
		{
			int oldColor = colorPaint.getColor();
			strokePaint.setStyle(Paint.Style.STROKE);
			// Full alpha while the finger is still over the centre circle, half alpha once it has
			// slid off.
			if (selected)
				strokePaint.setAlpha(255);
			else
				strokePaint.setAlpha(128);
			canvas.drawCircle(0, 0, INNER_SIZE + strokePaint.getStrokeWidth(), strokePaint);
			strokePaint.setStyle(Paint.Style.FILL);
			colorPaint.setColor(oldColor);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		setMeasuredDimension((int) PANEL_SIZE * 2, (int) PANEL_SIZE * 2);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Coordinates are made relative to the ring centre, and a touch counts as inside when it
		// lies within 32 pixels of it.
		float x = event.getX() - PANEL_SIZE;
		float y = event.getY() - PANEL_SIZE;
		boolean inside = (Math.sqrt(x * x + y * y) <= INNER_SIZE);
		switch (event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			touchInside = inside;
			if (inside)
			{
				selected = true;
				invalidate();
				break;
			}
			// a touch starting outside the center is handled like a move

		case MotionEvent.ACTION_MOVE:
			// If the gesture began on the centre circle, a move only flips selected as the finger
			// crosses the circle edge, and the view is redrawn only when the flag changes.
			if (touchInside)
			{
				if (selected != inside)
				{
					selected = inside;
					invalidate();
				}
			}
			else
			{
				// atan2 returns -π to π, so dividing by 2π gives -0.5 to 0.5 of a turn, and
				// negative values are wrapped into 0 to 1.
				float pos = (float) Math.atan2(y, x) / 6.283185f;
				if (pos < 0.0f)
				{
					pos += 1.0f;
				}
				final int c;
				if (pos <= 0.0f)
				{
					c = gradientColors[0];
				}
				else if (pos >= 1.0f)
				{
					c = gradientColors[gradientColors.length - 1];
				}
				else
				{
					// Example: pos 0.25 gives dpos 1.5, so ipos is 1 and f is 0.5, blending
					// 0xFFFF00FF with 0xFF0000FF; red becomes 255 + round(0.5 * -255) = 128, which
					// gives 0xFF8000FF.
					final float dpos = pos * (gradientColors.length - 1);
					int ipos = (int) dpos;
					final float f = dpos - ipos;
					int startColor = gradientColors[ipos];
					int endColor = gradientColors[ipos + 1];
					int rA = Color.alpha(startColor)
							+ Math.round(f * (Color.alpha(endColor) - Color.alpha(startColor)));
					int rR = Color.red(startColor)
							+ Math.round(f * (Color.red(endColor) - Color.red(startColor)));
					int rG = Color.green(startColor)
							+ Math.round(f * (Color.green(endColor) - Color.green(startColor)));
					int rB = Color.blue(startColor)
							+ Math.round(f * (Color.blue(endColor) - Color.blue(startColor)));
					c = Color.argb(rA, rR, rG, rB);
				}

				colorPaint.setColor(c);
				invalidate();
			}
			break;

		case MotionEvent.ACTION_UP:
			// Lifting the finger ends the centre gesture, while selected keeps its last value.
			if (touchInside)
			{
				touchInside = false;
				invalidate();
			}
			break;
		}
		// Every event is consumed, so the view keeps receiving the rest of the gesture after
		// ACTION_DOWN.
		return (true);
	}
}
