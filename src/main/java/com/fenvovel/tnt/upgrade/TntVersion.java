/*
 * Pairs a version code with a version name and decides whether a newer release is a forced
 * upgrade. A name counts as forced only if it is exactly five dot-separated groups of digits.
 */
package com.fenvovel.tnt.upgrade;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TntVersion {
    protected int versionCode;
    protected String version = "";

    public TntVersion(int versionCode, String version) {
        this.version = version;
        this.versionCode = versionCode;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getVersion() {
        return version;
    }

    /**
     * Requires a strictly higher target code. From a non-forced name, any forced target qualifies.
     * When both names are forced, the fourth group decides: local 1.2.3.4.5 (code 10) against
     * 1.2.3.5.0 (code 11) returns true. A non-forced target returns false.
     */
    public boolean canForceUpgradeTo(TntVersion version) {
        boolean upgradable = false;

        if (this.versionCode >= version.versionCode) {
            return upgradable;
        }

        if (!this.isForceUpgrade() && version.isForceUpgrade()) {
            upgradable = true;
        } else if (this.isForceUpgrade() && version.isForceUpgrade()) {
            String[] versionsLocal = this.version.split("\\.");
            String[] versionsOta = version.version.split("\\.");
            try {
                // Both names matched the five-group pattern, so index 3 exists. A group too large
                // for a long lands in the catch and the result stays false.
                long v1 = Long.parseLong(versionsLocal[3]);
                long v2 = Long.parseLong(versionsOta[3]);
                upgradable = v2 > v1;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return upgradable;
    }

    public boolean isForceUpgrade() {
        String VERSION_PATTERN = "^(\\d+)((\\.\\d+){4})$";
        Pattern p = Pattern.compile(VERSION_PATTERN);
        Matcher matcher = p.matcher(version);

        return matcher.matches();

    }
}
