package com.quatelio.gedacontrol.esp8266Protocol;

/**
 * This Class shows the all Commands which can be sended from ESP8266
 */
public class ESP8266ProtocolParser {

    /**
     * Parses the Answer from ESP8266
     */
    public static ESP8266ProtolCMDs parseCommand(Byte command){
        // Comparing the boxed Byte with a byte unboxes it, so a null command throws
        // NullPointerException. Matching is case-sensitive: 'K' is not 'k'.
        if(command ==(byte)'k'){
            return ESP8266ProtolCMDs.KEEPT_ALIVE;
        }else if (command==(byte)'f'){
            return ESP8266ProtolCMDs.ALREADY_ACTIVATED;
        }else if (command==(byte)'q'){
            return ESP8266ProtolCMDs.DEFAULT_PW_SET;
        }else if (command==(byte)'w'){
            return ESP8266ProtolCMDs.NON_DEFAULT_PW;
        }else {
            // Any byte without a mapping, including other letters, ends up here, so callers must
            // handle COMMAND_NOT_SUPPORTED rather than expect an exception.
            return ESP8266ProtolCMDs.COMMAND_NOT_SUPPORTED;
        }

    }

    /**
     * Only four bytes map to constants. COMMAND_NOT_SUPPORTED has no byte of its own.
     */
    public enum ESP8266ProtolCMDs {
        /**
         * This command means that the connection is achieved. It can Only get send if you have a connection
         */
        KEEPT_ALIVE,
        /**
         * This command means, that the new connection get refused, because the device is already activated with an User.
         * This means, that any incoming connection with a wrong Password get refused.
         */
        ALREADY_ACTIVATED,
        /**
         * This means that the command is unsupported.
         */
        COMMAND_NOT_SUPPORTED,

        /**
         * This causes the elevatorActivity to set up a new Password,
         * due to a reseted device (IS IN SETUP MODE!!!). You can only send a command to
         * set the password and no others.
         */
        DEFAULT_PW_SET,

        /**
         * This means that the elevator has an valid connection to your smartphone.
         * You are able to send and receive the commands now
         */
        NON_DEFAULT_PW,



    }

}
