/*
 * Runs a web-fetching device for a scripting guest on one owner thread. Guest calls come through
 * call, which checks arguments and queues requests, and tick follows power and the live settings.
 * A queued request goes to a worker through launch: fetched takes the response off the network,
 * decoded turns it into a page, text or pixels, and deliver posts the outcome to the server
 * executor, where finish and end land it. Every Request lives in the requests map under its
 * number. The counters active, queue and held must stay in step with the states there, because
 * stopAll, forget, admit's wraparound, dropOld and expire all remove entries and hand their held
 * size back to the budget.
 */
package com.melnevex.tech.outernet.web;

import com.melnevex.tech.computer.bus.DeviceException;
import com.melnevex.tech.computer.bus.DeviceWatch;
import com.melnevex.tech.computer.bus.OpSpec;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

/**
 * The dish's brain: what is asked, what is in flight, what has arrived.
 *
 * <p>A scripting guest fetches a page by calling {@code fetch}, which returns at once with a
 * request number, and reads the answer back later with {@code poll}. No operation ever waits on
 * the internet. The dish asks on the guest's behalf, then rings when the answer lands.</p>
 *
 * <p>The dish hands out the request numbers, 1 to 1 000 000 000, wrapping. A fetch that lands on
 * a number still in use frees the old request first.</p>
 *
 * <p><b>Threading.</b> Every field is touched from the owner's loop only. Each fetch runs on a
 * worker; its answer is handed to the server's executor and installed there. {@link #tick},
 * {@link #call} and the rest are therefore called from a single thread.</p>
 */
public final class DishCore {

    /**
     * Messages the guest sees. NO_POWER is also the starting reason, so a dish that has never
     * ticked reports no power.
     */
    public static final String NO_POWER = "offline: no power";
    public static final String WEB_OFF = "offline: web access is off on this server";
    public static final String TOO_MANY = "too many requests: wait a moment";
    public static final String FULL = "too many requests: the server's dishes hold all they may, wait a moment";
    public static final String TOO_BIG_TO_KEEP = "too big: more than a dish can keep";
    public static final String CUT = "too big: the page was cut short";

    /**
     * Caps on one read call. blocks and links also stop once about CHUNK_CHARS characters are
     * gathered. MAX_BODY bounds a given body in UTF-8 bytes and an encoded form in characters.
     */
    public static final int MAX_BLOCKS_A_CALL = 64;
    public static final int MAX_LINKS_A_CALL = 256;
    public static final int MAX_TEXT_A_CALL = 16_384;
    public static final int RECENT_HOSTS = 6;
    public static final int CHUNK_CHARS = 32_768;
    public static final int MAX_BODY = 65_536;
    /**
     * Request numbers run from 1 up to this value and then wrap back to 1.
     */
    private static final int MAX_NUMBER = 1_000_000_000;
    /**
     * Milliseconds in a day; rollDay floors the clock by this to number the days.
     */
    private static final long DAY_MS = 86_400_000L;

    /** Where a request stands. */
    public enum State { QUEUED, FETCHING, DONE, FAILED }

    /** What a request was fetched as. */
    enum As { PAGE, TEXT, PICTURE }

    // ------------------------------------------------------------------- live state

    private final DeviceWatch.Signal signal = new DeviceWatch.Signal();

    /**
     * Read through get() at each use, never cached, so a settings change applies on the next tick
     * or call.
     */
    private final Supplier<WebLimits> settings;
    private final Fetcher fetcher;
    private final Workers workers;
    private final Executor server;
    private final WebBudget budget;
    private final LongSupplier clock;

    /**
     * Every request the dish holds, whether queued, fetching or finished, keyed by number.
     * Iteration follows insertion order, which list and count rely on.
     */
    private final Map<Integer, Request> requests = new LinkedHashMap<>();
    /**
     * Requests waiting for a slot, first in first out; each of them is also in requests.
     */
    private final ArrayDeque<Request> queue = new ArrayDeque<>();
    /**
     * This dish's fetches-per-minute window, checked and taken in admit.
     */
    private final WebBudget.Window recent = new WebBudget.Window();
    /**
     * Most recent host first, at most RECENT_HOSTS entries, with no duplicates (see remember).
     */
    private final ArrayDeque<String> hosts = new ArrayDeque<>();

    /**
     * The number the next admitted request gets, always in 1..MAX_NUMBER.
     */
    private int next = 1;
    /**
     * Requests launched whose outcome has not yet landed. launch raises it; finish, forget,
     * admit's replacement and a refused launch lower it; stopAll sets it to zero.
     */
    private int active;

    private boolean online;
    private boolean closed;
    /**
     * Empty exactly while online, because tick sets both together.
     */
    private String reason = NO_POWER;
    /**
     * bytesIn counts body bytes over the dish's life. bytesToday counts those since day last
     * changed, and day -1 means no day has been seen yet.
     */
    private long bytesIn;
    private long bytesToday;
    private long day = -1;
    /**
     * Raised once per landed outcome, giving each finished request a sequence number so dropOld
     * can find the oldest.
     */
    private long finishedCount;
    /**
     * The sum of r.held over the requests map: what this dish currently charges against the shared
     * budget.
     */
    private long held;

    /**
     * @param settings read afresh on every tick and call, so a change to the server's web
     *                 settings takes effect at once
     * @param workers  runs the fetches and the decoding
     * @param server   the loop answers are delivered on
     * @param budget   the installation-wide brakes on fetches and held answers
     * @param clock    time in milliseconds, for the day counter, the fetches-per-minute window
     *                 and the idle reclaim
     */
    public DishCore(final Supplier<WebLimits> settings, final Fetcher fetcher,
                    final Executor workers, final Executor server, final WebBudget budget,
                    final LongSupplier clock) {
        // Wraps a plain executor with Workers.of, so both constructors share one code path.
        this(settings, fetcher, Workers.of(workers), server, budget, clock);
    }

    public DishCore(final Supplier<WebLimits> settings, final Fetcher fetcher,
                    final Workers workers, final Executor server, final WebBudget budget,
                    final LongSupplier clock) {
        // Only stores the collaborators; no fetching starts until tick or call.
        this.settings = settings;
        this.fetcher = fetcher;
        this.workers = workers;
        this.server = server;
        this.budget = budget;
        this.clock = clock;
    }

    /** One ask, from the moment it is made until its answer lives on the dish. */
    private static final class Request {
        /**
         * maxW and maxH matter only for pictures; image passes 1..96, and page and text requests
         * pass 0.
         */
        final int number;
        final As as;
        final String asked;
        final int maxW;
        final int maxH;

        /**
         * These fields change over a request's life. end clears web and sets outcome, held,
         * finished and used; launch sets cancel.
         */
        WebRequest web;
        State state = State.QUEUED;
        Fetcher.Cancel cancel;
        Outcome outcome;
        long held;
        long finished;
        long used;        // clock — for the 10-minute idle reclaim

        Request(final int number, final As as, final WebRequest web, final int maxW, final int maxH) {
            this.number = number;
            this.as = as;
            this.web = web;
            // The address is copied out here because end nulls web, and poll and list still need
            // to show what was asked.
            this.asked = web.uri().toString();
            this.maxW = maxW;
            this.maxH = maxH;
        }

        /**
         * Finished either way. dropOld and expire only ever reclaim requests for which this is
         * true.
         */
        boolean over() { return state == State.DONE || state == State.FAILED; }
    }

    /** A finished request's answer, with what holding it costs. */
    record Outcome(boolean ok, int status, String url, String type, Map<String, String> headers, long bytes,
                   String error, Page page, String text, ImageShrinker.Pixels pixels, long size) {
        /**
         * A failure has no status and an empty url, so poll and list fall back to the asked
         * address. Its price covers only the error text.
         */
        static Outcome failed(final String error) {
            return new Outcome(false, 0, "", "", Map.of(), 0L, error, null, null, null,
                    Heap.object(12) + Heap.str(error));
        }

        static Outcome of(final WebResponse r, final String error, final Page page, final String text,
                          final ImageShrinker.Pixels pixels) {
            // Prices the strings and headers plus whichever of page, text or pixels is present.
            // end then adds the Request's own cost on top.
            long size = Heap.object(12) + Heap.str(r.url()) + Heap.str(r.contentType()) + Heap.map(r.headers())
                    + Heap.str(error);
            if (page != null) {
                size += page.heap();
            }
            if (text != null) {
                size += Heap.str(text);
            }
            if (pixels != null) {
                size += pixels.heap();
            }
            // ok is true even when error is set, for example on a 404 page or a cut body. Such
            // answers land as DONE and stay readable; only failed() yields ok false.
            return new Outcome(true, r.status(), r.url(), r.contentType(), r.headers(), r.body().length, error,
                    page, text, pixels, size);
        }
    }

    /**
     * Changed by tick when online or reason changes, and by end for every landed outcome.
     */
    public DeviceWatch.Signal signal() { return signal; }

    // -------------------------------------------------------------------------- the loop

    /**
     * Runs on the owner's loop: follows the power and the server's setting, drops answers left
     * unread and starts what may start. Nothing here waits on the internet.
     */
    public void tick(final boolean powered) {
        // Once close has run, ticks do nothing, so a stopped dish never restarts.
        if (closed) {
            return;
        }
        // The setting is checked before power, so web off wins: a powered dish on a server with
        // web off reports WEB_OFF.
        final WebLimits limits = settings.get();
        final boolean was = online;
        final String wasReason = reason;

        if (!limits.enabled()) {
            online = false;
            reason = WEB_OFF;
        } else if (!powered) {
            online = false;
            reason = NO_POWER;
        } else {
            online = true;
            reason = "";
        }
        // stopAll runs before expire. The requests it fails get used set to now in end, so expire
        // does not drop them on this same tick and the guest can still read why.
        if (!online) {
            stopAll(reason);
        }
        // Rings only on a real change, not on every tick.
        if (was != online || !reason.equals(wasReason)) {
            signal.changed();
        }

        // Expiry runs offline too, so unread answers are still reclaimed while power is out.
        expire();
        if (online) {
            startWaiting(limits);
        }
    }

    public boolean online() { return online; }

    public String reason() { return reason; }

    /** Whether any fetch is running. */
    public boolean transferring() { return active > 0; }

    public int queued() { return queue.size(); }

    public int active() { return active; }

    public int done() { return count(State.DONE); }

    public int failed() { return count(State.FAILED); }

    public long bytesIn() { return bytesIn; }

    public long held() { return held; }

    /**
     * Rolls the day first, so a read after midnight returns 0 even if nothing has landed since.
     */
    public long bytesToday() {
        rollDay();
        return bytesToday;
    }

    /** The last hosts fetched, newest first. */
    public List<String> recentHosts() {
        // Returns a copy, so callers never reach into the deque.
        return List.copyOf(hosts);
    }

    /**
     * For saving: {@code [bytesIn, bytesToday, day, next]}. The answers and the queue are not
     * saved; only the counters come back with {@link #restore}.
     */
    public long[] counters() { return new long[]{bytesIn, bytesToday, day, next}; }

    /**
     * An array shorter than four leaves the counters as they are. Negative byte counts become 0,
     * and next is clamped into range, so a saved 0 becomes 1. Hosts keep the given order; blank
     * entries and names longer than 253 characters are skipped, and only the first RECENT_HOSTS
     * are kept.
     */
    public void restore(final long[] counters, final List<String> recentHosts) {
        if (counters.length >= 4) {
            bytesIn = Math.max(0, counters[0]);
            bytesToday = Math.max(0, counters[1]);
            day = counters[2];
            next = (int) Math.clamp(counters[3], 1, MAX_NUMBER);
        }
        hosts.clear();
        for (final String h : recentHosts) {
            if (hosts.size() < RECENT_HOSTS && !h.isBlank() && h.length() <= 253) {
                hosts.addLast(h);
            }
        }
    }

    /** The dish died: cancel everything, and hand the budget back. Idempotent. */
    public void close() {
        // A second close returns here, so the budget is never released twice.
        if (closed) {
            return;
        }
        // stopAll lands running and waiting requests as failures through end, which charges them.
        // The loop below then releases every request, including those just landed, before the map
        // is cleared.
        stopAll("offline: the dish is gone");
        for (final Request r : requests.values()) {
            budget.release(r.held);
        }
        requests.clear();
        held = 0;
        closed = true;
        workers.drop(this);
    }

    // ------------------------------------------------- The bus — what a guest is shown

    public List<OpSpec> ops() {
        // The limits stated here match the code: 64 blocks, 256 links, 16384 characters, 96 x 96
        // pictures, and the 8 finished answers that dropOld keeps.
        return List.of(
                OpSpec.of("status", "{online, enabled, reason, queued, active, done, failed, bytes_in, bytes_today}"),
                OpSpec.of("fetch", "Starts fetching a web page; returns its request number at once and rings when it is done."
                                + " options: method (GET, POST, HEAD), headers, body, form (url-encoded into the query"
                                + " or the POST body), as (\"page\", or \"text\" for the raw body).", "url", "options"),
                OpSpec.of("poll", "{request, state, status, url, type, bytes, title, blocks, links, forms,"
                        + " images, length, error, headers}; state is queued, fetching, done or failed.", "n"),
                OpSpec.of("blocks", "Up to 64 blocks of a fetched page from block from (0 first):"
                        + " {k, r: [runs]...} k is h, p, li, quote, pre, hr, img, row or field.", "n", "from", "count"),
                OpSpec.of("links", "Up to 256 of the page's links, {href, text}, addresses absolute;"
                        + " runs point at them with a.", "n", "from", "count"),
                OpSpec.of("forms", "The page's forms: [{action, method, fields: "
                        + "[{name, type, value, label, checked?, options?}]}].", "n"),
                OpSpec.of("text", "Up to 16384 characters of a body fetched with as: \"text\".",
                        "n", "from", "count"),
                OpSpec.of("image", "Starts fetching the page's picture index (0 first) shrunk to fit"
                        + " max_w x max_h (at most 96 x 96); returns a new request number.",
                        "n", "index", "max_w", "max_h"),
                OpSpec.of("pixels", "{w, h, pixels, palette} of a fetched picture:"
                        + " draw.pixels(win, x, y, p.w, p.h, p.pixels, {palette: p.palette}).", "m"),
                OpSpec.of("forget", "Frees a request, stopping it if it is still fetching."
                        + " Past 8 finished, the oldest go by themselves.", "n"),
                OpSpec.of("list", "[{request, state, url}] for every request the dish holds."));
    }

    /**
     * Fails at once after close. Otherwise it dispatches by name; an unknown name is clipped to 40
     * characters and folded before it goes into the message.
     */
    public Object call(final String op, final List<Object> args) {
        if (closed) {
            throw new DeviceException("offline: the dish is gone");
        }
        return switch (op) {
            case "status" -> status();
            case "fetch" -> fetch(args);
            case "poll" -> poll(request(args, "poll"));
            case "blocks" -> blocks(args);
            case "links" -> links(args);
            case "forms" -> forms(args);
            case "text" -> text(args);
            case "image" -> image(args);
            case "pixels" -> pixels(args);
            case "forget" -> forget(args);
            case "list" -> list();
            default -> throw new DeviceException("the internet dish has no operation '"
                    + Ascii.fold(PageDecoder.clip(op, 40)) + "'");
        };
    }

    /**
     * Byte counters go out as doubles and counts as ints. bytes_today goes through bytesToday(),
     * so it also rolls the day.
     */
    private Map<String, Object> status() {
        final Map<String, Object> m = new LinkedHashMap<>();
        m.put("online", online);
        m.put("enabled", settings.get().enabled());
        m.put("reason", reason);
        m.put("queued", queue.size());
        m.put("active", active);
        m.put("done", done());
        m.put("failed", failed());
        m.put("bytes_in", (double) bytesIn);
        m.put("bytes_today", (double) bytesToday());
        return m;
    }

    // ------------------------------------------------------------------------ asking

    private Object fetch(final List<Object> args) {
        // The online check comes before any argument check, so an offline dish gives its reason
        // even for a bad call.
        final WebLimits limits = settings.get();
        if (!online) {
            throw new DeviceException(reason.isEmpty() ? NO_POWER : reason);
        }
        // The address must be a string. Any other value, or no arguments at all, is refused.
        if (args.isEmpty() || !(args.getFirst() instanceof String url)) {
            throw new DeviceException("fetch needs an address, like fetch(\"https://pages.example\")");
        }

        // The options are checked against the live settings before anything is queued.
        final Map<?, ?> options = args.size() > 1 && args.get(1) instanceof Map<?, ?> m ? m : Map.of();
        // A null second argument means no options; anything else that is not a map is refused.
        if (args.size() > 1 && args.get(1) != null && !(args.get(1) instanceof Map)) {
            throw new DeviceException("fetch's options are a map, like {method: \"POST\"}");
        }

        // The method defaults to GET and is stripped and upper-cased, so " post " becomes POST.
        final String given = word(options.get("method"), "method");
        final String method = given == null ? "GET" : given.strip().toUpperCase(Locale.ROOT);
        if (!method.equals("GET") && !method.equals("POST") && !method.equals("HEAD")) {
            throw new DeviceException("method must be GET, POST or HEAD");
        }
        // as defaults to page and is stripped and lower-cased; only page and text are accepted
        // here, since pictures come only through image.
        final String asked = word(options.get("as"), "as");
        final String as = asked == null ? "page" : asked.strip().toLowerCase(Locale.ROOT);
        if (!as.equals("page") && !as.equals("text")) {
            throw new DeviceException("as must be \"page\" or \"text\"");
        }

        // At most 32 headers, and each name must be a string. Values go through scalar, so a
        // number 2.0 is sent as "2". The stored key is whatever WebFetcher.header returns for the
        // pair, and a later duplicate key overwrites an earlier one.
        final Map<String, String> headers = new LinkedHashMap<>();
        if (options.get("headers") instanceof Map<?, ?> wanted) {
            if (wanted.size() > 32) {
                throw new DeviceException("bad header: at most 32 headers");
            }
            for (final Map.Entry<?, ?> e : wanted.entrySet()) {
                if (!(e.getKey() instanceof String name)) {
                    throw new DeviceException("bad header: a header's name is text, not " + kind(e.getKey()));
                }
                final String value = scalar(e.getValue(), "bad header: " + Ascii.fold(PageDecoder.clip(name, 64)));
                headers.put(checked(name, value), value);
            }
        } else if (options.get("headers") != null) {
            throw new DeviceException("headers are a map, like {Accept: \"text/plain\"}");
        }

        // The address is validated against the live limits, and a WebException becomes a
        // DeviceException the guest can read.
        URI uri = checked(url, limits);
        byte[] body = new byte[0];
        String type = null;
        if (options.get("form") != null) {
            if (!(options.get("form") instanceof Map<?, ?> form)) {
                throw new DeviceException("form is a map of names to values, like {q: \"goats\"}");
            }
            if (options.get("body") != null) {
                throw new DeviceException("give a body or a form, not both");
            }
            final String encoded = encode(form);
            if (method.equals("POST")) {
                body = encoded.getBytes(StandardCharsets.UTF_8);
                type = "application/x-www-form-urlencoded";
            } else if (!encoded.isEmpty()) {
                uri = checked(uri + (uri.getRawQuery() == null ? "?" : "&") + encoded, limits);
            }
        } else if (options.get("body") != null) {
            // word() cannot return null here because the value was just checked to be non-null;
            // the text is sent as UTF-8.
            body = word(options.get("body"), "body").getBytes(StandardCharsets.UTF_8);
            type = "text/plain; charset=utf-8";
        }
        // This check comes after form handling, so a form on GET never trips it, while a body
        // given on GET or HEAD does.
        if (body.length > 0 && !method.equals("POST")) {
            throw new DeviceException("only a POST carries a body");
        }
        // 65 536 bytes is the limit, counted after UTF-8 encoding.
        if (body.length > MAX_BODY) {
            throw new DeviceException("body is too big: at most 64 KB");
        }

        final WebRequest web = new WebRequest(method, uri, headers, body, type,
                as.equals("text") ? WebRequest.Accept.TEXT : WebRequest.Accept.PAGE);
        // The number is returned as a double, the number type the guest's arguments arrive in.
        return (double) admit(web, as.equals("text") ? As.TEXT : As.PAGE, 0, 0, limits);
    }

    /**
     * The queue cap is checked first, then the per-dish window, then the server budget. The server
     * budget is asked only when the dish's own window has room, and recent.take records the fetch
     * only after both allow it.
     */
    private int admit(final WebRequest web, final As as, final int maxW, final int maxH,
                      final WebLimits limits) {
        // A dish keeps at most 16 requests waiting.
        if (queue.size() >= 16) {
            throw new DeviceException(TOO_MANY);
        }
        final long now = clock.getAsLong();
        if (recent.full(now, limits.perMinutePerDish()) || !budget.admit(now, limits.perMinuteServer())) {
            throw new DeviceException(TOO_MANY);
        }
        recent.take(now, limits.perMinutePerDish());

        // Wraps after the top value: a request numbered 1 000 000 000 leaves next at 1.
        final int number = next;
        next = next >= MAX_NUMBER ? 1 : next + 1;
        // The numbers wrap: a request still holding this number is dropped first.
        final Request old = requests.remove(number);
        // Clears out an old holder of the number. A running one is cancelled and active lowered, a
        // waiting one leaves the queue, and its held size goes back. Its late answer is then
        // ignored by finish, because the map no longer points at it.
        if (old != null) {
            if (old.state == State.FETCHING) {
                old.cancel.cancel();
                active--;
            }
            queue.remove(old);
            release(old);
        }
        final Request r = new Request(number, as, web, maxW, maxH);
        r.used = now;
        requests.put(number, r);
        queue.addLast(r);
        // This may launch the new request straight away, so it can already be FETCHING when its
        // number is returned.
        startWaiting(limits);
        return number;
    }

    /**
     * The state goes out in lower case, and a picture's kind is shown as "image". The url is the
     * final address if an outcome gave one, otherwise the asked one. Counts are 0 without a page,
     * and w and h are present only for pictures.
     */
    private Map<String, Object> poll(final Request r) {
        final Map<String, Object> m = new LinkedHashMap<>();
        final Outcome o = r.outcome;
        final Page page = o == null ? null : o.page;
        m.put("request", r.number);
        m.put("state", r.state.name().toLowerCase(Locale.ROOT));
        m.put("as", r.as == As.PICTURE ? "image" : r.as.name().toLowerCase(Locale.ROOT));
        m.put("status", o == null ? 0 : o.status);
        m.put("url", o == null || o.url.isEmpty() ? r.asked : o.url);
        m.put("type", o == null ? "" : o.type);
        // The bytes of body that came down.
        m.put("bytes", o == null ? 0.0 : (double) o.bytes);
        m.put("title", page == null ? "" : page.title());
        m.put("blocks", page == null ? 0 : page.blocks().size());
        m.put("links", page == null ? 0 : page.links().size());
        m.put("forms", page == null ? 0 : page.forms().size());
        m.put("images", page == null ? 0 : page.pictures().size());
        // For a page, the length counts the characters of its text, not of its markup.
        m.put("length", o == null ? 0.0
                : o.text != null ? (double) o.text.length()
                : page != null ? (double) page.chars() : 0.0);
        if (o != null && o.pixels != null) {
            m.put("w", o.pixels.w());
            m.put("h", o.pixels.h());
        }
        m.put("error", o == null ? "" : o.error);
        m.put("headers", o == null ? Map.of() : o.headers);
        return m;
    }

    /**
     * done() throws unless the request is DONE and was fetched as a page. A negative from becomes
     * 0; count defaults to 32 and is clamped to 1..64.
     */
    private List<Object> blocks(final List<Object> args) {
        final Page page = done(request(args, "blocks"), As.PAGE).outcome.page;
        final int from = Math.max(0, integer(args, 1, 0));
        final int count = (int) Math.clamp(integer(args, 2, 32), 1, MAX_BLOCKS_A_CALL);
        final List<Object> out = new ArrayList<>();
        int chars = 0;
        // The first block is always taken, even if it alone exceeds CHUNK_CHARS, so every call
        // makes progress. Example: blocks of 20 000 and 15 000 characters return just the first,
        // since 35 000 is over 32 768. A from past the end returns an empty list.
        for (int i = from; i < page.blocks().size() && out.size() < count; i++) {
            final Page.Block b = page.blocks().get(i);
            if (!out.isEmpty() && chars + b.chars() > CHUNK_CHARS) {
                break;
            }
            chars += b.chars();
            out.add(b.bus());
        }
        return out;
    }

    /**
     * Same paging as blocks, with a default of 64 links clamped to 1..256. Each link costs its
     * href length plus its text length.
     */
    private List<Object> links(final List<Object> args) {
        final Page page = done(request(args, "links"), As.PAGE).outcome.page;
        final int from = Math.max(0, integer(args, 1, 0));
        final int count = (int) Math.clamp(integer(args, 2, 64), 1, MAX_LINKS_A_CALL);
        final List<Object> out = new ArrayList<>();
        int chars = 0;
        for (int i = from; i < page.links().size() && out.size() < count; i++) {
            final Page.Link l = page.links().get(i);
            final int n = l.href().length() + l.text().length();
            if (!out.isEmpty() && chars + n > CHUNK_CHARS) {
                break;
            }
            chars += n;
            out.add(l.bus());
        }
        return out;
    }

    /**
     * Forms are not paged. Each costs 4, plus 7 per field, plus 4 per option; a form with two
     * fields of three options each costs 4 + 2 × (7 + 12) = 42. Forms stop before the total passes
     * 30 000, except that the first is always included.
     */
    private List<Object> forms(final List<Object> args) {
        final Page page = done(request(args, "forms"), As.PAGE).outcome.page;
        final List<Object> out = new ArrayList<>();
        int items = 0;
        for (final Page.Form f : page.forms()) {
            final int cost = 4 + f.fields().stream().mapToInt(field -> 7 + field.options().size() * 4).sum();
            if (!out.isEmpty() && items + cost > 30000) {
                break;
            }
            items += cost;
            out.add(f.bus());
        }
        return out;
    }

    /**
     * from is clamped into the text, so a position past the end returns empty. count defaults to
     * 8192 and is clamped to 0..16 384. For a 10-character text, from 8 and count 5 return
     * characters 8 and 9.
     */
    private String text(final List<Object> args) {
        final String text = done(request(args, "text"), As.TEXT).outcome.text;
        final int from = (int) Math.clamp(integer(args, 1, 0), 0, text.length());
        final int count = (int) Math.clamp(integer(args, 2, 8192), 0, MAX_TEXT_A_CALL);
        return text.substring(from, Math.min(text.length(), from + count));
    }

    /**
     * The page must be DONE. index defaults to -1, so a missing index is reported as no such
     * picture. The online check comes after the index check.
     */
    private Object image(final List<Object> args) {
        final Request r = done(request(args, "image"), As.PAGE);
        final Page page = r.outcome.page;
        final int index = integer(args, 1, -1);
        if (index < 0 || index >= page.pictures().size()) {
            throw new DeviceException("request " + r.number + " has no picture " + index
                    + " (it has " + page.pictures().size() + ")");
        }
        final WebLimits limits = settings.get();
        if (!online) {
            throw new DeviceException(reason.isEmpty() ? NO_POWER : reason);
        }
        // Both sides default to 96 and are clamped to 1..96.
        final int maxW = (int) Math.clamp(integer(args, 2, 96), 1, 96);
        final int maxH = (int) Math.clamp(integer(args, 3, 96), 1, 96);
        // The picture's address is checked like any fetched address. The new request has its own
        // number and its own budget checks, independent of the page request.
        final URI uri = checked(page.pictures().get(index).src(), limits);
        return (double) admit(WebRequest.get(uri, WebRequest.Accept.PICTURE), As.PICTURE, maxW, maxH, limits);
    }

    private Map<String, Object> pixels(final List<Object> args) {
        // Only a DONE request fetched as a picture reaches bus().
        return done(request(args, "pixels"), As.PICTURE).outcome.pixels.bus();
    }

    /**
     * Unlike request(), an unknown number returns false instead of throwing. The number is rounded
     * the same way.
     */
    private boolean forget(final List<Object> args) {
        if (args.isEmpty() || !(args.getFirst() instanceof Double d)) {
            throw new DeviceException("forget needs a request number");
        }
        final Request r = requests.remove((int) Math.round(d));
        if (r == null) {
            return false;
        }
        // A running request is cancelled and its slot given back. A waiting one leaves the queue.
        // Either way its held size is released, and the freed slot may start the next request.
        if (r.state == State.FETCHING) {
            r.cancel.cancel();
            active--;
        }
        queue.remove(r);
        release(r);
        startWaiting(settings.get());
        return true;
    }

    /**
     * Follows insertion order in requests; the url falls back to the asked address as in poll.
     */
    private List<Object> list() {
        final List<Object> out = new ArrayList<>(requests.size());
        for (final Request r : requests.values()) {
            final Map<String, Object> m = new LinkedHashMap<>(3);
            m.put("request", r.number);
            m.put("state", r.state.name().toLowerCase(Locale.ROOT));
            m.put("url", r.outcome == null || r.outcome.url.isEmpty() ? r.asked : r.outcome.url);
            out.add(m);
        }
        return out;
    }

    /** Starts waiting requests while the dish may run more at once. */
    private void startWaiting(final WebLimits limits) {
        // The conditions are rechecked after each launch. With a limit of 2, one running and three
        // waiting, one more starts. A launch the workers refuse lowers active again and ends that
        // request, so the loop goes on to the next.
        while (online && !closed && active < limits.maxActivePerDish() && !queue.isEmpty()) {
            launch(queue.pollFirst(), limits);
        }
    }

    /**
     * The worker reads only these captured copies. The Request itself is passed on to deliver, so
     * its changing fields are read and written on the owner loop only.
     */
    private void launch(final Request r, final WebLimits limits) {
        r.state = State.FETCHING;
        r.cancel = new Fetcher.Cancel();
        active++;
        final Fetcher.Cancel cancel = r.cancel;
        final WebRequest web = r.web;
        final As as = r.as;
        final int maxW = r.maxW;
        final int maxH = r.maxH;
        try {
            // Fetching and decoding are two separate jobs on the workers. If the decode job is
            // refused, a TOO_MANY failure still reaches the loop through deliver.
            workers.fetch(this, () -> {
                // Fetch on a worker, then decode as a separate job; either way the outcome goes
                // back to the server's loop.
                final Fetched got = fetched(fetcher, web, as, limits, cancel);
                if (got.outcome() != null) {
                    deliver(r, got.outcome());
                } else {
                    try {
                        workers.decode(this, () -> deliver(r, decoded(got.response(), web.method(), as, maxW, maxH, limits, cancel)));
                    } catch (final RejectedExecutionException e) {
                        deliver(r, Outcome.failed(TOO_MANY));   // the decode work was refused
                    }
                }
            });
        } catch (RejectedExecutionException e) {   // the fetch was refused before it started
            // The refusal is thrown back on the owner loop, so the request is ended here directly
            // rather than through deliver.
            active--;   // undo the count taken above
            end(r, Outcome.failed(TOO_MANY));
        }
    }

    /** Hands an outcome to the server's loop; if the server no longer takes work, it is dropped. */
    private void deliver(final Request r, final Outcome outcome) {
        // Called from worker threads. Only the server executor then touches the dish's fields,
        // through finish.
        try {
            server.execute(() -> finish(r, outcome));
        } catch (final RejectedExecutionException ignored) {
            // The server has stopped; nobody is left to read this answer.
        }
    }

    /** What the worker brought back. If {@code outcome} is null, the fetched response is good
     *  and the caller decodes it; otherwise the response is null and the fetch already produced
     *  the failure outcome. */
    record Fetched(WebResponse response, Outcome outcome) {}

    /**
     * Takes the answer off the network; runs on a worker. A picture with an HTTP error or a cut
     * body fails here, before any decoding.
     */
    static Fetched fetched(final Fetcher fetcher, final WebRequest web, final As as, final WebLimits limits,
                             final Fetcher.Cancel cancel) {
        // Cancellation is checked after the fetch returns, so a request stopped meanwhile reports
        // "cancelled" rather than its result. Only pictures fail here on an HTTP error or a cut
        // body; pages and text go on, so an error page can still be read.
        try {
            final WebResponse response = fetcher.fetch(web, limits, cancel);
            if (cancel.cancelled()) {
                return new Fetched(null, Outcome.failed("cancelled"));
            }
            if (as == As.PICTURE) {
                String error = httpError(response.status());
                if (!error.isEmpty()) {
                    return new Fetched(null, Outcome.failed(error));
                }
                if (response.cut()) {
                    return new Fetched(null, Outcome.failed("too big: pictures over " + limits.pageCapText() + " are refused"));
                }
            }
            return new Fetched(response, null);
        } catch (final WebException e) {
            // A WebException keeps its message unless the request was cancelled. Any other
            // failure, including running out of stack or memory, gets a fixed message.
            return new Fetched(null, Outcome.failed(cancel.cancelled() ? "cancelled" : e.getMessage()));
        } catch (final RuntimeException | StackOverflowError | OutOfMemoryError e) {
            return new Fetched(null, Outcome.failed(as == As.PICTURE ? "bad picture: it could not be read" : "could not read the page"));
        }
    }

    /**
     * Turns a fetched answer into a page, text or pixels; runs on a decode worker.
     *
     * <p>The {@code stop} supplier ends the decode when the request is cancelled or after three
     * seconds, so one deep page cannot hold a worker for long.</p>
     */
    static Outcome decoded(final WebResponse response, final String method, final As as, final int maxW, final int maxH,
                             final WebLimits limits, final Fetcher.Cancel cancel) {
        // stop fires on cancellation or after the three-second allowance. It is passed to page
        // parsing and picture shrinking; text decoding runs without it.
        final BooleanSupplier late = WebLimits.stopAfter(3000L);
        final BooleanSupplier stop = () -> cancel.cancelled() || late.getAsBoolean();
        try {
            if (cancel.cancelled()) {
                return Outcome.failed("cancelled");
            }
            // The HTTP error stays on an ok outcome, so a 404 page lands DONE with its content
            // readable and error "not found (404)". For a page, an HTTP error wins over a cut
            // response, and a cut response wins over a cut page.
            String error = httpError(response.status());
            return switch (as) {
                case PAGE -> {
                    final Page page = page(response, method, stop);
                    if (error.isEmpty() && response.cut()) {
                        error = "too big: pages over " + limits.pageCapText() + " are cut";
                    } else if (error.isEmpty() && page.cut()) {
                        error = CUT;
                    }
                    yield Outcome.of(response, error, page, null, null);
                }
                case TEXT -> {
                    final String text = PageDecoder.decodeText(response.body(), response.contentType());
                    if (error.isEmpty() && response.cut()) {
                        error = "too big: pages over " + limits.pageCapText() + " are cut";
                    }
                    yield Outcome.of(response, error, null, text, null);
                }
                // The error is empty here because fetched already refused pictures with an error
                // status or a cut body.
                case PICTURE -> Outcome.of(response, "", null, null,
                        ImageShrinker.shrink(response.body(), maxW, maxH, stop));
            };
        } catch (final WebException e) {
            return Outcome.failed(cancel.cancelled() ? "cancelled" : e.getMessage());
        } catch (final RuntimeException | StackOverflowError | OutOfMemoryError e) {
            // A hostile body fails its own request, not the server.
            return Outcome.failed(as == As.PICTURE ? "bad picture: it could not be read" : "could not read the page");
        }
    }

    /** Fetch then decode, both on the calling thread, for callers that may block. */
    static Outcome work(final Fetcher fetcher, final WebRequest web, final As as, final int maxW, final int maxH,
                          final WebLimits limits, final Fetcher.Cancel cancel) {
        // The same two steps launch uses, run in order on the calling thread with no delivery to
        // the loop.
        Fetched got = fetched(fetcher, web, as, limits, cancel);
        return got.outcome() != null ? got.outcome()
                : decoded(got.response(), web.method(), as, maxW, maxH, limits, cancel);
    }

    /**
     * HEAD, or an empty body, gives an empty page. The media type picks the decoder, and an
     * untyped body is parsed as HTML when it looks like HTML.
     */
    static Page page(final WebResponse response, final String method, final BooleanSupplier stop) throws WebException {
        if (method.equals("HEAD") || response.body().length == 0) {
            return PageDecoder.empty();
        }
        final String type = response.mediaType();
        if (type.equals("text/html") || type.equals("application/xhtml+xml")
                || (type.isEmpty() && looksLikeHtml(response.body()))) {
            return PageDecoder.html(response.body(), response.contentType(), response.url(), stop);
        }
        // An image address fetched as a page becomes a page built from its address, so the guest
        // can then use image on it.
        if (type.startsWith("image/")) {
            return PageDecoder.picture(response.url());
        }
        // Other text is shown as plain text, named after the last part of its address.
        if (type.startsWith("text/") || type.isEmpty() || type.endsWith("+json") || type.endsWith("+xml")
                || type.equals("application/json") || type.equals("application/xml")
                || type.equals("application/javascript") || type.equals("application/x-javascript")) {
            final String name = response.url();
            final int slash = name.lastIndexOf('/');
            return PageDecoder.text(PageDecoder.decodeText(response.body(), response.contentType()),
                    slash >= 0 ? name.substring(slash + 1) : name);
        }
        // The type is clipped and folded into the message; decoded turns this exception into a
        // failed outcome.
        throw new WebException("not a page: " + Ascii.fold(PageDecoder.clip(type, 100)));
    }

    /** A short reason for an HTTP error status, or empty below 400. */
    static String httpError(final int status) {
        // Anything below 400, redirects included, counts as no error. 418 gives "refused by the
        // site (418)" and 503 gives "server error (503)".
        if (status < 400) {
            return "";
        }
        return switch (status) {
            case 400 -> "bad request (400)";
            case 401 -> "needs a login (401)";
            case 403 -> "forbidden (403)";
            case 404 -> "not found (404)";
            case 410 -> "gone (410)";
            case 429 -> "the site says too many requests (429)";
            default -> status >= 500 ? "server error (" + status + ")" : "refused by the site (" + status + ")";
        };
    }

    private static boolean looksLikeHtml(final byte[] body) {
        // ISO-8859-1 maps every byte to one character, so this never fails on bad bytes. Only the
        // first 1024 bytes are read, with leading whitespace stripped and case folded.
        final String start = new String(body, 0, Math.min(body.length, 1024), StandardCharsets.ISO_8859_1)
                .stripLeading().toLowerCase(Locale.ROOT);
        // The contains checks also catch markup that starts with something else, such as a comment
        // before the html tag.
        return start.startsWith("<!doctype html") || start.startsWith("<html")
                || start.contains("<html") || start.contains("<body");
    }

    /** Runs on the owner's loop. An answer for a request that was forgotten, replaced or
     *  stopped meanwhile is ignored. */
    private void finish(final Request r, final Outcome outcome) {
        // The answer is ignored after close, when the number now belongs to another Request
        // (forgotten or wrapped), or when the state is no longer FETCHING because stopAll already
        // failed the request.
        if (closed || requests.get(r.number) != r || r.state != State.FETCHING) {
            return;
        }
        active--;
        end(r, outcome);
        startWaiting(settings.get());
    }

    /** Lands an outcome, for a fetch that ran and for one that failed before it could. */
    private void end(final Request r, final Outcome outcome) {
        // Runs for every landing: a finished fetch, a refused launch, and stopAll. The bytes are
        // counted even if the answer is then refused for size.
        r.web = null;   // the request's bytes are not kept: answers are what a dish holds
        rollDay();
        bytesIn += outcome.bytes;
        bytesToday += outcome.bytes;

        // The answer is priced as held. Older answers make room first; one that still does not
        // fit is kept as a failure instead.
        final long size = outcome.size + Heap.object(12) + Heap.str(r.asked);
        dropOld(r, size);
        Outcome kept = outcome;
        if (outcome.ok) {
            if (held + size > budget.perDish()) {
                kept = Outcome.failed(TOO_BIG_TO_KEEP);
            } else if (!budget.tryHold(size)) {
                kept = Outcome.failed(FULL);
            }
        }
        // tryHold has already charged a successful answer. A failure, whether original or a
        // replacement, is charged here at its own, smaller price, so held, r.held and the budget
        // all agree.
        if (kept != outcome || !kept.ok) {
            budget.hold(kept.size + Heap.object(12) + Heap.str(r.asked));   // held at its own price
        }
        held += kept.size + Heap.object(12) + Heap.str(r.asked);
        r.held = kept.size + Heap.object(12) + Heap.str(r.asked);
        r.outcome = kept;
        r.state = kept.ok ? State.DONE : State.FAILED;
        // The sequence marks this as the newest finished answer. Only a successful answer records
        // its final host.
        r.finished = ++finishedCount;
        r.used = clock.getAsLong();
        if (kept.ok) {
            remember(kept.url);
        }
        signal.changed();
    }

    /** Drops the oldest finished answers while the dish holds 8 or more, or the new one would
     *  not fit. */
    private void dropOld(final Request keep, final long size) {
        // Each pass counts the finished requests other than keep and finds the one with the lowest
        // sequence. It drops while 8 or more are finished, or while the new size would pass the
        // per-dish cap or not fit the shared budget. With 8 held, a ninth landing drops the
        // oldest, leaving 7 plus the new one. Queued and running requests are never dropped here.
        for (;;) {
            Request oldest = null;
            int finished = 0;
            for (final Request q : requests.values()) {
                if (q == keep || !q.over()) {
                    continue;
                }
                finished++;
                if (oldest == null || q.finished < oldest.finished) {
                    oldest = q;
                }
            }
            final boolean over = finished >= 8
                    || held + size > budget.perDish()
                    || !budget.fits(size);
            if (!over || oldest == null) {
                return;
            }
            requests.remove(oldest.number);
            release(oldest);
        }
    }

    private void release(final Request r) {
        // r.held goes to zero, so releasing the same request twice hands nothing back the second
        // time. held is kept from going below zero.
        budget.release(r.held);
        held = Math.max(0, held - r.held);
        r.held = 0;
    }

    /** Runs every tick: finished answers nobody has touched for ten minutes are dropped. */
    private void expire() {
        // 600 000 ms is ten minutes since used, which end sets and every read through request()
        // refreshes. Removing through the iterator keeps the loop valid.
        final long now = clock.getAsLong();
        final Iterator<Request> it = requests.values().iterator();
        while (it.hasNext()) {
            final Request r = it.next();
            if (r.over() && now - r.used >= 600_000L) {
                it.remove();
                release(r);
            }
        }
    }

    private void remember(final String url) {
        final String host;
        try {
            // A final address that cannot be parsed, or one without a host, is skipped.
            host = URI.create(url).getHost();
        } catch (final RuntimeException e) {
            return;
        }
        if (host == null || host.isEmpty()) {
            return;
        }
        // An existing host moves to the front: [a, b, c] plus b gives [b, a, c]. The tail is then
        // trimmed to RECENT_HOSTS.
        hosts.remove(host);
        hosts.addFirst(host);
        while (hosts.size() > RECENT_HOSTS) {
            hosts.removeLast();
        }
    }

    /** Power gone or web off: what waits fails at once, what runs is cancelled — the guest is
     *  not left polling for an answer that will never come. */
    private void stopAll(final String why) {
        // Nothing is running or waiting, so there is nothing to fail.
        if (active == 0 && queue.isEmpty()) {
            return;
        }
        // The affected requests are collected first, because end's dropOld can remove entries from
        // requests during the loop below. The queue is emptied and active zeroed before the
        // landings, so any startWaiting that follows sees no work.
        final List<Request> stopping = new ArrayList<>();
        for (final Request r : requests.values()) {
            if (r.state == State.QUEUED || r.state == State.FETCHING) {
                stopping.add(r);
            }
        }
        queue.clear();
        active = 0;
        for (final Request r : stopping) {
            if (r.cancel != null) {
                r.cancel.cancel();
            }
            // Marking FAILED before end means a late finish for this request sees state other than
            // FETCHING and is ignored.
            r.state = State.FAILED;
            end(r, Outcome.failed(why));
        }
    }

    private void rollDay() {
        // floorDiv also floors negative clock values. A clock of 90 000 000 is day 1, and moving
        // to a new day resets bytesToday.
        final long today = Math.floorDiv(clock.getAsLong(), DAY_MS);
        if (today != day) {
            day = today;
            bytesToday = 0;
        }
    }

    private int count(final State state) {
        int n = 0;
        for (final Request r : requests.values()) {
            if (r.state == state) {
                n++;
            }
        }
        return n;
    }

    /** The request a call names. Reading it freshens it, so an answer being read is the last
     *  one the dish would reclaim. */
    private Request request(final List<Object> args, final String op) {
        // The number is rounded, so 3.4 names request 3. An unknown number throws, unlike forget.
        if (args.isEmpty() || !(args.getFirst() instanceof Double d)) {
            throw new DeviceException(op + " needs a request number");
        }
        final Request r = requests.get((int) Math.round(d));
        if (r == null) {
            throw new DeviceException("no request " + number(d) + " on this dish (it holds the newest 8 finished)");
        }
        // This refresh keeps an answer that is being read safe from expire.
        r.used = clock.getAsLong();   // reading an answer keeps it
        return r;
    }

    private static Request done(final Request r, final As as) {
        // The state is checked before the kind, so a failed request reports its error even if the
        // wrong reader was used.
        switch (r.state) {
            case QUEUED, FETCHING -> throw new DeviceException("request " + r.number + " is still "
                    + r.state.name().toLowerCase(Locale.ROOT) + ": wait for the dish to ring");
            case FAILED -> throw new DeviceException("request " + r.number + " failed: " + r.outcome.error);
            case DONE -> { }
        }
        if (r.as != as) {
            throw new DeviceException(switch (r.as) {
                case PAGE -> "request " + r.number + " is a page: fetch it with {as: \"text\"} to read its text";
                case TEXT -> "request " + r.number + " was fetched as text: read it with text(" + r.number + ")";
                case PICTURE -> "request " + r.number + " is a picture: draw it with pixels(" + r.number + ")";
            });
        }
        return r;
    }

    // -------------------------------------------------------------- argument plumbing

    private static int integer(final List<Object> args, final int i, final int fallback) {
        // A missing or null argument gives the fallback, and a non-number is refused. Rounding
        // returns a long, so it is clamped into int range: 1e12 becomes Integer.MAX_VALUE.
        if (args.size() <= i || args.get(i) == null) {
            return fallback;
        }
        if (!(args.get(i) instanceof Double d)) {
            throw new DeviceException("expected a number, got " + kind(args.get(i)));
        }
        return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, Math.round(d)));
    }

    private static String word(final Object v, final String what) {
        // null passes through as null, which the callers treat as not given.
        if (v != null && !(v instanceof String)) {
            throw new DeviceException(what + " must be text, not " + kind(v));
        }
        return (String) v;
    }

    private static String scalar(final Object v, final String what) {
        // Numbers are written through number(), so 2.0 becomes "2" and 2.5 becomes "2.5". Booleans
        // become "true" or "false". null is refused.
        return switch (v) {
            case String s -> s;
            case Double d -> number(d);
            case Boolean b -> b.toString();
            case null -> throw new DeviceException(what + " must be text or a number, not " + kind(v));
            default -> throw new DeviceException(what + " must be text or a number, not " + kind(v));
        };
    }

    private static String kind(final Object v) {
        // Describes a value for error messages only; strings are quoted and clipped to 40
        // characters.
        return switch (v) {
            case null -> "nothing";
            case String s -> "\"" + Ascii.fold(PageDecoder.clip(s, 40)) + "\"";
            case Double d -> number(d);
            case Boolean b -> b.toString();
            case List<?> l -> "a list";
            case Map<?, ?> m -> "a map";
            default -> "a " + v.getClass().getSimpleName();
        };
    }

    private static URI checked(final String url, final WebLimits limits) {
        // The WebFetcher check becomes a DeviceException the guest can read.
        try {
            return WebFetcher.check(url, limits);
        } catch (final WebException e) {
            throw new DeviceException(e.getMessage());
        }
    }

    private static String checked(final String name, final String value) {
        try {
            // The name stored in the header map is whatever WebFetcher.header returns.
            return WebFetcher.header(name, value);
        } catch (final WebException e) {
            throw new DeviceException(e.getMessage());
        }
    }

    /**
     * Url-encodes a form map through {@link URLEncoder}. A null value is a field with nothing in
     * it; a list gives the field once for each of its values.
     */
    static String encode(final Map<?, ?> form) {
        // Example: {tag: ["a", "b"], q: null} gives tag=a&tag=b&q=. An empty list adds nothing,
        // because the name is encoded only when the first value arrives. Keys go through scalar,
        // so a numeric key becomes its number text.
        final StringBuilder out = new StringBuilder();
        for (final Map.Entry<?, ?> e : form.entrySet()) {
            final List<?> values = e.getValue() instanceof List<?> l ? l : Collections.singletonList(e.getValue());
            String name = null;
            for (final Object v : values) {
                if (name == null) {
                    name = URLEncoder.encode(scalar(e.getKey(), "a form's name"), StandardCharsets.UTF_8);
                }
                if (!out.isEmpty()) {
                    out.append('&');
                }
                final String text = v == null ? "" : scalar(v, "form value " + Ascii.fold(PageDecoder.clip(name, 40)));
                out.append(name).append('=').append(URLEncoder.encode(text, StandardCharsets.UTF_8));
                // Checked after each pair, so building stops as soon as the text passes 65 536
                // characters.
                if (out.length() > MAX_BODY) {
                    throw new DeviceException("form is too big: at most 64 KB once encoded");
                }
            }
        }
        return out.toString();
    }

    private static String number(final double d) {
        // Whole numbers below 1e15 in size print without a fraction (3.0 gives "3"); others use
        // Double.toString, so 1e15 gives "1.0E15".
        return d == Math.rint(d) && Math.abs(d) < 1e15 ? Long.toString((long) d) : Double.toString(d);
    }
}
