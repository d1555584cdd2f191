/*
 * Holds a file's sequence, link, name and its list-item view.
 */
package com.galnoBex.fmchealth;

import android.view.View;

public class fhp039_extra_file {
	public String FILE_SEQ = "";
	public String FILE_LINK = "";
	public String FILE_NAME = "";
	
	
	public View listview_item;

}
