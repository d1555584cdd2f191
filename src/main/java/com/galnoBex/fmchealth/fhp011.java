/*
 * Shows a centered list of labels from the string ids in Common.fhp011_titles. A tap rechecks the
 * network and opens the activity that Common.activities maps to the tapped label's id.
 */
package com.galnoBex.fmchealth;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class fhp011 extends MainActivity {

	private ListView listView;
	private int[] titles = Common.fhp011_titles;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 設定 layout file(xml)
		setContentView(R.layout.fhp011);
		
		// 設定 Action bar
		ActionBar mActionBar = getActionBar();
		mActionBar.setTitle(R.string.fhp011_title);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setDisplayShowHomeEnabled(false);
	}
	
	@Override
	protected void onStart() {
		super.onStart();

		listView = (ListView)findViewById(R.id.menu_list);
		// Labels keep the order of titles, so a list position indexes titles directly for both the
		// label and the activity key.
		String[] menu = new String[titles.length];
		
		for (int i=0; i<titles.length; i++)
			menu[i] = getString(titles[i]);
		
		ArrayAdapter listAdapter = new ArrayAdapter(this, R.layout.text_center_listview, menu);
		listView.setAdapter(listAdapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				// Rechecked on every tap and stored in the shared isConnect field.
				isConnect = check_network();	//確認網路連線狀態
				
				//請檢查網路設定，是否成功連線
				if(!isConnect){
					alert(fhp011.this, getResources().getString(R.string.unconnected), true);
				}
				else{
					Intent intent = new Intent();
					intent.setClass(fhp011.this, Common.activities.get(titles[position]));
					// Started for result with request code 0.
					startActivityForResult(intent, 0);
				}
			}
		});
	}
}
