/*
 * Click listener that drops clicks arriving less than 620 ms after the last accepted one and
 * forwards the rest to onSingleClick.
 */
package com.fenvovel.tnt.ui;

import android.view.View;

public abstract class OnNoDoubleClickListener implements View.OnClickListener {
	/**
	 * Time of the last accepted click; rejected clicks do not update it.
	 */
	private long clickTime;
	private boolean isEnableTouch(){
		boolean enable;
		long intervalTime = System.currentTimeMillis()-clickTime;
		if(intervalTime<620&&intervalTime>0){
			enable = false;
		}else{
			clickTime = System.currentTimeMillis();
			enable = true;
		}
		return enable;
	}
	
	public final void onClick(View v) {
		if (isEnableTouch()) { /*如果达到触发间隔时间进入方法*/
			onSingleClick(v);
		}
	}
	
	public abstract void onSingleClick(View v);

}
