/*
 * Lets the user sign with a finger on an off-screen bitmap that is painted to the screen on every
 * draw. draw creates the bitmap lazily at the view's size, either copying a previous signature
 * passed to the constructor or starting blank with a baseline and today's date. Touch moves draw
 * red strokes onto it. isChanged and isEmpty report its state, and getBmp exports it as bytes.
 * Creating the view locks portrait orientation; release restores sensor rotation and disables
 * drawing.
 */
package com.fenvovel.tnt.ui;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.fenvovel.tnt.util.TimeUtil;
import com.fenvovel.tnt.util.Util;

public class SignatureView extends View {

	Activity activity;
	Bitmap bmp;
	Bitmap orignalBmp;
	Canvas bmpCanvas;
	Paint paint;

	float previousX;
	float previousY;

	boolean isEmpty = false;
	boolean isChanged;

	public SignatureView(Activity context) {
		super(context);
		activity = context;
		paint = new Paint();
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	public SignatureView(Activity context, Bitmap bmp) {
		this(context);
		setBmp(bmp);
	}

	private void init() {
		// Rebuilt when missing or when the width differs, so a width change starts over from
		// orignalBmp or a blank pad and discards strokes drawn so far.
		if (bmp == null || bmp.getWidth() != getWidth()) {
			bmp = Bitmap.createBitmap(getWidth(), getHeight(), Config.ARGB_8888);
			bmpCanvas = new Canvas(bmp);
			paint.setColor(Color.WHITE);
			bmpCanvas.drawRect(new Rect(0, 0, bmp.getWidth(), bmp.getHeight()), paint);

			if (orignalBmp != null
					&& (orignalBmp.getWidth() == getWidth() || orignalBmp.getHeight() == getHeight())) {

				bmpCanvas.drawBitmap(orignalBmp, 0, 0, paint);
				isChanged = false;
				isEmpty = false;
			} else {
				paint.setColor(Color.BLACK);
				int interval = 10;
				// Baseline at three quarters of the height (for example, 300 for a 400-pixel
				// view), inset 10 pixels on each side; the date is right-aligned 15 pixels below
				// it.
				int heigh = (getHeight() * 3) >> 2;
				paint.setColor(Color.GRAY);
				bmpCanvas.drawLine(interval, heigh, getWidth() - interval, heigh, paint);

				String text = TimeUtil.format2DayofWeekMonthDayYear(System.currentTimeMillis());
				paint.setTextSize(15);

				bmpCanvas.drawText(text, getWidth() - paint.measureText(text) - interval, heigh + 15,
						paint);
				orignalBmp = null;
				isChanged = true;
				isEmpty = true;
			}

		}

	}

	public void draw(Canvas canvas) {

		// paint is null only after release, which turns drawing into a no-op.
		if (paint != null) {
			init();
			canvas.drawBitmap(bmp, 0, 0, paint);
			super.draw(canvas);

		}

	}

	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			previousX = event.getX();
			previousY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// -1 is the marker set on ACTION_UP, so moves after a lift are ignored until the next
			// ACTION_DOWN.
			if (previousY != -1 && previousX != -1 && bmpCanvas != null) {
				isChanged = true;
				isEmpty = false;

				paint.setColor(Color.RED);
				bmpCanvas.drawLine(previousX, previousY, event.getX(), event.getY(), paint);

				previousX = event.getX();
				previousY = event.getY();
				invalidate();
			}
			break;
		case MotionEvent.ACTION_UP:
			previousX = -1;
			previousY = -1;
			break;
		}
		return true;
	}

	public byte[] getBmp() {
		return Util.bitmap2Bytes(bmp);
	}

	private void setBmp(Bitmap bmp) {

		orignalBmp = bmp;
	}

	public boolean isChanged() {

		return isChanged;
	}

	public boolean isEmpty() {
		return isEmpty;
	}

	public void release() {
		bmp = null;
		orignalBmp = null;
		bmpCanvas = null;
		paint = null;
		isChanged = false;
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	}
}
