/*
 * Shows one news post with its comment thread, and lets the user like or unlike the post and add
 * comments. onStart sends two requests: one for the post (CF_NEWS_LIST) and one for its comments
 * (CF_GET_CMD_DATA, CMT_KIND "2"). handleJson builds the post row first; comment rows can only be
 * appended after that row exists. The fields tableLayout, FD_USER_ID, currentLike, currentLIKE_NUM
 * and currentLikeFlag carry state from the post response and the last like tap into later
 * handlers. A successful new comment restarts the activity with the same intent, which reloads
 * everything.
 */
package com.galnoBex.fmchealth;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class fhp017 extends MainActivity {
    private TableLayout tableLayout = null;
    private JSONArray targetResult;
    /**
     * Poster id taken from the news response; stays null until show_list() has run, and is sent as
     * USER_ID by both the comment button and the like toggle.
     */
    private String FD_USER_ID;
    /**
     * Like icon, like-count label and pre-request like state of the row tapped most recently;
     * likeHandler reads these when the server replies, so a reply always updates the latest tapped
     * row.
     */
    private ImageView currentLike;
    private TextView currentLIKE_NUM;
    private String currentLikeFlag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fhp017);
        ActionBar mActionBar = getActionBar();
        mActionBar.setTitle(R.string.fhp017_title);
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setDisplayShowHomeEnabled(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // isConnect is not set in this class; when it is false nothing is requested and only the
        // unconnected alert is shown.
        if (isConnect) {
            Intent intent = getIntent();
            final String NEWS_SEQ = intent.getStringExtra("NEWS_SEQ");
            // When the caller passes "Y", the comment box gets focus and the soft keyboard opens.
            String C_KB_DISP_FLG = intent.getStringExtra("C_KB_DISP_FLG");

            /*************取得最新消息資料***********/
            Map<String, String> map = new HashMap<String, String>();
            map.put("NEWS_SEQ", NEWS_SEQ);
            // The result arrives in handleJson under the api name "CF_NEWS_LIST".
            new JsonApiTask("CF_NEWS_LIST", map).execute();

            /**********取得該篇新聞記錄的留言************/
            map.put("CMT_KIND", "2");
            new JsonApiTask("CF_GET_CMD_DATA", map).execute();

            Button btn_comment = (Button) findViewById(R.id.btn_comment);
            final EditText comment = (EditText) findViewById(R.id.fhp017_comment);
            if("Y".equals(C_KB_DISP_FLG)){
                comment.requestFocus();
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            }

            final CheckBox secret_flag = (CheckBox) findViewById(R.id.secret_flag);

            btn_comment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String content = comment.getText().toString();
                    // Empty text sends nothing; whitespace-only text is still sent.
                    if (!"".equals(content)) {
                        // The checkbox becomes SECRET_FLG "Y" when checked, otherwise "N".
                        String SECRET_FLG = secret_flag.isChecked() ? "Y" : "N";
                        Map<String, String> map = new HashMap<String, String>();
                        map.put("CMT_USER_ID", USER_ID);
                        // FD_USER_ID comes from the loaded post; if the post response has not been
                        // handled yet, this is null.
                        map.put("USER_ID", FD_USER_ID);
                        map.put("NEWS_SEQ", NEWS_SEQ);
                        map.put("CMT_CONTENT", content);
                        map.put("CMT_KIND", "2");
                        map.put("TYPE", "A");
                        map.put("SECRET_FLG", SECRET_FLG);
                        // TYPE "A" with CMT_KIND "2" adds a comment; the reply is handled in the
                        // CF_ADD_CMD_RECORD branch of handleJson.
                        new JsonApiTask("CF_ADD_CMD_RECORD", map).execute();
                    }
                }
            });
        } else {
            alert(this, this.getResources().getString(R.string.unconnected), true);
        }
    }

    /**
     * Appends one comment row per record under the post row already in tableLayout. Any parsing or
     * layout error ends the loop and shows an alert that also carries true as its third argument.
     */
    private void show_list(JSONArray json) {
        try {
            // tableLayout is assigned only when the post response is handled; comments that arrive
            // earlier are logged and dropped, not queued.
            if (tableLayout == null) {
                Log.e("fhp017", "第一筆還沒建立");
                return;
            }
            int n = json.length();
            for (int i = 0; i < n; i++) {
                JSONObject record = json.getJSONObject(i);
                // Final so the two click listeners below can capture it; each row opens fhp012 for
                // its own commenter.
                final String CMT_USER_ID = record.getString("CMT_USER_ID");
                String CMT_USER_NM = record.getString("CMT_USER_NM");
                String CMT_CREA_DT = record.getString("CMT_CREA_DT");
                String CMT_PIC_PATH = record.getString("CMT_PIC_PATH");
                String CMT_CONTENT = record.getString("CMT_CONTENT");

                LayoutInflater factory = LayoutInflater.from(this);
                View v = factory.inflate(R.layout.fhp017_row, null);

                ImageView pic = (ImageView) v.findViewById(R.id.cmt_pic_path);
                pic.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.putExtra("W_ser_user_id", CMT_USER_ID);
                        intent.setClass(fhp017.this, fhp012.class);
                        fhp017.this.startActivityForResult(intent, 0);
                    }
                });
                // The avatar loads asynchronously from CMT_PIC_PATH into this row's ImageView.
                BitmapDownloaderTask task = new BitmapDownloaderTask(pic);
                task.execute(CMT_PIC_PATH);

                TextView cmt_nick_nm = (TextView) v.findViewById(R.id.cmt_nick_nm);
                cmt_nick_nm.setText(CMT_USER_NM);
                cmt_nick_nm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.putExtra("W_ser_user_id", CMT_USER_ID);
                        intent.setClass(fhp017.this, fhp012.class);
                        fhp017.this.startActivityForResult(intent, 0);
                    }
                });


                TextView cmd_crea_dt = (TextView) v.findViewById(R.id.cmt_crea_dt);
                cmd_crea_dt.setText(CMT_CREA_DT);

                TextView cmt_content = (TextView) v.findViewById(R.id.cmt_content);
                cmt_content.setText(CMT_CONTENT);

                // Rows are appended after the post row, in the order the server returns them.
                tableLayout.addView(v);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
            alert(this, e1.getMessage(), true);
        }
    }

    /**
     * Picks a branch by api name. The post and add-comment replies use different status keys
     * ("FLAG" vs "FLG"). A missing key or other exception ends in the generic query-fail alert.
     */
    protected void handleJson(String api, JSONObject json) {
        try {
            if (api.equals("CF_NEWS_LIST")) {
                String FLAG = json.getString("FLAG");
                if (!"1".equals(FLAG)) {
                    alert(this, this.getString(R.string.fhp016_query_fail), false);
                } else {
                    // Only a FLAG of "1" reaches here; any other value, including a missing one,
                    // is handled above or falls into the catch.
                    targetResult = json.getJSONArray("DATA");
                    Log.e("fhp017", targetResult.toString());
                    tableLayout = (TableLayout) findViewById(R.id.comment_list);
                    // Clears the table so a repeated load does not duplicate the post row before
                    // show_list() adds it again.
                    tableLayout.removeAllViews();
                    show_list();
                }
            } else if (api.equals("CF_GET_CMD_DATA")) {
                JSONArray array = json.getJSONArray("DATA");
                // An empty comment list is only logged; the post row stays as it is.
                if (array.length() == 0) {
                    Log.e("fhp017", "No comment!!");
                } else
                    show_list(array);
            } else if (api.equals("CF_ADD_CMD_RECORD")) {
                String FLG = json.getString("FLG");
                // FLG "1" means the comment was saved. Finishing and restarting with the same
                // intent reruns onStart, so the new comment appears; the extras, including
                // C_KB_DISP_FLG, are reused.
                if ("1".equals(FLG)) {
                    Intent intent = getIntent();
                    finish();
                    startActivity(intent);
                } else {
                    // Any other FLG shows the server's MSG text.
                    alert(this, json.getString("MSG"), false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            alert(this, this.getString(R.string.fhp016_query_fail), false);
        }
    }

    /**
     * Builds one row per post record from targetResult, which handleJson must set first. Each row
     * gets its name, avatar, optional content sections, activity link, like count and like toggle.
     * A JSONException stops the loop and shows an alert.
     */
    private void show_list() {
        try {
            int size = targetResult.length();
            for (int i = 0; i < size; i++) {
                JSONObject record = (JSONObject) targetResult.get(i);
                // Overwritten per record, so with several records the last one's USER_ID wins. The
                // name and avatar listeners read this field at tap time, not a captured copy.
                FD_USER_ID = record.getString("USER_ID");
                String USER_NICK_NM = record.getString("USER_NICK_NM");
                String USER_PIC_PATH = record.getString("USER_PIC_PATH");
                String CREA_DT = record.getString("CREA_DT");
                final String NEWS_SEQ = record.getString("NEWS_SEQ");
                String NEWS_CONTENT = record.getString("NEWS_CONTENT");
                String SPORT_KIND = record.getString("SPORT_KIND");
                String SPORT_KIND_NM = record.getString("SPORT_KIND_NM");
                String NEWS_CONTENT2 = record.getString("NEWS_CONTENT2");
                String LIKE_NUM = record.getString("LIKE_NUM");
                // LIKE_FLG "Y" means the viewer already likes the post; it sets the starting icon
                // and the first toggle direction.
                final String LIKE_FLG = record.getString("LIKE_FLG");
                final String AC_SEQ = record.getString("AC_SEQ");

                LayoutInflater factory = LayoutInflater.from(this);
                final View v = factory.inflate(R.layout.fhp017_row1, null);

                TextView user_nick_nm = (TextView) v.findViewById(R.id.user_nick_nm);
                user_nick_nm.setText(USER_NICK_NM);
                user_nick_nm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.putExtra("W_ser_user_id", FD_USER_ID);
                        intent.setClass(fhp017.this, fhp012.class);
                        fhp017.this.startActivityForResult(intent, 0);
                    }
                });


                TextView cmd_crea_dt = (TextView) v.findViewById(R.id.crea_dt);
                cmd_crea_dt.setText(CREA_DT);

                ImageView pic = (ImageView) v.findViewById(R.id.user_pic_path);
                pic.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.putExtra("W_ser_user_id", FD_USER_ID);
                        intent.setClass(fhp017.this, fhp012.class);
                        fhp017.this.startActivityForResult(intent, 0);
                    }
                });
                BitmapDownloaderTask task = new BitmapDownloaderTask(pic);
                task.execute(USER_PIC_PATH);

                LinearLayout news1 = (LinearLayout) v.findViewById(R.id.news1);
                // A JSON null read through getString arrives as the text "null", so that text and
                // an empty string both hide the section.
                if ("null".equals(NEWS_CONTENT) || "".equals(NEWS_CONTENT)) {
                    news1.setVisibility(View.GONE);
                } else {
                    TextView new_content = (TextView) v.findViewById(R.id.new_content);
                    new_content.setText(NEWS_CONTENT);
                }

                LinearLayout news2 = (LinearLayout) v.findViewById(R.id.news2);
                if ("null".equals(NEWS_CONTENT2) || "".equals(NEWS_CONTENT2)) {
                    news2.setVisibility(View.GONE);
                } else {
                    TextView sport_kind_nm = (TextView) v.findViewById(R.id.sport_kind_nm);
                    sport_kind_nm.setText(SPORT_KIND_NM);
                    TextView new_content2 = (TextView) v.findViewById(R.id.new_content2);
                    new_content2.setText(NEWS_CONTENT2);

                    // Known sport codes map to their icon through Common.sports. Unknown codes
                    // longer than one character get the default s00 icon. Shorter unknown codes
                    // leave the layout's own image.
                    if (Common.sports.containsKey(SPORT_KIND)) {
                        ImageView sport_kind = (ImageView) v.findViewById(R.id.sport_kind);
                        sport_kind.setImageResource(Common.sports.get(SPORT_KIND));
                    } else if (SPORT_KIND != null && SPORT_KIND.length() > 1) {
                        ImageView sport_kind = (ImageView) v.findViewById(R.id.sport_kind);
                        sport_kind.setImageResource(R.drawable.s00);
                    }
                }

                // A value other than "0" or empty shows the arrow that opens fhp033 with this
                // activity sequence and FHP017 as the caller code.
                if (!"0".equals(AC_SEQ) && !AC_SEQ.equals("")) {
                    ImageView ac = (ImageView) v.findViewById(R.id.btn_next);
                    ac.setVisibility(View.VISIBLE);
                    ac.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent();
                            intent.putExtra("C_PROG_CODE", "FHP017");
                            intent.putExtra("C_AC_SEQ", AC_SEQ);
                            intent.setClass(fhp017.this, fhp033.class);
                            fhp017.this.startActivityForResult(intent, 0);
                        }
                    });
                }

                final TextView like_num = (TextView) v.findViewById(R.id.like_num);
                // Shown as the like label followed by the count in parentheses; tapping it opens
                // fhp018 with this NEWS_SEQ.
                like_num.setText(getString(R.string.like) + "(" + LIKE_NUM + ")");
                like_num.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.putExtra("NEWS_SEQ", NEWS_SEQ);
                        intent.setClass(fhp017.this, fhp018.class);
                        fhp017.this.startActivityForResult(intent, 0);
                    }
                });

                final ImageView like = (ImageView) v.findViewById(R.id.like_flag);
                if ("Y".equals(LIKE_FLG)) {
                    like.setImageResource(R.drawable.like_on);
                }

                like.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String TYPE;
                        // The view tag holds the TYPE last sent: "A" adds a like, "D" removes it.
                        // CMT_KIND "1" marks this request as a like rather than a comment.
                        final Map<String, String> map = new LinkedHashMap<String, String>();
                        map.put("CMT_USER_ID", USER_ID);
                        map.put("USER_ID", FD_USER_ID);
                        map.put("NEWS_SEQ", NEWS_SEQ);
                        map.put("CMT_CONTENT", "");
                        map.put("CMT_KIND", "1");
                        Object tag = like.getTag();
                        // First tap, no tag yet: the direction comes from the server's LIKE_FLG.
                        // For example, LIKE_FLG "Y" gives TYPE "D", tag "D" and currentLikeFlag
                        // "Y".
                        if (tag == null) {
                            if ("Y".equals(LIKE_FLG))
                                TYPE = "D";
                            else
                                TYPE = "A";
                            map.put("TYPE", TYPE);
                            like.setTag(TYPE);
                            currentLikeFlag = LIKE_FLG;
                        } else {
                            if ("D".equals(tag.toString()))
                                TYPE = "A";
                            else
                                TYPE = "D";
                            map.put("TYPE", TYPE);
                            like.setTag(TYPE);
                            Log.e("fhp016", "tag4=" + like.getTag());
                            // currentLikeFlag records the like state before this request: "Y" when
                            // sending D, "N" when sending A.
                            currentLikeFlag = "D".equals(TYPE) ? "Y" : "N";
                        }
                        // Stored so likeHandler knows which icon and label to update.
                        currentLike = like;
                        currentLIKE_NUM = like_num;
                        // Runs on a separate thread; the reply reaches likeHandler as a Message
                        // whose Bundle carries "err" or "json".
                        JsonApiThread thread = new JsonApiThread("CF_ADD_CMD_RECORD", likeHandler, map);
                        thread.start();
                    }
                });

                tableLayout.addView(v);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            alert(this, e.getMessage(), false);
        }
    }

    /**
     * Handles like replies. A transport error or FLG "0" alerts the user and flips the tag back,
     * so the next tap repeats the failed direction. Any other FLG redraws the icon from
     * currentLikeFlag and sets the server's LIKE_NUM. Parse errors are only printed.
     */
    public Handler likeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            String err = bundle.getString("err");
            if (err != null) {
                alert(fhp017.this, err, false);
                currentLike.setTag("D".equals(currentLike.getTag()) ? "A" : "D"); // request failed: revert the toggled tag
            } else {
                try {
                    String json = bundle.getString("json");
                    JSONObject obj = new JSONObject(json);
                    String str = obj.getString("FLG");
                    if ("0".equals(str)) {
                        err = obj.getString("MSG");
                        alert(fhp017.this, err, false);
                        Object tag = currentLike.getTag();
                        // A missing tag is left alone; the flip only undoes a toggle that was
                        // actually recorded.
                        if (tag != null) {
                            if ("D".equals(tag.toString())) {
                                currentLike.setTag("A");
                            } else {
                                currentLike.setTag("D");
                            }
                        }
                    } else {
                        String LIKE_NUM = obj.getString("LIKE_NUM");
                        // The post was liked before the request, so a successful request means it
                        // is now unliked; this is the reverse of currentLikeFlag.
                        if ("Y".equals(currentLikeFlag)) {
                            currentLike.setImageResource(R.drawable.like_off);
                        } else {
                            currentLike.setImageResource(R.drawable.like_on);
                        }
                        currentLIKE_NUM.setText(getString(R.string.like) + "(" + LIKE_NUM + ")");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };
}
