/*
 * Shows the pagearp layout and, each time the page resumes, makes its two grid views redraw.
 */
package com.zenravan.heat.activities;

import android.os.Bundle;

import com.zenravan.heat.full.R;

public class PageArp extends PageActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.pagearp);
  }

  @Override
  protected void onResume() {
    super.onResume();
    findViewById(R.id.arpNoteGrid1).invalidate();
    findViewById(R.id.arpVolumeGrid1).invalidate();
  }
}
