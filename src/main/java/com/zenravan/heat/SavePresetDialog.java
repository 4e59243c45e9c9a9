/*
 * Lets the user save a new preset, locally or online, or rename an existing one, depending on the
 * mode given at construction. onClick checks the name, then sends the data through PresetManager
 * with a shared callback. That callback closes the progress display and shuts the dialog only when
 * showSaveResult reports success. The last submitted name and description are kept in static
 * fields, so a reopened dialog with no preset shows text that failed to save, and a success clears
 * them. Clicks do nothing while the app is demo-locked or unlicensed.
 */
package com.zenravan.heat;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.zenravan.heat.activities.PresetBrowser;
import com.zenravan.heat.full.R;
import com.zenravan.webapi.WebInterface;

/**
 * This modal dialog implements the presets save on backend dialog.
 * It offers the possibility to enter all necessary preset data.
 */
public class SavePresetDialog extends BaseDialog implements View.OnClickListener {
    private final Context context;
    private final SaveMode mode;
    /**
     * Set through setPreset before showing; onStop clears it, so it must be set again for each
     * showing. When it is null in Rename mode, submitting does nothing.
     */
    private PresetInfo preset = null;

    private TextView nameField = null;
    private TextView descriptionField = null;

    /**
     * Static, so shared by every instance and kept after a dialog is closed.
     */
    private static String savedName = "";
    private static String savedDescription = "";

    public SavePresetDialog(Context context, SaveMode mode) {
        super(context);
        this.context = context;
        this.mode = mode;
    }

    public void setPreset(PresetInfo preset) {
        this.preset = preset;
    }

    @Override
    public void onClick(View view) {
        if(AppController.getInstance().isDemoLocked() || !AppController.getInstance().isLicensed()) return;

        // The name is trimmed and the description is not, so a name of only spaces counts as
        // empty.
        String name = nameField.getText().toString().trim();
        String description = descriptionField.getText().toString();

        if(name.isEmpty()) {
            Toast.makeText(getContext().getApplicationContext(), getContext().getText(R.string.pleaseEnterPresetName), Toast.LENGTH_LONG).show();
        }
        else if(view.getId() == R.id.btSubmit) {
            // Stored before the request, so the text survives a failed save and reappears the next
            // time the dialog opens.
            savedName = name;
            savedDescription = description;

            switch(mode) {
                case SaveNew:
                    RadioButton btStorageTypeLocal = (RadioButton)this.findViewById(R.id.btStorageTypeLocal);
                    // The local option overwrites by name. Otherwise an online save needs
                    // TermsAgreed to be nonzero; while it is 0 only TermsDialog opens, nothing is
                    // saved, and the user must press submit again after agreeing.
                    if(btStorageTypeLocal.isChecked()) {
                        showProgressById(R.string.savingPreset);
                        PresetManager.overwritePreset(name, description, saveCallback);
                    }
                    else {
                        // If Terms not agreed...
                        if(AppController.getInstance().getSettings().get(Settings.SettingKey.TermsAgreed) == 0) {
                            new TermsDialog(getContext()).show();
                        }
                        else { // Terms already agreed
                            showProgressById(R.string.savingPreset);
                            PresetManager.submitPreset(name, description, saveCallback);
                        }
                    }
                    break;
                case Rename:
                    // hasFile chooses between updating the local preset and renaming it remotely
                    // by presetId. No progress display is shown in this branch, and the group
                    // reload runs right after the request is issued, not in the callback.
                    if(preset != null ) {
                        if(preset.hasFile) {
                            PresetManager.updatePresetInfo(preset, name, description, saveCallback);
                        }
                        else {
                            PresetManager.renamePresetRemote(preset.presetId, name, description, saveCallback);
                        }

                        if(context instanceof PresetBrowser) {
                            ((PresetBrowser)context).reloadCurrentGroup();
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Shared by all save paths: the dialog stays open with its text whenever showSaveResult does
     * not report success.
     */
    private final WebInterface.Callback saveCallback = new WebInterface.Callback() {
        @Override
        public void onResult(WebInterface.RequestParams reqParams) {
            dismissProgress();
            if(PresetManager.showSaveResult(reqParams.response)) {
                savedName = "";
                savedDescription = "";
                dismiss();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_savepresetonweb);

        findViewById(R.id.btSubmit).setOnClickListener(this);

        nameField = (TextView)findViewById(R.id.lbPresetName);
        descriptionField = (TextView)findViewById(R.id.lbPresetDesc);

        switch(mode) {
            case SaveNew:
                setTitle(getContext().getText(R.string.savepreset));
                break;
            case Rename:
                setTitle(getContext().getText(R.string.editpresetname));
                RadioButton btStorageTypeLocal = (RadioButton)this.findViewById(R.id.btStorageTypeLocal);
                RadioButton btStorageTypeOnline = (RadioButton)this.findViewById(R.id.btStorageTypeOnline);

                // INVISIBLE hides the storage choice but keeps its space in the layout; the
                // storage choice is read only in SaveNew mode.
                btStorageTypeLocal.setVisibility(View.INVISIBLE);
                btStorageTypeOnline.setVisibility(View.INVISIBLE);
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // A set preset takes priority; otherwise the text left from the last unsaved attempt is
        // restored.
        if(preset != null) {
            nameField.setText(preset.name);
            descriptionField.setText(preset.description);
        }
        else {
            nameField.setText(savedName);
            descriptionField.setText(savedDescription);
        }

        // Shown on each start while demo-locked; onClick ignores input in that state anyway.
        if(AppController.getInstance().isDemoLocked()) {
            AppController.getInstance().showRestrictedDialog();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cleared so that a later showing without setPreset falls back to the saved text.
        preset = null;
    }

    public enum SaveMode {
        SaveNew,
        Rename
    }

}
