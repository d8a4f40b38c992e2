/*
 * Extends the device description with extra GPS timing settings: autonomous reading interval and
 * timeout, cell-site reading interval and reset interval, all in seconds according to their inline
 * notes. It also adds a valid-GPS-only flag that defaults to false. The class stays abstract and
 * leaves the GPS reader, HTTP connection and request node factories to concrete subclasses. The
 * setters accept any int with no range check.
 */
package com.fenvovel.tnt.framework;

public abstract class Device_J2SE extends DeviceAbstraction {
    boolean isUseValidGpsOnly = false;

    public boolean getIsUseValidGpsOnly() {
        return isUseValidGpsOnly;
    }

    public void setIsUseValidGpsOnly(boolean isUseValidGpsOnly) {
        this.isUseValidGpsOnly = isUseValidGpsOnly;
    }

    // ------------------------------------------//
    // GPS Config
    // ------------------------------------------//
    int autonomousGpsReadingInterval = 30; // sec
    int autonomousGpsTimeout = 30; // sec
    int cellsiteGpsReadingInterval = 20; // sec
    int gpsResetInverval = 300; // sec

    public int getAutonomousGpsReadingInterval() {
        return autonomousGpsReadingInterval;
    }

    public void setAutonomousGpsReadingInterval(int deviceGpsTntAutonomousReadingSec) {
        this.autonomousGpsReadingInterval = deviceGpsTntAutonomousReadingSec;
    }

    public int getAutonomousGpsTimeout() {
        return autonomousGpsTimeout;
    }

    public void setAutonomousGpsTimeout(int deviceGpsTntAutonomousTimeoutSec) {
        this.autonomousGpsTimeout = deviceGpsTntAutonomousTimeoutSec;
    }

    public int getCellsiteGpsReadingInterval() {
        return cellsiteGpsReadingInterval;
    }

    public void setCellsiteGpsReadingInterval(int deviceGpsTntCellsiteReadingSec) {
        this.cellsiteGpsReadingInterval = deviceGpsTntCellsiteReadingSec;
    }

    public int getGpsResetInverval() {
        return gpsResetInverval;
    }

    public void setGpsResetInverval(int deviceGpsTntResetSec) {
        this.gpsResetInverval = deviceGpsTntResetSec;
    }

}
