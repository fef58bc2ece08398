/*
 * Looks up the network id of one saved Wi-Fi network by its exact, quoted SSID.
 */
package com.quatelio.gedacontrol.WiFi;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.util.List;
import java.util.Observable;

public class WifiConnectionHelper extends Observable {

    private final String logTag = "WifiConnectionHelper";

    public WifiConnectionHelper() {
    }

    /**
     * Returns the network ID of the configured GEDA_Elevator network, or -1 if it is not found.
     */
    public int getGEDA_ElevatorNetworkID(WifiManager wifiManager) {
        // any exception thrown by the API calls leads to -1
        try {
            List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();

            // A null list from getConfiguredNetworks fails here and also ends in -1.
            Log.d(logTag, "getGEDA_ElevatorNetworkID: configured network list size: " + configuredNetworks.size());

            // Networks are checked in list order and the first exact match wins, so duplicate
            // saved entries return the earliest id.
            for (int i = 0; i < configuredNetworks.size(); i++) {

                WifiConfiguration configuration = configuredNetworks.get(i);
                Log.d(logTag, "Current Wifi Networkname: " + configuration.SSID + " ID: " + configuration.networkId);
                // Saved SSIDs carry their surrounding double quotes, so the comparison includes
                // them. A saved entry with a null SSID throws and gives -1.
                if (configuredNetworks.get(i).SSID.equals("\"GEDA_Elevator\"")) {
                    return configuration.networkId;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }
}
