/*
 * Drop-down list bound, through a ParamControl proxy, to one integer-stepped parameter named by
 * the param XML attribute. Selecting an entry writes its position to the parameter as a normalized
 * value. Parameter changes coming back through onValueChanged move the selection. The proxy is
 * activated on attach and deactivated on detach.
 */
package com.zenravan.heat.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.zenravan.heat.AppController;
import com.zenravan.heat.Param;
import com.zenravan.heat.ParamControl;
import com.zenravan.heat.full.R;

import java.util.ArrayList;
import java.util.List;

public class SynthSpinner extends Spinner implements
    AdapterView.OnItemSelectedListener, ParamControl.ValueListener {
    private final ParamControl paramProxy;

    // Required for views from xml
    public SynthSpinner(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.synth);
        // The proxy gets this view as both its view and its value listener.
        paramProxy = new ParamControl(a.getString(R.styleable.synth_param), this, this);
        a.recycle();

        final String[] items;
        // Layout previews use fixed sample labels instead of asking the engine.
        if (isInEditMode()) {
            items = new String[] {"LFO 1", "LFO 2", "LFO 3"};
        } else {
            final Param param = Param.get(paramProxy.getParamIndex());

            final List<String> names = new ArrayList<>();
            // Adds one label per integer from min to max inclusive, so a range of 0..2 gives three
            // entries formatted by the engine.
            for (int i = (int)param.getMin(); i <= (int)param.getMax(); i++) {
                names.add(AppController.getInstance().getEngine().formatParamValue(paramProxy.getParamIndex(), i));
            }
            items = names.toArray(new String[names.size()]);
        }

        final ArrayAdapter<String> adapter =
                new ArrayAdapter<String>(
                    getContext(),
                    android.R.layout.simple_dropdown_item_1line,
                    items);
        setAdapter(adapter);
        setOnItemSelectedListener(this);
        // Selects the entry that matches the parameter's current value right after the adapter is
        // set.
        onValueChanged();
    }

    @Override
    public void onValueChanged() {
        // The list position is taken as the rounded scaled value. Checking first avoids a
        // setSelection that would report the same item back through onItemSelected.
        final int scaledValue = Math.round(paramProxy.getScaledValue());
        if (getSelectedItemPosition() != scaledValue) {
            setSelection(scaledValue);
        }
    }

    public ParamControl getParamProxy() {
        return paramProxy;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Paired with deactivate in onDetachedFromWindow.
        paramProxy.activate();
    }

    @Override
    protected void onDetachedFromWindow() {
        paramProxy.deactivate();
        super.onDetachedFromWindow();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The position is normalized as if it were the parameter value, so position 2 is
        // normalized as the value 2.
        final float value = Param.get(paramProxy.getParamIndex()).normalize(position);
        paramProxy.setValue(value, true);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
