/*
 * Shows an invitation list split across three action-bar tabs (joining, not joining, no reply),
 * each with its own TableLayout, and fetches each list page by page through the CF_INVITE_LIST
 * request. The launching intent supplies AC_SEQ and C_KIND, and C_KIND picks the starting tab.
 * onTabSelected maps the chosen tab to SER_TYPE "1" to "3", shows that tab's table and requests
 * page 1 the first time the tab is opened. handleJson appends one row and a divider for each
 * returned user to the current table. Every touch passes through a GestureDetector first: a
 * horizontal fling moves between tabs, and an upward fling at the end of the list calls moreData
 * to fetch the next page.
 */
package com.galnoBex.fmchealth;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 邀请名单列表（参加 / 不参加 / 未回复）
 *
 *
 */
public class fhp040 extends MainActivity implements ActionBar.TabListener {
    /**
     * Parameters sent with every CF_INVITE_LIST call: AC_SEQ from the intent, SER_TYPE ("1", "2"
     * or "3", matching tab1, tab2 and tab3) and PAGE_NUM. SER_TYPE also serves as the key of the
     * currently selected tab.
     */
    private Map<String, String> map = new HashMap<String, String>();

    private TableLayout tableLayout1 = null;
    private TableLayout tableLayout2 = null;
    private TableLayout tableLayout3 = null;

    /**
     * Points at whichever of the three tables is visible; handleJson appends rows here.
     */
    private TableLayout tableLayout = null;

    private ActionBar mActionBar;
    private ActionBar.Tab tab1;
    private ActionBar.Tab tab2;
    private ActionBar.Tab tab3;

    /**
     * Last page requested for each SER_TYPE key. 0 means the tab has not been loaded yet, and
     * handleJson steps the value back by one when a page comes back empty.
     */
    private Map<String, Integer> pageMap = new HashMap<String, Integer>();
    private ScrollView scrollview;
    private GestureDetector gestureDetector;
    /**
     * Thresholds in pixels and pixels per second, as GestureDetector reports them; a fling must
     * exceed both along its main axis to count.
     */
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;

    Point size;
    /**
     * True until the first onTabSelected call, which comes from adding tab1 and not from the user.
     */
    private boolean firstIn = true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fhp040);

        scrollview = (ScrollView) findViewById(R.id.scroll_view);

        Display display = getWindowManager().getDefaultDisplay();
        size = new Point();
        display.getSize(size);

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // The intent must carry extras: getExtras returns null without them, and these calls would
        // then throw.
        String C_AC_SEQ = bundle.getString("C_AC_SEQ");
        String C_KIND = bundle.getString("C_KIND");
        bundle.getInt("C_AC_FOR");

        map.put("AC_SEQ", C_AC_SEQ);

        // Every tab starts at page 0, so its first selection triggers a page-1 request.
        pageMap.put("1", 0);
        pageMap.put("2", 0);
        pageMap.put("3", 0);

        map.put("PAGE_NUM", String.valueOf(pageMap.get(map.get("SER_TYPE"))));

        mActionBar = getActionBar();
        mActionBar.setTitle(R.string.fhp040_title);
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        mActionBar.setDisplayShowTitleEnabled(true);

        // Adding the first tab to an empty tab bar selects it, so this call already fires
        // onTabSelected for tab1. Tabs are later told apart by their label text.
        tab1 = mActionBar.newTab().setText(getString(R.string.fhp040_join)).setTabListener(this);
        mActionBar.addTab(tab1);

        tab2 = mActionBar.newTab().setText(getString(R.string.fhp040_n_join)).setTabListener(this);
        mActionBar.addTab(tab2);

        tab3 = mActionBar.newTab().setText(getString(R.string.fhp040_n_resp)).setTabListener(this);
        mActionBar.addTab(tab3);


        // For JOIN, tab1 is already selected, so selectTab only reaches the empty onTabReselected
        // and the load already happened during addTab. For the other kinds, selecting tab2 or tab3
        // here fires onTabSelected and loads that tab. An unknown C_KIND leaves SER_TYPE unset and
        // loads nothing.
        if ("JOIN".equals(C_KIND)) {
            map.put("SER_TYPE", "1");
            mActionBar.selectTab(tab1);
        } else if ("N_JOIN".equals(C_KIND)) {
            map.put("SER_TYPE", "2");
            mActionBar.selectTab(tab2);
        } else if ("N_REPLY".equals(C_KIND)) {
            map.put("SER_TYPE", "3");
            mActionBar.selectTab(tab3);
        }

        // dispatchTouchEvent consults this detector for every touch; SwipeDetector turns flings
        // into tab changes or page loads.
        gestureDetector = new GestureDetector(new SwipeDetector());
    }


    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {

        // The automatic selection during addTab(tab1) is let through only when tab1 is the
        // intended start tab. Otherwise it returns, so the tab chosen in onCreate does the first
        // load.
        if(firstIn) {
            Intent intent = getIntent();
            Bundle bundle = intent.getExtras();
            String C_KIND = bundle.getString("C_KIND");
            firstIn = false;
            //初次进入，只有为参加中类型时，才执行此处的代码
            if (!"JOIN".equals(C_KIND)) return;
        }

        // The tab is identified by comparing its label with the string resources, so the three
        // labels must stay distinct. Any tab that matches neither of the first two counts as "3".
        if (getString(R.string.fhp040_join).equals(tab.getText().toString())) {
            map.put("SER_TYPE", "1");
        } else if (getString(R.string.fhp040_n_join).equals(tab.getText().toString())) {
            map.put("SER_TYPE", "2");
        } else {
            map.put("SER_TYPE", "3");
        }


        Log.e("fhp040", "tab=" + tab.getText().toString());

        String currentTabName = map.get("SER_TYPE");
        map.put("PAGE_NUM", String.valueOf(pageMap.get(currentTabName)));

        // Exactly one table is made visible, and it becomes the target for rows from later
        // responses.
        tableLayout1 = (TableLayout) findViewById(R.id.friend_list1);
        tableLayout2 = (TableLayout) findViewById(R.id.friend_list2);
        tableLayout3 = (TableLayout) findViewById(R.id.friend_list3);


        if ("1".equals(currentTabName)) {
            tableLayout = tableLayout1;
            tableLayout1.setVisibility(View.VISIBLE);
            tableLayout2.setVisibility(View.GONE);
            tableLayout3.setVisibility(View.GONE);
        } else if ("2".equals(currentTabName)) {
            tableLayout = tableLayout2;
            tableLayout1.setVisibility(View.GONE);
            tableLayout2.setVisibility(View.VISIBLE);
            tableLayout3.setVisibility(View.GONE);
        } else if ("3".equals(currentTabName)) {
            tableLayout = tableLayout3;
            tableLayout1.setVisibility(View.GONE);
            tableLayout2.setVisibility(View.GONE);
            tableLayout3.setVisibility(View.VISIBLE);
        }



        // Only a never-loaded tab (counter 0) sends a request; reselecting a loaded tab just shows
        // its existing rows. The counter becomes 1 before the response arrives, so repeated
        // selections don't send a second page-1 request.
        if (pageMap.get(currentTabName) == 0) {
            pageMap.put(currentTabName, 1);
            map.put("PAGE_NUM", "1");

            Log.e("fhp040", currentTabName + "= " + map.toString());

            isConnect = check_network();
            if (isConnect) {
                new JsonApiTask("CF_INVITE_LIST", map).execute();
            } else {
                alert(this, getResources().getString(R.string.unconnected), true);
            }

        }
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

    }

    @Override
    protected void onStart() {
        super.onStart();
    }


    @Override
    protected void handleJson(String requestType, JSONObject json) {
        // Rows are only appended, never cleared, so each new page lands below the earlier ones in
        // the current table.
        if ("CF_INVITE_LIST".equals(requestType)) {
            try {
                JSONArray result = json.getJSONArray("DATA");    // 获取列表

                String currentTabName = map.get("SER_TYPE");

                // An empty page undoes the increment made before the request, so the next swipe
                // asks for the same page again. For example, if page 3 comes back empty, the
                // counter returns to 2 and moreData requests 3 next time. For an empty first page
                // the counter returns to 0, so selecting the tab again refetches page 1.
                if (result.length() == 0) {
                    pageMap.put(currentTabName, pageMap.get(currentTabName) - 1);
                }
                for (int i = 0; i < result.length(); i++) {

                    JSONObject obj = (JSONObject) result.get(i);
                    String USER_NICK_NM = obj.getString("USER_NICK_NM");
                    // Declared final so both click listeners below can capture it.
                    final String mUSER_ID = obj.getString("USER_ID");
                    String USER_PIC_PATH = obj.getString("USER_PIC_PATH");

                    String CARRY_NUM = obj.getString("CARRY_NUM");   // 随行人数

                    View temp_view = LayoutInflater.from(this).inflate(R.layout.fhp040_row, null);

                    TextView friend_name_view = (TextView) temp_view
                            .findViewById(R.id.friend_name);
                    ImageView friend_pic_view = (ImageView) temp_view
                            .findViewById(R.id.friend_pic);
                    TextView carry_num_view = (TextView) temp_view
                            .findViewById(R.id.carry_num);

                    friend_name_view.setText(USER_NICK_NM);
                    // Tapping either the name or the picture opens fhp012 with this user's id.
                    friend_name_view.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            Intent intent = new Intent();
                            intent.putExtra("W_ser_user_id", mUSER_ID);
                            intent.setClass(fhp040.this, fhp012.class);
                            startActivityForResult(intent, 0);
                        }
                    });

                    friend_pic_view.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            Intent intent = new Intent();
                            intent.putExtra("W_ser_user_id", mUSER_ID);
                            intent.setClass(fhp040.this, fhp012.class);
                            startActivityForResult(intent, 0);
                        }
                    });

                    // A non-numeric CARRY_NUM throws NumberFormatException; the catch below turns
                    // it into an alert, and no further rows are added. The text appears only when
                    // the count is above zero.
                    if (Integer.parseInt(CARRY_NUM) > 0) {
                        carry_num_view.setText(getString(R.string.fhp040_bringwith) + CARRY_NUM + getString(R.string.fhp040_people));
                    }

                    // 添加行到列表页
                    tableLayout.addView(temp_view);

                    // A full-width, 1-pixel black line separates each row from the next.
                    View lineView = new View(this);  // 下划线
                    ViewGroup.LayoutParams lineParams = new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, 1);
                    lineView.setLayoutParams(lineParams);
                    lineView.setBackgroundColor(Color.BLACK);
                    tableLayout.addView(lineView);    // 分割线

                    // The picture is fetched separately, after the row is already in the table.
                    BitmapDownloaderTask task = new BitmapDownloaderTask(friend_pic_view);
                    task.execute(USER_PIC_PATH);

                }

            } catch (Exception e) {
                e.printStackTrace();
                alert(this, e.getMessage(), false);
            }
        }
    }


    /**
     * Advances the current tab's page counter and requests that page: a counter of 1 stores 2 and
     * sends PAGE_NUM "2". Unlike onTabSelected, it does not check the network first.
     */
    private void moreData() {
        String currentTabName = map.get("SER_TYPE");
        int pageNum = pageMap.get(currentTabName);
        Log.e("fhp040", currentTabName + " : " + pageNum);

        pageNum++;
        map.put("PAGE_NUM", String.valueOf(pageNum));

        pageMap.put(currentTabName, pageNum);

        Log.e("fhp040", map.toString());

        new JsonApiTask("CF_INVITE_LIST", map).execute();


    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector sees each touch before the scroll view and the rows do; a fling it handles
        // is consumed here and not passed on.
        if (gestureDetector != null) {
            if (gestureDetector.onTouchEvent(ev)) {
                return true;
            }

        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    // 45度以内 都算移动
    private class SwipeDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            // Positive when the movement is more vertical than horizontal, that is, within 45
            // degrees of vertical. Ties count as horizontal.
            float Distance = Math.abs(e1.getY() - e2.getY()) - Math.abs(e1.getX() - e2.getX());
            if (Distance > 0) { // 垂直方向

                // Needs the finger to move up by more than 120 px at more than 200 px/s.
                if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {

                    // 滑到列表底部时加载下一页
                    int t = tableLayout.getBottom() - (scrollview.getHeight() + scrollview.getScrollY());
                    // t is how far the table's bottom lies below the visible bottom of the scroll
                    // view. It is 0 when scrolled exactly to the end: bottom 1500, height 1000,
                    // scrollY 500. A negative t also loads more, but only when the fling ends
                    // below 70% of the table's height.
                    if ((t == 0 || (t < 0 && e2.getY() > tableLayout.getHeight() * 0.7))) {
                        moreData();
                    }
                    // An upward fling is consumed even when no page is loaded.
                    return true;

                }


            } else {  // 水平方向

                // A leftward fling moves to the next tab and a rightward one to the previous tab;
                // both need 120 px and 200 px/s horizontally.
                if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    Log.e("fhp040","NEXT");
                    fhp040.this.nextTab();
                    return true;
                }
                if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    Log.e("fhp040","PREV");
                    fhp040.this.prevTab();
                    return true;
                }
            }
         // Downward flings and flings that are too short or too slow fall through unhandled.
         return false;
        }

    }


    /**
     * Selects tab2 from tab1, or tab3 from tab2, which runs onTabSelected. From tab3, or with no
     * SER_TYPE set, it does nothing.
     */
    private void nextTab(){
        String currentTabName = map.get("SER_TYPE");
        if( "1".equals(currentTabName)){
            mActionBar.selectTab(tab2);
        }else if( "2".equals(currentTabName))
        {
            mActionBar.selectTab(tab3);
        }

    }

    /**
     * Mirror of nextTab: tab3 goes to tab2, tab2 goes to tab1, and nothing happens from tab1.
     */
    private void prevTab(){
        String currentTabName = map.get("SER_TYPE");
        if( "3".equals(currentTabName)){
            mActionBar.selectTab(tab2);
        }else if( "2".equals(currentTabName))
        {
            mActionBar.selectTab(tab1);

        }

    }

}
