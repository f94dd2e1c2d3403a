package com.melnevex.tech.outernet.web;

import java.net.URI;
import java.util.Map;

/**
 * One outgoing request. The headers are copied; the body is kept by reference, and a null body
 * becomes an empty one.
 */
public record WebRequest(
        String method, URI uri, Map<String, String> headers, byte[] body, String contentType, Accept accept) {

    /** The Accept header sent for each kind of fetch. */
    public enum Accept {
        PAGE("text/html,application/xhtml+xml,text/plain;q=0.9,*/*;q=0.5"),
        TEXT("*/*"),
        PICTURE("image/png,image/jpeg,image/gif,image/bmp;q=0.9,*/*;q=0.1");

        public final String header;

        Accept(String header) {
            this.header = header;
        }
    }

    public WebRequest {
        // The headers map is copied, but the body array is not, so changing the array later
        // changes this request.
        headers = Map.copyOf(headers);
        body = body == null ? new byte[0] : body;
    }

    /** A plain GET with no extra headers and no body. */
    public static WebRequest get(URI uri, Accept accept) {
        return new WebRequest("GET", uri, Map.of(), new byte[0], null, accept);
    }

}
