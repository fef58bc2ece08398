/*
 * Polls a WifiManager after the launcher requests Wi-Fi on, and reports the result through the
 * launcher's volatile wifiIsEnabled flag.
 */
package com.quatelio.gedacontrol.UI;

import android.net.wifi.WifiManager;

class WiFiEnabledCheckThread extends Thread
{
    private WifiManager   wifiManager;
    private LauncherActivity launcher;

    public WiFiEnabledCheckThread(WifiManager wifiManager, LauncherActivity launcher)
    {
        this.wifiManager = wifiManager;
        this.launcher = launcher;
    }

    @Override
    public void run()
    {
        try
        {
            System.out.println("WiFiEnabledCheckThread started!!!");
            // Cleared first so connectToElevator stays quiet while polling; it remains false if
            // ENABLED is never seen.
            this.launcher.wifiIsEnabled = false;
            // At most 60 checks 100 ms apart, about six seconds; setting i to 60 ends the loop
            // right after the first enabled state.
            for (int i = 0; i < 60; i++)
            {
                if (this.wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED)
                {
                    this.launcher.wifiIsEnabled = true;
                    i = 60;
                }
                else
                {
                    Thread.sleep(100);
                }
            }
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
    }
}
