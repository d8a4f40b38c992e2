/*
 * Time picker dialog that opens at the current time and can hold a chosen hour and minute. getTime
 * turns that choice into milliseconds.
 */
package com.fenvovel.tnt.ui;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;

import com.fenvovel.tnt.util.TimeUtil;

import java.util.Calendar;

public class TimeDialog extends TimePickerDialog {
	/**
	 * -1 in both fields means no stored time; onPrepareDialog then fills in the current time.
	 */
	private int mHour = -1;
	private int mMinute = -1;

	private boolean isSetTime = false;
	protected OnTimeSetListener listener;

	public TimeDialog(Context context,
			android.app.TimePickerDialog.OnTimeSetListener callBack) {
		super(context, callBack, Calendar.getInstance().get(Calendar.HOUR_OF_DAY),
				Calendar.getInstance().get(Calendar.MINUTE), false);
		listener = callBack;

	}

	/**
	 * Filling in the current time here leaves isSetTime false, so getTime still returns the
	 * current moment. The dialog argument must be a TimePickerDialog.
	 */
	public void onPrepareDialog(int id, Dialog dialog) {
		if(mHour==-1&&mMinute==-1){
			mHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
			mMinute = Calendar.getInstance().get(Calendar.MINUTE);
		}
		((android.app.TimePickerDialog) dialog).updateTime(mHour, mMinute);
	}
	
	public void setTime(int hour,int min){
		mHour = hour;
		mMinute = min;
		isSetTime = true;
		
	}

	/**
	 * Converts a 12-hour reading to 24-hour: 12 AM becomes 0 and PM hours below 12 gain 12. So
	 * ("3","30",false) gives 15:30 and ("12","05",true) gives 0:05. Non-numeric text throws
	 * NumberFormatException.
	 */
	public void setTime(String hour , String minute,boolean isAm) {
		int hr = Integer.parseInt(hour);		
		int min = Integer.parseInt(minute);
		if (isAm) {			
			if(hr == 12){
				hr = 0;
			}
		}else{
			if(hr < 12){
				hr = hr + 12;
			}
		}
		setTime(hr,min);
		
	
	}
	
	/**
	 * Order matters: setTime(-1,-1) sets isSetTime to true, so the flag has to be cleared
	 * afterwards.
	 */
	public void reset(){
		setTime(-1,-1);
		isSetTime = false;
	}

	public long getTime()
	{
		// Until setTime is called, or after reset, this returns the current moment.
		return isSetTime ?TimeUtil.getTimeMillis(mHour, mMinute) : System.currentTimeMillis();
	}
	
	public boolean isSetTime(){
		return isSetTime;
	}
}
