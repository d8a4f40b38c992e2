/*
 * Shows the user's own timecard status and, for plan type 3, a summary per team, with buttons to
 * clock in, clock out, start a break or end one. Each resume rebuilds the screen through
 * refreshView, which draws the own status and then picks a button set from the totals that
 * addTeamStatusView returns. A click is turned into a target status: with a team it goes to
 * TeamListActivity; without one, TimecardManager.selfStatusChange runs on a worker thread and the
 * screen is rebuilt on the UI thread when it succeeds. A background loop posts to the handler so
 * the own status text keeps refreshing; updateTimer starts or wakes it and onDestroy ends it.
 * nextStatus, recorded at the click, is applied again when a form result comes back through
 * formResultCallback.
 */
package com.fenvovel.tnt.timecard;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.fenvovel.tnt.R;
import com.fenvovel.tnt.datatypes.TxNode;
import com.fenvovel.tnt.event.Event;
import com.fenvovel.tnt.form.FormManager;
import com.fenvovel.tnt.framework.TntActivity;
import com.fenvovel.tnt.help.HelpManager;
import com.fenvovel.tnt.properties.UserPropertiesManager;
import com.fenvovel.tnt.ui.TextViewEx;
import com.fenvovel.tnt.util.Util;

import java.util.Vector;

public class TimecardActivity extends TntActivity implements View.OnClickListener,
		TimecardManager.SelfChangeListener {

    // properties
    static final float TEAM_STATUS_FONT_SIZE = 14;
    static final float TEAM_NAME_FONT_SIZE = 18;
    /**
     * Id given to the button row so the team scroll area can be placed with ALIGN_LEFT and BELOW
     * rules against it.
     */
    static final int ID_TIMECARD_BUTTON_LAYOUT = 241;

    // menu
    static final int MENU_HISTORY = Menu.FIRST;

    // views
    LinearLayout timecardButtonView;
    /**
     * Vertical list inside the scroll view; it is emptied and refilled on every refreshView.
     */
    LinearLayout teamView;
    TextView mySelfStatusView;
    /**
     * These four fields are reassigned whenever a button set is built, and onClick tells buttons
     * apart by comparing the clicked view with them by identity.
     */
    Button btClockIn;
    Button btClockOut;
    Button btBreak;
    Button btEndBreak;

    // flag
    boolean hasTeam;
    /**
     * Status chosen by the last click, or -1 if the click matched no button; formResultCallback
     * reuses it.
     */
    int nextStatus;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
	super.onCreate(savedInstanceState);
	FlurryAgent.logEvent("VISIT_TIMECARD");
	setTitle(R.string.TITLE_TIMECARD);

	// don't use TitleBar image
	getTitleBar().getImageView().setVisibility(View.INVISIBLE);

	// view
	// layout
	RelativeLayout viewLayout = new RelativeLayout(this);
	viewLayout.setLayoutParams(new ViewGroup.LayoutParams(
		ViewGroup.LayoutParams.FILL_PARENT,
		ViewGroup.LayoutParams.FILL_PARENT));

	// timecard button view
	RelativeLayout.LayoutParams rlParam1 = new RelativeLayout.LayoutParams(
		ViewGroup.LayoutParams.WRAP_CONTENT,
		ViewGroup.LayoutParams.WRAP_CONTENT);
	rlParam1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
	rlParam1.addRule(RelativeLayout.CENTER_HORIZONTAL,
		RelativeLayout.TRUE);

	timecardButtonView = new LinearLayout(this);
	timecardButtonView.setOrientation(LinearLayout.HORIZONTAL);
	// The row height is the clock-in drawable's intrinsic height plus 8 pixels, so the row keeps
	// that height whichever button set is shown.
	LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, getResources().getDrawable(R.drawable.btn_clockin).getIntrinsicHeight() + 8);
	lp1.gravity = Gravity.CENTER;
	timecardButtonView.setLayoutParams(lp1);
	timecardButtonView.setId(ID_TIMECARD_BUTTON_LAYOUT);
	viewLayout.addView(timecardButtonView, rlParam1);

	// team view
	RelativeLayout.LayoutParams rlParam2 = new RelativeLayout.LayoutParams(
		ViewGroup.LayoutParams.FILL_PARENT,
		ViewGroup.LayoutParams.WRAP_CONTENT);
	rlParam2.addRule(RelativeLayout.ALIGN_LEFT, ID_TIMECARD_BUTTON_LAYOUT);
	rlParam2.addRule(RelativeLayout.BELOW, ID_TIMECARD_BUTTON_LAYOUT);
	rlParam2.topMargin = 20;
	teamView = new LinearLayout(this);
	LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
		ViewGroup.LayoutParams.FILL_PARENT,
		ViewGroup.LayoutParams.WRAP_CONTENT);
	lp2.leftMargin = 14;
	teamView.setOrientation(LinearLayout.VERTICAL);
	ScrollView scroll = new ScrollView(this);
	scroll.setLayoutParams(lp2);
	scroll.addView(teamView);
	viewLayout.addView(scroll, rlParam2);

	// A fresh status view has no color set yet, so its current color is the default one, which is
	// stored in TimecardManager.DEFAULT_TEXT_COLOR.
	TimecardManager.DEFAULT_TEXT_COLOR = getStatusView("")
		.getCurrentTextColor();
	setContentView(viewLayout);
    }

    /**
     * Builds an 18-size sans serif heading, used for the own-status label and for team names.
     */
    private TextView getTeamView(String text)
    {
	TextView teamView = new TextViewEx(this);
	teamView.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
	teamView.setText(text);
	teamView.setTextSize(TEAM_NAME_FONT_SIZE);
	return teamView;
    }

    private TextView getStatusView(String text)
    {
	TextView statusView = new TextViewEx(this);
	statusView.setTextSize(TEAM_STATUS_FONT_SIZE);
	statusView.setText(text);
	return statusView;
    }

    /**
     * Same as the plain status view, but colored by TimecardManager.getColor for the given status.
     */
    private TextView getStatusView(int status, String text)
    {
	TextView statusView = getStatusView(text);
	statusView.setTextColor(TimecardManager.getInstance().getColor(status));
	return statusView;
    }

    @Override
    public void onResume()
    {
	super.onResume();
	dismissDialog();
	if (teamView != null) {
	    // Rebuilt on each resume so the screen matches status changes made while another activity,
	    // such as TeamListActivity, was in front.
	    refreshView();
	}
	// Called after refreshView, so mySelfStatusView exists before the loop's first message reaches
	// updateSelfStatus.
	updateTimer();
    }

    Thread thread;
    // refreshes the own status periodically, more often shortly before the next action time
    Runnable runnable = new Runnable() {
	@Override
	public void run() {
	    while(runnable != null) {
		// Milliseconds until TimecardManager's next action time; 30000 gives a 6-second wait,
		// while 0, a negative value or 60000 and above gives 55 seconds.
		long detal = TimecardManager.getInstance().getActionTime() - System.currentTimeMillis();
		long waitTime;
		if(detal > 0 && detal < 60000L) {
		    waitTime = 6000L;
		} else {
		    waitTime = 55000L;
		}
		// The message carries no data; the handler only needs to run on the thread that created
		// the activity so it can touch views.
		Message message = new Message();
		handler.sendMessage(message);
		// The field is cleared at destroy, so the running thread is read from the thread itself.
		synchronized (Thread.currentThread()) {
		    try {
			// A notify from updateTimer ends this wait early, so a resume refreshes the status at
			// once, and the one at destroy lets the loop end.
			Thread.currentThread().wait(waitTime);
		    } catch (Throwable e) {
			e.printStackTrace();
		    }
		}
	    }
	}
    };
    /**
     * Created by a field initializer, so it is bound to the looper of the thread constructing the
     * activity and runs updateSelfStatus there.
     */
    Handler handler = new Handler() {
	@Override
	public void handleMessage(Message msg) {
	    updateSelfStatus();
	    super.handleMessage(msg);
	}
    };

    /**
     * Starts the loop on first call; notify needs the thread object's monitor, the same object the
     * loop waits on through Thread.currentThread().
     */
    protected void updateTimer() {
	if(thread == null) { 
	    thread = new Thread(runnable);
	    thread.start();
	}
	synchronized (thread) {
	    try {
		thread.notify();
	    } catch (Throwable e) {
		e.printStackTrace();
	    }
	}
    }

    @Override
    protected void onDestroy() {
	// The order matters: runnable is cleared first so the woken loop sees null and leaves; if no
	// thread existed yet, updateTimer starts one with a null target, which runs nothing; then the
	// field is cleared.
	runnable = null;
	updateTimer();
	thread = null;
	super.onDestroy();
    }

    /**
     * Own status comes first; team status is built only for plan type 3, and any other plan gets
     * the no-team buttons.
     */
    private void refreshView()
    {
	teamView.removeAllViews();

	// my self status
	teamView.addView(this.getTeamView(getString(R.string.LBL_MYSELF)));
	mySelfStatusView = getStatusView("");
	teamView.addView(mySelfStatusView);
	updateSelfStatus();

	// team status
	int ret = TeamcardManager.TEAM_NONE;
	// For any plan type other than 3, ret stays TEAM_NONE.
	if (UserPropertiesManager.getInstance().getPlanType() == 3) {
	    ret = addTeamStatusView();
	}
	if (ret == TeamcardManager.TEAM_NONE) {
	    addNoneTeamButton();
	} else {
	    addTeamButton(ret);
	}
    }

    /**
     * Picks buttons from the own status: not clocked in or clocked out gives clock in; clocked in
     * or end break gives clock out and break; break gives end break. Any other status leaves the
     * row empty.
     */
    private void addNoneTeamButton()
    {
	hasTeam = false;
	timecardButtonView.removeAllViews();
	timecardButtonView.setGravity(Gravity.CENTER);
	switch (TimecardManager.getInstance().getStatus()) {
	case TimecardManager.STATUS_NOT_CLOCKED_IN:
	case TimecardManager.STATUS_CLOCKED_OUT:
	    btClockIn = createButton(R.drawable.btn_clockin);
	    btClockIn.requestFocus();
	    timecardButtonView.addView(btClockIn);
	    break;
	case TimecardManager.STATUS_CLOCKED_IN:
	case TimecardManager.STATUS_END_BREAK:
	    btClockOut = createButton(R.drawable.btn_clockout);
	    btBreak = createButton(R.drawable.btn_startbreak);
	    btClockOut.requestFocus();
	    timecardButtonView.addView(btClockOut);
	    timecardButtonView.addView(btBreak);
	    break;
	case TimecardManager.STATUS_BREAK:
	    btEndBreak = createButton(R.drawable.btn_endbreak);
	    btEndBreak.requestFocus();
	    timecardButtonView.addView(btEndBreak);
	    break;
	}
    }

    /**
     * Maps the team state from addTeamStatusView to a button set; TEAM_NONE never reaches here
     * because refreshView sends it to addNoneTeamButton. Mixed states stack start and end break in
     * a small RelativeLayout.
     */
    private void addTeamButton(int ret)
    {
	this.timecardButtonView.removeAllViews();
	hasTeam = true;
	LinearLayout.LayoutParams par = new LinearLayout.LayoutParams(
		ViewGroup.LayoutParams.WRAP_CONTENT,
		ViewGroup.LayoutParams.WRAP_CONTENT);
	switch (ret) {
	case TeamcardManager.TEAM_NONE_CLOCK_IN:
	    btClockIn = createButton(R.drawable.btn_clockin);
	    btClockIn.requestFocus();
	    timecardButtonView.addView(btClockIn);
	    break;
	case TeamcardManager.TEAM_NONE_BREAK:
	    btClockIn = createButton(R.drawable.btn_clockin_multi);
	    btClockOut = createButton(R.drawable.btn_clockout_multi);
	    btBreak = createButton(R.drawable.btn_startbreak_multi_default);
	    btClockIn.requestFocus();
	    timecardButtonView.addView(btClockIn);
	    timecardButtonView.addView(btClockOut);
	    timecardButtonView.addView(btBreak);
	    break;
	case TeamcardManager.TEAM_SOMEONE_BREAK:
	    btClockIn = createButton(R.drawable.btn_clockin_multi);
	    btClockOut = createButton(R.drawable.btn_clockout_multi);
	    btBreak = createButton(R.drawable.btn_startbreak_multi);
	    // The id lets the end-break button's BELOW rule refer to this button.
	    btBreak.setId(R.id.StartBreak);
	    btEndBreak = createButton(R.drawable.btn_endbreak_multi);
	    btClockIn.requestFocus();
	    timecardButtonView.addView(btClockIn);
	    timecardButtonView.addView(btClockOut);
	    RelativeLayout relativeView = new RelativeLayout(this);
	    RelativeLayout.LayoutParams top = new RelativeLayout.LayoutParams(
		    RelativeLayout.LayoutParams.WRAP_CONTENT,
		    RelativeLayout.LayoutParams.WRAP_CONTENT);
	    top.addRule(RelativeLayout.ALIGN_PARENT_TOP);
	    RelativeLayout.LayoutParams bottom = new RelativeLayout.LayoutParams(
		    RelativeLayout.LayoutParams.WRAP_CONTENT,
		    RelativeLayout.LayoutParams.WRAP_CONTENT);
	    bottom.addRule(RelativeLayout.BELOW, btBreak.getId());

	    relativeView.addView(btBreak, top);
	    relativeView.addView(btEndBreak, bottom);
	    timecardButtonView.addView(relativeView, par);
	    break;
	case TeamcardManager.TEAM_BREAK_CLOCKOUT:
	    btClockIn = createButton(R.drawable.btn_clockin_half);
	    btEndBreak = createButton(R.drawable.btn_endbreak_half);
	    btClockIn.requestFocus();
	    timecardButtonView.addView(btClockIn);
	    timecardButtonView.addView(btEndBreak);
	    break;
	case TeamcardManager.TEAM_ALL_CLOCKIN:
	    btClockOut = createButton(R.drawable.btn_clockout);
	    btBreak = createButton(R.drawable.btn_startbreak);
	    btClockOut.requestFocus();
	    timecardButtonView.addView(btClockOut);
	    timecardButtonView.addView(btBreak);
	    break;
	case TeamcardManager.TEAM_ALL_BREAK:
	    btEndBreak = createButton(R.drawable.btn_endbreak);
	    btEndBreak.requestFocus();
	    timecardButtonView.addView(btEndBreak);
	    break;
	case TeamcardManager.TEAM_ALLCLOCKIN_SOMEONEBREAK:
	    btClockOut = createButton(R.drawable.btn_clockout);
	    timecardButtonView.addView(btClockOut);
	    btBreak = createButton(R.drawable.btn_startbreak_3);
	    btBreak.setId(R.id.StartBreak);
	    btEndBreak = createButton(R.drawable.btn_endbreak_3);
	    btClockOut.requestFocus();
	    RelativeLayout relativeView1 = new RelativeLayout(this);
	    RelativeLayout.LayoutParams top1 = new RelativeLayout.LayoutParams(
		    RelativeLayout.LayoutParams.WRAP_CONTENT,
		    RelativeLayout.LayoutParams.WRAP_CONTENT);
	    top1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
	    RelativeLayout.LayoutParams bottom1 = new RelativeLayout.LayoutParams(
		    RelativeLayout.LayoutParams.WRAP_CONTENT,
		    RelativeLayout.LayoutParams.WRAP_CONTENT);
	    bottom1.addRule(RelativeLayout.BELOW, btBreak.getId());

	    relativeView1.addView(btBreak, top1);
	    relativeView1.addView(btEndBreak, bottom1);
	    timecardButtonView.addView(relativeView1, par);
	    break;
	}
    }

    /**
     * Every button uses this activity as its listener, so all clicks arrive at onClick.
     */
    private Button createButton(int drawableID)
    {
	Button button = new Button(this);
	button.setBackgroundDrawable(getResources().getDrawable(drawableID));
	button.setOnClickListener(this);
	return button;
    }

    @Override
    public void onClick(View v)
    {
	byte newStatus = -1;
	if (v == btClockIn) {
	    newStatus = TimecardManager.STATUS_CLOCKED_IN;
	} else if (v == this.btClockOut) {
	    newStatus = TimecardManager.STATUS_CLOCKED_OUT;
	} else if (v == btBreak) {
	    newStatus = TimecardManager.STATUS_BREAK;
	} else if (v == btEndBreak) {
	    newStatus = TimecardManager.STATUS_END_BREAK;
	}
	nextStatus = newStatus;
	// With a team, the target status goes to TeamListActivity under SELECT_NEXT_STATUS instead of
	// being applied here.
	if (hasTeam) {
	    Intent intent = new Intent(this, TeamListActivity.class);
	    intent.putExtra(TimecardManager.SELECT_NEXT_STATUS, newStatus);
	    startActivity(intent);
	} else {
	    handleNoTeam(v, newStatus);
	}
    }

    /**
     * Does nothing if the own status already equals the target. When selfStatusChange returns
     * false, this method leaves the progress dialog up; showMsg, one of the listener callbacks,
     * dismisses it.
     */
    private void handleNoTeam(View v, final byte newStatus) {
	byte previousStatus = TimecardManager.getInstance().getStatus();
	if (previousStatus != newStatus) {
	    // show loading
	    showProgress(null, TimecardManager.getInstance().getIndicateMessage(newStatus), null);
	    // selfStatusChange runs off the UI thread, so the view rebuild is posted back with
	    // runOnUiThread.
	    new Thread(new Runnable() {
		@Override
		public void run() {
		    if (TimecardManager.getInstance().selfStatusChange(
			    TimecardActivity.this, newStatus)) {
			runOnUiThread(new Runnable() {
			    @Override
			    public void run() {
				dismissDialog();
				refreshView();
			    }

			});
		    }
		}
	    }).start();
	}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
	menu.add(0, MENU_HISTORY, 0, getString(R.string.MEMU_HISTORY))
		.setIcon(R.drawable.ic_history);
	return super.onCreateOptionsMenu(menu);
    }

    @Override
    public int getHelpId()
    {
	return HelpManager.INDEX_TIMECARD;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
	boolean handled = false;
	switch (item.getItemId()) {
	case MENU_HISTORY:
	    // checkExipred is called before the history screen opens.
	    TimecardManager.getInstance().checkExipred();
	    Intent historyIntent = new Intent(this, TimecardHistoryActivity.class);
	    startActivity(historyIntent);
	    handled = true;
	    break;
	default:
	    handled = super.onOptionsItemSelected(item);
	    break;
	}
	return handled;
    }

    /**
     * For each team it adds a blank spacer, the team name, then clocked-in and on-break lines, or
     * a single none line when both counts are 0. It returns one of the TeamcardManager states,
     * summed over all teams.
     */
    private int addTeamStatusView()
    {
	TxNode teamNode = TeamcardManager.getInstance().getTeamNode();
	TxNode statusNode = TeamcardManager.getInstance().getStatusNode();
	Vector<String> teamName = TeamcardManager.getInstance().getTeamName(
		teamNode);
	// No team names gives TEAM_NONE, and nothing is added to teamView.
	if (teamName == null || teamName.size() == 0) {
	    return TeamcardManager.TEAM_NONE;
	}

	int memberCnt = 0;
	int memberClockInCnt = 0;
	int memberBreakCnt = 0;

	for (int teamIndex = 0; teamIndex < teamName.size(); teamIndex++) {
	    TextView blankView = new TextView(this);
	    blankView.setText("");
	    teamView.addView(blankView);
	    teamView.addView(getTeamView(teamName.elementAt(teamIndex)));
	    // The team's member node is taken by the same index as its name.
	    TxNode teamMembers = teamNode.childAt(teamIndex);
	    Vector<String> info = TeamcardManager.getInstance()
		    .getGroupStatusInfo(teamMembers, statusNode);
	    // Both counts come back as decimal strings at positions 0 and 1; Integer.parseInt throws
	    // NumberFormatException on anything else.
	    int clockInCnt = Integer.parseInt(info.elementAt(0));
	    int onBreakCnt = Integer.parseInt(info.elementAt(1));

	    // Members are summed per team, so a member listed in two teams counts twice in the totals.
	    memberCnt += teamMembers.childrenSize();
	    memberClockInCnt += clockInCnt;
	    memberBreakCnt += onBreakCnt;
	    if (clockInCnt != 0) {
		// The singular message is used only when the count is exactly 1.
		int msgId = clockInCnt == 1 ? R.string.MSG_ONE_TEAM_MEMBER
			: R.string.MSG_TEAM_MEMBERS;
		teamView.addView(getStatusView(TimecardManager.STATUS_CLOCKED_IN,
			clockInCnt + " " + getString(msgId) + " "
				+ getString(R.string.MSG_CLOCKIN)));
	    }

	    if (onBreakCnt != 0) {
		int msgId = onBreakCnt == 1 ? R.string.MSG_ONE_TEAM_MEMBER
			: R.string.MSG_TEAM_MEMBERS;
		teamView.addView(getStatusView(TimecardManager.STATUS_BREAK, onBreakCnt
			+ " " + getString(msgId) + " "
			+ getString(R.string.MSG_ON_BREAK)));
	    }

	    if (clockInCnt == 0 && onBreakCnt == 0) {
		teamView.addView(getStatusView(TimecardManager.STATUS_NOT_CLOCKED_IN,
			getString(R.string.MSG_NOTEAM_CLOCKIN)));
	    }
	}

	// the result selects the button set shown in addTeamButton
	if (memberCnt == memberClockInCnt) {
	    // For example 5 members with 5 clocked in gives TEAM_ALL_CLOCKIN; teams with no members at
	    // all also land here, since 0 equals 0.
	    return TeamcardManager.TEAM_ALL_CLOCKIN;
	}

	if (memberCnt == memberBreakCnt) {
	    return TeamcardManager.TEAM_ALL_BREAK;
	}

	// Worked cases with 5 members: 0 in and 0 on break gives TEAM_NONE_CLOCK_IN; 0 in and 2 on
	// break gives TEAM_BREAK_CLOCKOUT; 3 in and 0 on break gives TEAM_NONE_BREAK; 3 in and 2 on
	// break gives TEAM_ALLCLOCKIN_SOMEONEBREAK; 2 in and 1 on break gives TEAM_SOMEONE_BREAK.
	if (memberClockInCnt == 0) {

	    return memberBreakCnt == 0 ? TeamcardManager.TEAM_NONE_CLOCK_IN
		    : TeamcardManager.TEAM_BREAK_CLOCKOUT;

	} else if (memberClockInCnt > 0 && memberBreakCnt == 0) {

	    return TeamcardManager.TEAM_NONE_BREAK;

	} else if (memberClockInCnt + memberBreakCnt == memberCnt) {

	    return TeamcardManager.TEAM_ALLCLOCKIN_SOMEONEBREAK;

	} else {

	    return TeamcardManager.TEAM_SOMEONE_BREAK;

	}
    }

    /**
     * Reached from refreshView and from the handler; text comes from getTimePrompt and color from
     * the current own status.
     */
    private synchronized void updateSelfStatus() {
	mySelfStatusView.setText(TimecardManager.getInstance().getTimePrompt());
	mySelfStatusView.setTextColor(TimecardManager.getInstance().getColor(TimecardManager.getInstance().getStatus()));
    }

    @Override
    public void showMsg(String msg) {
	// The progress dialog from handleNoTeam is dismissed before the alert is shown.
	dismissDialog();
	Util.showAlert(msg);
    }

    @Override
    public void doSelfForm(TxNode selfFormNode, Event event) {
	// The form node is stored in FormManager before the form activity starts, so that activity can
	// show it.
	FormManager.getInstance().setDisplayForm(selfFormNode);
	Util.addInvokeFormLog("Timecard");
	Util.startFormActivity(TimecardActivity.this);
    }

    @Override
    public void formResultCallback(TxNode formNode) {
	// Applies the status picked at the last click, together with the values entered in the form.
	TimecardManager.getInstance().changeStatusWithFormVaule(nextStatus, formNode);
    }
}
