/*
 * Reports whether the JobScheduler APIs exist, meaning Lollipop or later.
 */
package com.fenvovel.tnt.service;

import android.os.Build;

public class MyJobServiceUtil {
    public static boolean isSupport() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
