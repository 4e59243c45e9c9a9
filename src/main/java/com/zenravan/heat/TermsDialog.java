/*
 * Shows the terms for storing presets online; pressing OK stores TermsAgreed as 1 and closes,
 * which lets SavePresetDialog submit presets online.
 */
package com.zenravan.heat;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.zenravan.heat.full.R;

/**
 * This simple modal dialog shows the terms for storing presets online.
 */
class TermsDialog extends BaseDialog {
    TermsDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_storeonline_terms);

        Button btOK = (Button)findViewById(R.id.btOK);
        btOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only this button records agreement; closing the dialog any other way leaves
                // TermsAgreed unchanged.
                AppController.getInstance().getSettings().set(Settings.SettingKey.TermsAgreed, 1);
                dismiss();
            }
        });

        prepareTerms();
        setTitle(R.string.app_name);
    }

    private void prepareTerms() {
    }

}
