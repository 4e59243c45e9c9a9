package com.zenravan.heat.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.zenravan.heat.AppController;
import com.zenravan.heat.Param;
import com.zenravan.heat.full.R;

import java.util.ArrayList;

/**
 * Sixteen velocity bars. A vertical drag sets the velocity of the step that was pressed on
 * ACTION_DOWN.
 */
public class ArpVolumeGrid extends View {
    private static final RectF scratchRect = new RectF();
    private Paint gridPaint = null;
    private Paint barPaint = null;
    private final ArrayList<Integer> paramIds = new ArrayList<>();
    private int selectedStep = -1;

    // Required for views from xml
    public ArpVolumeGrid(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        gridPaint = new Paint();
        gridPaint.setColor(getResources().getColor(R.color.arpBlue));

        barPaint = new Paint();
        barPaint.setColor(getResources().getColor(R.color.arpVelocityBar));

        for (int i = 0; i < 16; i++) {
            final int paramId = Param.indexOf("Param_ArpVel" + i);
            if (paramId == -1) {
                Log.d("ArpVolumeGrid", "Unable to find arp volume param for step "+i);
            }
            paramIds.add(paramId);
        }
    }

    private float getVelocity(final int step) {
        // A step without a param draws at half height.
        return paramIds.get(step) != -1 ? Param.get(paramIds.get(step)).getNormalized() : 0.5F;
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        {
            final int horizontalNoteCount = 16;

            // Draw vertical lines
            float x = 0;
            float stepWidth = getWidth() / (float) (horizontalNoteCount + 1);
            for (int i = 0; i <= horizontalNoteCount + 1; i++) {
                canvas.drawLine(x, 0, x, getHeight(), gridPaint);
                x += stepWidth;
            }
        }

        final float barWidth = getWidth() / (float) (16 + 1);

        for (int i = 0; i < 16; i++) {
            final float velocity = getVelocity(i);
            final float center = (1 + i + 0.5F) * barWidth;
            // Bars take half of the column width
            final float halfWidth = barWidth * 0.5F * 0.5F;

            scratchRect.left = center - halfWidth;
            scratchRect.right = center + halfWidth;

            scratchRect.top = getHeight() - velocity * getHeight();
            scratchRect.bottom = getHeight();

            canvas.drawRect(scratchRect, barPaint);
        }

        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // Uses the same 17-column layout as the note grid, where column 0 holds no step.
                final int step = (int) ((16 + 1) * event.getX() / getWidth());
                if (step < 1 || step > 16) {
                    selectedStep = -1;
                    break;
                }
                getParent().requestDisallowInterceptTouchEvent(true);
                // The step is fixed at down. Later moves change only this step, even after the
                // finger leaves its column.
                selectedStep = step - 1;
                break;
            }
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                break;

            case MotionEvent.ACTION_CANCEL:
                selectedStep = -1;
                break;
            // Other actions use default handling and set no value.
            default:
                return super.onTouchEvent(event);
        }

        if (selectedStep != -1) {
            // The top edge gives 1 and the bottom gives 0. The value is clamped, so drags past the
            // edges stay in range. Example: height 200 and y 50 give 0.75.
            final float velocity = Math.max(0, Math.min(1, 1 - (event.getY() / getHeight())));
            AppController.getInstance().getEngine().setParameter(
                    paramIds.get(selectedStep),
                    velocity);

            invalidate();

            // Cleared only after the up event has written its final value.
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                selectedStep = -1;
            }
            return true;
        } else {
            selectedStep = -1;
            return super.onTouchEvent(event);
        }
    }
}
