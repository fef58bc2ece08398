package com.quatelio.gedacontrol.esp8266Protocol;

/**
 * This class builds the commands for the ESP8266
 */
public class ESP8266ProtocolBuilder {

    /**
     * This builds the setPasswordCommand for the new Protocol. Needs password
     * with 12 Charakters. This method takes a password with less Characters and add
     * "!" to fill
     */
    public static String buildSetPasswordCommand(String password){
        // A null password throws NullPointerException here.
        StringBuffer stringBuffer = new StringBuffer(password);

        // Pads short passwords up to 12 characters: "abc" gives "$13pabc!!!!!!!!!%". Longer
        // passwords pass through unchanged.
        while (stringBuffer.length()<12)
            stringBuffer.append("!");

        return "$13p"+stringBuffer.toString()+"%";
    }

}
