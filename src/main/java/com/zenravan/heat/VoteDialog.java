/*
 * Lets the user rate one preset with a rating bar. A rating change made by the user submits the
 * vote at once, rounded to a whole number. An empty server response closes the dialog and reloads
 * the browser's current group.
 */
package com.zenravan.heat;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RatingBar;

import com.zenravan.heat.activities.PresetBrowser;
import com.zenravan.heat.full.R;
import com.zenravan.webapi.WebInterface;

/**
 * This modal dialog implements the voting dialog.
 * (RatingBar and submit)
 */
public class VoteDialog extends BaseDialog {
    private final PresetBrowser browser;
    /**
     * Must be non-null; its presetId is read when a vote is submitted.
     */
    private final PresetInfo preset;

    private RatingBar ratingBar;

    /*
     * @param browser An instance to the preset browser (refreshed after the vote)
     * @param preset A pointer to a PresetInfo instance to vote for
     */
    public VoteDialog(PresetBrowser browser, PresetInfo preset) {
        super(browser);
        this.browser = browser;
        this.preset = preset;
    }

    private void submitVote(int rating) {
        WebInterface.getInstance().presetVote(preset.presetId, rating,
                new WebInterface.Callback() {
                    @Override
                    public void onResult(WebInterface.RequestParams reqParams) {
                        // Any non-empty response is treated as not accepted: the dialog stays open
                        // and nothing reloads.
                        if (reqParams.response.isEmpty()) {
                            dismiss();
                            browser.reloadCurrentGroup();
                        }
                    }
                }
        );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_vote);

        ratingBar = (RatingBar)findViewById(R.id.ratingBar);
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float v, boolean b) {
                // b is true only for changes made by the user, so setting the rating in code sends
                // no vote.
                if(b) {
                    Log.d("DialogVote", "OnRatingBarClicked " + v);
                    // Rounds the bar's rating to the nearest whole number, e.g. 3.5 becomes 4 and
                    // 2.4 becomes 2.
                    submitVote(Math.round(VoteDialog.this.ratingBar.getRating()));
                }
            }
        });

        findViewById(R.id.btCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        setTitle(R.string.voting_dialog_headline);
    }
}
