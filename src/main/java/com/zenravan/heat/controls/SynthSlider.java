/*
 * Draws a vertical fill bar for the inherited parameter proxy and sets the value from the touch
 * height using a square-law curve. The bar height is the square root of the stored value, and a
 * touch stores the square of its position. The padding derived in the constructor defines the
 * track inside the view. onDraw and onTouchEvent both use it, so the fill top and the touch point
 * line up.
 */
package com.zenravan.heat.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.zenravan.heat.full.R;

public class SynthSlider extends SynthControl {
	/**
	 * The default track inset applies when the background reports no padding.
	 */
	private final RectF padding = new RectF(7, 9, 7, 9);
	private BitmapDrawable fillDrawable = null;

	private static final Rect srcRect = new Rect(0, 0, 0, 0);
	private static final RectF dstRect = new RectF();
	/**
	 * This static paint is shared by all sliders; each constructor call sets it to opaque white
	 * again.
	 */
	private static final Paint fillPaint = new Paint();

	// Required for views from xml
	public SynthSlider(final Context context, final AttributeSet attrs) {
		super(context, attrs);

		fillDrawable = (BitmapDrawable)getResources().getDrawable(R.drawable.sliderfillv);

		final Rect rect = new Rect();
		rect.set(0, 0, 0, 0);
		// Uses half of the background's own padding, so 14 px at the top becomes 7.
		if (getBackground().getPadding(rect)) {
			padding.left = rect.left;
			padding.top = rect.top;
			padding.right = rect.right;
			padding.bottom = rect.bottom;
			padding.left *= 0.5F;
			padding.top *= 0.5F;
			padding.right *= 0.5F;
			padding.bottom *= 0.5F;
		}

		fillPaint.setARGB(255, 255, 255, 255);
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		// A stored value of 0.25 shows as a half-full bar, since sqrt(0.25) = 0.5.
		final float externalValue = (float) Math.sqrt(getParamProxy().getValue());
		final float bottom = getHeight() - padding.bottom;
		// The top of the fill is measured down from the padded top by the unfilled fraction of the
		// track.
		final float top = padding.top + (getHeight() - padding.top - padding.bottom) *
				(1.0F - externalValue);
		dstRect.left = padding.left;
		dstRect.top = top;
		dstRect.right = getWidth() - padding.right;
		dstRect.bottom = bottom;

		final Bitmap bitmap = fillDrawable.getBitmap();
		// srcRect is widened to the whole bitmap, which is then stretched over the fill rectangle.
		srcRect.right = bitmap.getWidth();
		srcRect.bottom = bitmap.getHeight();
		canvas.drawBitmap(bitmap, srcRect, dstRect, fillPaint);
		super.onDraw(canvas);
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		Boolean interesting = false;
		Boolean update = false;
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// There is no break, so ACTION_DOWN falls through and also sets the value at the
				// touch point; ACTION_UP has no case and returns false.
				getParent().requestDisallowInterceptTouchEvent(true);
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_OUTSIDE:
			case MotionEvent.ACTION_POINTER_UP:
				// Interested!
				interesting = true;
				update = true;
				break;
			case MotionEvent.ACTION_CANCEL:
				// No longer interested
				interesting = true;
				break;
		}
		if (interesting) {
			if (update) {
				final float dragRange = getHeight() - padding.bottom - padding.top;
				if (dragRange != 0) {
					// A zero track height is skipped to avoid dividing by zero. With height 200
					// and 9 px padding at top and bottom, the track is 182 px. A y of 100 gives 1
					// - 91/182 = 0.5, clamped to 0..1, and 0.5 × 0.5 = 0.25 is stored.
					final float externalValue = 1 - (event.getY() - padding.top) / dragRange;
					final float value = Math.min(1, Math.max(0, externalValue));
					getParamProxy().setValue(value * value, true);
				}
			}
			return true;
		}
		return false;
	}
}
