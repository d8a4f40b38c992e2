/*
 * Singleton that shuts the app down at a user-set time, counted in minutes after launch. It
 * observes user properties; whenever the setting changes, it cancels pending work and puts a popup
 * task on its shared Timer for one minute before that time. The popup task shows a confirm dialog
 * and schedules shutdown one minute later. Yes cancels that shutdown and asks again an hour later;
 * No cancels everything and schedules shutdown in one minute. The handler the popup task needs is
 * created only in start.
 */
package com.fenvovel.tnt.telenavtrack;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

import com.fenvovel.tnt.R;
import com.fenvovel.tnt.TntApplication;
import com.fenvovel.tnt.framework.ITntActivity;
import com.fenvovel.tnt.properties.UserPropertiesManager;
import com.fenvovel.tnt.timecard.TimecardManager;
import com.fenvovel.tnt.timecard.TimecardStatusLostHandler;
import com.fenvovel.tnt.util.Observable;
import com.fenvovel.tnt.util.Observer;
import com.fenvovel.tnt.util.Util;

import java.util.Timer;
import java.util.TimerTask;

public class AutoShutdownManager implements Observer {
  Handler handler;
  TimerTask popupTask;
  TimerTask oneMinuteTask;
  /**
   * One minute in milliseconds; the delays below are all given to Timer.schedule in milliseconds.
   */
  static final int ONE_MINITU = 1 * 60 * 1000;
  static final int ONE_HOUR = 60 * 60 * 1000;
  Timer timer;
  /**
   * Last shutdown setting acted on, -1 until one is seen; compared with the current property to
   * detect changes.
   */
  long shutdownTime;
  AlertDialog dialog;
  final DialogInterface.OnClickListener onOKListener = new DialogInterface.OnClickListener() {
    public void onClick(DialogInterface dialog, int which) {
      oneMinuteTask.cancel();
      timer.schedule(createPopupTask(), ONE_HOUR);
    }
  };

  final DialogInterface.OnClickListener onCancelListener = new DialogInterface.OnClickListener() {
    public void onClick(DialogInterface dialog, int which) {
      cancelTask();
      timer.schedule(createShutdownTask(), ONE_MINITU);
    }
  };
  static AutoShutdownManager instance = new AutoShutdownManager();

  public static AutoShutdownManager getInstance() {
    return instance;
  }

  private AutoShutdownManager() {
    shutdownTime = -1;
    timer = new Timer();
    // Registered in the constructor, so property changes reach update even before start is called.
    UserPropertiesManager.getInstance().getObservable().addObserver(this);
  }

  public void start() {
    if (handler == null) {
      handler = createHandler();
      update(null, null);
    }
  }

  /**
   * Synchronized because both observable notifications and start call it. Example: launch at time
   * L with a setting of 30 gives a popup at L plus 29 minutes; if that moment has passed, the
   * delay is 0 and the popup fires at once. An unchanged setting leaves the current schedule
   * alone.
   */
  public synchronized void update(Observable o, Object arg) {
    if (UserPropertiesManager.getInstance().getAutoShutdownTime() != -1) {
      if (isTimeUpdated()) {
        cancelTask();
        shutdownTime = UserPropertiesManager.getInstance().getAutoShutdownTime();
        long spareTime = getExpectPopupTime() - System.currentTimeMillis();
        timer.schedule(createPopupTask(), spareTime > 0 ? spareTime : 0);
      }
    } else {
      cancelTask();
    }
  }

  private TimerTask createPopupTask() {
    // A cancelled TimerTask can never be scheduled again, so each schedule creates a new task
    // object.
    popupTask = new TimerTask() {
      @Override
      public void run() {
        // handleMessage is called directly, so it runs on the Timer thread; showDialog moves the
        // dialog work onto the UI thread.
        handler.handleMessage(new Message());
      }
    };
    return popupTask;
  }

  private TimerTask createShutdownTask() {
    oneMinuteTask = new TimerTask() {
      @Override
      public void run() {
        cancelTask();
        exit();
      }
    };
    return oneMinuteTask;
  }

  private boolean isTimeUpdated() {
    return shutdownTime != UserPropertiesManager.getInstance().getAutoShutdownTime();
  }

  // The popup appears one minute before the configured shutdown time (in minutes after launch)
  private long getExpectPopupTime() {
    // Settings of 1 or less give 0 minutes, so the popup is due at launch time.
    long shutDownPopupTime = shutdownTime - 1 > 0 ? shutdownTime - 1 : 0;
    return FenvoVelTrack.getInstance().getLaunchTime() + ONE_MINITU * shutDownPopupTime;
  }

  Handler createHandler() {
    return new Handler() {
      public void handleMessage(Message msg) {
        String alert;
        if (TimecardManager.getInstance().isEnableExit()) {
          alert = Util.getString(R.string.MSG_AUTO_SHUTDOWN);
        } else {
          alert = Util.getString(R.string.MSG_CHECKOUT_AUTO_SHUTDOWN);
        }
        showDialog(Util.getString(R.string.MSG_CONFIRM_EXIT), alert, onOKListener, onCancelListener);
        // Shutdown is queued together with the dialog, so it happens if nobody answers within a
        // minute.
        timer.schedule(createShutdownTask(), ONE_MINITU);
        super.handleMessage(msg);
      }
    };
  }

  private void exit() {
    TimecardStatusLostHandler.getInstance().checkTimecardStatus(System.currentTimeMillis());
    // After this the Timer accepts no more tasks.
    timer.cancel();
    FenvoVelTrack.getInstance().shutdown();
  }

  private void cancelTask() {
    // Dismisses any open dialog as well as both tasks, so a changed setting or a No answer leaves
    // no stale prompt.
    if (dialog != null) {
      dialog.dismiss();
    }
    if (popupTask != null) {
      popupTask.cancel();
    }
    if (oneMinuteTask != null) {
      oneMinuteTask.cancel();
    }
  }


  private void showDialog(final String title, final String alert,
      final DialogInterface.OnClickListener onOKListener,
      final DialogInterface.OnClickListener onCancelListener) {
    ITntActivity tntActivity = TntApplication.getApp().getTopActivity();
    // Without a top activity no dialog appears, but the handler has already queued the one-minute
    // shutdown.
    if (tntActivity != null) {
      tntActivity.runOnUiThread(new Runnable() {

        public void run() {
          if (dialog != null) {
            dialog.dismiss();
          }
          AlertDialog.Builder builder =
              new AlertDialog.Builder(TntApplication.getApp().getTopActivity().getActivity());
          builder.setTitle(title);
          builder.setMessage(alert);
          builder.setPositiveButton(R.string.BTN_YES, onOKListener);
          builder.setNegativeButton(R.string.BTN_NO, onCancelListener);
          // Kept in the field so cancelTask and the next showDialog can dismiss it.
          dialog = builder.create();
          dialog.show();
        }

      });
    }
  }

}
