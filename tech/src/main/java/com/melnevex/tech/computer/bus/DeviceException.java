/*
 * Unchecked exception whose message is meant to be read by the calling program.
 */
package com.melnevex.tech.computer.bus;

/** A device refused or failed a call; the message is what the calling program sees. */
public class DeviceException extends RuntimeException {
    public DeviceException(String message) {
        super(message);
    }
}
