package com.zenravan.heat.activities;

import android.view.Menu;

import com.zenravan.heat.full.R;

/**
 * Base of the synth pages: adds the pages' options menu.
 */
public abstract class PageActivity extends KeyboardActivity
{
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_page, menu);
		return super.onCreateOptionsMenu(menu);
	}
}
