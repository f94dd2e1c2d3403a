package com.melnevex.tech.outernet.web;

import java.io.IOException;

/**
 * A failed or refused fetch, with a readable reason.
 */
public class WebException extends IOException {
    public WebException(String reason) {
        // No cause is attached. The reason string is the whole message.
        super(reason, null);
    }

    public static WebException refused(String why) {
        return new WebException("refused: " + why);
    }
}
