/*
 * Builds this page by inflating the pageosc layout after the base PageActivity setup.
 */
package com.zenravan.heat.activities;

import android.os.Bundle;

import com.zenravan.heat.full.R;

public class PageOSC extends PageActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.pageosc);
  }
}
