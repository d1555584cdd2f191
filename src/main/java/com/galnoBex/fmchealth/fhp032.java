/*
 * Shows a list of posts filtered by a category chosen in a spinner, and lets the user like a post
 * or open related screens from each row. Each category change sends the CF_GET_ACTION_LIST
 * request, and the reply comes back through handleJson. On the first reply it builds the spinner
 * from SER_KIND, then rebuilds the table from DATA on every reply. Tapping a like icon sends
 * CF_ADD_CMD_RECORD on a thread, and likeHandler applies the result to the row that was tapped
 * last. The spinner position is stored in a shared singleton so onStart can repeat the last query,
 * and onDestroy clears it to -1.
 */
package com.galnoBex.fmchealth;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import com.galnoBex.fmchealth.fhp030_record.Singleton;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class fhp032 extends MainActivity{
	private Spinner pulling_group_spinner;
	/**
	 * Holds the DATA array of the latest reply; show_list reads it to build one table row per
	 * post.
	 */
	private JSONArray groupDATAResult;  
	private JSONArray groupSER_KINDResult;
	private TableLayout tableLayout = null; 
	/**
	 * Starts empty, which marks the spinner as not yet built; after the first reply it holds the
	 * default spinner index as text, not a category code.
	 */
	private String SER_TYPE = "";
	/**
	 * Category codes in spinner order, so a spinner position maps straight to the code sent with
	 * the request.
	 */
	private String[] fsaSER_TYPE;
	/**
	 * The like icon, counters and pre-click flag of the row tapped last; likeHandler updates
	 * these, so a reply always lands on the most recently tapped row.
	 */
	private ImageView currentLike;
	private TextView currentLIKE_NUM;
	private TextView currentCMT_NUM;
	private String currentLikeFlag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fhp032);
		ActionBar mActionBar = getActionBar();
		mActionBar.setTitle(R.string.fhp032_title);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setDisplayShowHomeEnabled(false);
		 //----------------------------------(Action List)-----------------------------------
		 Map<String, String> map = new HashMap<String, String>();
		 map.put("SER_TYPE", SER_TYPE);
		 // Runs with an empty SER_TYPE, so the server reply carries the category list and
		 // handleJson builds the spinner from it.
		 JsonApiTask task = new JsonApiTask("CF_GET_ACTION_LIST", map);
		 task.execute();	        
	}
	
	/**
	 * Both arrays come from the same SER_KIND entries, so index i of the codes matches index i of
	 * the display names.
	 */
	private void initialspinner(String[] saSER_TYPE,String[] saSER_TYPE_NM){
		pulling_group_spinner = (Spinner) findViewById(R.id.pulling_group_spinner);
		ArrayAdapter<String> activityList = new ArrayAdapter<String>(this,
				R.layout.spinner_item_layout,saSER_TYPE_NM);  
        pulling_group_spinner.setAdapter(activityList);
        // SER_TYPE is an index here. For example, if the second of three categories has SER_DF
        // "Y", SER_TYPE is "1" and the spinner opens on that entry.
        pulling_group_spinner.setSelection(Integer.parseInt(SER_TYPE));
        fsaSER_TYPE = saSER_TYPE;
        pulling_group_spinner.setOnItemSelectedListener(new OnItemSelectedListener(){  
            public void onItemSelected(AdapterView<?> parent, View view,  
                    int position, long id) {  
            	Log.d("", "position = "+position);
				 // Re-checks the network on every selection and stores the result in the inherited
				 // isConnect, which onStart also reads.
				 isConnect = check_network();
				 if (isConnect) {
					
					 //----------------------------------(Action List)-----------------------------------
					 Map<String, String> map = new HashMap<String, String>();
					 map.put("SER_TYPE", fsaSER_TYPE[position]);
					 JsonApiTask task = new JsonApiTask("CF_GET_ACTION_LIST", map);
					 task.execute();	
					 // Saved so that onStart, when the activity comes back from another screen,
					 // can query the same category again.
					 Singleton.getSharedInstance().setPosition(position);
				 }else{
						Log.e("fhp003", "onStart");
						alert(fhp032.this, getResources().getString(R.string.unconnected), false);
				 }	
            }  
            public void onNothingSelected(AdapterView<?> parent) {  
            }  
        });  
	}	
	
	@Override
	protected void onStart() {
		super.onStart();
		 // On a first launch, onCreate has already sent a request; this branch sends another one
		 // with the same empty SER_TYPE, because the singleton still holds -1 at that point.
		 if (isConnect) {
			// position -1 means no spinner selection has been stored
			if(Singleton.getSharedInstance().getPosition()!=-1 && fsaSER_TYPE != null){
				 //----------------------------------(Action List)-----------------------------------
				 Map<String, String> map = new HashMap<String, String>();
				 
				 map.put("SER_TYPE", fsaSER_TYPE[Singleton.getSharedInstance().getPosition()]);
				 JsonApiTask task = new JsonApiTask("CF_GET_ACTION_LIST", map);
				 task.execute();			
			}else{
				
				 //----------------------------------(Action List)-----------------------------------
				 Map<String, String> map = new HashMap<String, String>();
				 map.put("SER_TYPE", SER_TYPE);
				 JsonApiTask task = new JsonApiTask("CF_GET_ACTION_LIST", map);
				 task.execute();			
				 
			}

		 }else{
				Log.e("fhp032", "onStart");
				alert(this, getResources().getString(R.string.unconnected), false);
		 }
		
	}	
		
	protected void onDestroy(){
		super.onDestroy();
		// Resets the shared position so the next instance of this screen starts from the default
		// category instead of a stale index.
		Singleton.getSharedInstance().setPosition(-1);
	}
	
	/**
	 * Only sortType 1 builds rows; any other value leaves the table as handleJson cleared it. Any
	 * JSONException stops the loop and shows its message, keeping the rows already added.
	 */
	private void show_list(int sortType) {
		 switch (sortType) {
		    case 1:
		    	try {
		    		for(int i = 0 ; i < groupDATAResult.length() ; i++){
		    			JSONObject ob = (JSONObject) groupDATAResult.get(i);
		    			// Values captured by the click listeners below are final so each row's
		    			// listeners keep that row's ids.
		    			final String FD_USER_ID = ob.getString("USER_ID");
		    			String USER_NICK_NM = ob.getString("USER_NICK_NM");
		    			String USER_PIC_PATH = ob.getString("USER_PIC_PATH");
		    			String CREA_DT = ob.getString("CREA_DT");
		    			final String NEWS_SEQ = ob.getString("NEWS_SEQ");
		    			String NEWS_CONTENT = ob.getString("NEWS_CONTENT");
		    			String SPORT_KIND = ob.getString("SPORT_KIND");
		    			String SPORT_KIND_NM = ob.getString("SPORT_KIND_NM");
		    			ob.getString("SPORT_PIC");
		    			String NEWS_CONTENT2 = ob.getString("NEWS_CONTENT2");
		    			String LIKE_NUM = ob.getString("LIKE_NUM");
		    			String CMT_NUM = ob.getString("CMT_NUM");
		    			final String LIKE_FLG = ob.getString("LIKE_FLG");
		    			final String AC_SEQ = ob.getString("AC_SEQ");
		    			
		    			// Inflated without a parent, then added to the table at the end of the
		    			// loop body, after all listeners are set.
		    			View layout = LayoutInflater.from(fhp032.this).inflate(R.layout.fhp032_row, null);
		    			TextView user_nick_nm = (TextView) layout.findViewById(R.id.user_nick_nm032);
		    			user_nick_nm.setText(USER_NICK_NM); 
		    			user_nick_nm.setOnClickListener(new OnClickListener() {
		    				public void onClick(View v) {
		    					 Intent intent = new Intent();
		    					 intent.putExtra("W_ser_user_id", FD_USER_ID);
		    					 intent.setClass(fhp032.this, fhp012.class);
		    			         startActivityForResult(intent, 0);
		    				}
		    	        });                    
		    			TextView crea_dt= (TextView) layout.findViewById(R.id.crea_dt032);
		    			crea_dt.setText(CREA_DT); 	    		                    			
		    			ImageView user_pic_path = (ImageView) layout.findViewById(R.id.user_pic_path032);
		    			// The avatar is fetched asynchronously into this row's ImageView by the
		    			// image URL from the reply.
		    			BitmapDownloaderTask task=new BitmapDownloaderTask(user_pic_path);
	                    task.execute(USER_PIC_PATH);		    		                    			
		    			
	                    Log.e("fhp032", "NEWS_CONTENT=["+NEWS_CONTENT+"]");
	                    // org.json returns the text "null" for a JSON null, so both that text and
	                    // an empty string hide the first news block.
	                    if("null".equals(NEWS_CONTENT) || "".equals(NEWS_CONTENT)){
	                    	LinearLayout news1 = (LinearLayout) layout.findViewById(R.id.news1032);
	                    	news1.setVisibility(View.GONE);
	                    }else{
			    			TextView new_content= (TextView) layout.findViewById(R.id.new_content032);
			    			new_content.setText(NEWS_CONTENT); 	    		                    			
	                    }
	                    
	                    // The second block shows only when NEWS_CONTENT2 has text; otherwise the
	                    // whole block is hidden and no sport icon or next button is set up.
	                    if(!"null".equals(NEWS_CONTENT2) && !"".equals(NEWS_CONTENT2)){
	                    	TextView sport_kind_nm= (TextView) layout.findViewById(R.id.sport_kind_nm032);
	                    	sport_kind_nm.setText(SPORT_KIND_NM);		    			
			    			
			    			TextView new_content2= (TextView) layout.findViewById(R.id.new_content2032);
			    			new_content2.setText(NEWS_CONTENT2); 	    		                    			
	                        // Known sport codes map to their own drawable. An unknown code longer
	                        // than one character gets the generic s00 icon, and a shorter or null
	                        // code leaves the image unset.
	                        if(Common.sports.containsKey(SPORT_KIND)){
			    			   ImageView sport_kind = (ImageView) layout.findViewById(R.id.sport_kind032);
			    			   sport_kind.setImageResource(Common.sports.get(SPORT_KIND));							    			
	                        }else{
	                           if (SPORT_KIND!=null && SPORT_KIND.length()>1) {
	                        	  ImageView sport_kind = (ImageView) layout.findViewById(R.id.sport_kind032);
			    			      sport_kind.setImageResource(R.drawable.s00);     
	                        	}	                        	
	                        }	
			    		     
	                        // The next button is wired only for a non-zero, non-empty AC_SEQ;
	                        // otherwise tapping it does nothing.
	                        if(!"0".equals(AC_SEQ) && !AC_SEQ.equals("")){
			    		       ImageView next_btn032 = (ImageView) layout.findViewById(R.id.next_btn032);
			    		       next_btn032.setOnClickListener(new OnClickListener() {
			    		           public void onClick(View v) {
			    					 Intent intent = new Intent();
			    					 intent.putExtra("C_PROG_CODE", "FHP032"); 
			    					 intent.putExtra("C_AC_SEQ", AC_SEQ);	 
			    					 intent.setClass(fhp032.this, fhp033.class);
			    			           	 startActivityForResult(intent, 0);					    			                       
			    		           }
			    		           });
	                        }
			    		       
			    	    	  
	                    }else{
	                    	LinearLayout news2 = (LinearLayout) layout.findViewById(R.id.news2032);
	                    	news2.setVisibility(View.GONE);
	                    }
	                    
	                    final TextView like_num = (TextView) layout.findViewById(R.id.like_num032);
	                    // Shows the count as the localized label followed by the number in
	                    // parentheses, the same format likeHandler writes after a like succeeds.
	                    like_num.setText(getString(R.string.like)+"("+LIKE_NUM+")");
	    	            like_num.setOnClickListener(new OnClickListener() {
	    	                public void onClick(View v) {
	    	                  Intent intent = new Intent();
	    	                  intent.putExtra("NEWS_SEQ", NEWS_SEQ);	         	
	    	                  intent.setClass(fhp032.this, fhp018.class);
	    	                  startActivityForResult(intent, 0);		                    
	    	                }      
	    	             });	
	                    
	                    final TextView cmt_num = (TextView) layout.findViewById(R.id.cmt_num032);
	                    cmt_num.setText(getString(R.string.comment)+"("+CMT_NUM+")");	   
	                    cmt_num.setOnClickListener(new OnClickListener() {
	                      public void onClick(View v) {
	            			 Intent intent = new Intent();
	            			 intent.putExtra("NEWS_SEQ", NEWS_SEQ);	         	
	            			 intent.setClass(fhp032.this, fhp017.class);
	            	         startActivityForResult(intent, 0);		                    
	                      }      
	                    });		
	                    
	                    // The icon shows the server's flag at build time; after that, the view's
	                    // tag tracks the last requested action.
	                    final ImageView like = (ImageView) layout.findViewById(R.id.like_flag032);
	                    if("Y".equals(LIKE_FLG)){
	                    	like.setImageResource(R.drawable.like_on);
	                    }else{
	                    	like.setImageResource(R.drawable.like_off);
	                    }	                    
		                like.setOnClickListener(new OnClickListener() {
		                   public void onClick(View v) {
				            	//----------------------------------(like)-----------------------------------
				            	Map<String, String> map = new LinkedHashMap<String, String>();
				            	// CMT_USER_ID is the inherited id of the signed-in user, while
				            	// USER_ID is the poster's id from this row.
				            	map.put("CMT_USER_ID", USER_ID);
				            	map.put("USER_ID", FD_USER_ID);
				            	map.put("NEWS_SEQ", NEWS_SEQ);
				                map.put("CMT_CONTENT", "");
				                map.put("CMT_KIND", "1");											               
	
				                Object tag1 = like.getTag();
				                // On the first tap there is no tag, so the action comes from the
				                // server flag: liked "Y" sends D, anything else sends A. For
				                // example, LIKE_FLG "N" sends A and records currentLikeFlag "N".
				                if(tag1==null){
				                   Log.e("fhp032", "tag1="+tag1);
				  		           String tag = "Y".equals(LIKE_FLG) ? "D" : "A";
				  		           map.put("TYPE", tag);
				  		           like.setTag(tag);
				  		           Log.e("fhp032", "tag2="+like.getTag());
				  		           currentLikeFlag=LIKE_FLG;
				                }else{
					  		        Log.e("fhp032", "tag3="+tag1);
					                // Later taps flip the stored tag. After A, a tap sends D and
					                // sets currentLikeFlag to "Y", the state before this tap,
					                // which likeHandler uses to pick the new icon.
					                String tag = "D".equals(tag1.toString()) ? "A" : "D";
					                map.put("TYPE", tag);
					                like.setTag(tag); 
					                Log.e("fhp032", "tag4="+like.getTag());
					            	currentLikeFlag =  "D".equals(tag) ? "Y" : "N";
				                }
		                        // Kept in fields because likeHandler runs later on the UI thread
		                        // and has no other link to the row.
		                        currentLike = like;
		                        currentLIKE_NUM = like_num;
		                        currentCMT_NUM = cmt_num;
			  				    // Runs on a separate thread; its result is posted to likeHandler,
			  				    // which reads the "err" or "json" entry from the message bundle.
			  				    JsonApiThread thread = new JsonApiThread("CF_ADD_CMD_RECORD", likeHandler, map);					        
		  			            thread.start();
		                   }
		                   });		  
		                
			    		ImageView comment = (ImageView) layout.findViewById(R.id.comment032);
	    				comment.setOnClickListener(new OnClickListener() {
	    					public void onClick(View v) {
	    						Intent intent = new Intent();
	    						intent.putExtra("NEWS_SEQ", NEWS_SEQ);
	    						intent.setClass(fhp032.this, fhp017.class);
	    						// Opens the same screen as the comment count, with the extra flag
	    						// set to "Y".
	    						intent.putExtra("C_KB_DISP_FLG", "Y");
	    						startActivityForResult(intent, 0);
	    					}
	    				});
		    			tableLayout.addView(layout);
		    		}
		    	} catch (JSONException e) {
		    			e.printStackTrace();
		    			alert(this, e.getMessage(), false);
		    	}
		        break;
		   }
	}
	
	/**
	 * Any exception during parsing or building shows its message in an alert instead of crashing
	 * the screen.
	 */
	protected void handleJson(String action, JSONObject result){
		if ("CF_GET_ACTION_LIST".equals(action)){
			try{
				groupSER_KINDResult = result.getJSONArray("SER_KIND");
				
				// Only the first reply builds the spinner, because SER_TYPE is no longer empty
				// afterwards. Later replies skip this block and reuse the existing spinner.
				if(SER_TYPE.equals("")){                             	               					
    				int SERKindRow = groupSER_KINDResult.length();  
    				String saSER_TYPE[] = new String[SERKindRow];
    				String saSER_TYPE_NM[] = new String[SERKindRow];
    				JSONObject ob2 ;	
    				SER_TYPE="0"; // the first category when none is the default
	                
    			    for(int i = 0 ; i < SERKindRow ; i++){
    	   				ob2 = groupSER_KINDResult.getJSONObject(i);
    	   				saSER_TYPE[i]=ob2.getString("SER_TYPE");    
    	   				saSER_TYPE_NM[i]=ob2.getString("SER_TYPE_NM");
    	   				String SER_DF=ob2.getString("SER_DF");
    	   				// If several entries are marked "Y", the last one wins, since each match
    	   				// overwrites SER_TYPE.
    	   				if("Y".equals(SER_DF)){
    	   					SER_TYPE=""+i;
    	   				}
    			    }
    			    Log.e("fhp032", "BBB");
    				initialspinner(saSER_TYPE,saSER_TYPE_NM);	
                                					
				}			
				
			    groupDATAResult = result.getJSONArray("DATA");	
			    Log.e("fhp032", groupDATAResult.toString());
	   			tableLayout = (TableLayout)findViewById(R.id.pulling_group);
	   			// Cleared before show_list so a category change replaces the rows instead of
	   			// appending to them.
	   			tableLayout.removeAllViews(); 			    
			    show_list(1);
			}catch (Exception e) {
				e.printStackTrace();
				alert(this, e.getMessage(), false);
			}
		} 
	}
	
	/**
	 * Created on the activity's main thread, so it runs on the UI thread and can touch the row
	 * views stored by the like listener.
	 */
	public Handler likeHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			String err = data.getString("err");
			if (err != null) {
				alert(fhp032.this, err, false);
				currentLike.setTag("D".equals(currentLike.getTag()) ? "A" : "D"); // request failed: revert the toggled tag
			} else {
				try {
					String json = data.getString("json");
					JSONObject ob = new JSONObject(json);
					String str = ob.getString("FLG");
					// A FLG of "0" means the server rejected the action. Its message is shown and
					// the tag is flipped back, so the next tap repeats the same action.
					if ("0".equals(str)) {
						err = ob.getString("MSG");
						alert(fhp032.this, err, false);

						// request failed: revert the toggled tag
                        Object tag1 = currentLike.getTag();        			  	            	
                        // Skipped when no tag exists, which cannot happen here because the
                        // listener always sets a tag before the request starts.
                        if(tag1!=null){
		                    if ("D".equals(tag1.toString())) {
		                    	currentLike.setTag("A");     		                    	
		                    }else{
		                    	currentLike.setTag("D");  
		                    	
		                    }
                        }
					} else {
						  // On success, both counters are replaced with the server's new values,
						  // not adjusted locally.
						  String LIKE_NUM = ob.getString("LIKE_NUM");
						  String CMT_NUM = ob.getString("CMT_NUM");
					      Log.e("fhp016", currentLikeFlag);
	  		              // The icon is set from the flag before the tap: a liked post ("Y") turns
	  		              // off, and anything else turns on.
	  		              if("Y".equals(currentLikeFlag)){
		  		        	  currentLike.setImageResource(R.drawable.like_off);	
		  		          }else{
		  		        	  currentLike.setImageResource(R.drawable.like_on);		  		        	  
		  		          }
	  		              
	  		              currentLIKE_NUM.setText(getString(R.string.like)+"("+LIKE_NUM+")");
	  		              currentCMT_NUM.setText(getString(R.string.comment)+"("+CMT_NUM+")");	   

					}
				} catch (Exception e) {
					// A parse failure is only logged, so the icon and counters keep their old
					// values.
					e.printStackTrace();
				}
			}
		}
	};
	
	/**
	 * Adds the record_add item from the menu resource to the action bar.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
       super.onCreateOptionsMenu(menu);
      MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.record_add, menu );
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {		
		boolean result = true;															 
		switch (item.getItemId()) {
		// The add item opens fhp034. Every other item, including the up arrow, is left to the
		// parent activity.
		case R.id.record_add:		   
		    Intent intent = new Intent();
            intent.setClass(fhp032.this, fhp034.class);
        	startActivityForResult(intent, 0);			   				
			break;
		default:
			result = super.onOptionsItemSelected(item);
		} 
		return result;  
	}
}
