/*
 * Shows a feed of news records and lets the user open related screens or toggle a like on each
 * one. onStart requests the CF_NEWS_LIST API with the NEWS_SEQ from the intent. handleJson stores
 * the returned DATA array and calls show_list, which inflates one row per record into the
 * message_list table. Clicking a like icon stores that row's views in the current* fields and
 * sends CF_ADD_CMD_RECORD on a JsonApiThread. likeHandler then reads those fields to update the
 * row's icon and counts, or to undo the toggle on failure.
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
import android.view.View.OnClickListener;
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

public class fhp016 extends MainActivity {

	/**
	 * Holds the DATA array of the latest successful CF_NEWS_LIST response; show_list iterates it.
	 */
	private JSONArray targetResult;
	private TableLayout tableLayout = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fhp016);

		ActionBar mActionBar = getActionBar();
		mActionBar.setTitle(R.string.fhp016_title);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setDisplayShowHomeEnabled(false);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// onStart runs each time the screen becomes visible again, including on return from the
		// screens opened below, so the list is fetched anew each time.
		if (isConnect) {
			String NEWS_SEQ = getIntent().getStringExtra("NEWS_SEQ");

			// A missing extra is sent as an empty string rather than left out of the request.
			if (NEWS_SEQ == null) {
				NEWS_SEQ = "";
			}

			Map<String, String> map = new HashMap<String, String>();
			map.put("NEWS_SEQ", NEWS_SEQ);

			new JsonApiTask("CF_NEWS_LIST", map).execute();
		} else {
			alert(this, getResources().getString(R.string.unconnected), true);
		}
	}

	@Override
	protected void handleJson(String api, JSONObject json) {
		try {
			if (api.equals("CF_NEWS_LIST")) {
				String FLAG = json.getString("FLAG");

				if ("1".equals(FLAG)) {
					targetResult = json.getJSONArray("DATA");
					Log.e("fhp016", targetResult.toString());

					tableLayout = (TableLayout) findViewById(R.id.message_list);
					// Clears rows from an earlier load so a repeated onStart does not append
					// duplicates.
					tableLayout.removeAllViews();

					show_list();
				} else {
					alert(this, getString(R.string.fhp016_query_fail), false);
				}
			}
		} catch (Exception e) {
			// Any exception here, including a missing FLAG or DATA key, is shown to the user as an
			// alert.
			e.printStackTrace();
			alert(this, e.getMessage(), false);
		}
	}

	private void show_list() {
		try {
			// A missing key in any record throws JSONException, which is caught at the end, so
			// rows already added stay and the remaining records are skipped.
			for (int i = 0; i < targetResult.length(); i++) {
				final JSONObject record = (JSONObject) targetResult.get(i);

				final String FD_USER_ID = record.getString("USER_ID");
				String USER_NICK_NM = record.getString("USER_NICK_NM");
				String USER_PIC_PATH = record.getString("USER_PIC_PATH");
				String CREA_DT = record.getString("CREA_DT");

				// Values used by the click listeners are captured as final so each listener keeps
				// its own record's values after the loop moves on.
				final String NEWS_SEQ = record.getString("NEWS_SEQ");
				String NEWS_CONTENT = record.getString("NEWS_CONTENT");
				String SPORT_KIND = record.getString("SPORT_KIND");
				String SPORT_KIND_NM = record.getString("SPORT_KIND_NM");
				String NEWS_CONTENT2 = record.getString("NEWS_CONTENT2");
				String LIKE_NUM = record.getString("LIKE_NUM");
				String CMT_NUM = record.getString("CMT_NUM");
				final String LIKE_FLG = record.getString("LIKE_FLG");
				final String AC_SEQ = record.getString("AC_SEQ");

				View v = LayoutInflater.from(this).inflate(
						R.layout.fhp016_row, null);

				///// 使用者資訊列 /////
				// 使用者名稱
				TextView user_nick_nm = (TextView) v
						.findViewById(R.id.user_nick_nm);
				user_nick_nm.setText(USER_NICK_NM);
				user_nick_nm.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// 呼叫fhp012
						Intent intent = new Intent();
						intent.putExtra("W_ser_user_id", FD_USER_ID);
						intent.setClass(fhp016.this, fhp012.class);
						fhp016.this.startActivityForResult(intent, 0);
					}
				});

				// 建立日期
				TextView crea_dt = (TextView) v.findViewById(R.id.crea_dt);
				crea_dt.setText(CREA_DT);

				// 使用者頭像
				ImageView pic = (ImageView) v.findViewById(R.id.user_pic_path);
				pic.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// 呼叫fhp012
						Intent intent = new Intent();
						intent.putExtra("W_ser_user_id", FD_USER_ID);
						intent.setClass(fhp016.this, fhp012.class);
						fhp016.this.startActivityForResult(intent, 0);
					}
				});
				// The avatar is loaded asynchronously from the record's picture path into this
				// row's ImageView.
				BitmapDownloaderTask task = new BitmapDownloaderTask(pic);
				task.execute(USER_PIC_PATH);

				///// NEWS1 /////
				// 專屬動態訊息
				if ("null".equals(NEWS_CONTENT) || "".equals(NEWS_CONTENT)) {
					LinearLayout news1 = (LinearLayout) v
							.findViewById(R.id.news1);
					news1.setVisibility(View.GONE);
				} else {
					TextView new_content = (TextView) v
							.findViewById(R.id.new_content);
					new_content.setText(NEWS_CONTENT);
				}

				///// NEWS2 /////
				// 體測成績動態訊息
				if ("null".equals(NEWS_CONTENT2) || "".equals(NEWS_CONTENT2)) {
					LinearLayout news2 = (LinearLayout) v
							.findViewById(R.id.news2);
					news2.setVisibility(View.GONE);
				} else {
					TextView sport_kind_nm = (TextView) v
							.findViewById(R.id.sport_kind_nm);
					sport_kind_nm.setText(SPORT_KIND_NM);

					TextView new_content2 = (TextView) v
							.findViewById(R.id.new_content2);
					new_content2.setText(NEWS_CONTENT2);

					// 運動項目
					if (Common.sports.containsKey(SPORT_KIND)) {
						ImageView sport_kind = (ImageView) v
								.findViewById(R.id.sport_kind);
						sport_kind.setImageResource(Common.sports
								.get(SPORT_KIND));
					} else if (SPORT_KIND != null && SPORT_KIND.length() > 1) {
						ImageView sport_kind = (ImageView) v
								.findViewById(R.id.sport_kind);
						sport_kind.setImageResource(R.drawable.s00);
					}

					// The next icon that opens fhp033 appears only when AC_SEQ is neither "0" nor
					// empty.
					if (!"0".equals(AC_SEQ) && !AC_SEQ.equals("")) {
						// AC_SEQ有值，顯示下一頁Icon
						ImageView ac = (ImageView) v.findViewById(R.id.btn_next);
						ac.setVisibility(View.VISIBLE);
						ac.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// 呼叫fhp033
								Intent intent = new Intent();
								intent.putExtra("C_PROG_CODE", "FHP016");
								intent.putExtra("C_AC_SEQ", AC_SEQ);
								intent.setClass(fhp016.this, fhp033.class);
								fhp016.this.startActivityForResult(intent, 0);
							}
						});
					}
				}

				///// LIKE_COMMENT /////
				// 讚
				final TextView like_num = (TextView) v
						.findViewById(R.id.like_num);
				// Example: LIKE_NUM "12" gives the like label followed by "(12)"; likeHandler
				// later rewrites this text with the server's count.
				like_num.setText(getString(R.string.like) + "(" + LIKE_NUM
						+ ")");
				like_num.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// 呼叫fhp018
						Intent intent = new Intent();
						intent.putExtra("NEWS_SEQ", NEWS_SEQ);
						intent.setClass(fhp016.this, fhp018.class);
						fhp016.this.startActivityForResult(intent, 0);
					}
				});

				// 評論
				final TextView cmt_num = (TextView) v
						.findViewById(R.id.cmt_num);
				cmt_num.setText(getString(R.string.comment) + "(" + CMT_NUM
						+ ")");
				cmt_num.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// 呼叫fhp017
						Intent intent = new Intent();
						intent.putExtra("NEWS_SEQ", NEWS_SEQ);

						intent.setClass(fhp016.this, fhp017.class);
						fhp016.this.startActivityForResult(intent, 0);
					}
				});

				// 讚Icon
				final ImageView like = (ImageView) v
						.findViewById(R.id.like_flag);
				// The first icon comes from the server's LIKE_FLG; later changes are driven by the
				// tag set on click.
				if ("Y".equals(LIKE_FLG)) {
					// 已按過讚
					like.setImageResource(R.drawable.like_on);
				} else {
					// 還不曾按過讚
					like.setImageResource(R.drawable.like_off);
				}

				like.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// 讚
						Map<String, String> map = new LinkedHashMap<String, String>();
						map.put("CMT_USER_ID", USER_ID);
						map.put("USER_ID", FD_USER_ID);
						map.put("NEWS_SEQ", NEWS_SEQ);
						map.put("CMT_CONTENT", "");
						map.put("CMT_KIND", "1");

						// D: 取消讚, A: 新增讚
						Object tag = like.getTag();

						// The tag stores the last request type sent from this icon. On the first
						// click it comes from LIKE_FLG: "Y" sends D to remove the like, anything
						// else sends A.
						if (tag == null) {
							String type = "";

							if ("Y".equals(LIKE_FLG)) {
								type = "D";
							} else {
								type = "A";
							}

							map.put("TYPE", type);
							like.setTag(type);

							currentLikeFlag = LIKE_FLG;
						} else {
							String type = "";

							if ("D".equals(tag.toString())) {
								type = "A";
							} else {
								type = "D";
							}

							map.put("TYPE", type);
							like.setTag(type);

							currentLikeFlag = "D".equals(type) ? "Y" : "N";
						}

						// Every like click overwrites these fields, so the handler updates the row
						// of the most recent click.
						currentLike = like;
						currentLIKE_NUM = like_num;
						currentCMT_NUM = cmt_num;

						// likeHandler is created with the activity on the main thread, so its
						// handleMessage runs there and may touch views.
						JsonApiThread thread = new JsonApiThread(
								"CF_ADD_CMD_RECORD", likeHandler, map);
						thread.start();
					}
				});

				// 評論Icon
				ImageView comment = (ImageView) v.findViewById(R.id.comment);
				comment.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// 呼叫fhp017
						Intent intent = new Intent();
						intent.putExtra("NEWS_SEQ", NEWS_SEQ);

						// 評論框焦點
						intent.putExtra("C_KB_DISP_FLG", "Y");
						intent.setClass(fhp016.this, fhp017.class);
						fhp016.this.startActivityForResult(intent, 0);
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
	 * Shared between the like click listeners and likeHandler; set just before each
	 * CF_ADD_CMD_RECORD request.
	 */
	private ImageView currentLike;
	/**
	 * "Y" means the row was liked before the pending request, so a successful reply switches the
	 * icon off.
	 */
	private String currentLikeFlag;
	private TextView currentLIKE_NUM;
	private TextView currentCMT_NUM;

	public Handler likeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			String err = bundle.getString("err");

			String text = "";

			// An "err" entry marks a failed request; the icon image has not been changed at this
			// point.
			if (err != null) {
				alert(fhp016.this, err, false);
				currentLike.setTag("D".equals(currentLike.getTag()) ? "A" : "D"); // request failed: revert the toggled tag
			} else {
				try {
					String json = bundle.getString("json");
					JSONObject obj = new JSONObject(json);

					// 結果旗標(0:新增失敗, 1:新增成功)
					String str = obj.getString("FLG");

					if ("0".equals(str)) {
						text = obj.getString("MSG");
						alert(fhp016.this, text, false);

						// The tag is flipped back so the next click repeats the rejected request
						// type.
						Object tag = currentLike.getTag();

						if (tag != null) {
							if ("D".equals(tag.toString())) {
								currentLike.setTag("A");
							} else {
								currentLike.setTag("D");
							}
						}
					} else {
						// 讚數
						String LIKE_NUM = obj.getString("LIKE_NUM");

						// 評論數
						String CMT_NUM = obj.getString("CMT_NUM");

						Log.e("fhp016", currentLikeFlag);

						// On success the icon switches to the opposite of currentLikeFlag, which
						// matches the type that was sent.
						if ("Y".equals(currentLikeFlag)) {
							// 已按過讚，再點，則取消讚
							currentLike.setImageResource(R.drawable.like_off);
						} else {
							// 還不曾按過讚，再點，則按讚
							currentLike.setImageResource(R.drawable.like_on);
						}
						
						// Both counts come from the reply, so they show the server's totals rather
						// than a local increment.
						currentLIKE_NUM.setText(getString(R.string.like) + "("
								+ LIKE_NUM + ")");
						currentCMT_NUM.setText(getString(R.string.comment) + "("
								+ CMT_NUM + ")");
					}
				} catch (Exception e) {
					// A malformed reply is only logged; the icon, tag and counts stay as they
					// were.
					e.printStackTrace();
				}
			}
		}
	};
}
