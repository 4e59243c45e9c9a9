/*
 * Login form: OK trims the user name and refuses an empty one, otherwise shows a progress dialog
 * while AppController logs in through WebInterface. An empty server response counts as success, so
 * user and password are stored in Settings for later automatic login and the dialog closes; any
 * other response is shown as a toast and the form stays open.
 */
package com.zenravan.heat;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zenravan.heat.full.R;
import com.zenravan.webapi.WebInterface;

/**
 * This modal dialog logs the user in to the preset server.
 */
public class LoginDialog extends BaseDialog implements View.OnClickListener {
    private TextView userField;
    private TextView passwordField;

    public LoginDialog(Context context) {
        super(context);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btOK) {
            final String user = userField.getText().toString().trim();
            // The password is not trimmed, so leading or trailing spaces stay part of it.
            final String password = passwordField.getText().toString();

            if (user.isEmpty()) {
                Toast.makeText(getContext(), R.string.pleaseEnterUsername, Toast.LENGTH_SHORT).show();
            }
            else {
                showProgressById(R.string.loggingIn);
                AppController.getInstance().login(user, password, new WebInterface.Callback() {
                    @Override
                    public void onResult(WebInterface.RequestParams reqParams) {
                        dismissProgress();
                        // WebInterface returns an empty body on success and a message otherwise,
                        // including its "ERROR: ..." texts for network failures.
                        if (reqParams.response.isEmpty()) {
                            Settings.setStringOption(Settings.SettingKey.LoginUser, user);
                            Settings.setStringOption(Settings.SettingKey.LoginPass, password);
                            dismiss();
                        }
                        else {
                            Toast.makeText(getContext(), reqParams.response, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        }
        else if (view.getId() == R.id.btCancel) {
            dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_login);
        setTitle(R.string.login);

        userField = (TextView)findViewById(R.id.edLoginUser);
        passwordField = (TextView)findViewById(R.id.edLoginPassword);
        // Prefills the last stored user name; the password field always starts empty.
        userField.setText(Settings.getStringOption(Settings.SettingKey.LoginUser, ""));

        findViewById(R.id.btOK).setOnClickListener(this);
        findViewById(R.id.btCancel).setOnClickListener(this);
    }
}
