package com.zenravan.heat.controls;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import com.zenravan.heat.Param;
import com.zenravan.heat.ParamControl;

import org.robolectric.shadows.ShadowCanvas;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Test helper: finds a page's control by its parameter key and reads the value it shows. */
public final class Controls {
    public static View find(Activity page, String key) {
        // Param.indexOf gives the key's current index, so the search still works after
        // Param.setParams reorders the parameters.
        View v = find(page.getWindow().getDecorView(), Param.indexOf(key));
        assertNotNull(key, v);
        return v;
    }

    private static View find(View v, int index) {
        // Depth-first search: if two controls share a parameter, the first one in view order wins.
        if ((v instanceof SynthControl || v instanceof SynthSpinner) && proxy(v).getParamIndex() == index)
            return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), index);
            if (found != null)
                return found;
        }
        return null;
    }

    public static ParamControl proxy(View v) {
        // Any view that is not a SynthSpinner is cast to SynthControl; other view types throw
        // ClassCastException.
        return v instanceof SynthSpinner ? ((SynthSpinner) v).getParamProxy() : ((SynthControl) v).getParamProxy();
    }

    /** A selector's selected entry, else the first text the control draws (knobs and switches draw their value first). */
    public static String shown(View v) {
        if (v instanceof SynthSpinner)
            return String.valueOf(((SynthSpinner) v).getSelectedItem());
        // The view must be laid out. A width or height of 0 makes createBitmap throw.
        Canvas canvas = new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888));
        v.draw(canvas);
        ShadowCanvas drawn = shadowOf(canvas);
        // Null when the control draws no text, as with a slider.
        return drawn.getTextHistoryCount() > 0 ? drawn.getDrawnTextEvent(0).text : null;
    }
}
