/*
 * Edits an activity's place in a single text field, prefilled from the C_AC_PLACE extra and left
 * empty when the extra is absent. The save menu item returns the trimmed text and closes the
 * screen.
 */
package com.galnoBex.fmchealth;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

/**
 * 活動地點：fhp034 / fhp039 以 startActivityForResult 開啟（C_AC_PLACE, from），
 * 儲存後以 result code 1 帶回 C_AC_PLACE。
 */
public class fhp035 extends MainActivity {
	private EditText place_text;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fhp035);

		ActionBar mActionBar = getActionBar();
		mActionBar.setTitle(R.string.fhp035_title);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setDisplayShowHomeEnabled(false);

		place_text = (EditText) findViewById(R.id.fhp035_place);
		String C_AC_PLACE = getIntent().getStringExtra("C_AC_PLACE");
		if (C_AC_PLACE != null) {
			place_text.setText(C_AC_PLACE.trim());
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.record_save, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.record_save:
			Bundle bundle = new Bundle();
			// No validation is done, so an empty field is returned as an empty string.
			bundle.putString("C_AC_PLACE", place_text.getText().toString().trim());
			Intent intent = new Intent();
			intent.putExtras(bundle);
			// Result code 1 is a custom value, not RESULT_OK, so callers have to test for 1.
			// Leaving with back returns RESULT_CANCELED and no data.
			setResult(1, intent);
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
