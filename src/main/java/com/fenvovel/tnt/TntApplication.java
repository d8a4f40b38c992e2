package com.fenvovel.tnt;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.fenvovel.tnt.alert.AlertManager;
import com.fenvovel.tnt.datatracker.DataTrackerManager;
import com.fenvovel.tnt.datatypes.GPSSource;
import com.fenvovel.tnt.datatypes.TxNode;
import com.fenvovel.tnt.devicelayer.DeviceBuilder;
import com.fenvovel.tnt.devicelayer.Device_Android;
import com.fenvovel.tnt.event.EventHandler;
import com.fenvovel.tnt.form.FormHistoryManager;
import com.fenvovel.tnt.framework.DeviceAbstraction;
import com.fenvovel.tnt.framework.ITntActivity;
import com.fenvovel.tnt.gpsreader.GPSReader;
import com.fenvovel.tnt.help.HelpManager;
import com.fenvovel.tnt.job.JobManager;
import com.fenvovel.tnt.locate.LocateManager;
import com.fenvovel.tnt.log.LogUtil;
import com.fenvovel.tnt.login.LoginManager;
import com.fenvovel.tnt.maitai.MaiTaiAdapter;
import com.fenvovel.tnt.maitai.MaiTaiAdapterFactory;
import com.fenvovel.tnt.message.MessageManager;
import com.fenvovel.tnt.preference.PreferenceManager;
import com.fenvovel.tnt.properties.UserPropertiesManager;
import com.fenvovel.tnt.service.MyJobService;
import com.fenvovel.tnt.service.MyJobServiceUtil;
import com.fenvovel.tnt.service.StickyService;
import com.fenvovel.tnt.timecard.TeamcardManager;
import com.fenvovel.tnt.timecard.TimecardFormManager;
import com.fenvovel.tnt.timecard.TimecardManager;
import com.fenvovel.tnt.timecard.TimecardShiftManger;
import com.fenvovel.tnt.timecard.TimecardStatusLostHandler;
import com.fenvovel.tnt.tntserverproxy.ConfirmationManager;
import com.fenvovel.tnt.tntserverproxy.Proxy;
import com.fenvovel.tnt.tracking.TrackingDelegator;
import com.fenvovel.tnt.tracking.TrackingManager;
import com.fenvovel.tnt.tracking.TrackingService;
import com.fenvovel.tnt.util.DataManager;
import com.fenvovel.tnt.util.RecordStoreManager;

import java.util.Vector;

/**
 * The Class TntApplication.
 */
public class TntApplication extends Application {
    
    /** key for shared user preferences */
    public static final String USER_PREFS_NAME = "TntUserPrefs";
    
    /**
     * Two minutes in milliseconds (2 * 60 * 1000 = 120000), used both as the job interval and as
     * the one-shot alarm delay.
     */
    private static final long REFRESH_INTERVAL = 2*60*1000;
    
    /** variable used to hold reference to the current singleton instance of this class */
    private static TntApplication app;

    /** variable used to store reference to the singleton activity instance 
     * that is currently running/visible */
    private ITntActivity mTopActivity = null;
    
    /** flag - indicates whether the user's account has expired or not **/
    private boolean mIsAccountExpired = false;

    /**
     * Stays null when MyJobServiceUtil reports no support.
     */
    private ComponentName mServiceComponent;
    ServiceConnection conn;

    public ComponentName getComponent() {
        return mServiceComponent;
    }

    /*
     * use the method to interact with onCreate() method of Android Framework level
     */
    @Override
    public void onCreate(){
        // Set first so getApp() and the later RecordStoreManager construction see this instance
        // during the rest of onCreate.
        app = this;

        if (MyJobServiceUtil.isSupport()) {
            mServiceComponent = new ComponentName(this, MyJobService.class);
        }

        // DataManager must be initialized before any manager below is handed dm.
        DataManager dm = DataManager.getInstance();
        dm.init(this, "TntApplication");
        
        Device_Android deviceApp = new DeviceBuilder().buildDevice();
        // The device abstraction must exist before initClientVersionId() writes the version id
        // into it.
        DeviceAbstraction.setInstance(deviceApp);
        LogUtil.startLog(this);

        LoginManager.getInstance().init(dm, "KEY_TNT_LOGIN", "KEY_PANIC_NUMBER", "KEY_TNT_PREV_LOGIN_PTN");

        // The bin data stores for TxNode and events are set up before cleanupBinDataFromRMS reads
        // events and form history.
        TxNode.setBinDataManager(new RecordStoreManager(this, "TxNode"));
        EventHandler.initEventPersistence(new RecordStoreManager(this, "EventHandler"));
        UserPropertiesManager.getInstance().init(dm, "KEY_TNT_USERP");
        PreferenceManager.getInstance().init(dm, "KEY_PERFERENCE");
        LocateManager.getInstance().init(dm, "KEY_TNT_LOCATE");

        TimecardFormManager.getInstance().init(dm, "KEY_TEAM_FORMS");
        TimecardShiftManger.getInstance().init(dm, "KEY_SHIFT_PROP");

        DataTrackerManager.getInstance().init(dm, "KEY_TNT_DATATRACKER");
        TimecardManager.getInstance().init(dm, "KEY_TIMECARD_HISTORY", "KEY_TIMECARD_SELF");
        TeamcardManager.getInstance().init(dm, "KEY_TEAM_TIMECARD", "KEY_TEAM_TIMECARD_STATUS");
        FormHistoryManager.getInstance().init(dm, "KEY_FORM");
        ConfirmationManager.getInstance().setDataManager(dm, "KEY_CONFIRMATION", "KEY_TNT_JOB_CONFIRMATION");
        ConfirmationManager.getInstance().loadConfirmation();

        EventHandler.getInstance().addObserver(TimecardStatusLostHandler.getInstance());

        TimecardManager.getInstance().getObservable().addObserver(TrackingDelegator.getInstance());
        
        // Must run after EventHandler persistence and the data manager are ready, because it reads
        // stored events and form keys.
        cleanupBinDataFromRMS(dm);
        
        initClientVersionId();
        
        DataManager.updateNetworkSettings();
            
        // A failure here is only logged, and the rest of onCreate still runs.
        try{ 
            GPSSource reader = GPSReader.getInstance();
            TrackingManager trackingManager = TrackingManager.getInstance();
            trackingManager.init(reader, new RecordStoreManager(app, TrackingManager.class.getName()));
        }
        catch(Exception e){
            e.printStackTrace();
        }

        UserPropertiesManager.getInstance().getObservable().addObserver(TrackingDelegator.getInstance());
        UserPropertiesManager.getInstance().getObservable().addObserver(HelpManager.getInstance());
        
        // Initialize the MaiTai Adapter
        MaiTaiAdapterFactory.setMaiTaiAdapter(MaiTaiAdapter.getInstance());
    }
    
    /**
     * Inits the client version id using the stored version string.
     * 
     * If the upgrade string exists, default value -1 is used; otherwise the stored
     * client version id is used, or -1 if none is stored.
     */
    private void initClientVersionId(){
        
        // get client version string
        String newClientVer = DataManager.getString("KEY_UPGRADE");
        
        // determine client version ID to use        
        int clientVerId = -1;
        // A pending upgrade string forces -1 even when a stored id exists.
        if(newClientVer != null){
            
            // version string exists, use default value because upgrade version value is not up to date yet
            clientVerId = -1;
        }
        else{
            
            // version string is not set, use stored (or default) value
            Integer storedClientVerId = (Integer)DataManager.getStoredData("KEY_CLIENT_VERSION_ID");
            // The stored value must be an Integer or this cast throws. An absent value gives -1.
            clientVerId = (storedClientVerId != null) ? storedClientVerId.intValue() : -1;
        }

        // update device abstraction with client version id to use        
        DeviceAbstraction.getInstance().setClientVersionId(clientVerId);
    }
    
    /**
     * Kept out of onCreate. TntMain calls it on a fresh start, after FenvoVelTrack.startApp(). Job
     * persistence is set before JobManager is initialized.
     */
    protected void init() {
        DataManager dm = DataManager.getInstance();

        MessageManager.getInstance().init(dm, "KEY_TNT_MESSAGE", "KEY_TNT_MSGS_ID");
        AlertManager.getInstance().init(dm, "KEY_ALERTS_CONTAINER", "KEY_ALERTS_ID");
        JobManager.initDataPersistence(new RecordStoreManager(this, "JobData"), "KEY_TNT_JOB_DATA");
        JobManager.getInstance().init(dm, "KEY_TNT_JOB_TEMPLATE", "KEY_JOB_FORMS_STATUS");
        JobManager.getInstance().init();
    }

    /**
     * Resets the sizes used to track the number of data like messages, alerts, process
     * in update screen.
     */
    public void resetDataSize(){
        Proxy.getInstance().setMsgsSize(0);
        Proxy.getInstance().setAlertsSize(0);
        Proxy.getInstance().setJobsSize(0);
    }

    /**
     * Gets the top (visible) activity.
     * 
     * @return the top (visible) activity
     */
    public synchronized ITntActivity getTopActivity() {
        return this.mTopActivity;
    }

    /**
     * Sets the top (visible) activity.
     * 
     * @param activity the activity to set as top activity
     */
    public synchronized void setTopActivity(ITntActivity activity) {
        this.mTopActivity = activity;
    }
    
    /**
     * Marks the user's account as expired.
     */
    public synchronized void setAccountExpired() {
        this.mIsAccountExpired = true;
    }
    
    /**
     * Determines whether user's account has expired or not.
     * 
     * @return true, if is account expired
     */
    public synchronized boolean isAccountExpired() {
        return this.mIsAccountExpired;
    }
    
    /**
     * Start (register) battery changed receiver to catch the intent!
     */
    public synchronized void startWatchBatteryChanged(){  
    	try{
    		// Registering for this sticky broadcast delivers the current battery state at once, so
    		// onReceive runs immediately with the present level.
    		app.registerReceiver(BatteryChangedReceiver.getInstance(), 
    				new IntentFilter(Intent.ACTION_BATTERY_CHANGED));   
    	}
    	catch(Throwable t){
    		t.printStackTrace();
    	}
    }

    public synchronized void startAlarmClock(){
        // On API 21 and later the JOB_RESTART_APP job is used. Below that, a one-shot RTC_WAKEUP alarm
        // fires AlarmRestartCompletedReceiver, which calls back here to re-arm, so the two-minute
        // cycle depends on that callback.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            MyJobService.start(MyJobService.JOB_RESTART_APP, REFRESH_INTERVAL);
        }else{
            try{

                Log.e("alarm clock", "StartAlarmClock");
                AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                Intent intent = new Intent(this, AlarmRestartCompletedReceiver.class);
                // Request code 0 and the same target must match stopAlarmClock(), or cancel() will
                // not find this PendingIntent. Setting the alarm again with it replaces the
                // earlier one.
                PendingIntent restartAlarmIntent = PendingIntent.getBroadcast(this, 0,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                mgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + REFRESH_INTERVAL, restartAlarmIntent);

            }catch(Throwable t){
                t.printStackTrace();
            }
        }
    }

    public void stopAlarmClock(){

        // Clears the alarm launch flag stored by AlarmRestartCompletedReceiver.
        DataManager.removeData("KEY_ALARM_LAUNCH");
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            // The job id must match the one used in startAlarmClock().
            MyJobService.cancel(MyJobService.JOB_RESTART_APP);
        }else{
            AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(this, AlarmRestartCompletedReceiver.class);
            PendingIntent restartAlarmIntent = PendingIntent.getBroadcast(this, 0,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            mgr.cancel(restartAlarmIntent);
        }

    }

    /**
     * Stop (unregister) battery changed receiver;
     */
    public synchronized void stopWatchBatteryChanged(){  
    	try{
    		// Unregistering a receiver that is not registered throws. That is caught so reset()
    		// still runs.
    		app.unregisterReceiver(BatteryChangedReceiver.getInstance());        	 
        }
    	catch(Throwable t){
    		t.printStackTrace();
    	}
    	
    	// Reset so a later startWatchBatteryChanged() can send a low-battery event again.
    	BatteryChangedReceiver.getInstance().reset();
    }
    
    /**
     * Start application by lauching/displaying TntMain Activity.
     * 
     * @param callerContext is the caller Context
     */
    public static void startApp(Context callerContext, Intent intent){
    	if(null == intent){
	    	intent = new Intent(callerContext, TntMain.class);
    	}
        
        // The launcher action and category make this start look like one from the home screen.
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setAction(Intent.ACTION_MAIN);
        // setFlags replaces any flags on the caller's intent, but extras such as startFromAlarm
        // are kept. NEW_TASK is required when the caller is not an activity, for example a
        // receiver.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        callerContext.startActivity(intent);
    }
        
    /**
     * Gets the single class instance.
     * 
     * @return the singleton application instance
     */
    public static TntApplication getApp() {
        return app;
    }
    
    /*
     * Ends logging.
     */
    public void exit() {
    	LogUtil.endLog(this);
    }

    /**
     * Returns true only for stored action 0, or for action 1 or 2 when the node has children.
     * Unreadable data, no values, or any other action give false.
     */
    public boolean isRebootAfterInstallTN() {
        boolean launchApp = false;
        TxNode node = null;
        try{
            byte[] data = (byte[]) DataManager.getStoredData("KEY_TNT_TN_INVOKE_INFOR");
            node = TxNode.fromByteArray(data, 0);
        }
        catch(Exception ex){
            node = null;
            ex.printStackTrace();
        }

        if(node != null && node.getValuesCount() > 0){
            byte action = (byte) node.valueAt(0);
            switch(action) {
                case 0:
                    launchApp = true;
                    break;
                case 1:
                case 2:
                    if(node.childrenSize() > 0){
                        launchApp = true;
                    }
                    break;
                default:
                    break;
            }
        }
        return launchApp;
    }
    
    /**
     * Clean up bin data from RMS which is no longer stored in the data persistence yet exists in the affected RMS record/file.
     */
    private static void cleanupBinDataFromRMS(DataManager dm){
        
        // clean up bin files in EventHandler events
        TxNode nodeEvents = EventHandler.getInstance().getEvents();
        // Reference counts for files still used by events and form history are raised before the
        // cleanup call, so those files are kept and only unreferenced ones are removed.
        RecordStoreManager.incFileDataRefCount(nodeEvents);
        
        // clean up bin files stored in form history
        incFormHistoryBinDataRefCount(dm);
        
        RecordStoreManager.cleanupBinDataFromRMS();
    }
    
    /**
     * Increments form history bin data reference count.
     */
    private static void incFormHistoryBinDataRefCount(DataManager dm){
        
        // get data manager keys
        Vector<String> keys = dm.getKeys();
        
        // parse keys to find form history keys which will have the proper prefix and suffix
        for(int i = 0; i < keys.size(); i++){
            String key = keys.elementAt(i);
            // Matches "KEY_FORM" followed by any suffix, for example "KEY_FORM12". The bare
            // "KEY_FORM" key is excluded.
            if(key.startsWith("KEY_FORM") && (key.length() > "KEY_FORM".length())){
                
                // form history data exists, update data count
                byte[] dataFormHistory = (byte[]) dm.get(key);
                // A record that fails to parse is skipped, and the remaining keys are still
                // processed.
                try {
                    TxNode nodeFormHistory = TxNode.fromByteArray(dataFormHistory, 0);
                    RecordStoreManager.incFileDataRefCount(nodeFormHistory);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void startTrackingService(){
        Intent intent = new Intent(this, TrackingService.class);

        // Each call replaces conn, so stopTrackingService() can only unbind the most recent
        // connection.
        conn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // The bound flag mirrors the connection state, and stopTrackingService() reads it
                // before unbinding.
                TrackingService.getService().setBounded(false);
            }
            @Override public void onServiceConnected(ComponentName name, IBinder service) {
                TrackingService.getService().setBounded(true);
            }
        };

        this.bindService(intent, conn, Context.BIND_AUTO_CREATE);
    }

    public void startSwipeListener(){
        Intent intent = new Intent(this, StickyService.class);


        // Started rather than bound, so it keeps running independently of this application object.
        startService(intent);
    }

    public void stopTrackingService(){

        // Unbinding a connection that is not bound throws, so unbind is attempted only while the
        // service reports it is created and bound.
        if(TrackingService.getService().isCreated() && TrackingService.getService().isBounded()) {
            unbindService(conn);
        }
    }

}// end class TntApplication
