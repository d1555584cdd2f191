/*
 * Submenu screen that lists the labels in Common.fhp028_titles using the shared fhp011 list
 * layout. When a title is tapped with the network available, it opens the activity that
 * Common.activities maps to that title's resource id.
 */
package com.galnoBex.fmchealth;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class fhp028 extends MainActivity {

	private ListView listView;
	/**
	 * These string resource ids serve both as list labels and as keys into Common.activities, so
	 * their order fixes what each position opens.
	 */
	private int[] titles = Common.fhp028_titles;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fhp011);
		ActionBar mActionBar = getActionBar();
		mActionBar.setTitle(R.string.fhp028_title);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setDisplayShowHomeEnabled(false);
	}

	@Override
	protected void onStart() {
		super.onStart();
		listView=(ListView)findViewById(R.id.menu_list);

		String[] menu = new String[titles.length];
		for (int i = 0; i < titles.length; i++)
			menu[i] = getString(titles[i]);

		ArrayAdapter listAdapter = new ArrayAdapter(fhp028.this, R.layout.text_center_listview, menu);
		listView.setAdapter(listAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				// The network is re-checked on every tap and the result stored in the shared
				// isConnect field, before any navigation.
				isConnect = check_network();
				if (!isConnect) {
					alert(fhp028.this, getResources().getString(R.string.unconnected), false);
				} else {
					Intent intent = new Intent();
					// The position indexes titles, which is the same array the labels were built
					// from.
					intent.setClass(fhp028.this, Common.activities.get(titles[position]));
					startActivityForResult(intent, 0);

				}
			}
		});
	}
}
