/*
 * Base view for synth controls. getSynthEngine looks up the engine through the AppController
 * singleton on every call instead of storing it.
 */
package com.zenravan.heat.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.zenravan.heat.AppController;
import com.zenravan.heatengine.IheatEngine;

public class SynthView extends View
{
	SynthView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * Get synth engine reference.
	 */
	public IheatEngine getSynthEngine()
	{
		return AppController.getInstance().getEngine();
	}
}
