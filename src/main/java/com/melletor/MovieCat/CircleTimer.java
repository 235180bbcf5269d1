/*
 * Draws a pie-style timer: a light-grey disc with a grey wedge of the given sweep from the given
 * start angle, and any sweep past 270 degrees drawn in red. setAngle stores both angles and asks
 * for a redraw through postInvalidate, which can be called from any thread.
 */
package com.melletor.MovieCat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class CircleTimer extends View {

	Context c;
	int sweep, start;

	public CircleTimer(Context context) {
		super(context);
		c = context;
		// The view is 47×40 dp with 7 dp of left padding, and onDraw's circle also starts 7 dp in.
		setLayoutParams(new LinearLayout.LayoutParams(
		Global.dpToPx(context, 47), Global.dpToPx(context, 40))
		);
		setPadding(Global.dpToPx(c, 7), 0, 0, 0);
	}

	/**
	 * This constructor is used for inflation from XML.
	 */
	public CircleTimer(Context context, AttributeSet attrs) {
		super(context, attrs);
		c = context;
		sweep = 0;
		start = 0;
		// These sizes are raw pixels, not dp like the other constructor.
		setLayoutParams(new LinearLayout.LayoutParams(35, 30));
	}

	// these are 0..360 values
	public void setAngle(int st, int sw) {
		// Canvas angles count clockwise from three o'clock, so subtracting 90 puts 0 at twelve
		// o'clock; st 0 draws from -90.
		start = st - 90; // with 0 at north
		sweep = sw;
		postInvalidate();
	}

	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.BLACK);
		Paint backgroundPaint = new Paint();
		backgroundPaint.setAntiAlias(true);
		backgroundPaint.setStyle(Paint.Style.FILL);
		backgroundPaint.setColor(Color.LTGRAY);
		backgroundPaint.setStrokeWidth(0.5f);

		Paint redPaint = new Paint();
		redPaint.setAntiAlias(true);
		redPaint.setStyle(Paint.Style.FILL);
		redPaint.setColor(Color.RED);
		redPaint.setStrokeWidth(0.5f);

		Paint grayPaint = new Paint();
		grayPaint.setAntiAlias(true);
		grayPaint.setStyle(Paint.Style.FILL);
		grayPaint.setColor(Color.GRAY);
		grayPaint.setStrokeWidth(0.5f);
		int lt = Global.dpToPx(c, 7);
		int rb = Global.dpToPx(c, 37);
		// A 30 dp circle spanning 7 to 37 dp on both axes.
		RectF oval = new RectF(lt, lt, rb, rb);
		canvas.drawArc(oval, 0, 360, true, backgroundPaint);
		// For example, with sweep 300 the first 270 degrees are grey and the last 30 are red.
		if (sweep > 270) {
			canvas.drawArc(oval, start, 270, true, grayPaint);
			canvas.drawArc(oval, start + 270, sweep - 270, true, redPaint);
		} else {
			canvas.drawArc(oval, start, sweep, true, grayPaint);
		}
	}
}
