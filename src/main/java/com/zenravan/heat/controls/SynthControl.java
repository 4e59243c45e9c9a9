/*
 * Base view for a control bound to one synth parameter. The constructor reads the parameter name
 * from the synth styleable attributes into a ParamControl, which is activated when the view
 * attaches to a window and deactivated before it detaches.
 */
package com.zenravan.heat.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.zenravan.heat.ParamControl;
import com.zenravan.heat.full.R;

/**
 * Synth custom view.
 * Base class for all synth controls.
 */
public class SynthControl extends SynthView
{
	private final ParamControl paramProxy;

	/**
	 * Get param control.
	 */
	ParamControl getParamProxy()
	{
		return paramProxy;
	}

	SynthControl(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.synth);
		paramProxy = new ParamControl(a.getString(R.styleable.synth_param), this, null);
		a.recycle();
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		paramProxy.activate();
	}

	@Override
	protected void onDetachedFromWindow()
	{
		// Deactivation runs before the superclass detach, the reverse of the attach order.
		paramProxy.deactivate();
		super.onDetachedFromWindow();
	}
}
