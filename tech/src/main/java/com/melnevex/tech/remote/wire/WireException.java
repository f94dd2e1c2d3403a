/*
 * An unchecked exception that carries a short refusal code next to the human-readable message, so
 * callers can branch on the code.
 */
package com.melnevex.tech.remote.wire;

/**
 * A refusal on the remote wire: a short machine-readable code (bad_request, limit, disabled,
 * no_machine, offline, banned) and the message shown to the person connecting.
 */
public class WireException extends RuntimeException {
    private final String code;

    public WireException(String code, String message) {
        super(message);
        this.code = code;
    }

    public String code() {
        return code;
    }
}
