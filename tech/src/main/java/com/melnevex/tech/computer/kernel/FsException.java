/*
 * Carries only a message, with no cause, for the program to read.
 */
package com.melnevex.tech.computer.kernel;

/** A file-system or kernel refusal; its message is what the program sees. */
public class FsException extends RuntimeException {
    public FsException(String message) {
        super(message);
    }
}
