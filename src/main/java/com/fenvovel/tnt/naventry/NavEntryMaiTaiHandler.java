package com.fenvovel.tnt.naventry;

import android.content.Intent;
import android.net.Uri;

import com.flurry.android.FlurryAgent;
import com.fenvovel.tnt.R;
import com.fenvovel.tnt.datatypes.Stop;
import com.fenvovel.tnt.datatypes.TxNode;
import com.fenvovel.tnt.framework.ITntActivity;
import com.fenvovel.tnt.maitai.IMaiTaiAdapterCallback;
import com.fenvovel.tnt.maitai.IMaiTaiConstants;
import com.fenvovel.tnt.maitai.MaiTaiAdapterFactory;
import com.fenvovel.tnt.tninvoker.TnInvoker;
import com.fenvovel.tnt.util.Util;

import java.util.HashMap;
import java.util.Map;

/**
 * NavEntryMaiTaiHandler
 */
public class NavEntryMaiTaiHandler implements IMaiTaiAdapterCallback
{
    private static final String STATUS_CODE = "status=";
    private static final String STATUS_MSG = "status_msg=";
    /**
     * 15 * 60 * 1000 = 900,000 ms, the overall limit for the install check.
     */
    private static final int CHECK_TN_INSTALL_TIMEOUT = 15 * 60 * 1000;

    private ITntActivity activity;
    private boolean mbNavigation; // flag if it's in free navigation mode from app
    private String reqFrom = "default";
    private boolean hasOldTN;
    private TNInstallCheckThread checkingThread;

    /**
     * Shared by the check thread's timed wait and stop(), so a stop ends the 5-second wait early.
     */
    private static final Object waitMutex = new Object();
    public static NavEntryMaiTaiHandler navEntryHandler = new NavEntryMaiTaiHandler();

    /**
     * get NavEntryMaiTaiHandler object
     * 
     * @return NavEntryMaiTaiHandler
     */
    public static NavEntryMaiTaiHandler getInstance()
    {
        return navEntryHandler;
    }

    /**
     * start invoke TN
     * 
     * @param activity
     * @param type
     * @param address
     */
    public void start(ITntActivity activity, byte type, Stop address)
    {
        this.activity = activity;

        // init the maitai handler
        MaiTaiAdapterFactory.getMaiTaiAdapter().setCallback(this);
        // The callback is set before init, so responses that come during init reach
        // maitaiResponse.
        MaiTaiAdapterFactory.getMaiTaiAdapter().init(activity);

        TnInvoker.getInstance().init(type, address);
        TnInvoker.getInstance().invokeTN();
        mbNavigation = true;
        Map<String, String> params = new HashMap<String, String>();
        params.put("req_from", reqFrom);
        // Timed Flurry event tagged with the current request source.
        FlurryAgent.logEvent("VISIT_NAVIGATOR", params, true);
    }

    /**
     * set activity, this can used if some entry screen needed
     * 
     * @param activity
     */
    public void setActivity(ITntActivity activity)
    {
        this.activity = activity;
    }

    private void gotoNavConfirm(boolean isOverwrite)
    {
        Intent intent = new Intent(activity.getActivity(), NavEntryActivity.class);
        // The flag travels as the data URI text "true" or "false".
        intent.setData(Uri.parse(String.valueOf(isOverwrite)));
        activity.getActivity().startActivity(intent);
    }

    /**
     * set request type
     * 
     * @param req request type
     */
    public void setRequestType(String req)
    {
        reqFrom = req;
    }

    /**
     * flag free navigation mode
     * 
     * @param bNav
     */
    public void flagNavigation(boolean bNav)
    {
        mbNavigation = bNav;
    }

    /**
     * is it free navigation
     * 
     * @return if in free navigation mode
     */
    public boolean isNavigation()
    {
        return mbNavigation;
    }

    @Override
    public void maitaiResponse(String response)
    {
        TxNode result = processMaiTaiResponse(response);
        // A response with no status value, including an empty or unparsable one, goes to the
        // confirm screen.
        if (result.getValuesCount() > 0)
        {
            int statusCode = (int) result.valueAt(0);
            switch (statusCode)
            {
            case IMaiTaiConstants.STATUS_LAUNCH_SUCCESS:
                TnInvoker.getInstance().setIsTnMatched(true);
                TnInvoker.getInstance().clearTnInvokeInfor();
                break;
            case IMaiTaiConstants.STATUS_SUCCESS:
                TnInvoker.getInstance().exitTN();
                Util.killTN();
                break;
            case IMaiTaiConstants.STATUS_BAD_REQUEST:
                Util.showAlert(R.string.INVAILD_ADD_MSG);
                break;
            case IMaiTaiConstants.STATUS_APPLICATION_NOT_FOUND:
                // if error in TN invocation, TN exits, need invoke TN again when user got connection to server again.
                if (checkingThread == null || !checkingThread.isRunning())
                {
                    gotoNavConfirm(false);
                }
                break;
            case IMaiTaiConstants.STATUS_SERVER_NOT_AVAILABLE:
                Util.showAlert(R.string.WIFI_ERROR_MSG);
                break;

            default:
                // "no operation defined for " + statusCode
                break;
            }
        }
        else
        {
            gotoNavConfirm(false);
        }
    }

    /**
     * parse the MaiTai response into a status code and an optional status message
     * 
     * @param response
     * @return TxNode
     */
    private TxNode processMaiTaiResponse(String response)
    {
        TxNode result = new TxNode();
        if ((response == null) || (response.length() == 0))
        {
            return result;
        }

        String s = MaiTaiAdapterFactory.getMaiTaiAdapter().decode(response);
        if (s != null)
        {
            System.out.println("MaiTai response: " + s);
            // parse out the response we are interested in
            int statusIndex = s.indexOf(STATUS_CODE);
            // If "status=" is missing, statusIndex is -1, which indexOf treats as 0.
            int statusMsgIndex = s.indexOf(STATUS_MSG, statusIndex);

            if (statusIndex != -1)
            {
                try
                {
                    if (statusMsgIndex == -1)
                    {
                        // no status message
                        result.addValue(Long.parseLong(s.substring(statusIndex + STATUS_CODE.length())));
                    }
                    else
                    {

                        // statusMsgIndex - 1 drops the single separator before "status_msg=". For
                        // "status=4000&status_msg=Bad+address" this gives code 4000 and message
                        // "Bad address".
                        result.addValue(Long.parseLong(s.substring(statusIndex + STATUS_CODE.length(), statusMsgIndex - 1)));
                        result.addMsg(s.substring(statusMsgIndex + STATUS_MSG.length()).replace('+', ' '));
                    }
                }
                catch (NumberFormatException nfe)
                {
                    nfe.printStackTrace();
                }
                catch (IndexOutOfBoundsException iobe)
                {
                    // "processMaiTaiResponse(E={s = " + s + "}"
                    iobe.printStackTrace();
                }
            }
        }
        return result;
    }

    protected void startCheckingThread()
    {
        if (checkingThread != null && checkingThread.isRunning())
        {
            checkingThread.stop();
        }
        // Each check gets its own Runnable, so a stopped check keeps its own cleared flag and ends.
        checkingThread = new TNInstallCheckThread();

        checkingThread.setHasOldVersion(hasOldTN);
        new Thread(checkingThread).start();
    }

    protected void exitNavEntry()
    {
        if (checkingThread != null && checkingThread.isRunning())
        {
            checkingThread.stop();
        }
    }

    /**
     * sub thread used to check if there is a TN installed
     * 
     */
    private class TNInstallCheckThread implements Runnable
    {
        private static final int CHECK_TN_INSTALL_WAIT_TIME = 5000; // milliseconds
        private boolean running;
        private boolean hasOldVersion;

        public void setHasOldVersion(boolean _hasOldVersion)
        {
            this.hasOldVersion = _hasOldVersion;
        }

        @Override
        public void run()
        {
            // Keeps looping until stopped, until TN matches, or until 900,000 ms pass; with a
            // 5,000 ms wait, that is about 180 passes at most.
            running = true;

            // start checking tn installation
            long startTime = System.currentTimeMillis();
            boolean isTNInstalled = false;
            do
            {
                try
                {
                    if (!hasOldVersion)
                    {
                        // With an old version installed, TN is not invoked again here; the loop
                        // only polls for a match.
                        TnInvoker.getInstance().invokeTN();
                    }
                    synchronized (waitMutex)
                    {
                        // intentionally wake up by timeout so that we can check if TN is installed
                        waitMutex.wait(CHECK_TN_INSTALL_WAIT_TIME);
                    }
                    isTNInstalled = TnInvoker.getInstance().isTnMatched();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            } while (running && !isTNInstalled
                    && System.currentTimeMillis() - startTime < CHECK_TN_INSTALL_TIMEOUT);

            // A stop clears the flag, so this branch runs only when the loop ended by a match or
            // by timeout.
            if (running)
            {
                if (!hasOldVersion)
                {
                    handleDownload(isTNInstalled);
                }

                running = false;
            }
            else
            {
                // checking was stopped, clear invoke information
                TnInvoker.getInstance().clearTnInvokeInfor();
            }
        }

        protected void stop()
        {
            running = false;
            synchronized (waitMutex)
            {
                waitMutex.notifyAll();
            }
        }

        protected boolean isRunning()
        {
            return running;
        }
    }

    private void handleDownload(boolean isTnInstalled)
    {
        if (isTnInstalled)
        {
            // if TN is install, close the current activty
            activity.getActivity().finish();
        }
        else
        {
            // TN not installed, clear the invoke information
            TnInvoker.getInstance().clearTnInvokeInfor();
        }
    }
}
