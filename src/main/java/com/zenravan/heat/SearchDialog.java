/*
 * Asks for a search text and, unless it is blank after trimming, loads the preset browser's search
 * group with it and closes.
 */
package com.zenravan.heat;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zenravan.heat.activities.PresetBrowser;
import com.zenravan.heat.full.R;

/**
 * This modal dialog implements the search dialog for Preset search on the webserver.
 */
public class SearchDialog extends BaseDialog implements View.OnClickListener {
    private final PresetBrowser browser;
    private TextView searchField;

    /*
     * @param browser An instance to the preset browser (For active group switching)
     */
    public SearchDialog(PresetBrowser browser) {
        super(browser);
        this.browser = browser;
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.btOK) {
            // Trimmed first, so input made only of spaces shows the prompt instead of starting a
            // search.
            String searchQuery = searchField.getText().toString().trim();

            if (searchQuery.isEmpty()) {
                Toast.makeText(getContext(), R.string.pleaseEnterASearchQuery, Toast.LENGTH_SHORT).show();
            }
            else {
                // The dialog closes right after the group load is requested, whatever its result.
                browser.loadGroupWithQuery(PresetGroup.GroupType.eGroupType_Search, searchQuery, false);
                dismiss();
            }
        }
        else if(view.getId() == R.id.btCancel) {
            // Cancel closes without changing the browser.
            dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_search);

        setTitle(R.string.SearchPresets);
        findViewById(R.id.btOK).setOnClickListener(this);
        findViewById(R.id.btCancel).setOnClickListener(this);

        searchField = (TextView)findViewById(R.id.searchContent);
    }
}
