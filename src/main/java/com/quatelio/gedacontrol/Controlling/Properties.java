package com.quatelio.gedacontrol.Controlling;

import android.widget.Toast;

/**
 * Fixed connection settings and app-wide constants shared by the controller and UI.
 */
public class Properties {
    public static final String GEDA_ELEVATOR_WIFI_SSID = "GEDA_Elevator";

    public static final String GEDA_ELEVATOR_HOST = "192.168.4.1";
    public static final int GEDA_ELEVATOR_CONTROL_PORT=297;
    public static final String DEFAULT_PASSWORD = "gedawlan";

    public static final String AppVersionString = "V2.2 R885";
    public static final int connectionKeepAliveActivitySocketConnectionInterval=500;
    public static final int activityKeepAliveTimeout=2300;
    /**
     * Toast.LENGTH_SHORT is a duration flag, not a time in milliseconds.
     */
    public static final int toastDuration=Toast.LENGTH_SHORT;

    /**
     * The Wi-Fi booster's address. The JVM system properties geda.host and geda.port point the
     * socket elsewhere, such as at a stand-in on this machine; they are read at each connect.
     */
    public static String getElevatorHost() {
        return System.getProperty("geda.host", GEDA_ELEVATOR_HOST);
    }

    public static int getElevatorControlPort() {
        return Integer.getInteger("geda.port", GEDA_ELEVATOR_CONTROL_PORT);
    }

}
