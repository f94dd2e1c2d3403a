/*
 * Fetches over HTTP or HTTPS under the given WebLimits and returns the status, final address,
 * headers and a size-capped body. fetch first passes the address through check. It then loops once
 * per hop: it opens a connection, registers its disconnect with the Cancel and with the shared
 * OPEN set, and sends the request. A redirect's target is checked again before the next hop; any
 * other response has its headers and body read into a WebResponse. The finally block always
 * releases and disconnects each hop's connection. header validates headers a program wants to set,
 * and closeAll disconnects whatever is still in OPEN.
 */
package com.melnevex.tech.outernet.web;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The real network: plain HTTP(S) with every hop checked against the limits (scheme, port, host
 * lists, private addresses), redirects followed by hand, and the body read up to the page cap.
 */
public final class WebFetcher implements Fetcher {

    /** Connections in flight, so a shutdown can close them all. */
    private static final Set<HttpURLConnection> OPEN = ConcurrentHashMap.newKeySet();

    /**
     * Fails fast when fetching is switched off, before any name lookup or connection.
     */
    @Override
    public WebResponse fetch(WebRequest request, WebLimits limits, Cancel cancel) throws WebException {
        if (!limits.enabled()) {
            throw WebException.refused("the internet is switched off on this server");
        }
        // The first check also resolves the host when private addresses are blocked.
        URI uri = check(request.uri().toString(), limits);
        // These three are reassigned when a redirect turns the request into a GET.
        String method = request.method();
        byte[] body = request.body();
        String contentType = request.contentType();
        // hop counts redirects already followed. With maxRedirects 3, a redirect at hops 0, 1 and
        // 2 is followed, and a fourth at hop 3 throws.
        for (int hop = 0; ; hop++) {
            if (cancel.cancelled()) {
                throw new WebException("cancelled");
            }
            HttpURLConnection c = open(uri, limits);
            Closeable closer = c::disconnect;
            // A false return means the request was cancelled already, so nothing is sent.
            if (!cancel.hold(closer)) {
                throw new WebException("cancelled");
            }
            OPEN.add(c);
            try {
                c.setRequestMethod(method);
                // Redirects are followed by hand so every Location passes check before it is
                // fetched.
                c.setInstanceFollowRedirects(false);
                c.setUseCaches(false);
                // The limit is in seconds and applies to connecting and to each read separately.
                c.setConnectTimeout(limits.timeoutSeconds() * 1000);
                c.setReadTimeout(limits.timeoutSeconds() * 1000);
                c.setRequestProperty("User-Agent", limits.userAgent());
                c.setRequestProperty("Accept", request.accept() == null ? "*/*" : request.accept().header);
                // Set after the defaults; setRequestProperty replaces an existing value, so these
                // can override User-Agent and Accept.
                for (Map.Entry<String, String> h : request.headers().entrySet()) {
                    c.setRequestProperty(h.getKey(), h.getValue());
                }
                // A body is sent only when it is non-empty and the method is neither GET nor HEAD.
                // Fixed-length streaming sends Content-Length from the array length.
                boolean sends = body.length > 0 && !method.equals("GET") && !method.equals("HEAD");
                if (sends) {
                    c.setDoOutput(true);
                    if (contentType != null) {
                        c.setRequestProperty("Content-Type", contentType);
                    }
                    c.setFixedLengthStreamingMode(body.length);
                    c.getOutputStream().write(body);
                }
                // Reading the status sends the request and reads the response head.
                int status = c.getResponseCode();
                String location = c.getHeaderField("Location");
                // 304, and 3xx responses without a Location, are returned like any other response.
                if (status >= 300 && status < 400 && status != 304 && location != null) {
                    if (hop >= limits.maxRedirects()) {
                        throw new WebException("too many redirects (more than " + limits.maxRedirects() + ")");
                    }
                    URI next;
                    try {
                        // Relative Locations are resolved against the current hop's address.
                        next = uri.resolve(location.strip());
                    } catch (IllegalArgumentException e) {
                        throw new WebException("not an address: " + Ascii.fold(PageDecoder.clip(location, 100)));
                    }
                    uri = check(next.toString(), limits);
                    // A 303, or a 301/302 after a POST, continues as a GET without the body.
                    if (status == 303 || ((status == 301 || status == 302) && method.equals("POST"))) {
                        method = "GET";
                        body = new byte[0];
                        contentType = null;
                    }
                    // finally disconnects this hop's connection before the next one opens.
                    continue;
                }
                Map<String, String> headers = new LinkedHashMap<>();
                // The null key, which holds the status line, is skipped. Names are lowercased,
                // values of a repeated header are joined with ", ", and at most 64 names are kept.
                for (Map.Entry<String, List<String>> h : c.getHeaderFields().entrySet()) {
                    if (h.getKey() != null && !h.getValue().isEmpty() && headers.size() < 64) {
                        headers.put(h.getKey().toLowerCase(Locale.ROOT), String.join(", ", h.getValue()));
                    }
                }
                byte[] data = new byte[0];
                boolean cut = false;
                if (!method.equals("HEAD")) {
                    // Error statuses are read from the error stream, which may be null, and then
                    // the body is empty.
                    InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
                    if (in != null) {
                        try (in) {
                            ByteArrayOutputStream out = new ByteArrayOutputStream();
                            byte[] buffer = new byte[16384];
                            int n;
                            while ((n = in.read(buffer)) > 0) {
                                // room is what the cap still allows. With a cap of 100000, 95000
                                // bytes held and 16384 read, only 5000 are kept and the body is
                                // marked cut.
                                int room = limits.maxPageBytes() - out.size();
                                if (n > room) {
                                    out.write(buffer, 0, Math.max(0, room));
                                    cut = true;
                                    break;
                                }
                                out.write(buffer, 0, n);
                                // Cancellation is checked between reads, so a cancelled fetch
                                // stops after at most one more buffer.
                                if (cancel.cancelled()) {
                                    throw new WebException("cancelled");
                                }
                            }
                            data = out.toByteArray();
                        }
                    }
                }
                // The final address after redirects, so callers can resolve relative links against
                // it.
                return new WebResponse(status, uri.toString(), c.getContentType(), headers, data, cut);
            } catch (WebException e) {
                // Rethrown as is, so only I/O failures get the wrapped message below.
                throw e;
            } catch (IOException e) {
                // A cancel works by disconnecting, which surfaces as an IOException, so this is
                // reported as "cancelled" rather than as a network error.
                throw new WebException(cancel.cancelled() ? "cancelled" : "could not reach " + uri.getHost()
                        + ": " + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()));
            } finally {
                cancel.release(closer);
                OPEN.remove(c);
                c.disconnect();
            }
        }
    }

    private static HttpURLConnection open(URI uri, WebLimits limits) throws WebException {
        try {
            // toURL throws IllegalArgumentException for addresses that are not absolute; a
            // malformed URL is an IOException.
            return (HttpURLConnection) uri.toURL().openConnection();
        } catch (IOException | IllegalArgumentException e) {
            throw new WebException("could not open " + uri);
        }
    }

    /**
     * Checks an address against the limits and returns it parsed: http or https only, a host
     * that is allowed and not denied, an allowed port, and (unless private addresses are allowed)
     * a host that resolves to public addresses only.
     */
    public static URI check(String url, WebLimits limits) throws WebException {
        // Checks run in order: parse, scheme, host, user info, port, deny list, allow list, then
        // name lookup. The first failure throws.
        URI uri;
        try {
            uri = new URI(url.strip());
        } catch (URISyntaxException e) {
            throw new WebException("not an address: " + Ascii.fold(PageDecoder.clip(url, 100)));
        }
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if (!scheme.equals("http") && !scheme.equals("https")) {
            throw WebException.refused("only http and https addresses can be fetched");
        }
        String host = uri.getHost();
        if (host == null || host.isEmpty()) {
            throw new WebException("the address has no host: " + Ascii.fold(PageDecoder.clip(url, 100)));
        }
        host = host.toLowerCase(Locale.ROOT);
        // A trailing dot is removed so "example.com." matches the host lists the same as
        // "example.com".
        if (host.endsWith(".")) {
            host = host.substring(0, host.length() - 1);
        }
        if (uri.getUserInfo() != null) {
            throw WebException.refused("addresses with a user name are not fetched");
        }
        // With no explicit port, the scheme's default is the one checked against allowedPorts.
        int port = uri.getPort() >= 0 ? uri.getPort() : scheme.equals("https") ? 443 : 80;
        if (!limits.allowedPorts().contains(port)) {
            throw WebException.refused("port " + port + " is not allowed");
        }
        if (WebLimits.matches(limits.denyHosts(), host)) {
            throw WebException.refused(host + " is blocked on this server");
        }
        // An empty allow list lets any host through that is not denied.
        if (!limits.allowHosts().isEmpty() && !WebLimits.matches(limits.allowHosts(), host)) {
            throw WebException.refused(host + " is not on this server's list");
        }
        if (limits.blockPrivate()) {
            InetAddress[] addresses;
            try {
                addresses = InetAddress.getAllByName(host);
            } catch (UnknownHostException e) {
                throw new WebException("no such host: " + host);
            }
            // A host is refused when any one of its resolved addresses is private or local.
            for (InetAddress address : addresses) {
                if (isPrivate(address)) {
                    throw WebException.refused(host + " is a private or local address");
                }
            }
        }
        return uri;
    }

    private static boolean isPrivate(InetAddress a) {
        // The JDK's classification first; the raw-byte checks below add ranges it does not report.
        if (a.isAnyLocalAddress() || a.isLoopbackAddress() || a.isLinkLocalAddress() || a.isSiteLocalAddress()
                || a.isMulticastAddress()) {
            return true;
        }
        byte[] b = a.getAddress();
        if (a instanceof Inet4Address) {
            int first = b[0] & 0xff;
            int second = b[1] & 0xff;
            // 0/8, 100.64/10 (carrier-grade NAT), 192.0.0/24, 198.18/15 (benchmarking), 240/4
            return first == 0 || (first == 100 && (second & 0xc0) == 64) || (first == 192 && second == 0 && (b[2] & 0xff) == 0)
                    || (first == 198 && (second & 0xfe) == 18) || first >= 240;
        }
        if (a instanceof Inet6Address) {
            // fc00::/7 unique local
            return (b[0] & 0xfe) == 0xfc;
        }
        return false;
    }

    /** Checks one request header a program sets: a token name, printable value, not a reserved one. */
    public static String header(String name, String value) throws WebException {
        // A name must be 1 to 64 characters, each an ASCII letter or digit or one of the listed
        // symbols.
        if (name == null || name.isEmpty() || name.length() > 64) {
            throw new WebException("bad header name");
        }
        for (int i = 0; i < name.length(); i++) {
            char ch = name.charAt(i);
            if (!(Character.isLetterOrDigit(ch) && ch < 128) && "!#$%&'*+-.^_`|~".indexOf(ch) < 0) {
                throw new WebException("bad header name: " + Ascii.fold(PageDecoder.clip(name, 64)));
            }
        }
        // Reserved names are compared case-insensitively, so "HOST" is refused as well.
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.equals("host") || lower.equals("content-length") || lower.equals("connection")
                || lower.equals("transfer-encoding") || lower.equals("upgrade") || lower.startsWith("proxy-")) {
            throw WebException.refused("the header " + name + " cannot be set");
        }
        // The value may be at most 1024 characters. Tab is the only control character allowed, and
        // DEL is rejected; the value is returned unchanged.
        if (value == null || value.length() > 1024) {
            throw new WebException("the value of " + name + " is too long");
        }
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (ch < 0x20 && ch != '\t' || ch == 0x7f) {
                throw new WebException("the value of " + name + " holds a control character");
            }
        }
        return value;
    }

    /** Closes every connection still open (server shutdown). */
    public static void closeAll() {
        // Iterates over a copy because fetches on other threads remove entries while this runs.
        for (HttpURLConnection c : List.copyOf(OPEN)) {
            c.disconnect();
        }
        OPEN.clear();
    }
}
