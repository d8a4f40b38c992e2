/*
 * Stand-in for the unofficial market query library (com.gc.android.market.api.MarketSession),
 * which is not available as a package. It never reaches the network: login does nothing and
 * queryApp returns a copy of the apps list, empty unless a test fills it. The app uses the
 * toString() of the first entry, lines "key: value" after a first line, with version: "a.b.c.d.e"
 * and versionCode: N.
 */
package com.gc.android.market.api;

import com.gc.android.market.api.model.Market;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MarketSession {

    /** What every query finds; tests may add entries. */
    public static final List<Object> apps = Collections.synchronizedList(new ArrayList<Object>());

    public MarketSession(boolean debug) {
    }

    public void login(String email, String password, String androidId) {
    }

    public List<Object> queryApp(Market.AppsRequest request) {
        return new ArrayList<Object>(apps);
    }
}
