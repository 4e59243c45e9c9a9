/*
 * Renders a rotary knob for the parameter held by the inherited proxy and turns touches into new
 * parameter values. onDraw draws the scaled background bitmap, an arc from the knob's zero point
 * to the current value, a throttle marker on the rim, and the value and name text, all scaled to
 * the smaller view side. onMeasure keeps the view square. Each drag is classified once on
 * ACTION_DOWN as either rotational or linear. A rotational drag maps the finger's angle around the
 * centre directly to a value. A linear drag adds finger travel to the value captured at
 * touch-down. The mode, start point and start value stay in fields until ACTION_UP or
 * ACTION_CANCEL.
 */
package com.zenravan.heat.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.zenravan.heat.AppController;
import com.zenravan.heat.Param;
import com.zenravan.heat.Settings;
import com.zenravan.heat.full.R;

public class SynthKnob extends SynthControl {
    /**
     * DragType_None means no gesture is in progress, and later events are then refused.
     */
    private enum DragType {
        DragType_None,
        DragType_Linear,
        DragType_Rotational
    }

    private final Paint arcPaint = new Paint();
    private final Paint labelPaint = new Paint();
    /**
     * These static rectangles are shared by every instance and rewritten on each draw.
     */
    private static final Rect boundsRect = new Rect();
    private static final RectF arcRect = new RectF();
    private final BitmapDrawable backgroundDrawable;
    private final BitmapDrawable throttleDrawable;
    /**
     * Holds the background bitmap resized to the current square. It is kept until the size changes
     * and is then released to BitmapCache.
     */
    private Bitmap scaledBitmap;
    private DragType dragType = DragType.DragType_None;
    /**
     * Holds the parameter value at ACTION_DOWN; linear drags add their offset to it.
     */
    private float startValue;
    private float downX, downY;
    GLSurfaceView surfaceView = new GLSurfaceView(getContext());

    // Required for views from xml
    public SynthKnob(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        arcPaint.setAntiAlias(true);
        arcPaint.setStyle(Paint.Style.STROKE);

        // The XML background becomes the knob artwork and is removed from the view, so the view no
        // longer draws it itself. It must be a BitmapDrawable or the cast throws, and when it is
        // absent onDraw draws nothing.
        backgroundDrawable = (BitmapDrawable) getBackground();
        setBackgroundDrawable(null);

        throttleDrawable = (BitmapDrawable)getResources().getDrawable(R.drawable.knob_throttle);

        labelPaint.setFilterBitmap(true);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setColor(getResources().getColor(R.color.knobLabel));
        labelPaint.setAntiAlias(true);
        labelPaint.setSubpixelText(true);
    }

    // Angle of the touch point around the center in degrees, 0 pointing up and 90 pointing right
    private float angleFromTouch(final float x, final float y) {
        final float dx = x - getWidth() * 0.5F;
        final float dy = y - getHeight() * 0.5F;

        // The result lies between -180 and 180 and grows clockwise. For a point up and to the
        // right at 45 degrees, acos gives 45 and 90 - 45 = 45. For a point down and to the right,
        // it gives 45 + 90 = 135.
        if (dx > 0) {
            if (dy == 0) {
                return 90;
            } else {
                final float length = (float) Math.sqrt(dx * dx + dy * dy);
                float angle = 180.0F * (float) Math.acos(dx / length) / (float) Math.PI;
                // A negative dy means the point is above the centre, because screen y grows
                // downward.
                if (dy / length < 0) {
                    angle = 90 - angle;
                } else {
                    // bottom right quadrant
                    angle += 90;
                }
                return angle;
            }
        } else if (dx < 0) {
            // The left half returns negatives. Up-left at 45 degrees gives acos 135 and 90 - 135 =
            // -45. Down-left gives 135 - 270 = -135.
            if (dy == 0) {
                return -90;
            } else {
                final float length = (float) Math.sqrt(dx * dx + dy * dy);
                float angle = 180.0F * (float) Math.acos(dx / length) / (float) Math.PI;
                if (dy / length < 0) {
                    angle = 90 - angle;
                } else {
                    // bottom left quadrant
                    angle -= 270;
                }
                return angle;
            }
        } else {
            // Here dx is neither positive nor negative, so it is 0 or NaN. On the vertical axis,
            // straight down is 180, and straight up or the exact centre is 0.
            if (dx == 0) {
                if (dy > 0) {
                    return 180;
                } else {
                    // dy <= 0
                    return 0;
                }
            } else {
                // dx is NaN
                return 0;
            }
        }
    }

    private float valueFromTouch(final float x, final float y) {
        final float angle = angleFromTouch(x, y);
        // The 270 degree sweep is centred on straight up, so -135 maps to 0, 0 to 0.5 and 135 to
        // 1. Angles in the gap at the bottom clamp to 0 on the left and 1 on the right; for
        // example, 180 gives 1.17, clamped to 1.
        float value = angle / 270F; // the 270 degree arc that is drawn
        value += 0.5F;
        value = Math.min(1F, Math.max(0F, value));
        return value;
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        if (backgroundDrawable != null) {
            // Background

            final int size = Math.min(getWidth(), getHeight());
            final float knobWidthRel = 0.05F;
            // The stroke width is 5% of the square side, for example 10 px on a 200 px knob.
            arcPaint.setStrokeWidth(size * knobWidthRel);
            arcPaint.setColor(getResources().getColor(R.color.knobArc));

            final float centerX = getWidth() >> 1;
            final float centerY = getHeight() >> 1;

            final Bitmap bitmap = backgroundDrawable.getBitmap();

            // Builds a square of the smaller side centred in the view, using int halving so odd
            // sizes lose a pixel.
            boundsRect.set(
                    (getWidth() >> 1) - (size >> 1),
                    (getHeight() >> 1) - (size >> 1),
                    (getWidth() >> 1) + (size >> 1),
                    (getHeight() >> 1) + (size >> 1));

            // Layout editor previews draw the unscaled bitmap stretched into the square instead of
            // using BitmapCache.
            if (!isInEditMode()) {
                // Rescales only when the square's size differs from the cached bitmap, releasing
                // the old bitmap to BitmapCache before requesting a new one.
                if (scaledBitmap == null || scaledBitmap.getWidth() != boundsRect.width() ||
                        scaledBitmap.getHeight() != boundsRect.height()) {
                    if (scaledBitmap != null) {
                        BitmapCache.release(scaledBitmap);
                    }
                    // With a square under one pixel, nothing more is drawn this pass, not even the
                    // arc or the text.
                    if (boundsRect.width() < 1 || boundsRect.height() < 1) {
                        return;
                    } else {
                        scaledBitmap = BitmapCache.getScaled(bitmap, boundsRect.width(), boundsRect.height());
                    }
                }
                canvas.drawBitmap(scaledBitmap, boundsRect.left, boundsRect.top, null);
            } else {
                canvas.drawBitmap(bitmap, null, boundsRect, labelPaint);
            }

            // Arc radius relative to half the knob size
            final float arcBackgroundSize = 0.7F;

            final float halfWidth = (size >> 1) * arcBackgroundSize;
            final float halfHeight = (size >> 1) * arcBackgroundSize;

            // The sweep is 270 degrees, spanning ±135 around the top.
            final float arcAngleMax = 135 * 2;

            final Param param = Param.get(getParamProxy().getParamIndex());
            // A non-centred parameter starts its arc at value 0, which is -0.5 × 270 = -135
            // degrees at the bottom left. A centred parameter starts at 0 degrees, straight up, so
            // its arc grows either way from the middle.
            final float rootAngle = (param.isCentered() ? 0.5F : 0) - 0.5F;
            final float arcStartAngle = rootAngle * arcAngleMax;

            // Maps a value of 0..1 to -135..135 degrees with 0 pointing up, the same scale
            // angleFromTouch uses.
            float angle = (getParamProxy().getValue() - 0.5F) * arcAngleMax;

            arcRect.set(
                    centerX - halfWidth,
                    centerY - halfHeight,
                    centerX + halfWidth,
                    centerY + halfHeight);

            // Canvas angles start at 3 o'clock, so 90 is subtracted to put 0 at 12 o'clock, and
            // the sweep is the signed distance from the start. A non-centred value of 0.75 gives
            // angle 67.5 and start -135, so the arc sweeps 202.5 degrees clockwise from -225. A
            // centred value of 0.25 gives a -67.5 degree sweep, drawn counter-clockwise from the
            // top.
            canvas.drawArc(arcRect, arcStartAngle - 90, angle - arcStartAngle, false, arcPaint);

            // This equals the arc's angle above, written as value × 270 − 135.
            angle = (getParamProxy().getValue() * arcAngleMax) - 135;

            // 0deg = north
            final double radians = angle * Math.PI / 180.0;
            // sin and -cos turn an up-based clockwise angle into screen offsets, since y grows
            // downward; 90 degrees gives (1, 0), pointing right.
            final float deltaX = (float) Math.sin(radians);
            final float deltaY = (float) -Math.cos(radians);

            final float throttleDistanceRel = 0.8125F;
            final double radius = size * 0.5;
            // The marker centre sits 81.25% of the half side away from the centre, for example
            // 81.25 px out on a 200 px knob.
            float throttleX = (float) (getWidth() * 0.5 + (float) (radius * throttleDistanceRel * deltaX));
            float throttleY = (float) (getHeight() * 0.5 + (float) (radius * throttleDistanceRel * deltaY));

            final Bitmap throttleBitmap = throttleDrawable.getBitmap();

            // The marker keeps its size relative to the background artwork. A throttle bitmap a
            // tenth as wide as the background is drawn a tenth of the square's side wide. The
            // division is done in int before widening to float.
            final float throttleWidth = (size * throttleBitmap.getWidth()) / backgroundDrawable.getBitmap().getWidth();
            final float throttleHeight =  (size * throttleBitmap.getHeight()) / backgroundDrawable.getBitmap().getHeight();

            // arcRect is reused here as the marker's destination rectangle.
            arcRect.set(
                    throttleX - throttleWidth * 0.5F,
                    throttleY - throttleHeight * 0.5F,
                    throttleX + throttleWidth * 0.5F,
                    throttleY + throttleHeight * 0.5F);
            canvas.drawBitmap(throttleBitmap, null, arcRect, labelPaint);

            // Text
            final String valueAsString = getParamProxy().getFormattedValue();
            labelPaint.setTextSize(size * 0.1F);
            if (valueAsString != null) {
                // The baseline is pushed down half the text size so the value reads roughly
                // centred on the knob.
                canvas.drawText(valueAsString, getWidth() >> 1, centerY + labelPaint.getTextSize() * 0.5F, labelPaint);
            }

            final String valueName = getParamProxy().getDisplayName();
            labelPaint.setTextSize(size * 0.12F);
            // The name's baseline sits half a text size above the bottom edge of the square.
            canvas.drawText(valueName, getWidth() >> 1, (getHeight() >> 1) + (size >> 1) - labelPaint.getTextSize() * 0.5F, labelPaint);
        }
    }

    @Override
    protected void onMeasure(final int widthClient, final int heightClient) {
        final int wFormat = MeasureSpec.getMode(widthClient);
        final int wSize = MeasureSpec.getSize(widthClient);
        final int hFormat = MeasureSpec.getMode(heightClient);
        final int hSize = MeasureSpec.getSize(heightClient);

        final int minWidth = getSuggestedMinimumWidth();
        final int minHeight = getSuggestedMinimumHeight();

        int w, h;

        switch (wFormat) {
            case MeasureSpec.AT_MOST:
            case MeasureSpec.EXACTLY:
                w = wSize;
                break;
            case MeasureSpec.UNSPECIFIED:
            default:
                // An unconstrained side uses a very large number, so Math.min below picks the
                // other side's size.
                w = 20000000;
                break;
        }
        switch (hFormat) {
            case MeasureSpec.AT_MOST:
            case MeasureSpec.EXACTLY:
                h = hSize;
                break;
            case MeasureSpec.UNSPECIFIED:
            default:
                h = 20000000;
                break;
        }

        final int dim = Math.min(w, h);
        setMeasuredDimension(dim, dim);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        Boolean interesting = false;
        Boolean update = false;
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Keeps a scrolling parent from taking over once the knob is touched.
            getParent().requestDisallowInterceptTouchEvent(true);
            final float x = event.getX() - (getWidth() * 0.5F);
            final float y = event.getY() - (getHeight() * 0.5F);
            final int size = Math.min(getWidth(), getHeight());
            final int KNOB_MODE_LINEAR =1;
            final int KNOB_MODE_CIRCULAR =0;
            final int knobMode = AppController.getInstance().getSettings().get(Settings.SettingKey.KnobMode);
            // KnobMode 1 always drags linearly and 0 always drags rotationally; any other setting
            // chooses by distance from the centre. The threshold is half of the square's
            // half-diagonal: for size 200 it is sqrt(100² + 100²) × 0.5 ≈ 70.7 px. Presses nearer
            // the centre drag linearly and presses further out rotate.
            if (knobMode == KNOB_MODE_LINEAR || (knobMode != KNOB_MODE_CIRCULAR && Math.sqrt(
                    x*x + y*y) < (Math.sqrt((float) ((size >> 1) * (size >> 1) + (size >> 1) * (size >> 1))) * 0.5))) {
                dragType = DragType.DragType_Linear;
            } else {
                dragType = DragType.DragType_Rotational;
            }
            downX = event.getX();
            downY = event.getY();
            startValue = getParamProxy().getValue();
        } else if (dragType == DragType.DragType_None) {
            return false;
        }
        // The drag ends here, but the event is still classified below. ACTION_UP has no case there
        // and returns false, while ACTION_CANCEL returns true without changing the value.
        if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            dragType = DragType.DragType_None;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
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
                if (dragType == DragType.DragType_Rotational) {
                    // A rotational drag sets the value absolutely from the finger's angle, so the
                    // knob jumps to where the finger is.
                    final float value = valueFromTouch(event.getX(), event.getY());
                    getParamProxy().setValue(value, true);
                } else {
                    final float dx = event.getX() - downX;
                    final float dy = event.getY() - downY;
                    // The full range takes four knob sizes of travel. For size 200, delta is
                    // 1/800, so dragging 400 px up (dy = -400) adds 0.5. Moving right or up
                    // increases the value, and moving left or down decreases it.
                    final float delta = (1 / (float)(Math.min(getWidth(), getHeight()) << 2));
                    float value = (dx - dy) * delta;
                    value += startValue;
                    getParamProxy().setValue(value, true);
                }
            }
            return true;
        }
        return false;
    }
}
