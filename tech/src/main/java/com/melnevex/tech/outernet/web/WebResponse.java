/*
 * Carries one network reply as a record and derives its bare media type from the content type.
 */
package com.melnevex.tech.outernet.web;

import java.util.Locale;
import java.util.Map;

/**
 * One answer from the network: its status, the final address after redirects, the content type,
 * the headers, and the body; {@code cut} when the body was longer than the page cap and stops
 * there.
 */
public record WebResponse(int status, String url, String contentType, Map<String, String> headers, byte[] body,
                          boolean cut) {

    /**
     * A null content type becomes empty and a null body becomes an empty array. Headers are copied
     * into an unmodifiable map, which throws on a null map, key or value.
     */
    public WebResponse {
        contentType = contentType == null ? "" : contentType;
        headers = Map.copyOf(headers);
        body = body == null ? new byte[0] : body;
    }

    /** The content type without its parameters, lower case: "text/html; charset=utf-8" gives "text/html". */
    public String mediaType() {
        int semi = contentType.indexOf(';');
        return (semi < 0 ? contentType : contentType.substring(0, semi)).strip().toLowerCase(Locale.ROOT);
    }
}
