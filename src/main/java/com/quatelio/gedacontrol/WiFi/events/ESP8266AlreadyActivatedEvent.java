package com.quatelio.gedacontrol.WiFi.events;

import java.util.EventObject;

/**
 * This event is thrown if you successfully connected your lift with this APP.
 * The ESP8266 has the information now, that it already has a client. In this case
 * the ESP8266 ignores and refuses all connections with a wrong password.
 *
 * If you hear that event, you only have to decide if your password was default or not.
 */

public class ESP8266AlreadyActivatedEvent extends EventObject {

    /**
     * Carries no flag for the password state. The listener must decide from its own knowledge
     * whether the password was the default.
     */
    public ESP8266AlreadyActivatedEvent(Object source) {
        super(source);
    }
}
