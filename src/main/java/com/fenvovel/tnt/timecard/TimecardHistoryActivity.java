/*
 * Shows the device user's timecard history as a list with one row per stored record, newest first
 * as TimecardManager saves it. onCreate sets up the screen and creates HistoryListAdapter. The
 * adapter reads the history node from TimecardManager and reloads it on each notifyDataSetChanged.
 * getView wraps each record in a RecordUnit and draws its status text and time.
 */
package com.fenvovel.tnt.timecard;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.fenvovel.tnt.R;
import com.fenvovel.tnt.datatypes.TxNode;
import com.fenvovel.tnt.framework.TntListActivity;
import com.fenvovel.tnt.help.HelpManager;

public class TimecardHistoryActivity extends TntListActivity {
	private HistoryListAdapter mAdapter = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FlurryAgent.logEvent("VISIT_TIMECARD_HISTORY");
		setTitle(R.string.TITLE_TIMECARD_HISTORY);
		getTitleBar().getImageView().setVisibility(View.INVISIBLE);
		setContentView(R.layout.timecardlist);
		// Set here too: brought back alone in a new process, this screen opens before the timecard
		// screen has set the default color, which would stay 0 and draw the break rows transparent.
		TimecardManager.DEFAULT_TEXT_COLOR = new TextView(this).getCurrentTextColor();
		mAdapter = new HistoryListAdapter();
		setListAdapter(mAdapter);
		ColorDrawable dividerColor = new ColorDrawable(Color.GRAY);
		getListView().setDivider(dividerColor);
		getListView().setDividerHeight(1);
		// Registers the list for context menus; MENU_DELETE holds Menu.FIRST as an item ID.
		registerForContextMenu(this.getListView());
	}

	@Override
	public int getHelpId() {
		return HelpManager.INDEX_TIMECARD;
	}

	public class HistoryListAdapter extends BaseAdapter {
		public HistoryListAdapter() {
			repopulate();
		}

		private void repopulate() {
			historyData = TimecardManager.getInstance().getHistoryData();
		}

		@Override
		public void notifyDataSetChanged() {
			// Reloads the stored history before the base class tells the list to redraw, so a
			// refresh shows new rows.
			repopulate();
			super.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return historyData.childrenSize();
		}

		@Override
		public Object getItem(int position) {
			// Items are known only by position; rows read their data straight from historyData.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Builds a new layout on every call and never reuses convertView. The status text gets
			// ID 1 so the time line can sit below it or line up with its top.
			final Context context = parent.getContext();

			TxNode unit = historyData.childAt(position);
			RecordUnit ru = new RecordUnit(unit);
			RelativeLayout l = new RelativeLayout(context);
			RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			TextView tv = new TextView(context);
			tv.setText(getString(ru.getStatusStringID()));
			int myId = 1;
			tv.setId(myId);
			tv.setTextSize(22);
			int color = ru.getColor();
			// End-break rows use the default text color instead of the record's own color.
			if (ru.getStatus() == TimecardManager.STATUS_END_BREAK) {
				color = TimecardManager.DEFAULT_TEXT_COLOR;
			}
			tv.setTextColor(color);

			l.addView(tv, param);
			// Records flagged isSetTime show "Specified for" and the lowercased time under the
			// status; other records show the time at the right, level with the status.
			if (ru.isSetTime) {
				StringBuffer sb = new StringBuffer();
				sb.append("Specified for ");
				sb.append(ru.getTimeString().toLowerCase());
				RelativeLayout.LayoutParams paramSubTitle = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				TextView subTitle = new TextView(context);
				subTitle.setTextSize(13);
				subTitle.setText(sb);
				paramSubTitle.addRule(RelativeLayout.BELOW, myId);
				paramSubTitle.addRule(RelativeLayout.ALIGN_LEFT, myId);
				subTitle.setPadding(0, 3, 0, 10);
				l.addView(subTitle, paramSubTitle);
			} else {
				RelativeLayout.LayoutParams paramTime = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				TextView time = new TextView(context);
				time.setTextSize(13);
				time.setText(ru.getTimeString());

				paramTime.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				paramTime.addRule(RelativeLayout.ALIGN_TOP, myId);
				time.setPadding(0, 10, 6, 0);
				l.addView(time, paramTime);
			}

			return l;
		}

		/**
		 * Filled by the constructor before the list first asks for a count.
		 */
		private TxNode historyData;

	}

	public static final int MENU_DELETE = Menu.FIRST;
}
