/*
 * Builds this page by inflating the pageenv layout after the base PageActivity setup.
 */
package com.zenravan.heat.activities;

import android.os.Bundle;

import com.zenravan.heat.full.R;

public class PageEnv extends PageActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.pageenv);
  }
}
