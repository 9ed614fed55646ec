/*
 * Draws a fixed-size picker: a ring centered at (100,100) stroked with a sweep gradient through
 * the colors array, a filled swatch of radius 32 in the selected color, and sample text in that
 * color. Touching outside the swatch maps the touch angle to an interpolated color and repaints. A
 * press that starts in the swatch and is released in it reports the color through the listener.
 */
package com.brivetor.android.callhistoryplus;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

/**
 * Draws a color wheel with a swatch of the selected color in its center and a
 * sample text below it. Touching the wheel picks a color, tapping the swatch
 * confirms it.
 */
final class ColorPickerView2 extends View {
	private Paint ringPaint;
	private Paint selectedPaint;
	private Paint textPaint;

	private final int[] colors;
	private IndexListener listener;
	private boolean dragging;
	private boolean pressedInside;

	ColorPickerView2(Context context, IndexListener listener, int color) {
		super(context);
		this.listener = listener;

		// The first and last entries are equal, so the wheel and the interpolation meet without a
		// seam at angle 0; seven entries give six segments.
		colors = new int[] {
				0xFFFF0000,
				0xFFFF00FF,
				0xFF0000FF,
				0xFF00FFFF,
				0xFF00FF00,
				0xFFFFFF00,
				0xFFFF0000,
		};

		// Centered at the origin because onDraw translates the canvas to (100,100) before drawing
		// the ring.
		Shader shader = new SweepGradient(0, 0, colors, null);
		ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		ringPaint.setShader(shader);
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setStrokeWidth(32);
		selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		selectedPaint.setColor(color);
		selectedPaint.setStrokeWidth(5);
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(color);
		textPaint.setTextAlign(Paint.Align.LEFT);
		textPaint.setTextSize(30);
		textPaint.setTypeface(Typeface.SANS_SERIF);
	}

	@Override
	protected final void onDraw(Canvas canvas) {
		// A 32-wide stroke centered on radius 84 puts the ring's outer edge at 100, the half width
		// of the view.
		float radius = 100 - ringPaint.getStrokeWidth() * 0.5f;

		String label = "Sample text";
		canvas.drawText(label, 10, 235, textPaint);

		canvas.translate(100, 100);
		canvas.drawOval(new RectF(-radius, -radius, radius, radius), ringPaint);
		canvas.drawCircle(0, 0, 32, selectedPaint);

		// While the swatch is pressed, an outline of radius 37 (32 plus stroke 5) is drawn: opaque
		// with the finger inside the swatch, half alpha outside.
		if (dragging) {
			int tempColor = selectedPaint.getColor();
			selectedPaint.setStyle(Paint.Style.STROKE);
			if (pressedInside) {
				selectedPaint.setAlpha(0xFF);
			}
			else {
				selectedPaint.setAlpha(0x80);
			}
			canvas.drawCircle(0, 0, 32 + selectedPaint.getStrokeWidth(), selectedPaint);
			selectedPaint.setStyle(Paint.Style.FILL);
			// Restoring the saved color also undoes the alpha changed by setAlpha.
			selectedPaint.setColor(tempColor);
		}
	}

	@Override
	protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Size ignores the measure specs; height 246 leaves room for the text baseline at 235.
		setMeasuredDimension(200, 246);
	}

	@Override
	public final boolean onTouchEvent(MotionEvent e) {
		float center = 100;

		float x = e.getX() - center;
		float y = e.getY() - center;
		double distanceSquared = x * x + y * y;
		double distance = Math.sqrt(distanceSquared);
		boolean insideSwatch = distance <= 32;

		switch (e.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Only a press inside the swatch starts dragging; any other press falls through to
				// the move case with dragging false and picks a color at once.
				dragging = insideSwatch;
				if (insideSwatch) {
					pressedInside = true;
					invalidate();
					break;
				}
				// a press outside the center picks a color right away

			case MotionEvent.ACTION_MOVE:
				if (dragging) {
					if (pressedInside != insideSwatch) {
						pressedInside = insideSwatch;
						invalidate();
					}
				}
				else {
					double angle = Math.atan2(y, x);
					// need to turn angle [-PI ... PI] into unit [0....1]
					float unit = (float) angle / 6.283185f;
					if (unit < 0) {
						unit += 1;
					}

					int newColor;
					// These guards keep i + 1 inside the array; a tiny negative angle can round
					// unit to exactly 1 after the wrap.
					if (unit <= 0) {
						newColor = colors[0];
					}
					else if (unit >= 1) {
						newColor = colors[colors.length - 1];
					}
					else {
						// Example: unit 0.25 gives p = 1.5, so i = 1 and the fraction is 0.5,
						// blending colors[1] and colors[2]; red becomes 255 + round(-127.5) = 128.
						float p = unit * (float) (colors.length - 1);
						int i = (int) p;
						p -= i;

						// now p is just the fractional part [0...1) and i is the index
						int c0 = colors[i];
						int c1 = colors[i + 1];
						int a = Color.alpha(c0) + Math.round((Color.alpha(c1) - Color.alpha(c0)) * p);
						int r = Color.red(c0) + Math.round((Color.red(c1) - Color.red(c0)) * p);
						int g = Color.green(c0) + Math.round((Color.green(c1) - Color.green(c0)) * p);
						int b = Color.blue(c0) + Math.round((Color.blue(c1) - Color.blue(c0)) * p);

						newColor = Color.argb(a, r, g, b);
					}
					selectedPaint.setColor(newColor);
					textPaint.setColor(selectedPaint.getColor());
					invalidate();
				}
				break;

			// The color is reported only when the press began in the swatch and ends there; a
			// release outside cancels.
			case MotionEvent.ACTION_UP:
				if (dragging) {
					if (insideSwatch) {
						listener.onIndexSelected(selectedPaint.getColor());
					}
					dragging = false;
					invalidate();
				}
				break;
		}

		// Every event is consumed so the view keeps receiving the rest of the gesture.
		return true;
	}
}
