package com.quatelio.gedacontrol.WiFi.events;

import java.util.EventObject;

/**
 * This is an event which can be handled by an event listener
 * Create it by giving the Object of the source and define the type of message.
 * See the ConnectionEventType enum and define there a new type, if your want to send a new
 * type of event.
 */

public class ConnectionEvent extends EventObject {
    private ConnectionEventType connectionEventType;
    private String message;

    /**
     * This constructor leaves message null, so getMessage() returns null for events built this
     * way.
     */
    public ConnectionEvent(Object source, ConnectionEventType socketEventType) {
        super(source);
        this.connectionEventType=socketEventType;
    }

    /**
     * The message comes before the type here, unlike the two-argument constructor.
     */
    public ConnectionEvent(Object source, String message,ConnectionEventType connectionEventType) {
        super(source);
        this.connectionEventType=connectionEventType;
        this.message=message;
    }

    public ConnectionEventType getConnectionEventType() {
        return connectionEventType;
    }

    public String getMessage() {
        return message;
    }

    public enum ConnectionEventType {
        SOCKET_CONNECTED_SUCCESSFUL,
        SOCKET_CONNECT_FAILED,
        SOCKET_CONNECTION_LOST;

    }
}
