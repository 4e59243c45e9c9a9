/*
 * Modal about box: when created it loads its layout, shows the app name and the installed version
 * name from the package manager, and its OK button dismisses it.
 */
package com.zenravan.heat;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zenravan.heat.full.R;

/**
 * This modal dialog shows the app name and version.
 */
public class AboutDialog extends BaseDialog {
    public AboutDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the findViewById calls below, which search this layout.
        setContentView(R.layout.dialog_about);
        setTitle(R.string.about);

        // Stays empty if the package lookup fails, leaving the version label blank.
        String version = "";
        try {
            version = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        ((TextView)findViewById(R.id.lbAboutName)).setText(R.string.app_name);
        ((TextView)findViewById(R.id.lbAboutVersion)).setText(version);

        findViewById(R.id.btOK).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }
}
