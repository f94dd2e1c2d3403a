/*
 * Carries a Volt error's message, where it happened and an optional thrown value. Instances never
 * change, so at() builds a new exception instead of filling in fields.
 */
package com.melnevex.tech.volt;

/**
 * A Volt error: a message, the source line (0 when unknown), the chunk it came from (null when
 * unknown) and, for {@code throw} and {@code error()}, the value that was thrown.
 */
public class VoltException extends RuntimeException {
    private final int line;
    private final String chunk;
    private final Object value;

    public VoltException(String message, int line) {
        this(message, line, null, null);
    }

    public VoltException(String message, int line, String chunk, Object value) {
        super(message);
        this.line = line;
        this.chunk = chunk;
        this.value = value;
    }

    public int line() {
        return line;
    }

    public String chunk() {
        return chunk;
    }

    public Object value() {
        return value;
    }

    /** The same error placed in {@code chunk}; a line it already has is kept. */
    public VoltException at(String chunk, int line) {
        // A location that is already known always wins: a line above 0 or a non-null chunk is
        // kept. Calling at() again therefore never overwrites where the error was first placed.
        return new VoltException(getMessage(), this.line > 0 ? this.line : line,
                this.chunk != null ? this.chunk : chunk, value);
    }

    /** The error as a person reads it: {@code chunk:line: message}. */
    public String describe() {
        String message = getMessage();
        if (line > 0) {
            return (chunk != null ? chunk + ":" + line : "line " + line) + ": " + message;
        }
        return chunk != null ? chunk + ": " + message : message;
    }
}
