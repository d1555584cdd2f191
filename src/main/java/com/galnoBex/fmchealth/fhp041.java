/*
 * Shows a summary of sport records. Each time the activity starts it sends CF_GET_SPORT_TOTAL, and
 * handleJson rebuilds the sportsRecord table from the returned DATA array. Each item becomes one
 * record_total_row card followed by a divider. show_list splits the item's LIST_DET on "@@@", and
 * the number of parts decides which of the card's six cells are filled and which are hidden.
 * targetResult carries the array from handleJson to show_list.
 */
package com.galnoBex.fmchealth;

import android.app.ActionBar;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 运动记录汇总
 *
 */
public class fhp041 extends MainActivity {

    /**
     * Last DATA array received; show_list reads it, so it must be set before show_list runs.
     */
    private JSONArray targetResult;
    private TableLayout tableLayout = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fhp041);

        ActionBar mActionBar = getActionBar();
        mActionBar.setTitle(R.string.fhp041_title);
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setDisplayShowHomeEnabled(false);

    }

    @Override
    protected void onStart() {
        super.onStart();

        // The request goes out on every start, not once in onCreate, so returning to this screen
        // refreshes the totals.
        if (isConnect) {
            new JsonApiTask("CF_GET_SPORT_TOTAL").execute();
        } else {
            alert(this, getResources().getString(R.string.unconnected), true);
        }

    }


    @Override
    protected void handleJson(String requestType, JSONObject json) {
        // requestType is not checked; every response is treated as the sport-total list.
        try {
            targetResult = json.getJSONArray("DATA");
            Log.e("fhp041",targetResult.toString());

            tableLayout = (TableLayout) findViewById(R.id.sportsRecord);
            // Clearing first keeps a refetch on a later onStart from duplicating the cards.
            tableLayout.removeAllViews();
            show_list();


        } catch (Exception e) {
            // Also covers a missing DATA key, which throws before show_list is reached.
            e.printStackTrace();
            alert(this, e.getMessage(), false);
        }
    }

    /**
     * Each card has three rows of two cells. Row 1 holds GP_NM and, where the layout allows, the
     * first part; later parts fill rows 2 and 3, and unused cells are set GONE. A JSONException
     * stops the loop, leaving the cards added so far in place.
     */
    private void show_list() {

        try {

            for(int i=0; i < targetResult.length(); i++){


                    JSONObject obj = (JSONObject) targetResult.get(i);
                    String GP_NM = obj.getString("GP_NM");
                    String LIST_DET = obj.getString("LIST_DET");
                    Log.d("fhp041","  @@ "+ obj.toString());
                    // split reads "@@@" as a regex and drops trailing empty parts, so "a@@@b@@@"
                    // gives 2 parts, while an empty LIST_DET gives a single empty part.
                    String[] sumArray =  LIST_DET.split("@@@");

                    Log.d("fhp041","  sumArray.length "+ sumArray.length);

                    View temp_view = LayoutInflater.from(this).inflate(R.layout.record_total_row, null);

                    // With 4 parts, GP_NM stands alone in row 1, and the parts fill rows 2 and 3
                    // in order. With 3 parts, the first cell of row 2 gets part 2 and the second
                    // cell gets part 1, so "a@@@b@@@c" shows GP_NM|a, then c|b. With 2 parts, only
                    // row 1 and the second cell of row 2 are filled; with 1 part, only row 1. Zero
                    // parts or more than 4 show just the title.
                    if(sumArray.length == 4){
                        ((TextView) temp_view.findViewById(R.id.record_total_row1_col1)).setText(GP_NM);
                        ((TextView) temp_view.findViewById(R.id.record_total_row1_col2)).setVisibility(View.GONE);



                        ((TextView) temp_view.findViewById(R.id.record_total_row2_col1)).setText(sumArray[0]);
                        ((TextView) temp_view.findViewById(R.id.record_total_row2_col2)).setText(sumArray[1]);


                        ((TextView) temp_view.findViewById(R.id.record_total_row3_col1)).setText(sumArray[2]);
                        ((TextView) temp_view.findViewById(R.id.record_total_row3_col2)).setText(sumArray[3]);

                    }
                    else if(sumArray.length == 3){

                        ((TextView) temp_view.findViewById(R.id.record_total_row1_col1)).setText(GP_NM);
                        ((TextView) temp_view.findViewById(R.id.record_total_row1_col2)).setText(sumArray[0]);

                        ((TextView) temp_view.findViewById(R.id.record_total_row2_col2)).setText(sumArray[1]);

                        ((TextView) temp_view.findViewById(R.id.record_total_row2_col1)).setText(sumArray[2]);
                        ((TextView) temp_view.findViewById(R.id.record_total_row3_col1)).setVisibility(View.GONE);
                        ((TextView) temp_view.findViewById(R.id.record_total_row3_col2)).setVisibility(View.GONE);

                    }
                    else if(sumArray.length == 2){
                        ((TextView) temp_view.findViewById(R.id.record_total_row1_col1)).setText(GP_NM);
                        ((TextView) temp_view.findViewById(R.id.record_total_row1_col2)).setText(sumArray[0]);
                        ((TextView) temp_view.findViewById(R.id.record_total_row2_col2)).setText(sumArray[1]);

                        ((TextView) temp_view.findViewById(R.id.record_total_row2_col1)).setVisibility(View.GONE);
                        ((TextView) temp_view.findViewById(R.id.record_total_row3_col1)).setVisibility(View.GONE);
                        ((TextView) temp_view.findViewById(R.id.record_total_row3_col2)).setVisibility(View.GONE);
                    }
                    else if(sumArray.length == 1){
                        ((TextView) temp_view.findViewById(R.id.record_total_row1_col1)).setText(GP_NM);
                        ((TextView) temp_view.findViewById(R.id.record_total_row1_col2)).setText(sumArray[0]);

                        ((TextView) temp_view.findViewById(R.id.record_total_row2_col1)).setVisibility(View.GONE);
                        ((TextView) temp_view.findViewById(R.id.record_total_row2_col2)).setVisibility(View.GONE);

                        ((TextView) temp_view.findViewById(R.id.record_total_row3_col1)).setVisibility(View.GONE);
                        ((TextView) temp_view.findViewById(R.id.record_total_row3_col2)).setVisibility(View.GONE);

                    }
                    else {
                        ((TextView) temp_view.findViewById(R.id.record_total_row1_col1)).setText(GP_NM);
                        ((TextView) temp_view.findViewById(R.id.record_total_row1_col2)).setVisibility(View.GONE);

                        ((TextView) temp_view.findViewById(R.id.record_total_row2_col1)).setVisibility(View.GONE);
                        ((TextView) temp_view.findViewById(R.id.record_total_row2_col2)).setVisibility(View.GONE);

                        ((TextView) temp_view.findViewById(R.id.record_total_row3_col1)).setVisibility(View.GONE);
                        ((TextView) temp_view.findViewById(R.id.record_total_row3_col2)).setVisibility(View.GONE);
                    }







                // 添加行到列表页
                tableLayout.addView(temp_view);

                // 1-pixel black divider after each card.
                View lineView = new View(this);  // 下划线
                ViewGroup.LayoutParams lineParams = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 1);
                lineView.setLayoutParams(lineParams);
                lineView.setBackgroundColor(Color.BLACK);
                tableLayout.addView(lineView);    // 分割线



            }

        }catch (JSONException e){
            // Shows the JSON error to the user; cards added before the failure stay.
            e.printStackTrace();
            alert(this, e.getMessage(), false);

        }


    }

}
