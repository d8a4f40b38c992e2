/*
 * ListView that owns a SmartAdapter and routes added views into it together with the needLine
 * flag.
 */
package com.fenvovel.tnt.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class SmartListView extends ListView {

	public SmartListView(Context context) {
		super(context);
		setAdapter(new SmartAdapter());
		setFocusable(false);
		setCacheColorHint(Color.BLACK);  
		
		setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
	}

	public SmartListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setAdapter(new SmartAdapter());
		setFocusable(true);
		setCacheColorHint(Color.BLACK);  
		
	}

	/**
	 * The one-argument form passes true for needLine. Both casts depend on the adapter set in the
	 * constructors staying in place.
	 */
	public void addView(View v){
		((SmartAdapter)getAdapter()).addView(v, true);
	}
	public void addView(View v,boolean needLine){
		((SmartAdapter)getAdapter()).addView(v, needLine);
	}
}
