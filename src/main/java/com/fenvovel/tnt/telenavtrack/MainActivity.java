/*
 * Shows the main menu as a grid of image buttons, each opening a feature screen, and keeps the
 * grid in step with server user properties and the on/off switches stored in user preferences.
 * refreshButtons rebuilds the grid when any switch changes, and refreshCounters overlays new-item
 * counts on the messages, alerts and jobs buttons. Both post to the UI thread, and refresh runs
 * them in that order on resume and on property changes. Counter-only updates come from network
 * responses through updateCounters. The back key leads to a confirmed exit handed to
 * MainNetworkHandler, and two quick panic key presses send a panic alert.
 */
package com.fenvovel.tnt.telenavtrack;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.fenvovel.tnt.R;
import com.fenvovel.tnt.TntApplication;
import com.fenvovel.tnt.alert.AlertListActivity;
import com.fenvovel.tnt.alert.AlertManager;
import com.fenvovel.tnt.datatracker.DataTrackerListActivity;
import com.fenvovel.tnt.framework.TntActivity;
import com.fenvovel.tnt.help.HelpManager;
import com.fenvovel.tnt.job.JobListActivity;
import com.fenvovel.tnt.job.JobManager;
import com.fenvovel.tnt.locate.LocateListActivity;
import com.fenvovel.tnt.locate.LocateManager;
import com.fenvovel.tnt.log.LogUtil;
import com.fenvovel.tnt.login.LoginManager;
import com.fenvovel.tnt.message.MessageListActivity;
import com.fenvovel.tnt.message.MessageManager;
import com.fenvovel.tnt.naventry.NavEntryMaiTaiHandler;
import com.fenvovel.tnt.options.OptionListActivity;
import com.fenvovel.tnt.properties.UserPropertiesManager;
import com.fenvovel.tnt.timecard.TimecardActivity;
import com.fenvovel.tnt.timecard.TimecardManager;
import com.fenvovel.tnt.tntserverproxy.RequestManager;
import com.fenvovel.tnt.ui.FixedSizeAlertDialog;
import com.fenvovel.tnt.ui.NoteImageButton;
import com.fenvovel.tnt.ui.OnNoDoubleClickListener;
import com.fenvovel.tnt.upgrade.UpgradeManager;
import com.fenvovel.tnt.util.Observable;
import com.fenvovel.tnt.util.Observer;
import com.fenvovel.tnt.util.Util;

import java.util.Vector;

public class MainActivity extends TntActivity implements Observer, UpdateNetworkHandler.UpdateListener, MainNetworkHandler.MainListener
{
	/**
	 * Largest gap in milliseconds between two panic key presses that still counts as a double
	 * press.
	 */
	private final static long MAX_PANIC_KEY_INTERVAL = 1000;
	private static final int PANIC_KEY = 35;
	/**
	 * Preference keys in the USER_PREFS_NAME file that switch menu buttons on or off;
	 * refreshButtons reads each with a default of true, so a button shows until the user turns it
	 * off.
	 */
	public static final String TIMECARD_CHECK = "timeCardCheck";
	public static final String MESSAGE_CHECK = "messageCheck";
	public static final String JOB_CHECK = "jobCheck";
	public static final String LOCATE_CHECK = "locateCheck";
	public static final String FORM_CHECK = "formCheck";
	public static final String ALERT_CHECK = "alertCheck";
	public static final String NAVIGATION_CHECK = "navigationCheck";
	public static final String UPDATE_CHECK = "updateCheck";
	/**
	 * Zero until the first press, so the first press never counts as the second half of a double
	 * press.
	 */
	private long mLastPanicKeyTime = 0;

	/**
	 * Kept only for the items that show counters; each is set to null when its button is hidden so
	 * refreshCounters skips it.
	 */
	private MainMenuItem mMessagesItem;
	private MainMenuItem mAlertsItem;
	private MainMenuItem mJobsItem;

	private MenuAdapter mMenuAdapter;

	private OnNoDoubleClickListener m_AlertsListener = new OnNoDoubleClickListener()
	{
		@Override
		public void onSingleClick(View view)
		{
			enter(R.string.MSG_LOADING_ALERTS, AlertListActivity.class);
		}
	};

	private OnNoDoubleClickListener m_MessageListener = new OnNoDoubleClickListener()
	{
		@Override
		public void onSingleClick(View view)
		{
			enter(R.string.MSG_LOADING_MESSAGES, MessageListActivity.class);
		}
	};

	private OnNoDoubleClickListener m_JobListener = new OnNoDoubleClickListener()
	{
		@Override
		public void onSingleClick(View view)
		{
			enter(R.string.MSG_LOADING_JOBS, JobListActivity.class);
		}
	};

	private OnNoDoubleClickListener m_DataTrackerListener = new OnNoDoubleClickListener()
	{
		@Override
		public void onSingleClick(View view)
		{
			Util.addInvokeFormLog("DataTrack");
			enter(R.string.MSG_LOADING_DATATRACKERS, DataTrackerListActivity.class);
		}
	};

	private OnNoDoubleClickListener m_LocateListener = new OnNoDoubleClickListener()
	{
		@Override
		public void onSingleClick(View view)
		{
			// checkAdminPrivilege returns -1 when locating is allowed; any other value is a string
			// resource shown as an alert instead of opening the list.
			int msgId = LocateManager.getInstance().checkAdminPrivilege();
			if (msgId == -1)
				enter(R.string.MSG_LOCATING, LocateListActivity.class);
			else
				Util.showAlert(msgId);
		}
	};

	private OnNoDoubleClickListener m_NavigationListener = new OnNoDoubleClickListener()
	{
		@Override
		public void onSingleClick(View view)
		{
			NavEntryMaiTaiHandler.getInstance().setRequestType("Main View");
			NavEntryMaiTaiHandler.getInstance().start(MainActivity.this, (byte) 0, null);
		}
	};

	private OnNoDoubleClickListener m_UpdateListener = new OnNoDoubleClickListener()
	{
		@Override
		public void onSingleClick(View view)
		{
			// updateNetworkHandler is assigned in onCreate, before the grid holding this button
			// exists.
			updateNetworkHandler.update();
		}
	};

	private OnNoDoubleClickListener m_OptionsListener = new OnNoDoubleClickListener()
	{
		@Override
		public void onSingleClick(View view)
		{
			startActivity(new Intent(MainActivity.this, OptionListActivity.class));
		}
	};

	private OnNoDoubleClickListener m_TimecardListener = new OnNoDoubleClickListener()
	{
		@Override
		public void onSingleClick(View view)
		{
			startActivity(new Intent(MainActivity.this, TimecardActivity.class));
		}
	};

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Network setup comes first: init installs the default networking callback, starts the
		// alarm clock and battery watch, records the launch time and checks upgrade info.
		// Registering this activity as listener lets successful responses refresh the counters.
		MainNetworkHandler.getInstance().init();
		MainNetworkHandler.getInstance().setMainListener(this);

		setTitle(R.string.TITLE_MAIN);
		setContentView(R.layout.main);

		// Prompts to enable GPS only when it is off and no login is pending; OK opens the GPS
		// settings through onOkListener.
		if (!Util.isGpsEnable() && !LoginManager.getInstance().isNeedLogin())
		{
			showInfo(null, Util.getString(R.string.ENABLE_GPS), getString(R.string.BTN_OK), onOkListener);
		}

		// Registered here and removed in onDestroy, so property changes reach update only while
		// this activity exists.
		UserPropertiesManager.getInstance().getObservable().addObserver(this);

		// Marks this as the top activity; updateCounters and FenvoVelTrack.shutdown both read that
		// value.
		TntApplication.getApp().setTopActivity(this);
		AutoShutdownManager.getInstance().start();
		updateNetworkHandler = new UpdateNetworkHandler(this);

		LogUtil.addMainScreenLog();
		
		UpgradeManager.getInstance().startCheck();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		UserPropertiesManager.getInstance().getObservable().deleteObserver(this);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Started with CLEAR_TOP by FenvoVelTrack.shutdown(): finish exiting the app
		if ((getIntent().getFlags() == Intent.FLAG_ACTIVITY_CLEAR_TOP))
		{
			FenvoVelTrack.getInstance().stopApp();
			dismissDialog();
			finish();
			System.exit(0);
		}
		else
		{
			// Any other resume rebuilds the buttons and counters, so preference or count changes
			// made while away show up.
			refresh();
		}
	}

	protected void refreshCounters()
	{
		// Posted to the UI thread because this also runs from network responses via
		// updateCounters; the adapter is notified only when at least one count differs from what
		// is shown.
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				boolean refresh = false;
				if (mAlertsItem != null)
				{
					int amount = AlertManager.getInstance().getNewAlertSize();
					if (mAlertsItem.mCounter != amount)
					{
						mAlertsItem.mCounter = amount;
						refresh = true;
					}
				}

				if (mMessagesItem != null)
				{
					int amount = MessageManager.getInstance().getNewMessageSize();
					if (mMessagesItem.mCounter != amount)
					{
						mMessagesItem.mCounter = amount;
						refresh = true;
					}
				}

				if (mJobsItem != null)
				{
					int amount = JobManager.getInstance().getNewJobAmount();
					if (mJobsItem.mCounter != amount)
					{
						mJobsItem.mCounter = amount;
						refresh = true;
					}
				}

				// For example, if alerts go from 2 to 3 and the other counts are unchanged, only
				// mAlertsItem changes and one notifyDataSetChanged redraws the grid with the new
				// overlay.
				if (refresh)
					mMenuAdapter.notifyDataSetChanged();
			}
		});
	}

	private boolean mUpdateButtonOn;
	private boolean mLocateButtonOn;
	private boolean mWirelessFormOn;
	private boolean mTimeCardButtonOn;
	private boolean mAlertButtonOn;
	private boolean mJobButtonOn;
	private boolean mMessageButtonOn;
	private boolean mNavigationButtonOn;
	private UpdateNetworkHandler updateNetworkHandler;

	protected void refreshButtons()
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				// With no adapter yet, the grid is built on the first run even if every flag still
				// matches its false default.
				boolean refresh = mMenuAdapter == null;

				SharedPreferences settings = getSharedPreferences(TntApplication.USER_PREFS_NAME, MODE_PRIVATE);

				// Messages, jobs, forms and navigation need both a server user property and the
				// preference switch, with forms following the job property; alerts, timecard,
				// update and locate depend on the switch alone.
				boolean b = UserPropertiesManager.getInstance().isEnableMessage() && settings.getBoolean(MESSAGE_CHECK, true);
				if (mMessageButtonOn != b)
				{
					mMessageButtonOn = b;
					refresh = true;
				}

				b = UserPropertiesManager.getInstance().isEnableJob() && settings.getBoolean(JOB_CHECK, true);
				if (mJobButtonOn != b)
				{
					mJobButtonOn = b;
					refresh = true;
				}
				b = settings.getBoolean(ALERT_CHECK, true);
				if (mAlertButtonOn != b)
				{
					mAlertButtonOn = b;
					refresh = true;
				}

				b = settings.getBoolean(TIMECARD_CHECK, true);
				if (mTimeCardButtonOn != b)
				{
					mTimeCardButtonOn = b;
					refresh = true;
				}

				b = settings.getBoolean(UPDATE_CHECK, true);
				if (mUpdateButtonOn != b)
				{
					mUpdateButtonOn = b;
					refresh = true;
				}

				b = UserPropertiesManager.getInstance().isEnableJob() && settings.getBoolean(FORM_CHECK, true);
				if (mWirelessFormOn != b)
				{
					mWirelessFormOn = b;
					refresh = true;
				}

				b = settings.getBoolean(LOCATE_CHECK, true);
				if (mLocateButtonOn != b)
				{
					mLocateButtonOn = b;
					refresh = true;
				}

				b = UserPropertiesManager.getInstance().isEnableNavigation() && settings.getBoolean(NAVIGATION_CHECK, true);
				if (mNavigationButtonOn != b)
				{
					mNavigationButtonOn = b;
					refresh = true;
				}

				// A rebuild replaces the whole grid and new items start with counter 0, which is
				// why refresh calls refreshCounters after this.
				if (refresh)
				{
					// Grid order is fixed: timecard, messages, alerts, jobs, forms, locate,
					// navigation, update, and options, which is always present and last.
					Vector<MainMenuItem> menuItems = new Vector<MainMenuItem>();

					if (mTimeCardButtonOn)
					{
						MainMenuItem item = new MainMenuItem(m_TimecardListener, R.drawable.btn_timecard);
						menuItems.add(item);
					}
					if (mMessageButtonOn)
					{
						MainMenuItem item = new MainMenuItem(m_MessageListener, R.drawable.btn_messages);
						menuItems.add(mMessagesItem = item);
					}
					else
						mMessagesItem = null;
					if (mAlertButtonOn)
					{
						MainMenuItem item = new MainMenuItem(m_AlertsListener, R.drawable.btn_alerts);
						menuItems.add(mAlertsItem = item);
					}
					else
						mAlertsItem = null;
					if (mJobButtonOn)
					{
						MainMenuItem item = new MainMenuItem(m_JobListener, R.drawable.btn_jobs);
						menuItems.add(mJobsItem = item);
					}
					else
						mJobsItem = null;
					if (mWirelessFormOn)
					{
						MainMenuItem item = new MainMenuItem(m_DataTrackerListener, R.drawable.btn_dt);
						menuItems.add(item);
					}
					if (mLocateButtonOn)
					{
						MainMenuItem item = new MainMenuItem(m_LocateListener, R.drawable.btn_locate);
						menuItems.add(item);
					}
					if (mNavigationButtonOn)
					{
						MainMenuItem item = new MainMenuItem(m_NavigationListener, R.drawable.btn_navigation);
						menuItems.add(item);
					}
					if (mUpdateButtonOn)
					{
						MainMenuItem item = new MainMenuItem(m_UpdateListener, R.drawable.btn_update);
						menuItems.add(item);
					}
					MainMenuItem item = new MainMenuItem(m_OptionsListener, R.drawable.btn_options);
					menuItems.add(item);

					GridView gridview = (GridView) findViewById(R.id.gridview);
					// A new adapter is set on each rebuild, and mMenuAdapter tracks it for
					// refreshCounters.
					gridview.setAdapter(mMenuAdapter = new MenuAdapter(MainActivity.this, menuItems));
				}
			}
		});
	}

	/**
	 * True only between a back key down with no repeat and its key up, so onKeyUp ignores a back
	 * release whose press was not seen here.
	 */
	private boolean mTrackingBackKey;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg)
	{
		// Back and panic key downs are consumed; any other key goes to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK && msg.getRepeatCount() == 0)
			mTrackingBackKey = true;
		else if (msg.getUnicodeChar() == PANIC_KEY)
		{
			// two panic key presses within the interval send a panic alert
			long time = System.currentTimeMillis();
			// Presses at 5000 ms and 5800 ms are 800 ms apart, so the second sends. A third press
			// at 6500 ms is 700 ms after the second and calls again, but FenvoVelTrack limits that
			// to one alert per 30 seconds.
			if (time - mLastPanicKeyTime <= MAX_PANIC_KEY_INTERVAL)
				FenvoVelTrack.getInstance().sendPanicAlert();
			// Updated on every press, whether or not it sent an alert.
			mLastPanicKeyTime = time;
		}
		else
			return super.onKeyDown(keyCode, msg);

		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent msg)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK && mTrackingBackKey)
		{
			mTrackingBackKey = false;
			// Exit is refused when the user property disables it or when TimecardManager does not
			// allow it; confirmation is asked only otherwise.
			if (UserPropertiesManager.getInstance().isExitDisabled())
			{
				Util.showAlert(R.string.MSG_EXIT_NOT_ALLOWED);
			}
			else
			{
				if (TimecardManager.getInstance().isEnableExit())
				{
					FixedSizeAlertDialog.makeBuilder(R.string.MSG_CONFIRM_EXIT, MainActivity.this).setPositiveButton(R.string.BTN_OK, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							// Failures while stopping the worker or battery watch are printed and
							// ignored, so the exit still goes on.
							showProgress(null, getString(R.string.MSG_EXITING), null);

							try
							{
								Worker.getInstance().stop();
								TntApplication.getApp().stopWatchBatteryChanged();
							}
							catch (Exception ex)
							{
								ex.printStackTrace();
							}

							// Starts a thread that queues the exit event and, when logged in,
							// sends the last data. It waits up to 20 seconds for the response and
							// then calls FenvoVelTrack.shutdown.
							MainNetworkHandler.getInstance().waitForSendData();
						}
					}).setNegativeButton(R.string.BTN_CANCEL, null).show();
				}
				else
				{
					Util.showAlert(R.string.MSG_ERROR_EXIT);
				}
			}
			return true;
		}
		else
			return super.onKeyUp(keyCode, msg);
	}

	final DialogInterface.OnClickListener onOkListener = new DialogInterface.OnClickListener() 
    {
        public void onClick(DialogInterface dialog, int whichButton) 
        {
        	Util.launchGpsSetting(MainActivity.this);
        }
    };

	/**
	 * The thread only posts back to the UI thread, so the new activity starts in a later UI
	 * message after this click has returned and the progress dialog was requested; the dialog is
	 * dismissed right after the start call.
	 */
	void enter(int waitingResId, Class<?> activityClass)
	{
		showProgress(null, Util.getString(waitingResId), null);
		Thread th = new Thread()
		{
			@Override
			public void run()
			{
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						startActivity(new Intent(MainActivity.this, activityClass));
						MainActivity.this.dismissDialog();
					}
				});
			}
		};

		th.start();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Adds a panic item with id -3 before the superclass handler runs.
		MenuItem item = menu.add(0, -3, 0, R.string.BTN_PANIC);
		item.setIcon(R.drawable.ic_panic);

		return super.onCreateOptionsMenu(menu);
	}

	public int getHelpId()
	{
		return HelpManager.INDEX_ALL;
	}

	public void refresh()
	{
		refreshButtons();
		refreshCounters();
	}

	/**
	 * Reacts only to the user properties observable and only when the data is true; other
	 * notifications are ignored.
	 */
	public void update(Observable observable, Object data)
	{
		if (observable == UserPropertiesManager.getInstance().getObservable() && (Boolean) data)
			refresh();
	}

	/**
	 * One grid cell: its click listener, its drawable resource, and the new-item count that
	 * refreshCounters changes in place and getView draws.
	 */
	public class MainMenuItem
	{
		public View.OnClickListener mListener;
		public int mResId;
		public int mCounter;

		public MainMenuItem(View.OnClickListener l, int resId)
		{
			mListener = l;
			mResId = resId;
			mCounter = 0;
		}
	}

	public class MenuAdapter extends BaseAdapter
	{
		private Context mContext;
		private Vector<MainMenuItem> mMenuItems;

		public MenuAdapter(Context c, Vector<MainMenuItem> menuItems)
		{
			mContext = c;
			mMenuItems = menuItems;
		}

		public int getCount()
		{
			return mMenuItems.size();
		}

		/**
		 * getItem returns null and getItemId returns 0 for every position; getView reads
		 * mMenuItems directly.
		 */
		public Object getItem(int position)
		{
			return null;
		}

		public long getItemId(int position)
		{
			return 0;
		}

		// create a new button for each menu item referenced by the Adapter
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// convertView is ignored, so every call builds a fresh button carrying the current
			// counter.
			MainMenuItem menuItem = mMenuItems.get(position);
			NoteImageButton imageView = new NoteImageButton(mContext, menuItem.mResId);
			imageView.setOverlayCounter(menuItem.mCounter);
			imageView.setOnClickListener(menuItem.mListener);
			// The cell is sized to the drawable's intrinsic width and height, so a 96 by 96 image
			// gives a 96 by 96 cell.
			Drawable drawable = MainActivity.this.getResources().getDrawable(menuItem.mResId);
			int w = drawable.getIntrinsicWidth();
			int h = drawable.getIntrinsicHeight();
			imageView.setLayoutParams(new AbsListView.LayoutParams(w, h));

			GridView gridView = (GridView) parent;
			// Turns off focus on the grid itself, repeated for every cell built.
			gridView.setFocusable(false);
			gridView.setFocusableInTouchMode(false);

			return imageView;
		}
	}

	public void showMsg(String errorMsg)
	{
		dismissDialog();
		Util.showAlert(errorMsg);
	}

	/**
	 * The cancel listener cancels the blocking request in RequestManager.
	 */
	public void showProgress(int title, int msg)
	{
		showProgress(getString(title), getString(msg), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				RequestManager.getInstance().cancelBlockRequest();
			}
		});
	}

	public void updateProgress(int msg)
	{
		updateProgress(getString(msg));
	}

	/**
	 * Called through MainListener on network success; counters refresh only while this activity is
	 * the top one.
	 */
	public void updateCounters()
	{
		if (TntApplication.getApp().getTopActivity() == this)
			refreshCounters();
	}
}
