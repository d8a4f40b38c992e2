/*
 * Keeps the set of help topics the user may see, along with the string resources for each topic. A
 * single instance holds a map from topic index to a visibility flag. The constructor marks every
 * index visible and then calls update, which copies four flags (jobs, forms, messages, navigation)
 * from UserPropertiesManager. getHelpList turns the map into a sorted list of visible indexes,
 * which the help list screen reads.
 */
package com.fenvovel.tnt.help;

import com.fenvovel.tnt.R;
import com.fenvovel.tnt.properties.UserPropertiesManager;
import com.fenvovel.tnt.util.Observable;
import com.fenvovel.tnt.util.Observer;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class HelpManager implements Observer
{
    protected static final int HELP_TITLE_POS = 0;
    protected static final int HELP_DETAIL_POS = 2;
    public static final int INDEX_NONE = -1;
    public static final int INDEX_HOME = 0;
    public static final int INDEX_MESSAGE = 1;
    public static final int INDEX_ALERT = 2;
    public static final int INDEX_TIMECARD = 3;
    public static final int INDEX_JOB = 4;
    public static final int INDEX_FORM = 5;
    public static final int INDEX_LOCATE = 6;
    public static final int INDEX_NAVIGAION = 7;
    public static final int INDEX_UPDATE = 8;
    public static final int INDEX_OPTIONS = 9;

    public static final String HELP_INDEX = "@HELP";

    /**
     * One row per topic, in INDEX_ order: column 0 is the title string and column 1 is the
     * explanation shown in the list.
     */
    protected static final int[][] RES = new int[][] {
            // TITLE HELP_DETAIL
            { R.string.TITLE_MAIN_MENU, R.string.HELP_MAIN_MENU }, // INDEX_HOME
            { R.string.TITLE_MESSAGE, R.string.HELP_MESSAGE }, // INDEX_MESSAGE
            { R.string.TITLE_ALERT, R.string.HELP_ALERT }, // INDEX_ALERT
            { R.string.TITLE_TIMECARD, R.string.HELP_TIMECARD }, // INDEX_TIMECARD
            { R.string.TITLE_JOB, R.string.HELP_JOBS }, // INDEX_JOB
            { R.string.TITLE_DATA_TRACKERS, R.string.HELP_FORM }, // INDEX_FORM
            { R.string.TITLE_LOCATE, R.string.HELP_LOCATE }, // INDEX_LOCATE
            { R.string.TITLE_NAVIGATION, R.string.HELP_NAVIGATION }, // INDEX_NAVIGAION
            { R.string.TITLE_UPDATE, R.string.HELP_UPDATE }, // INDEX_UPDATE
            { R.string.TITLE_OPTIONS, R.string.HELP_OPTION } // INDEX_OPTIONS
    };

    /**
     * INDEX_ALL depends on RES.length, so RES and INDEX_ALL must be initialized before instance
     * below. If the instance field moved above them, the constructor would run with INDEX_ALL
     * still 0, and the map would only get the four entries from update.
     */
    public static final int INDEX_ALL = HelpManager.RES.length;

    private static HelpManager instance = new HelpManager();

    private HashMap<Integer, Boolean> visibleMap = new HashMap<Integer, Boolean>();

    private HelpManager()
    {
        for (int i = 0; i < INDEX_ALL; i++)
        {
            visibleMap.put(i, true);
        }
        update(null, null);
    }

    public Vector<Integer> getHelpList()
    {
        Vector<Integer> visibleList = new Vector<Integer>();

        Iterator<Map.Entry<Integer, Boolean>> it = visibleMap.entrySet().iterator();

        while (it.hasNext())
        {
            Map.Entry<Integer, Boolean> pairs = it.next();

            if (pairs.getValue())
            {
                visibleList.add(pairs.getKey());
            }
        }
        // HashMap iteration order is undefined, so sorting is what puts the indexes in topic
        // order.
        Collections.sort(visibleList);
        return visibleList;
    }

    public static HelpManager getInstance()
    {
        return instance;
    }

    @Override
    public void update(Observable o, Object arg)
    {
        // Both arguments are ignored; each call rereads the current user properties and overwrites
        // only these four entries, leaving the rest as they were.
        visibleMap.put(INDEX_JOB, UserPropertiesManager.getInstance().isEnableJob());
        visibleMap.put(INDEX_FORM, UserPropertiesManager.getInstance().isEnableForm());
        visibleMap.put(INDEX_MESSAGE, UserPropertiesManager.getInstance().isEnableMessage());
        visibleMap.put(INDEX_NAVIGAION, UserPropertiesManager.getInstance().isEnableNavigation());
    }
}
