/*
 * Shows GPS capture progress as two status lines above a percentage. init starts a Handler that
 * raises the percentage by 1 each second and calls notifyTimeout when it would reach 100.
 * updateGpsCaptureProcess posts milestone codes that jump the percentage to 35 or 98 and change
 * the status text. setProcess only moves forward, and setResult replaces the percentage with the
 * given location text.
 */
package com.fenvovel.tnt.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvovel.tnt.R;
import com.fenvovel.tnt.util.Util;

public class GpsCaptureView extends LinearLayout {

	private TextView doneActionView;
	private TextView currentActionView;
	private TextView processView;

	public static final byte PROCESS_MAX = 100;
	private static final byte PROCESS_MIN = 0;
	private int process;

	private static final byte UPDATE_MSG = 0;
	/**
	 * These values serve both as message codes and as the percentages to jump to.
	 */
	public static final byte PROCESS_GPS_FOUND = 35;
	public static final byte PROCESS_ADDRESS_FOUND = 98;
	public static final byte PROCESS_REQUEST_SENT = 45;

	// used to update the ui when receive the gps callback or timeout
	private Handler handler = null;
	Listener listener = null;

	public interface Listener {
		void notifyTimeout();
	}

	public GpsCaptureView(Context context, Listener listener) {
		super(context);
		process = PROCESS_MIN;
		create();
		this.listener = listener;
	}

	private void create() {
		setGravity(Gravity.CENTER_HORIZONTAL);
		setOrientation(VERTICAL);
		setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT));

		doneActionView = new TextView(getContext());
		doneActionView.setTextSize(20);
		doneActionView
				.setTypeface(Typeface.create((Typeface) null, Typeface.BOLD));
		doneActionView.setGravity(Gravity.CENTER_HORIZONTAL);
		addView(doneActionView);

		currentActionView = new TextView(getContext());
		currentActionView.setTextSize(20);
		currentActionView
				.setTypeface(Typeface.create((Typeface) null, Typeface.BOLD));
		currentActionView.setGravity(Gravity.CENTER_HORIZONTAL);
		addView(currentActionView);

		processView = new TextView(getContext());
		processView.setTextSize(32);
		processView.setGravity(Gravity.CENTER_HORIZONTAL);
		addView(processView);
	}

	public void init() {
		doneActionView.setVisibility(View.INVISIBLE);
		currentActionView.setText(R.string.MSG_GETTING_GPS);
		processView.setText("0%");
		process = 0;
		// Handler() binds to the calling thread's Looper, so init must run on a thread that has
		// one. cancel and updateGpsCaptureProcess need init first, because handler is null until
		// then.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case UPDATE_MSG:
					int processor = getProcess();
					if (processor >= PROCESS_MAX) {
						return;
					}
					processor++;
					// Starting from 0, the 100th tick, about 99 seconds after init, reaches 100;
					// it reports the timeout and does not reschedule. After a jump to 35, this
					// happens on the 65th tick after the jump.
					if (processor == PROCESS_MAX) {
						if (listener != null)
							listener.notifyTimeout();
						break;
					}
					increaseProcess(1);
					sendEmptyMessageDelayed(UPDATE_MSG, 1000);
					break;
				case PROCESS_GPS_FOUND:
					updateActionDone(R.string.MSG_FOUND_GPS);
					updateCurrentAction(R.string.MSG_DOING_ADDRESS_LOOKUP);
					setProcess(PROCESS_GPS_FOUND);
					break;
				case PROCESS_ADDRESS_FOUND:
					updateCurrentAction(R.string.MSG_FOUND_ADDRESS);
					setProcess(PROCESS_ADDRESS_FOUND);
					break;
				// Any other code is ignored.
				default:
					break;
				}
			}
		};

		handler.sendEmptyMessage(UPDATE_MSG);
	}

	public void updateActionDone(int id) {
		doneActionView.setVisibility(View.VISIBLE);
		doneActionView.setText(id);
	}

	public void updateCurrentAction(int id) {
		currentActionView.setText(id);
	}

	public void updateGpsLocation(String location) {
		currentActionView.setText(Util.addUnderLine(location));
	}

	public void removeProcessView() {
		processView.setVisibility(View.GONE);
	}

	/**
	 * Values at or below the current one are ignored, and larger ones are capped. At 40,
	 * setProcess(35) changes nothing and setProcess(120) gives 100.
	 */
	public synchronized void setProcess(int pro) {
		if (pro > process) {
			if (pro > PROCESS_MAX)
				process = PROCESS_MAX;
			else
				process = pro;
			processView
					.setText(new StringBuffer(String.valueOf(this.process))
							.append('%'));
		}
	}

	public synchronized void increaseProcess(int pro) {
		if (pro > 0) {
			setProcess(process + pro);
		}
	}

	public int getProcess() {
		return process;
	}

	public void cancel() {
		handler.removeMessages(UPDATE_MSG);
	}

	public void updateGpsCaptureProcess(int i) {
		handler.sendEmptyMessage(i);
	}

	public void setResult(String text) {
		updateActionDone(R.string.MSG_APPROXIMATE_LOCATION);
		updateGpsLocation(text);
		removeProcessView();
	}
}
