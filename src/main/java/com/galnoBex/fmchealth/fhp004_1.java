/*
 * Lists every row of the local SPORT_KIND table as a tappable row with an icon and name. The kind
 * code received in the starting intent decides which row shows the check mark. Tapping a row adds
 * that kind's code, name, base calorie factor and drawable id to the same bundle, returns it with
 * RESULT_OK and finishes.
 */
package com.galnoBex.fmchealth;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

public class fhp004_1  extends MainActivity{

	private TableLayout tableLayout;
	private int sports_logo  ;
    private String sports_kind_no, sports_kind_nm,sports_base_calor,sports_kind;
    Intent intent ;
    /**
     * The caller's extras; the result is built by adding to this bundle, so the form values it
     * carried go back unchanged.
     */
    Bundle bunde ;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fhp004_1);
		ActionBar mActionBar=getActionBar();
		mActionBar.setTitle(R.string.fhp004_1_title);
		// 左上角圖示 <-- 的顯示
	    mActionBar.setDisplayHomeAsUpEnabled(true);
	    mActionBar.setDisplayShowHomeEnabled(false);
	    intent = getIntent();
	    bunde=intent.getExtras();
	    sports_kind = bunde.getString("sports_kind");
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The list is rebuilt on each start; removeAllViews in SportsList keeps rows from being
		// added twice.
		SportsList();
	}
	
    private void SportsList(){
	    
		tableLayout = (TableLayout) findViewById(R.id.sports_list);
		tableLayout.removeAllViews();

		db_reader = SQLite_db.getReadableDatabase();
		
		String sql = "SELECT SPORT_KIND,SPORT_KIND_NM,SPORT_PIC,BASE_CALOR FROM SPORT_KIND " ;
		
		Cursor cur = db_reader.rawQuery(sql, null);
		
		cur.moveToFirst();
		
		while (cur.isAfterLast() == false) {
			
			sports_kind_no = cur.getString(0) ;
			sports_kind_nm = cur.getString(1) ;
			sports_base_calor = cur.getString(3) ;

			View v = LayoutInflater.from(this).inflate(
					R.layout.sports_kind_row, null);
			// 取回表格中的每行欄位
			TableRow row = (TableRow) v.findViewById(R.id.sports_kind_row);
			// 把每個欄位中的數據展開
			sports_logo = getResources().getIdentifier(getPackageName()+":drawable/" + sports_kind_no , null, null);
			if(sports_logo==0)sports_logo= R.drawable.s00 ; 
			((ImageView) v.findViewById(R.id.sports_img))
					.setImageDrawable(getResources().getDrawable(sports_logo));
			TextView  sports_nm=(TextView) v.findViewById(R.id.sports_nm);
			sports_nm.setText(sports_kind_nm);
			if(sports_kind_no.equals(sports_kind)){
				((ImageView) v.findViewById(R.id.sports_check))
							.setVisibility(View.VISIBLE);
			}else{
				((ImageView) v.findViewById(R.id.sports_check))
						.setVisibility(View.INVISIBLE);
			}
			// All four values are packed into the tag, joined by =_=, so the click listener can
			// recover them for the tapped row; the drawable id is stored as decimal text.
			v.setTag(sports_kind_no + "=_=" + sports_kind_nm
					+ "=_=" + sports_base_calor + "=_=" + sports_logo);

				v.setOnClickListener(new View.OnClickListener() {

					@Override 
					public void onClick(View v) {
						((ImageView) v.findViewById(R.id.sports_check)).setVisibility(View.VISIBLE);
						
						 // Indexes 0 to 3 are code, name, base calorie factor and drawable id, in
						 // the order packed above.
						 String[] sports_kind_ary = v.getTag().toString().split("=_=");
						 Log.e("fhp004_1_cal", sports_kind_ary[2]);
				         bunde.putString("sports_kind",sports_kind_ary[0]);
                         bunde.putString("sports_kind_nm",sports_kind_ary[1]);
                         bunde.putString("sports_base_calor",sports_kind_ary[2]);
                         bunde.putString("sports_kind_pic",sports_kind_ary[3]);
						//回傳原Activity 把相關的資料傳過去
						intent.putExtras(bunde);
					    fhp004_1.this.setResult(Activity.RESULT_OK, intent);
					    fhp004_1.this.finish();
					}

				});
				tableLayout.addView(v);
				// 取出資料表的下一筆
				cur.moveToNext();
		}
		cur.close();
		db_reader.close();
		
	}
    
	/**
	 * Empty body, so nothing runs on each user interaction in this screen.
	 */
	@Override	
	public void onUserInteraction(){}
    
	
}
