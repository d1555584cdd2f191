/*
 * Lists the people recorded against one news item by a CF_GET_CMD_DATA query with CMT_KIND "1",
 * which is the kind fhp017 uses for likes. Each row shows a name, date and avatar, and tapping the
 * name or the avatar opens fhp012 for that user. Rows are separated by one-pixel black lines, and
 * each response rebuilds the whole list.
 */
package com.galnoBex.fmchealth;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class fhp018 extends MainActivity {
    private TableLayout tableLayout = null;
    private JSONArray targetResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reuses the fhp020 layout; the rows go into its friend_list table.
        setContentView(R.layout.fhp020);
        ActionBar mActionBar = getActionBar();
        mActionBar.setTitle(R.string.fhp018_title);
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setDisplayShowHomeEnabled(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (isConnect) {
            Intent intent = getIntent();
            String NEWS_SEQ = intent.getStringExtra("NEWS_SEQ");
            // A missing extra is sent as an empty NEWS_SEQ rather than null.
            if (NEWS_SEQ == null)
                NEWS_SEQ = "";
            Log.e("fhp018", "NEWS_SEQ=" + NEWS_SEQ);
            Map<String, String> map = new HashMap<String, String>();
            map.put("NEWS_SEQ", NEWS_SEQ);
            map.put("CMT_KIND", "1");
            new JsonApiTask("CF_GET_CMD_DATA", map).execute();
        } else {
            alert(this, this.getResources().getString(R.string.unconnected), true);
        }
    }

    /**
     * Ignores the api name, since only one request is sent. A missing DATA array or any other
     * error shows the exception message.
     */
    protected void handleJson(String api, JSONObject json) {
        try {
            targetResult = json.getJSONArray("DATA");
            Log.e("fhp018", targetResult.toString());
            tableLayout = (TableLayout) findViewById(R.id.friend_list);
            // Clearing first means a repeated onStart replaces the list instead of appending to
            // it.
            tableLayout.removeAllViews();
            show_list();
        } catch (Exception e) {
            e.printStackTrace();
            alert(this, e.getMessage(), false);
        }
    }

    private void show_list() {
        try {
            int size = targetResult.length();
            for (int i = 0; i < size; i++) {
                JSONObject record = (JSONObject) targetResult.get(i);
                String CMT_USER_NM = record.getString("CMT_USER_NM");
                // Final so both tap listeners in this row capture this row's user id.
                final String CMT_USER_ID = record.getString("CMT_USER_ID");
                String CMT_PIC_PATH = record.getString("CMT_PIC_PATH");
                String CMT_CREA_DT = record.getString("CMT_CREA_DT");

                LayoutInflater factory = LayoutInflater.from(this);
                View v = factory.inflate(R.layout.fhp018_row, null);

                final TextView cmt_nick_nm = (TextView) v.findViewById(R.id.cmt_nick_nm);
                cmt_nick_nm.setText(CMT_USER_NM);
                cmt_nick_nm.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.putExtra("W_ser_user_id", CMT_USER_ID);
                        intent.setClass(fhp018.this, fhp012.class);
                        fhp018.this.startActivityForResult(intent, 0);
                    }
                });

                TextView cmt_crea_dt = (TextView) v.findViewById(R.id.cmt_crea_dt);
                cmt_crea_dt.setText(CMT_CREA_DT);

                ImageView pic = (ImageView) v.findViewById(R.id.cmt_pic_path);
                pic.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.putExtra("W_ser_user_id", CMT_USER_ID);
                        intent.setClass(fhp018.this, fhp012.class);
                        fhp018.this.startActivityForResult(intent, 0);
                    }
                });
                BitmapDownloaderTask task = new BitmapDownloaderTask(pic);
                task.execute(CMT_PIC_PATH);
                // The row is added before its separator, so the list ends with a line after the
                // last row.
                tableLayout.addView(v);

                View line = new View(this);
                // FILL_PARENT width and a height of 1 pixel draw a thin full-width divider.
                ViewGroup.LayoutParams lineParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 1);
                line.setLayoutParams(lineParams);
                line.setBackgroundColor(Color.BLACK);
                tableLayout.addView(line);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            alert(this, e.getMessage(), false);
        }
    }
}
