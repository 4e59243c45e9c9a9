/*
 * Physical screen diagonal in inches: pixel width over xdpi and height over ydpi give inches per
 * side, combined by Pythagoras.
 */
package com.zenravan.base;

import android.content.Context;
import android.util.DisplayMetrics;

public class ScreenSize {
    public static float getDiagonalInches(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float width = metrics.widthPixels / metrics.xdpi;
        float height = metrics.heightPixels / metrics.ydpi;
        return (float) Math.sqrt(width * width + height * height);
    }
}
