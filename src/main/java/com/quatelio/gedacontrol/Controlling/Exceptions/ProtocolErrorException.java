/*
 * Checked exception that declares no members, adding nothing to Exception itself.
 */
package com.quatelio.gedacontrol.Controlling.Exceptions;

public class ProtocolErrorException extends Exception {

}
