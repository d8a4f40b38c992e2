package com.fenvovel.tnt.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.fenvovel.tnt.R;
import com.fenvovel.tnt.TntApplication;
import com.fenvovel.tnt.alert.AlertManager;
import com.fenvovel.tnt.framework.TntActivity;
import com.fenvovel.tnt.help.HelpManager;
import com.fenvovel.tnt.job.JobManager;
import com.fenvovel.tnt.message.MessageManager;
import com.fenvovel.tnt.telenavtrack.MainActivity;
import com.fenvovel.tnt.tntserverproxy.Proxy;
import com.fenvovel.tnt.tntserverproxy.RequestManager;
import com.fenvovel.tnt.tracking.TrackingManager;
import com.fenvovel.tnt.ui.FixedSizeAlertDialog;
import com.fenvovel.tnt.ui.PhoneEditText;
import com.fenvovel.tnt.util.AudioPlayer;
import com.fenvovel.tnt.util.DataManager;
import com.fenvovel.tnt.util.RecordStoreManager;
import com.fenvovel.tnt.util.Util;

import java.util.Calendar;

public class LoginActivity extends TntActivity implements LoginNetworkHandler.LoginListener
{
	/**
	 * When this phone value and PIN are entered together, the server picker opens instead of a
	 * login; the GPS pair uses the same phone value, so only the PIN tells the two apart.
	 */
	final static String CHANGE_SERVER_PTN = "242643";
	final static String CHANGE_SERVER_PIN = "937";

	/**
	 * This pair is checked only after the server pair fails to match, and it opens the GPS reader
	 * picker.
	 */
	final static String CHANGE_GPS_SOURCE_PTN = "242643";
	final static String CHANGE_GPS_SOURCE_PIN = "477";

	/**
	 * Values of m_welcomeScreen: the three welcome pages in order, then the login form, which is
	 * where m_NextListener stops.
	 */
	private final static int WELCOME_SCREEN_1 = 0;
	private final static int WELCOME_SCREEN_2 = 1;
	private final static int WELCOME_SCREEN_3 = 2;
	private final static int LOGIN_SCREEN = 3;

	/**
	 * Starts at WELCOME_SCREEN_1 by field default; only m_NextListener changes it, and setScreen
	 * reads it to choose the layout.
	 */
	int m_welcomeScreen;

	/**
	 * Background for both layouts; its bitmap is recycled and rebuilt on a configuration change
	 * and recycled on destroy, so an old reference must not be drawn after either.
	 */
	BitmapDrawable m_logo;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		m_logo = LogoBuilder.getLogo(getResources());
		layoutFactory = LayoutInflater.from(this);
		setScreen();
		// Creating the handler also installs a networking callback for it as RequestManager's
		// default.
		networkHandler = new LoginNetworkHandler(this);
		// When GPS is off the user is prompted; OK goes to onOkListener, which opens the GPS
		// settings.
		if(!Util.isGpsEnable()){
			  showInfo(null,Util.getString(R.string.ENABLE_GPS), getString(R.string.BTN_OK), onOkListener);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// The old bitmap is recycled before it is replaced; the null check skips this once
		// onDestroy has cleared the field.
		if (m_logo != null) {
			m_logo.getBitmap().recycle();
			m_logo = LogoBuilder.getLogo(getResources());
		}
		// Rebuilds whichever screen is current for the new configuration; on the login form,
		// setLoginScreen carries over the typed text and the focus.
		setScreen();
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// no menu in login
		return false;
	}

	@Override
	public int getHelpId()
	{
		return HelpManager.INDEX_NONE;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		// After the normal back handling, the whole process is terminated, not just this activity.
		System.exit(0);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Resumes the audio that doLogin paused; this runs on every destroy, including the finish
		// after a successful login.
		AudioPlayer.getInstance().resume();
		if (m_logo != null) {
			m_logo.getBitmap().recycle();
		}
		m_logo = null;
		System.gc();
	}

	/**
	 * Used only by setScreen while m_welcomeScreen is below LOGIN_SCREEN; any value other than
	 * pages 2 and 3 falls back to the page 1 texts.
	 */
	private void setWelcomeScreen()
	{
		setContentView(R.layout.login_msg);
		View view = findViewById(R.id.root);
		view.setBackgroundDrawable(m_logo);
		int titleId;
		int bodyId;
		switch (m_welcomeScreen) {
		case WELCOME_SCREEN_2:
			titleId = R.string.MSG_WELCOME2_TITLE;
			bodyId = R.string.MSG_WELCOME2;
			break;
		case WELCOME_SCREEN_3:
			titleId = R.string.MSG_WELCOME3_TITLE;
			bodyId = R.string.MSG_WELCOME3;
			break;
		default:
			titleId = R.string.MSG_WELCOME1_TITLE;
			bodyId = R.string.MSG_WELCOME1;
			break;
		}
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(titleId);
		TextView body = (TextView) findViewById(R.id.body);
		body.setText(bodyId);
		Button button = (Button) findViewById(R.id.nextbutton);
		button.setOnClickListener(m_NextListener);
	}
	/**
	 * Returns null while the welcome layout is shown, and setLoginScreen relies on that to tell
	 * whether a login form already exists.
	 */
	PhoneEditText getPTNField(){
		return (PhoneEditText) findViewById(R.id.ptnfield);
	}
	EditText getPINField(){
		return (EditText) findViewById(R.id.pinfield);
	}
	/**
	 * Reads the phone and PIN text and which field had focus before the layout is replaced, then
	 * restores them, so rebuilding the form keeps the input; on first display the phone field is
	 * seeded with LoginManager.getPhoneNumber().
	 */
	private void setLoginScreen()
	{
		boolean isPTNFocus = false;
		boolean isPINFocus = false;
		
		String prePtn = null;
		String prePin = null;
		if(getPTNField()!=null){
			isPTNFocus = getPTNField().isFocused();
			isPINFocus = getPINField().isFocused();
			prePtn = getPTNField().getUserInputString();
			prePin = getPINField().getEditableText().toString();
		}
		setContentView(R.layout.login);
		View view = findViewById(R.id.root);
		view.setBackgroundDrawable(m_logo);
		// Both values are non-null only when a login form existed before this call.
		if(prePin!=null && prePtn!=null){
			getPTNField().setDefaultText(prePtn);
			getPINField().setText(prePin);
		}else{
			((PhoneEditText) findViewById(R.id.ptnfield)).setDefaultText(LoginManager.getInstance().getPhoneNumber());
		}
		
		if(isPTNFocus){
			getPTNField().requestFocus();
		}
		if(isPINFocus){
			getPINField().requestFocus();
		}
		Button button = (Button) findViewById(R.id.loginbutton);
		button.setOnClickListener(m_LoginListener);
	}

	LoginNetworkHandler networkHandler;

	LayoutInflater layoutFactory;
	/**
	 * Advances one page per click and never goes past LOGIN_SCREEN; for example, from
	 * WELCOME_SCREEN_3 (2) it moves to 3 and setScreen shows the login form.
	 */
	private View.OnClickListener m_NextListener = new View.OnClickListener() {
		@Override
		public void onClick(View v)
		{
			if (m_welcomeScreen < LOGIN_SCREEN) {
				++m_welcomeScreen;
			}
			setScreen();
		}
	};

	private void setScreen()
	{
		if (m_welcomeScreen == LOGIN_SCREEN) {
			setLoginScreen();
		} else {
			setWelcomeScreen();
		}
		updateCopyright(this, R.id.copyright);
	}

	public static void updateCopyright(Activity activity, int resourceId)
	{
		TextView copyrightView = (TextView) activity.findViewById(resourceId);
		final Calendar c = Calendar.getInstance();
		String currentYear = Integer.toString(c.get(Calendar.YEAR));
		String copyrightFenvovel = Util.replaceTag(R.string.MSG_SPLASH_COPYRIGHT_FENVOVEL, currentYear);
		String copyrightMapdata = Util.replaceTag(R.string.MSG_SPLASH_COPYRIGHT_MAP_DATA, currentYear);
		copyrightView.setText(new StringBuffer().append(copyrightFenvovel).append(" ").append(copyrightMapdata).toString());
	}

	/**
	 * The chosen index is stored as the server index and network settings are reapplied at once;
	 * the stored value is the position in the servers array, so reordering that array changes what
	 * saved indices select.
	 */
	private void showServerList()
	{
		DialogInterface.OnClickListener serverListner = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item)
			{
				DataManager.storeServerIndex(item);
				DataManager.updateNetworkSettings();
			}
		};

		CharSequence[] servers = { "Production", "US Staging", "Debug", "CN Staging" };
		AlertDialog dialog = new AlertDialog.Builder(this)
			.setTitle("Select...")
			.setItems(servers, serverListner)
			.create();
		dialog.show();
	}

	/**
	 * Cancel button of the login progress dialog; it cancels the blocking request through
	 * RequestManager.
	 */
	private DialogInterface.OnClickListener m_CancelHandler = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton)
		{
			RequestManager.getInstance().cancelBlockRequest();
		}
	};
	
	
	/**
	 * The login click hides the keyboard, so dismissing an info message shows it again for
	 * correction.
	 */
	DialogInterface.OnClickListener dialogOKListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton)
		{
			Util.showKeySoftInput(LoginActivity.this);
		}
	};
	
	/**
	 * The phone number and PIN are pushed into Proxy before any check, so hidden-entry and invalid
	 * input overwrite Proxy's values too. The checks run in a fixed order: server pair, GPS pair,
	 * phone format, then PIN format. The first one that matches decides the outcome, and the
	 * hidden entries also clear the PIN and reset the phone field.
	 */
	private View.OnClickListener m_LoginListener = new View.OnClickListener() {
		final TntActivity self = LoginActivity.this;
		public void onClick(View v)
		{
			Util.hideKeySoftInput(LoginActivity.this);
			PhoneEditText ptnfield = (PhoneEditText) findViewById(R.id.ptnfield);
			String ptn = ptnfield.getUserInputString();
			Proxy.getInstance().setMin(ptn);

			EditText pinfield = (EditText) findViewById(R.id.pinfield);
			String pin = pinfield.getEditableText().toString();
			Proxy.getInstance().setPin(pin);
			
			// hidden entry: choose server
			if (ptn.equals(CHANGE_SERVER_PTN) && pin.equals(CHANGE_SERVER_PIN)) {
				((EditText)findViewById(R.id.pinfield)).setText("");
				((PhoneEditText)findViewById(R.id.ptnfield)).setDefaultText(Util.getPhoneNumber());
				showServerList();
			}
			// hidden entry: choose GPS source
			else if (ptn.equals(CHANGE_GPS_SOURCE_PTN) && pin.equals(CHANGE_GPS_SOURCE_PIN)) {
				((EditText)findViewById(R.id.pinfield)).setText("");
				((PhoneEditText)findViewById(R.id.ptnfield)).setDefaultText(Util.getPhoneNumber());
				showGpsReaderList();
			}
			
			else if (!LoginManager.getInstance().isValidatePtn(ptn)) {
				ptnfield.requestFocus();
				self.showInfo(null, getString(R.string.MSG_INVALID_PHONE), getString(R.string.BTN_OK), dialogOKListener);
			} else if (!LoginManager.getInstance().isValidatePin(pin)) {
				pinfield.requestFocus();
				self.showInfo(null, getString(R.string.MSG_INVALID_PIN), getString(R.string.BTN_OK), dialogOKListener);
			} else {
				// doLogin wipes local records when the phone number changes, so the user confirms
				// first; No does nothing. Example: stored number A and typed B leads to the
				// dialog, while typed A or nothing stored logs in directly.
				String prevPtn = LoginManager.getInstance().loadPrevLoginPtn();
				if (prevPtn != null && !prevPtn.equals(ptn)) {
					FixedSizeAlertDialog.makeBuilder(R.string.MSG_CONFIRM_DELETE_LOCAL_DATA, LoginActivity.this)
						.setPositiveButton(R.string.BTN_YES, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton)
							{
								login(ptn, pin);
							}
						}).setNegativeButton(R.string.BTN_NO, null).show();
				} else {
					login(ptn, pin);
				}
			}
		}
	};

	/**
	 * Item 0 turns the alternate reader off and makes TrackingManager apply the change
	 * immediately; item 1 opens the address dialog, which enables the reader only when OK is
	 * pressed.
	 */
	private void showGpsReaderList()
	{
		DialogInterface.OnClickListener readerListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item)
			{
				if (item != 0){
					showMViewerIPSettngs();
				}else{
					DataManager.setEnableMViewerGPSReader(false);
					TrackingManager.getInstance().updateGpsReader();
				}
			}
		};

		CharSequence[] readers = { "Device_GPS", "MViewer_GPS"};
		AlertDialog dialog = new AlertDialog.Builder(this)
			.setTitle("Select GPS reader")
			.setItems(readers, readerListener)
			.create();
		dialog.show();
	}

	private void showMViewerIPSettngs()
	{
		DialogInterface.OnClickListener onOKListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				DataManager.setEnableMViewerGPSReader(true);
				TrackingManager.getInstance().updateGpsReader();
				// The fields are looked up on the dialog, because the layout was inflated into the
				// dialog's view rather than the activity's.
				EditText ipfield = (EditText)((Dialog)dialog).findViewById(R.id.mviewerip);
				String ip = ipfield.getText().toString();
				EditText portField = (EditText)((Dialog)dialog).findViewById(R.id.mviewerport);
				String port = portField.getText().toString();
				// The address is stored only when both fields are non-empty and the port is a number.
				// The reader is enabled even if they are not.
				if(ip!=null && ip.length()>0 &&
						port!=null && port.length()>0){
					try {
						DataManager.storeMViewerIP(ip, Integer.parseInt(port));
					} catch (NumberFormatException e) {
					}
				}
			}
		};
		new AlertDialog.Builder(this)
		.setTitle("MViewer ip settings")
		.setView(layoutFactory.inflate(R.layout.mviewerip, null))
		.setPositiveButton(R.string.BTN_OK, onOKListener)
		.setNegativeButton(R.string.BTN_CANCEL, null)
		.create().show();
	}

	/**
	 * Shows the progress dialog, then runs doLogin on a new thread so the record clearing and
	 * sending happen off the UI thread.
	 */
	private void login(final String ptn, final String pin)
	{
		showProgress(null, getString(R.string.MSG_LOGGING_IN), m_CancelHandler);
		Runnable r = new Runnable() {
			public void run()
			{
				doLogin(ptn, pin);
			}
		};
		new Thread(r).start();
	}

	/**
	 * Runs on the worker thread. Every record store is emptied when no previous number is stored
	 * or it differs from ptn. The new-item counters are refreshed and the stored number is cleared
	 * only when one existed. Example: with A stored, logging in as A keeps data, and logging in as
	 * B wipes it and clears A. The network request is always sent last.
	 */
	private void doLogin(String ptn, String pin)
	{
		AudioPlayer.getInstance().pause();
		TntApplication.getApp().resetDataSize();
		String prevPtn = LoginManager.getInstance().loadPrevLoginPtn();
		if (prevPtn == null || (prevPtn != null && !prevPtn.equals(ptn))) {
			RecordStoreManager.removeAllFromAllManagers();
			if (prevPtn != null) {
				AlertManager.getInstance().updateNewAlertSize();
				MessageManager.getInstance().updateNewMessageSize();
				JobManager.getInstance().updateNewJobAmount();
				LoginManager.getInstance().clearPrevLoginPtn();
			}
		}
		networkHandler.request(ptn, pin);
	}

	@Override
	public void loginSuccessed()
	{
		// Opens the main screen and closes login; onDestroy then resumes the audio.
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}

	@Override
	public void showMsg(String msg)
	{
		// Drops null, empty or whitespace-only messages and any message arriving while the
		// activity is finishing, so a late network result opens no dialog on a closing screen.
		if (!isFinishing() && msg != null && msg.trim().length() != 0) {
			showInfo(null, msg, getString(R.string.BTN_OK), dialogOKListener);
		}
	}
	
	final DialogInterface.OnClickListener onOkListener = new DialogInterface.OnClickListener(){
		/**
		 * go to setting
		 */
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
		  Util.launchGpsSetting(LoginActivity.this);
		}
	};

	/**
	 * Exposes the activity's exit state to the network handler through LoginListener.
	 */
	@Override
	public boolean isInExitProcess()
	{
		return isExiting();
	}
}
