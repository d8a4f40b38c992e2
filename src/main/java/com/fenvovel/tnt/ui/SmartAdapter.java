/*
 * List adapter over a fixed list of ready-made views: getView returns the stored view for each
 * position and ignores convertView, and item ids are the views' own ids.
 */
package com.fenvovel.tnt.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import java.util.Vector;

public class SmartAdapter extends BaseAdapter {
	

	
	Vector <View> views = new Vector<View>();

	public int getCount() {
		
		return views.size();
	}

	public Object getItem(int position) {
		
		return position;
	}

	public long getItemId(int position) {
		return views.elementAt(position).getId();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view = views.elementAt(position);
		return view;
	}
	/**
	 * Also gives the view full-width, wrap-content list layout params, and adds 8 by 7 pixel
	 * padding by default.
	 */
	public void addView(View view, boolean withPading  )
	{
	
		
		views.addElement(view);
		
		if( withPading)
		view.setPadding(8, 7, 8, 7);
		view.setLayoutParams(new AbsListView.LayoutParams(
				AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.WRAP_CONTENT) 
				)
				;
	}
	public void addView(View view )
	{
		addView( view  , true);
	
	}

}
