// Stand-in for the Samsung Professional Audio SDK's FloatingController widget: lists the active apps of a SapaAppService.
package com.samsung.android.sdk.professionalaudio.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.samsung.android.sdk.professionalaudio.app.SapaAppInfo;
import com.samsung.android.sdk.professionalaudio.app.SapaAppService;

public class FloatingController extends LinearLayout {
    public FloatingController(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows one line (the instance id) per active app of the service; null empties the list. */
    public void setSapaAppService(SapaAppService service) {
        removeAllViews();
        if (service == null)
            return;
        for (SapaAppInfo info : service.getAllActiveApp()) {
            TextView line = new TextView(getContext());
            line.setText(info.getApp().getInstanceId());
            addView(line);
        }
    }
}
