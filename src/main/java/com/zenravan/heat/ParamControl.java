/*
 * Binds one view to a named parameter. The name is resolved to an index in the Param registry, the
 * range and current normalized value are copied, and user changes are pushed to the engine through
 * setValue. Active controls are filed in a static map keyed by parameter index, so
 * notifyParamChanged can update every control of that parameter without sending the value back to
 * the engine. refreshAll re-resolves all active controls after the registry changes. Formatted
 * text is cached and cleared whenever the value or the parameter is reloaded.
 */
package com.zenravan.heat;

import android.util.SparseArray;
import android.view.View;

import com.zenravan.heatengine.IheatEngine;

import java.util.ArrayList;

public class ParamControl {
    private final View view;
    private final String paramName;
    private int paramIndex;
    /**
     * A step of 0 means no quantizing; loadFromParam replaces these only when the name resolves,
     * otherwise they keep their earlier values.
     */
    private float value, min = 0, max = 1, step = 0;
    private final ValueListener listener;
    private String displayName = "N/A";
    private String cachedText = "";
    private Boolean registered = false;

    /**
     * Holds only controls between activate and deactivate; a name missing from the registry is
     * filed under -1.
     */
    private static final SparseArray<ArrayList<ParamControl>> listenersByParam = new SparseArray<>();

    public ParamControl(String paramName, View view, ValueListener listener) {
        this.view = view;
        this.paramName = paramName;
        this.listener = listener;

        loadFromParam();
    }

    private float scale(float v) {
        return min + (max - min) * v;
    }

    public static void notifyParamChanged(int paramIndex, float value) {
        ArrayList<ParamControl> list = listenersByParam.get(paramIndex);
        if(list != null) {
            for(int i = 0; i < list.size(); i++) {
                // notify is false, so only the control and its listener see the change and the
                // engine is not called again.
                list.get(i).setValue(value, false);
            }
        }
    }

    private float quantize(float v) {
        if (step != 0) {
            // Example: min 0, max 12, step 1 gives 12 levels; v 0.49 becomes round(5.88) = 6, then
            // 6 / 12 = 0.5, which scales to 6.
            int range = Math.round((max - min) / step);
            v = Math.round(v * range) / (float) range;
        }
        return v;
    }

    public static void refreshAll() {
        // Controls are gathered before the clear, which drops the lists; loadFromParam may change
        // paramIndex, so each control is filed again under its new key.
        ArrayList<ParamControl> all = new ArrayList<>();
        for(int i = 0; i < listenersByParam.size(); i++) {
            ArrayList<ParamControl> list = listenersByParam.valueAt(i);
            if(list != null) {
                for (int j = 0; j < list.size(); j++) {
                    list.get(j).loadFromParam();
                    all.add(list.get(j));
                }
            }
        }
        // file the controls again under their parameters' new indices
        listenersByParam.clear();
        for (ParamControl control : all) {
            control.addToGroup();
        }
    }

    public interface ValueListener {
        public void onValueChanged();
    };

    private static IheatEngine getEngine() {
        return AppController.getInstance().getEngine();
    }

    private Boolean isParamValid() {
        return Param.isValidIndex(paramIndex);
    }

    private void loadFromParam() {
        paramIndex = Param.indexOf(paramName);
        if(isParamValid()) {
            Param param = Param.get(paramIndex);
            min = param.getMin();
            max = param.getMax();
            // The parameter's default value is used as the quantizing step.
            step = param.getDefaultValue();
            displayName = param.getName();
            value = param.getNormalized();
        } else {
            // Unknown names sit at mid-range; min, max and step keep whatever they held before.
            value = 0.5f;
        }

        if(view.isInEditMode()) {
            displayName = paramName;
        }

        cachedText = "";

        // Only registered views are redrawn, so a control can be reloaded before activate without
        // touching its view.
        if(registered) {
            view.invalidate();
        }
    }

    private void addToGroup() {
        ArrayList<ParamControl> list = listenersByParam.get(paramIndex);
        if(list != null) {
            list.add(this);
        } else {
            list = new ArrayList<>();
            list.add(this);
            listenersByParam.put(paramIndex, list);
        }
    }

    private void removeFromGroup() {
        ArrayList<ParamControl> list = listenersByParam.get(paramIndex);
        if(list != null) {
            list.remove(this);
            if(list.isEmpty()) {
                listenersByParam.remove(paramIndex);
            }
        }
    }

    public Boolean setValue(float newValue, Boolean notify) {
        if(!isParamValid()) {
            return false;
        }
        // The value is clamped to 0..1 and then quantized; true is returned only when the stored
        // value changes, so an equal value calls neither the engine nor the listener.
        newValue = Math.min( 1.0f, Math.max( 0.0f, newValue ) );
        newValue = quantize(newValue);
        if(newValue != value)
        {
            value  = newValue;
            if (notify && Param.isValidIndex(paramIndex) && getEngine() != null) {
                getEngine().setParameter(paramIndex, value);
            }
            if(registered) {
                view.invalidate();
            }
            cachedText = "";
            if (listener != null) {
                listener.onValueChanged();
            }
            return true;
        }
        return false;
    };

    public void activate() {
        if(!registered) {
            registered = true;
            addToGroup();
        }
    }

    public void deactivate() {
        if(registered) {
            registered = false;
            removeFromGroup();
        }
    }

    public int getParamIndex() {
        return paramIndex;
    }
    public float getValue() {
        return value;
    }
    public float getScaledValue() {
        // Maps the normalized value into min..max, e.g. min -24, max 24, value 0.25 gives -12.
        return scale(value);
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getFormattedValue() {
        if(cachedText.isEmpty()) {
            if(this.view.isInEditMode()) {
                cachedText = "-6.2dB";
            } else if (getEngine() == null) {
                // The "?" stays cached until the next setValue or reload, even if an engine
                // becomes available meanwhile.
                cachedText = "?";
            } else {
                cachedText = getEngine().formatParamValue(paramIndex, getScaledValue());
            }
        }
        return cachedText;
    }
}
