/*
 * Holds the SSID and BSSID of one nearby Wi-Fi network, shows the SSID as its text form, and
 * copies both into a new WifiConfiguration.
 */
package com.quatelio.gedacontrol.UI.DataObjects;

import android.net.wifi.WifiConfiguration;

public class NearbyRemoteDevice {

    private String SSID;
    private String BSSID;

    public NearbyRemoteDevice(String SSID, String BSSID) {
        this.SSID = SSID;
        this.BSSID = BSSID;
    }

    public String getSSID() {
        return this.SSID;
    }

    public String getBSSID() {
        return this.BSSID;
    }

    public String toString() {
        return getSSID();
    }

    /**
     * Only SSID and BSSID are set; every other field of the new configuration keeps its default.
     */
    public WifiConfiguration getAsWifiConfiguration() {

        WifiConfiguration configuration = new WifiConfiguration();
        configuration.SSID = this.SSID;
        configuration.BSSID = this.BSSID;

        return configuration;
    }

}
