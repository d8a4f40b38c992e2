/*
 * Shows a drawable as a borderless image button and can draw a numeric badge over its top-left
 * corner. The overlay drawable and the Boundary are static: the first instance loads or sizes them
 * once, and every later instance shares them. setOverlayCounter stores the text, and onDraw paints
 * the overlay and then the number centered on it.
 */
package com.fenvovel.tnt.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.fenvovel.tnt.R;
import com.fenvovel.tnt.util.Util;

public class NoteImageButton extends ImageButton {

	private static final float OVERLAY_TEXT_SIZE = Util.getFontSize(20);
	private Drawable mPlainButton;
	/**
	 * Sized from the first button's drawable plus PADDING_H and PADDING_V; later buttons with
	 * other drawables do not change it.
	 */
	private static Boundary sBoundary;
	private static Drawable sOverlay;
	private String mCounter;
	private static final int PADDING_H = 10;
        private static final int PADDING_V = 10;

	public NoteImageButton(Context context, int resId) {
		super(context);
		init(resId);
	}

	public NoteImageButton(Context context, AttributeSet attrs, int resId) {
		super(context, attrs);
		init(resId);
	}

	 private void init(int resId) {
		    loadOverlay();
		    mPlainButton = this.getContext().getResources().getDrawable(resId);
		    makeBoundary(mPlainButton);
		    setImageDrawable(mPlainButton);
		    // A null background removes the default button frame so only the drawable shows.
		    setBackgroundDrawable(null);     
		  }

	 private void loadOverlay() {
		    if (sOverlay == null) {
		      sOverlay =
		          this.getContext().getResources().getDrawable(R.drawable.hs_carot_overlay);
		    }
		  }

	private void makeBoundary(Drawable plainButton) {
		if (sBoundary == null) {
			// Add padding to the pre-defined value into the boundary
			sBoundary = new Boundary();
			sBoundary.setIntrinsicWidth(plainButton.getIntrinsicWidth() + PADDING_H);
			sBoundary.setIntrinsicHeight(plainButton.getIntrinsicHeight() + PADDING_V);
		}
	}
	 
	  public void onDraw(Canvas canvas) {
		    super.onDraw(canvas);
		    if (mCounter != null) {
		      // Draw overlay before text, this is correct order
		      int oWidth = sOverlay.getIntrinsicWidth();
		      int oHeight = sOverlay.getIntrinsicHeight();
		      int oLeft = 0;
		      int oTop = 5;
		      // The badge sits at x 0 and 5 pixels from the top, drawn at the overlay's own
		      // intrinsic size.
		      sOverlay.setBounds(oLeft, oTop, oWidth + oLeft, oHeight + oTop);
		      sOverlay.draw(canvas);

		      Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		      paint.setColor(Color.WHITE);
		      paint.setTextAlign(Paint.Align.CENTER);
		      paint.setTextSize(OVERLAY_TEXT_SIZE);
		      paint.setTypeface(Typeface.SERIF);

		      Rect tBounds = new Rect();
		      paint.getTextBounds(mCounter, 0, mCounter.length(), tBounds);
		      int tLeft = oLeft + oWidth / 2;
		      // x is the overlay's center, and center alignment centers the text on it. The
		      // baseline is pushed half the text height below the overlay's middle so the glyphs
		      // look vertically centered. Example: a 30x30 overlay with 14-pixel-high text gives x
		      // 15 and baseline 5 + 15 + 7 = 27.
		      int tTop = oTop + oHeight / 2 + tBounds.height() / 2;

		      canvas.drawText(mCounter, tLeft, tTop, paint);
		    }
		  }

		  /**
		   * A ShapeDrawable whose draw does nothing, used only to carry an intrinsic size.
		   */
		  static class Boundary extends ShapeDrawable {
			    public void draw(Canvas canvas) {
			      // Empty boundary
			    }
			  }
		  
		  /**
		   * Zero clears the badge, and any other value, including a negative one, is shown as its
		   * decimal text. The change appears on the next redraw.
		   */
		  public void setOverlayCounter(int count) {
			    if (count == 0) {
			      mCounter = null;
			    } else {
			      mCounter = count + "";
			    }
			  }
}
