package com.quatelio.gedacontrol.WiFi.events;

import java.util.EventObject;

/**
 * This event is can be fired if for example the last command was the keep alive bytes
 */
public class ConnectionIsStillAliveEvent extends EventObject {

    /**
     * Carries nothing but the source. Listeners learn only that the connection answered.
     */
    public ConnectionIsStillAliveEvent(Object source) {
        super(source);
    }
}
