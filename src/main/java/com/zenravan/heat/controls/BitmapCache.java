/*
 * Keeps scaled copies of bitmaps. A static map from each source bitmap to a sparse array, keyed by
 * packed target size, lets getScaled build each size once and return the same object on later
 * calls.
 */
package com.zenravan.heat.controls;

import android.graphics.Bitmap;
import android.util.Log;
import android.util.SparseArray;

import java.util.HashMap;

class BitmapCache
{
	private static final HashMap<Bitmap, SparseArray<Bitmap>> cache =
			new HashMap<Bitmap, SparseArray<Bitmap>>();
	
	private static int makeKey(int w, int h)
	{
		// Height goes in the upper 16 bits and width in the lower, so 100x50 gives (50 << 16) |
		// 100 = 3276900.
		return (h << 16) | w;
	}
	
	static Bitmap getScaled(Bitmap original, int width, int height)
	{
		// get the subcache
		SparseArray<Bitmap> subCache;
		if (cache.containsKey(original))
			subCache = cache.get(original);
		else {
			subCache = new SparseArray<Bitmap>();
			cache.put(original, subCache);
		}
			
		final int key = makeKey(width, height);

		Bitmap scaled = subCache.get(key, null);
		
		if (scaled != null)
		{
			Log.d("Cache", "Cache hit");
		}
		else
		{
			scaled = Bitmap.createScaledBitmap(original, width, height, true /* filter */);
			subCache.put(key, scaled);
			Log.d("Cache", "Cache MISS MISS MISS");
		}

		return scaled;
	}
	
	static void release(Bitmap b)
	{
	}
}
