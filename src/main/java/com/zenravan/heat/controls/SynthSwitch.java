/*
 * Slider-style control for one synth parameter. onDraw paints the nine-patch background, a knob
 * bitmap placed by the parameter value, the formatted value and the parameter name. onTouchEvent
 * maps the touch position back to a value. A view taller than it is wide gets a vertical track
 * padded at both ends for the labels; otherwise the track is horizontal.
 */
package com.zenravan.heat.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.zenravan.heat.full.R;

public class SynthSwitch extends SynthControl
{
	private Paint paint = new Paint();

	private final BitmapDrawable knob;
	private final NinePatchDrawable background;

	public SynthSwitch(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		knob = (BitmapDrawable)getResources().getDrawable(R.drawable.knob_throttle);
		// Read from the XML background before the background is cleared below; when none is set,
		// onDraw draws nothing.
		background = (NinePatchDrawable)getBackground();

		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setSubpixelText(true);

		// the background is drawn manually in onDraw
		setBackgroundDrawable(null);
	}

	// make rect-objects reusable
	private static final Rect tmpRect = new Rect();

	/**
	 * Returns one static Rect shared by every instance, and each call overwrites the last result,
	 * so use it before calling again and only from the UI thread.
	 */
	private static Rect rectOf(int l, int t, int r, int b)
	{
		tmpRect.left = l;
		tmpRect.top = t;
		tmpRect.right = r;
		tmpRect.bottom = b;
		return tmpRect;
	}

	// make rect-objects reusable
	private static final RectF tmpRectF = new RectF();

	private static RectF rectFOf(float l, float t, float r, float b)
	{
		tmpRectF.left = l;
		tmpRectF.top = t;
		tmpRectF.right = r;
		tmpRectF.bottom = b;
		return tmpRectF;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		if (background == null)
			return;

		// Shorter side of the view; both text sizes below are fractions of it.
		int h = Math.min(getWidth(), getHeight());
			
		Boolean vertical = getHeight() > getWidth();

		// Uses the text size left by the previous draw, which ends at h * 0.22, so from the second
		// draw on pad is h * 0.33; onTouchEvent derives pad the same way.
		int pad = vertical ? (int)(paint.getTextSize() * 1.5f) : 0;

		float knobHandleRel = 0.2f;
		float knobWidth = getHeight() * knobHandleRel;
		// Knob width is 20% of the view height and its height keeps the bitmap's aspect ratio,
		// e.g. a 40x60 bitmap in a 100 px tall view is drawn 20x30.
		float knobHeight = knob.getBitmap().getHeight() * knobWidth / knob.getBitmap().getWidth();
	
		// background
		if (vertical)
		{
			int x = (getWidth() - background.getIntrinsicWidth()) >> 1;
			background.setBounds(rectOf(
					x, pad,
					x + background.getIntrinsicWidth(), getHeight() - pad));
			background.draw(canvas);
		} else {
			int y = (getHeight() - background.getIntrinsicHeight()) >> 1;
			background.setBounds(rectOf(
					0, y,
					getWidth(), y + background.getIntrinsicHeight()));
			background.draw(canvas);
		}

		// knob
		float kx;
		float ky;
		if (vertical)
		{
			// Inverted so value 1 puts the knob at the top: with height 300, pad 33 and knob
			// height 40, value 0 gives ky = 227 and value 1 gives ky = 33.
			float progress = 1.f - getParamProxy().getValue();
			kx = (getWidth() >> 1) - knobWidth * 0.5f;
			ky = progress * (getHeight() - knobHeight - 2 * pad) + pad;
		} else {
			float progress = getParamProxy().getValue();
			// The knob's left edge runs from 0 to width - knobWidth, so the knob stays inside the
			// view at both ends.
			kx = progress * (getWidth() - knobWidth);
			ky = (getHeight() >> 1) - knobHeight * 0.5f;
		}
		canvas.drawBitmap(knob.getBitmap(), null,
			rectFOf(kx, ky, kx + knobWidth, ky + knobHeight),
			paint);
		
		// draw value
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setColor(getResources().getColor(R.color.switchLabel));

		paint.setTextSize(h * 0.2f);
		String valueText = getParamProxy().getFormattedValue();
		if (valueText != null)
			canvas.drawText(valueText, getWidth() >> 1, getHeight() - paint.getTextSize() * 0.5f, paint);

		paint.setTextSize(h * 0.22f);
		{
			String labelText = getParamProxy().getDisplayName();
			if (labelText != null)
				canvas.drawText(labelText, getWidth() >> 1, paint.getTextSize(), paint);
		}

		super.onDraw(canvas);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		boolean handled = true;

		switch (event.getActionMasked())
		{
		case MotionEvent.ACTION_DOWN:
			// Keeps scrolling parents from taking over the drag; falling through lets the down
			// event set the value at once.
			getParent().requestDisallowInterceptTouchEvent(true);
			// NO break
		case MotionEvent.ACTION_MOVE:

			Boolean vertical = (getHeight() > getWidth());

			if (vertical)
			{
				// Must match the pad in onDraw for the knob to follow the finger; touches inside
				// the padding give values below 0 or above 1, which are passed on without
				// clamping.
				int pad = (int)(paint.getTextSize() * 1.5f);

				float progress = 1.f - (event.getY() - pad) / (getHeight() - 2 * pad);
				getParamProxy().setValue(progress, true);
			} else {
				float knobWidth = getHeight() * 0.2f; // as drawn
				float usableWidth = getWidth() - knobWidth;
				// Centers the knob under the finger: width 200 and height 50 give knobWidth 10 and
				// usableWidth 190, so x = 100 yields (100 - 5) / 190 = 0.5, and onDraw then draws
				// the knob from 95 to 105.
				float progress = (event.getX() - knobWidth * 0.5f) / usableWidth;
				getParamProxy().setValue(progress, true);
			}

			invalidate();
			break;

		default:
			// Up, cancel and any other action fall back to the default View handling.
			handled = super.onTouchEvent(event);
			break;
		}

		return handled;
	}
}
