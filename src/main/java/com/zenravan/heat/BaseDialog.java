package com.zenravan.heat;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;

/**
 * Base of the app's modal dialogs: a dialog that can show a progress message while a request runs.
 */
public class BaseDialog extends Dialog {
    private ProgressDialog progressDialog = null;

    BaseDialog(Context context) {
        super(context);
    }

    void showProgressById(int id) {
        dismissProgress();
        progressDialog = ProgressDialog.show(getContext(), "", getContext().getText(id));
    }

    void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
