package com.quatelio.gedacontrol.WiFi.events;

import java.util.EventObject;

/**
 * This event will be thrown, if ou connected to your elevator for the first time. In that
 * case we only give you a CONFIG mode connection, in which you can set up a password. Keep in mind
 * thta in this mode you cannot control your elevator. Especially all the feedback protocol events doenst work here.
 */

public class ESP8266DefaultPasswordSetNoElevatorControlEvent extends EventObject {

    /**
     * Carries only the source. Listeners should offer nothing but the password setup while this
     * state lasts.
     */
    public ESP8266DefaultPasswordSetNoElevatorControlEvent(Object source) {
        super(source);
    }

}
