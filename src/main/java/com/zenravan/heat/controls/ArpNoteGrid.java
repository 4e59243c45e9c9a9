/*
 * Draws and edits a 16-step by 13-row note grid in which each step's column shows the value of one
 * engine parameter. The constructor resolves one parameter id per step. onDraw reads each value
 * through getNoteValue and fills the matching cell. A tap sets or clears the cell under the finger
 * by sending a normalized value to the engine. onClick has no coordinates of its own, so
 * onTouchEvent must store the touch point before View's click handling runs, and the tap acts on
 * the last stored position.
 */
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

public class ArpNoteGrid extends View implements View.OnClickListener {
    /**
     * Static, so every instance shares it and each drawing pass overwrites it.
     */
    private static final RectF scratchRect = new RectF();
    private Paint linePaint = null;
    private Paint notePaint = null;
    private Paint blackKeyPaint = null;
    private float touchX, touchY;
    /**
     * Holds one entry per step, index 0 to 15; -1 marks a step whose parameter name was not found.
     */
    private final ArrayList<Integer> paramIds = new ArrayList<>();

    // Required for views from xml
    public ArpNoteGrid(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        linePaint = new Paint();
        linePaint.setColor(getResources().getColor(R.color.arpBlue));

        notePaint = new Paint();
        notePaint.setColor(getResources().getColor(R.color.arpOrange));
        notePaint.setStrokeWidth(5);

        blackKeyPaint = new Paint();
        blackKeyPaint.setColor(getResources().getColor(R.color.arpBlueAlpha));

        for (int i = 0; i < 16; i++) {
            final int paramId = Param.indexOf("Param_ArpNote" + i);
            // A missing parameter is only logged, and -1 is still added so the list stays indexed
            // by step.
            if (paramId == -1) {
                Log.d("ArpNoteGrid", "Unable to find arp note param for step "+i);
            }
            paramIds.add(paramId);
        }

        setOnClickListener(this);
    }

    private int getNoteValue(final int step) {
        // A step without a parameter reads as 0, which onDraw shows as a filled bottom row.
        return paramIds.get(step) != -1 ? Math.round(Param.get(paramIds.get(step)).getValue()) : 0;
    }

    private void toggleNote(final float x, final float y) {
        // The width is split into 17 columns and column 0 is the leading unused one. With width
        // 170, an x of 25 gives step 2 and stepIndex 1. An x equal to the width would give 17,
        // which is rejected.
        final int step = (int)((16 + 1) * x / getWidth());
        if (step < 1 || step > 16) {
            return;
        }
        // Stops a scrolling parent from taking the gesture once a valid step is hit.
        getParent().requestDisallowInterceptTouchEvent(true);
        final int stepIndex = step - 1;
        // Rows run from 12 at the top to 0 at the bottom. With height 130, y 5 gives 13 - 0 - 1 =
        // 12 and y 125 gives 13 - 12 - 1 = 0.
        final int value = 13 - (int)(13 * y / getHeight()) - 1;
        final Param param = Param.get(paramIds.get(stepIndex));
        // Tapping the row the step already holds clears it by writing -1, which onDraw skips; any
        // other row sets the step to that row.
        if (Math.round(param.getValue()) == value) {
            AppController.getInstance().getEngine().setParameter(paramIds.get(stepIndex), param.normalize(-1));
        } else {
            AppController.getInstance().getEngine().setParameter(paramIds.get(stepIndex), param.normalize(value));
        }

        invalidate();
    }

    @Override
    public void onClick(final View v) {
        // touchX and touchY hold the position that onTouchEvent stored before the click fired.
        toggleNote(touchX, touchY);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        final int VerticalNoteCount = 13;
        final float noteHeight = getHeight() / (float) VerticalNoteCount;
        final int horizontalNoteCount = 16;
        {
            // Draw black keys as colored background behind grid
            float noteY = 0;
            // i is the row's note value, counted down from 12 so the top row is drawn first. i %
            // 12 picks the black-key offsets 1, 3, 6, 8 and 10 within an octave.
            for (int i = VerticalNoteCount - 1; i >= 0; i--) {
                switch (i % 12) {
                    case 1:
                    case 3:
                    case 6:
                    case 8:
                    case 10:
                        // Black key
                        scratchRect.left = 0;
                        scratchRect.top = noteY;
                        scratchRect.right = getWidth();
                        scratchRect.bottom = noteY + noteHeight;
                        canvas.drawRect(scratchRect, blackKeyPaint);
                        break;
                }
                noteY += noteHeight;
            }
        }

        {
            // Draw vertical lines
            float x = 0;
            float stepWidth = getWidth() / (float) (horizontalNoteCount + 1);
            // Draws 18 lines at the edges of the 17 columns. (i - 1) & 3 is 0 for i = 1, 5, 9, 13
            // and 17, so the line before step 1 and every fourth step boundary after it are drawn
            // three pixels wide.
            for (int i = 0; i <= horizontalNoteCount + 1; i++) {
                canvas.drawLine(x, 0, x, getHeight(), linePaint);
                if (((i - 1) & 0x3) == 0) {
                    // Draw lines every 4 columns again, one pixel to the left and right
                    canvas.drawLine(x - 1, 0, x - 1, getHeight(), linePaint);
                    canvas.drawLine(x + 1, 0, x + 1, getHeight(), linePaint);
                }
                x += stepWidth;
            }
        }

        {
            // Draw horizontal lines
            float y = 0;
            for (int i = 0; i <= VerticalNoteCount; i++) {
                // Lines are inset one pixel from each side. Fourteen lines bound the 13 rows, and
                // the top and bottom lines get the extra width.
                canvas.drawLine(1, y, getWidth() - 1, y, linePaint);
                if (i == 0 || i == VerticalNoteCount) {
                    // Draw fat lines at first and last note
                    canvas.drawLine(1, y - 1, getWidth() - 1, y - 1, linePaint);
                    canvas.drawLine(1, y + 1, getWidth() - 1, y + 1, linePaint);
                }
                y += noteHeight;
            }
        }

        // Draw filled notes
        for  (int i = 0; i < 16; i++) {
            final int noteValue = getNoteValue(i);
            // Values outside 0..12, including the -1 of a cleared step, draw nothing.
            if (noteValue >= 0 && noteValue < VerticalNoteCount) {
                // The column is offset by one to skip the leading column; the int arithmetic
                // truncates before assignment.
                scratchRect.left = (1 + i) * getWidth() / (horizontalNoteCount + 1);
                scratchRect.right = (1 + i + 1) * getWidth() / (horizontalNoteCount + 1);

                // Converts the value to a row counted from the top, matching toggleNote: value 12
                // is row 0.
                final float noteIndex = VerticalNoteCount - noteValue - 1;
                scratchRect.top = noteIndex * getHeight() / VerticalNoteCount;
                scratchRect.bottom = (noteIndex + 1) * getHeight() / VerticalNoteCount;

                // The 2 pixel inset keeps the fill inside the grid lines.
                scratchRect.left += 2;
                scratchRect.top += 2;
                scratchRect.right -= 2;
                scratchRect.bottom -= 2;

                canvas.drawRect(scratchRect, notePaint);
            }
        }

        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // Stored before super.onTouchEvent, so a click that it triggers on ACTION_UP sees
                // this position.
                touchX = event.getX();
                touchY = event.getY();
                break;
        }
        return super.onTouchEvent(event);
    }
}
