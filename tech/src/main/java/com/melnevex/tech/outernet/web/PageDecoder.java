/*
 * Converts fetched bytes or text into a Page value. The static entry points choose a charset: the
 * content type's, then a charset named in the first 2048 characters of the markup, then UTF-8.
 * They drop a byte-order mark and hand the text to a one-pass Builder. The Builder walks the
 * markup tag by tag. It gathers inline text into styled runs, turns the runs into blocks at block
 * boundaries, and tracks nesting with counters and stacks for lists, quotes, preformatted text,
 * tables and forms. Every block passes through add, which enforces the caps and sets the cut flag
 * that ends the walk. Links, pictures and forms collect in side lists, and runs and blocks refer
 * to them by index.
 */
package com.melnevex.tech.outernet.web;

import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Turns fetched bytes into a {@link Page}: HTML into headings, paragraphs, list items, quotes,
 * preformatted text, rules, pictures, table rows and form fields, with links and styles kept as
 * runs; all text folded to ASCII. Scripts, styles and the rest of the head are dropped.
 */
public final class PageDecoder {

    /** The most blocks and characters one page keeps; past them the page is cut. */
    static final int MAX_BLOCKS = 4000;
    /**
     * Checked in add against the running sum of each block's chars(); a block that would pass it
     * is dropped whole and the page is marked cut.
     */
    static final int MAX_CHARS = 200_000;
    /**
     * Anchors past this count are ignored, so their text stays as plain runs with no link.
     */
    static final int MAX_LINKS = 2000;
    /**
     * Images past this count are skipped entirely: no Picture and no Image block.
     */
    static final int MAX_PICTURES = 500;
    /**
     * Forms past this count get no record; the form index keeps its previous value.
     */
    static final int MAX_FORMS = 32;

    /**
     * After one of these opens, its content up to the matching closing tag is consumed and
     * discarded, unless the tag ends in "/". select and textarea are matched first in tag(), so
     * their content is parsed into form fields instead of discarded.
     */
    private static final Set<String> SKIPPED = Set.of("script", "style", "noscript", "template", "svg", "iframe",
            "object", "select", "textarea", "option");
    private static final Set<String> VOID = Set.of("br", "hr", "img", "input", "meta", "link", "area", "base",
            "col", "embed", "param", "source", "track", "wbr");
    /**
     * Opening or closing any of these only flushes, so text before and after them lands in
     * separate blocks.
     */
    private static final Set<String> BLOCKS = Set.of("p", "div", "section", "article", "main", "header",
            "footer", "nav", "aside", "figure", "figcaption", "address", "dl", "dt", "dd", "center", "details",
            "summary", "fieldset", "legend", "body", "html", "form", "label");

    private PageDecoder() {
    }

    /** A page with nothing on it. */
    public static Page empty() {
        // Zero characters and not cut.
        return new Page("", List.of(), List.of(), List.of(), List.of(), 0, false);
    }

    /** A page that is one picture: the address itself. */
    public static Page picture(String url) {
        String name = name(url);
        return new Page(Ascii.fold(name), List.of(new Page.Image(0, Ascii.fold(name), 0, 0, -1)), List.of(),
                List.of(new Page.Picture(url, name, 0, 0)), List.of(), name.length(), false);
    }

    /** Plain text shown as preformatted blocks, titled {@code name}. */
    public static Page text(String text, String name) {
        List<Page.Block> blocks = new ArrayList<>();
        // Line endings are normalised and tabs become spaces before folding, so the 2000-character
        // slices are taken from the folded text.
        String folded = Ascii.fold(text.replace("\r\n", "\n").replace('\t', ' '));
        boolean cut = folded.length() > MAX_CHARS;
        if (cut) {
            folded = folded.substring(0, MAX_CHARS);
        }
        // Blocks are built directly rather than through add, so only the character cap applies.
        // For example, 4500 characters give Pre blocks of 2000, 2000 and 500.
        for (int at = 0; at < folded.length(); at += 2000) {
            blocks.add(new Page.Pre(folded.substring(at, Math.min(folded.length(), at + 2000))));
        }
        return new Page(Ascii.fold(name), blocks, List.of(), List.of(), List.of(), folded.length(), cut);
    }

    /** Text of a body in the charset its content type names (UTF-8 when none or unknown). */
    public static String decodeText(byte[] body, String contentType) {
        Charset charset = charset(contentType);
        String s = new String(body, charset);
        // A leading byte-order mark survives decoding as U+FEFF and is removed here.
        return s.startsWith("\uFEFF") ? s.substring(1) : s;
    }

    /** {@code s} cut to {@code max} characters, with "..." when cut. */
    public static String clip(String s, int max) {
        if (s == null) {
            return "";
        }
        // For example, clip("abcdefgh", 5) keeps max - 3 = 2 characters and returns "ab...".
        return s.length() <= max ? s : s.substring(0, Math.max(0, max - 3)) + "...";
    }

    /** Decodes an HTML body; stops (and cuts) when {@code stop} says so. */
    public static Page html(byte[] body, String contentType, String url, BooleanSupplier stop) throws WebException {
        String text = new String(body, charset(contentType));
        // A meta charset is looked for only when the content type names no charset at all. A named
        // but unknown charset also reads as UTF-8, but hasCharset is then true, so the markup is
        // not searched. The search runs on the UTF-8 reading, which is enough because only ASCII
        // characters are examined.
        if (charset(contentType) == StandardCharsets.UTF_8 && !hasCharset(contentType)) {
            Charset meta = metaCharset(text);
            if (meta != null && !meta.equals(StandardCharsets.UTF_8)) {
                text = new String(body, meta);
            }
        }
        // Done after any re-decoding, because the mark is only visible in the final text.
        if (text.startsWith("\uFEFF")) {
            text = text.substring(1);
        }
        return new Builder(text, url, stop).build();
    }

    /** Decodes HTML text with no time limit. */
    public static Page html(String html, String url) {
        // No charset step and a stop that never fires, so only the caps can cut the page.
        return new Builder(html, url, () -> false).build();
    }

    private static boolean hasCharset(String contentType) {
        // True for any "charset=" whether or not the name after it is known.
        return contentType != null && contentType.toLowerCase(Locale.ROOT).contains("charset=");
    }

    private static Charset charset(String contentType) {
        if (contentType != null) {
            int at = contentType.toLowerCase(Locale.ROOT).indexOf("charset=");
            if (at >= 0) {
                // The offset 8 is the length of "charset=". For `text/html; charset="ISO-8859-1";
                // x`, the split at ";" or whitespace leaves `"ISO-8859-1"`, and removing the
                // quotes gives ISO-8859-1.
                String name = contentType.substring(at + 8).split("[;\\s]")[0].replace("\"", "").replace("'", "");
                try {
                    // Unknown or malformed names throw unchecked exceptions from Charset.forName,
                    // which are caught below.
                    return Charset.forName(name);
                } catch (RuntimeException ignored) {
                    // an unknown charset reads as UTF-8
                }
            }
        }
        return StandardCharsets.UTF_8;
    }

    private static Charset metaCharset(String text) {
        // Only the first 2048 characters are searched, lowercased, and the first "charset=" wins,
        // whether it is in a meta charset attribute or a content attribute.
        String head = text.substring(0, Math.min(text.length(), 2048)).toLowerCase(Locale.ROOT);
        int at = head.indexOf("charset=");
        if (at < 0) {
            return null;
        }
        StringBuilder name = new StringBuilder();
        // One opening quote is skipped. The name then runs over letters, digits, '-' and '_' and
        // stops at a closing quote or any other character, so `charset="windows-1252">` yields
        // windows-1252.
        for (int i = at + 8; i < head.length(); i++) {
            char c = head.charAt(i);
            if (c == '"' || c == '\'') {
                if (name.isEmpty()) {
                    continue;
                }
                break;
            }
            if (!(Character.isLetterOrDigit(c) || c == '-' || c == '_')) {
                break;
            }
            name.append(c);
        }
        try {
            // Null means no usable name was found, and the caller keeps its UTF-8 reading.
            return name.isEmpty() ? null : Charset.forName(name.toString());
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String name(String url) {
        String s = url;
        int q = s.indexOf('?');
        if (q >= 0) {
            s = s.substring(0, q);
        }
        int slash = s.lastIndexOf('/');
        // The last path segment. When the address ends in '/', there is no segment after it, and
        // the whole query-less address is returned.
        return slash >= 0 && slash < s.length() - 1 ? s.substring(slash + 1) : s;
    }

    /** One pass over the markup. */
    private static final class Builder {
        /**
         * src is the whole markup; pos is the index of the next unread character, advanced by
         * build, tag and rawUntil.
         */
        private final String src;
        /**
         * The page's own address, against which resolve turns relative hrefs and srcs into
         * absolute ones.
         */
        private final String base;
        /**
         * Polled once per text-or-tag step of build; when it fires, the page ends early and is
         * marked cut.
         */
        private final BooleanSupplier stop;
        private int pos;

        /**
         * Filled from the raw contents of a title element; a later title replaces an earlier one.
         */
        private String title = "";
        private final List<Page.Block> blocks = new ArrayList<>();
        private final List<Page.Link> links = new ArrayList<>();
        private final List<Page.Picture> pictures = new ArrayList<>();
        private final List<Page.Form> forms = new ArrayList<>();
        /**
         * Parallel to forms: entry i collects the fields of forms.get(i). The Form records hold
         * empty field lists until build pairs them up.
         */
        private final List<List<Page.FormField>> formFields = new ArrayList<>();
        /**
         * chars is the sum of chars() over the kept blocks. cut is set by add when a cap is hit or
         * by build when stop fires, and either way the main loop ends.
         */
        private long chars;
        private boolean cut;

        // The block being filled.
        private final List<Page.Run> runs = new ArrayList<>();
        private final StringBuilder text = new StringBuilder();
        /**
         * The kind of the pending block ("p", "h", "li" or "pre"), reset to "p" by every flush.
         * level is the heading level or the list depth, and mark is the item marker.
         */
        private String kind = "p";
        private int level;
        private String mark = "";

        // Inline state.
        private int bold;
        private int italic;
        private int code;
        /**
         * Index into links of the anchor being read, or -1. Runs carry it, and linkText mirrors
         * the anchor's text for its record.
         */
        private int link = -1;
        private final StringBuilder linkText = new StringBuilder();
        /**
         * pre and quote are nesting depths of preformatted text and blockquotes.
         */
        private int pre;
        private int quote;
        /**
         * Pushed and popped together, one entry per open ul or ol: the list name and the last item
         * number used in it.
         */
        private final Deque<String> lists = new ArrayDeque<>();
        private final Deque<Integer> counters = new ArrayDeque<>();
        /**
         * Index of the open form, or -1; field drops every control seen while it is -1.
         */
        private int form = -1;
        /**
         * The cells of the current table row, or null outside a row. rowHead becomes true once any
         * th appears. While inCell holds, flush keeps the runs so they collect into the cell.
         */
        private List<List<Page.Run>> row;
        private boolean rowHead;
        private boolean inCell;

        Builder(String src, String base, BooleanSupplier stop) {
            this.src = src;
            this.base = base;
            this.stop = stop;
        }

        Page build() {
            // Each step emits the text before the next '<' and then lets tag() consume one
            // construct. When no '<' remains, the rest is text.
            while (pos < src.length() && !cut) {
                if (stop.getAsBoolean()) {
                    cut = true;
                    break;
                }
                int lt = src.indexOf('<', pos);
                if (lt < 0) {
                    text(src.substring(pos));
                    break;
                }
                if (lt > pos) {
                    text(src.substring(pos, lt));
                }
                pos = lt;
                tag();
            }
            // Emits whatever is pending. A trailing open cell is still held back by inCell, and
            // endRow then turns it into a cell of the final row.
            flush();
            endRow();
            List<Page.Form> built = new ArrayList<>();
            // Forms are rebuilt here because their fields were gathered separately in formFields
            // while the markup was read.
            for (int i = 0; i < forms.size(); i++) {
                Page.Form f = forms.get(i);
                built.add(new Page.Form(f.action(), f.method(), formFields.get(i)));
            }
            return new Page(Ascii.fold(collapse(title)).strip(), blocks, links, pictures, built, chars, cut);
        }

        private void tag() {
            // An unterminated comment swallows the rest of the markup.
            if (src.startsWith("<!--", pos)) {
                int end = src.indexOf("-->", pos + 4);
                pos = end < 0 ? src.length() : end + 3;
                return;
            }
            // Doctypes and processing instructions are skipped up to the next '>'.
            if (src.startsWith("<!", pos) || src.startsWith("<?", pos)) {
                int end = src.indexOf('>', pos);
                pos = end < 0 ? src.length() : end + 1;
                return;
            }
            int end = tagEnd(pos);
            // A '<' with no closing '>' is shown as text rather than dropped.
            if (end < 0) {
                text(src.substring(pos));
                pos = src.length();
                return;
            }
            String inside = src.substring(pos + 1, end);
            pos = end + 1;
            boolean closing = inside.startsWith("/");
            if (closing) {
                inside = inside.substring(1);
            }
            int nameEnd = 0;
            while (nameEnd < inside.length() && !Character.isWhitespace(inside.charAt(nameEnd))
                    && inside.charAt(nameEnd) != '/') {
                nameEnd++;
            }
            String name = inside.substring(0, nameEnd).toLowerCase(Locale.ROOT);
            // A '<' not followed by a letter, as in "a < b>", is put back as literal text; here
            // the name is empty because whitespace follows '<'.
            if (name.isEmpty() || !Character.isLetter(name.charAt(0))) {
                text("<" + (closing ? "/" : "") + inside + ">");
                return;
            }
            // Closing tags never carry attributes, so their remainder is not parsed.
            Map<String, String> attrs = closing ? Map.of() : attributes(inside.substring(nameEnd));
            if (closing) {
                close(name);
            } else {
                open(name, attrs);
                // These run after open(), so the element's own open handling has already happened.
                // Their contents are then read raw, which keeps markup inside them out of the
                // block stream.
                if (name.equals("title")) {
                    title = rawUntil("title");
                } else if (name.equals("select")) {
                    select(attrs);
                } else if (name.equals("textarea")) {
                    field(attrs.getOrDefault("name", ""), "textarea", entities(rawUntil("textarea")), label(attrs), false, List.of());
                } else if (SKIPPED.contains(name) && !inside.endsWith("/")) {
                    rawUntil(name);
                }
            }
        }

        private int tagEnd(int from) {
            // A '>' inside a quoted attribute value does not end the tag. For `<a title="x>y">`,
            // the result is the index of the last '>'.
            char quoteChar = 0;
            for (int i = from + 1; i < src.length(); i++) {
                char c = src.charAt(i);
                if (quoteChar != 0) {
                    if (c == quoteChar) {
                        quoteChar = 0;
                    }
                } else if (c == '"' || c == '\'') {
                    quoteChar = c;
                } else if (c == '>') {
                    return i;
                }
            }
            return -1;
        }

        /** The raw text up to the closing tag {@code name}, which is consumed. */
        private String rawUntil(String name) {
            // Each "</" whose following characters match name case-insensitively ends the scan;
            // any other "</" is stepped over one character at a time.
            int end = pos;
            while ((end = src.indexOf("</", end)) >= 0 && !src.regionMatches(true, end + 2, name, 0, name.length())) {
                end++;
            }
            // With no closing tag, everything left is returned and the walk ends.
            if (end < 0) {
                String rest = src.substring(pos);
                pos = src.length();
                return rest;
            }
            String raw = src.substring(pos, end);
            // The closing tag itself is skipped up to its '>'.
            int close = src.indexOf('>', end);
            pos = close < 0 ? src.length() : close + 1;
            return raw;
        }

        private Map<String, String> attributes(String s) {
            // Insertion-ordered; keys are lowercased and values entity-decoded. putIfAbsent keeps
            // the first of duplicate attributes.
            Map<String, String> out = new LinkedHashMap<>();
            int i = 0;
            while (i < s.length()) {
                // Whitespace and '/' between attributes are skipped, so a trailing "/" of a
                // self-closing tag adds nothing.
                while (i < s.length() && (Character.isWhitespace(s.charAt(i)) || s.charAt(i) == '/')) {
                    i++;
                }
                int start = i;
                while (i < s.length() && !Character.isWhitespace(s.charAt(i)) && s.charAt(i) != '='
                        && s.charAt(i) != '/') {
                    i++;
                }
                // A character that cannot start a name, such as a stray '=', is skipped.
                if (start == i) {
                    i++;
                    continue;
                }
                String key = s.substring(start, i).toLowerCase(Locale.ROOT);
                while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                    i++;
                }
                // A bare attribute maps to "", which is enough for containsKey tests such as
                // checked and selected.
                String value = "";
                if (i < s.length() && s.charAt(i) == '=') {
                    i++;
                    while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                        i++;
                    }
                    // A quoted value runs to the matching quote, or to the end if there is none.
                    // An unquoted value runs to whitespace. For ` href=a.html checked class='x
                    // y'`, the result is href=a.html, checked="", class="x y".
                    if (i < s.length() && (s.charAt(i) == '"' || s.charAt(i) == '\'')) {
                        char q = s.charAt(i++);
                        int close = s.indexOf(q, i);
                        close = close < 0 ? s.length() : close;
                        value = s.substring(i, close);
                        i = close + 1;
                    } else {
                        int vs = i;
                        while (i < s.length() && !Character.isWhitespace(s.charAt(i))) {
                            i++;
                        }
                        value = s.substring(vs, i);
                    }
                }
                out.putIfAbsent(key, entities(value));
            }
            return out;
        }

        private void open(String name, Map<String, String> attrs) {
            switch (name) {
                // The level is the digit of the tag: "h3" gives '3' - '0' = 3.
                case "h1", "h2", "h3", "h4", "h5", "h6" -> start("h", name.charAt(1) - '0');
                case "li" -> {
                    String m = "*";
                    // Numbers are used only when the innermost list is ol; the top counter is
                    // bumped in place, so the second item becomes "2.". level is the list depth,
                    // so a top-level item has depth 1.
                    if (!counters.isEmpty() && "ol".equals(lists.peek())) {
                        int n = counters.pop() + 1;
                        counters.push(n);
                        m = n + ".";
                    }
                    mark = m;
                    start("li", lists.size());
                }
                case "ul", "ol" -> {
                    // Flushed first so text before the list is not merged into its first item.
                    flush();
                    lists.push(name);
                    counters.push(0);
                }
                case "blockquote" -> {
                    flush();
                    quote++;
                }
                case "pre" -> {
                    // start flushes the text before the pre and sets the kind; pre > 0 then keeps
                    // whitespace in inline.
                    start("pre", 0);
                    pre++;
                }
                case "hr" -> {
                    flush();
                    add(new Page.Rule());
                }
                // Only appended to the pending text; it does not end the block.
                case "br" -> text.append('\n');
                case "b", "strong" -> {
                    // inline() comes before the counter change so text seen so far keeps the old
                    // style in its own run.
                    inline();
                    bold++;
                }
                case "i", "em", "cite" -> {
                    inline();
                    italic++;
                }
                case "code", "tt", "kbd", "samp" -> {
                    inline();
                    code++;
                }
                case "a" -> {
                    String href = attrs.get("href");
                    // javascript: links and links past the cap are ignored. The Link starts with
                    // empty text, and its text is filled in when the anchor closes.
                    if (href != null && !href.startsWith("javascript:") && links.size() < MAX_LINKS) {
                        inline();
                        link = links.size();
                        links.add(new Page.Link(resolve(href), ""));
                        linkText.setLength(0);
                    }
                }
                case "img" -> {
                    if (pictures.size() < MAX_PICTURES && attrs.containsKey("src")) {
                        inline();
                        String alt = Ascii.fold(attrs.getOrDefault("alt", ""));
                        // Width and height go through number, so missing or unparsable sizes are
                        // 0.
                        int w = number(attrs.get("width"));
                        int h = number(attrs.get("height"));
                        int index = pictures.size();
                        pictures.add(new Page.Picture(resolve(attrs.get("src")), alt, w, h));
                        // The enclosing link index is kept on the Image block. flush puts text
                        // before the picture in its own earlier block, so the picture becomes a
                        // block of its own.
                        int at = link;
                        flush();
                        add(new Page.Image(index, alt, w, h, at));
                    }
                }
                case "tr" -> {
                    // A new tr first emits any row still open, so rows without </tr> are still
                    // kept.
                    flush();
                    endRow();
                    row = new ArrayList<>();
                    rowHead = false;
                }
                case "td", "th" -> {
                    // A cell with no tr begins an implicit row after flushing the text before it;
                    // endCell closes a previous cell that had no closing tag.
                    if (row == null) {
                        flush();
                        row = new ArrayList<>();
                    }
                    endCell();
                    rowHead |= name.equals("th");
                    inCell = true;
                }
                case "table" -> flush();
                case "form" -> {
                    flush();
                    // Any method other than POST, in any case, becomes GET. The action is resolved
                    // against the page address.
                    if (forms.size() < MAX_FORMS) {
                        form = forms.size();
                        String method = attrs.getOrDefault("method", "get").toUpperCase(Locale.ROOT);
                        forms.add(new Page.Form(resolve(attrs.getOrDefault("action", "")),
                                method.equals("POST") ? "POST" : "GET", List.of()));
                        formFields.add(new ArrayList<>());
                    }
                }
                case "input" -> {
                    String type = attrs.getOrDefault("type", "text").toLowerCase(Locale.ROOT);
                    // Hidden inputs outside a form are skipped here; any other control outside a
                    // form is dropped by field.
                    if (!type.equals("hidden") || form >= 0) {
                        field(attrs.getOrDefault("name", ""), type, attrs.getOrDefault("value", ""), label(attrs),
                                attrs.containsKey("checked"), List.of());
                    }
                }
                case "button" -> {
                    if (form >= 0) {
                        // The label comes only from attributes; the button's inner text is read as
                        // ordinary text.
                        String type = attrs.getOrDefault("type", "submit").toLowerCase(Locale.ROOT);
                        field(attrs.getOrDefault("name", ""), type, attrs.getOrDefault("value", ""), label(attrs),
                                false, List.of());
                    }
                }
                default -> {
                    if (BLOCKS.contains(name)) {
                        flush();
                    }
                }
            }
        }

        private void close(String name) {
            switch (name) {
                // These only end the block; the next block starts as "p" again because flush
                // resets the kind.
                case "h1", "h2", "h3", "h4", "h5", "h6", "li", "p" -> flush();
                case "ul", "ol" -> {
                    flush();
                    // Guarded so a stray </ul> with no open list leaves both stacks alone.
                    if (!lists.isEmpty()) {
                        lists.pop();
                        counters.pop();
                    }
                }
                case "blockquote" -> {
                    flush();
                    quote = Math.max(0, quote - 1);
                }
                case "pre" -> {
                    flush();
                    pre = Math.max(0, pre - 1);
                }
                case "b", "strong" -> {
                    inline();
                    bold = Math.max(0, bold - 1);
                }
                case "i", "em", "cite" -> {
                    inline();
                    italic = Math.max(0, italic - 1);
                }
                case "code", "tt", "kbd", "samp" -> {
                    inline();
                    code = Math.max(0, code - 1);
                }
                case "a" -> {
                    // Only anchors that open() accepted have link >= 0. inline() first puts their
                    // last text into a linked run, then the collected text is collapsed, folded
                    // and stripped into the record.
                    if (link >= 0) {
                        inline();
                        Page.Link l = links.get(link);
                        links.set(link, new Page.Link(l.href(), Ascii.fold(collapse(linkText.toString())).strip()));
                        link = -1;
                    }
                }
                case "td", "th" -> endCell();
                case "tr" -> endRow();
                case "table" -> endRow();
                case "form" -> {
                    flush();
                    // Flushed before leaving the form so its pending text stays in order with the
                    // field blocks.
                    form = -1;
                }
                default -> {
                    if (BLOCKS.contains(name)) {
                        flush();
                    }
                }
            }
        }

        private void select(Map<String, String> attrs) {
            // The whole select body is consumed here, so its options never reach the text stream.
            String inner = rawUntil("select");
            List<Page.Option> options = new ArrayList<>();
            String chosen = "";
            // Lowered char by char, so its indices stay those of inner.
            char[] folded = inner.toCharArray();
            for (int i = 0; i < folded.length; i++) folded[i] = Character.toLowerCase(folded[i]);
            String lower = new String(folded);
            int at = 0;
            // At most 200 options. Each option's label is the text between its tag and the next
            // '<'.
            while ((at = lower.indexOf("<option", at)) >= 0 && options.size() < 200) {
                int end = inner.indexOf('>', at);
                if (end < 0) {
                    break;
                }
                Map<String, String> o = attributes(inner.substring(at + 7, end));
                int next = lower.indexOf('<', end + 1);
                String label = Ascii.fold(collapse(entities(inner.substring(end + 1, next < 0 ? inner.length() : next)))).strip();
                // The value defaults to the label. The chosen value is the first option's,
                // replaced by each selected one, so for A, B selected, C the field's value is B.
                String value = o.getOrDefault("value", label);
                boolean selected = o.containsKey("selected");
                if (selected || options.isEmpty()) {
                    chosen = value;
                }
                options.add(new Page.Option(value, label, selected));
                // The search resumes after this option's tag.
                at = end;
            }
            field(attrs.getOrDefault("name", ""), "select", chosen, label(attrs), false, options);
        }

        private static String label(Map<String, String> attrs) {
            // Precedence is aria-label, then placeholder, then title, then "".
            String l = attrs.getOrDefault("aria-label", attrs.getOrDefault("placeholder", attrs.getOrDefault("title", "")));
            return Ascii.fold(l);
        }

        private void field(String name, String type, String value, String label, boolean checked,
                           List<Page.Option> options) {
            // Controls outside any form are dropped entirely.
            if (form < 0) {
                return;
            }
            String n = Ascii.fold(name);
            String v = Ascii.fold(value);
            // Every field, hidden or not, goes into the form's list. Only visible fields also
            // become a Field block, placed after the text flushed before it.
            formFields.get(form).add(new Page.FormField(n, type, v, label, checked, options));
            if (!type.equals("hidden")) {
                flush();
                add(new Page.Field(form, n, type, v, label));
            }
        }

        private void start(String k, int lv) {
            // Flushing before switching means pending text ends in the previous block's kind.
            flush();
            kind = k;
            level = lv;
        }

        private void text(String raw) {
            // Entities are decoded before the text is stored, and the same decoded text feeds the
            // open link's label.
            String t = entities(raw);
            text.append(t);
            if (link >= 0) {
                linkText.append(t);
            }
        }

        /** Ends the current run at a style change. */
        private void inline() {
            // Whitespace is collapsed except inside pre. Text that collapses to nothing makes no
            // run.
            if (text.isEmpty()) {
                return;
            }
            String t = pre > 0 ? text.toString() : collapse(text.toString());
            text.setLength(0);
            if (t.isEmpty()) {
                return;
            }
            Page.Run run = new Page.Run(Ascii.fold(t), bold > 0, italic > 0, code > 0, link);
            // Adjacent runs of the same style are merged, so <b>x</b><b>y</b> yields one bold run
            // "xy".
            if (!runs.isEmpty() && runs.getLast().sameStyle(run)) {
                Page.Run last = runs.removeLast();
                run = new Page.Run(last.text() + run.text(), run.bold(), run.italic(), run.code(), run.link());
            }
            runs.add(run);
        }

        /** Ends the current block. */
        private void flush() {
            inline();
            // Inside a table cell, runs are kept for endCell instead of forming a block.
            if (inCell) {
                return;
            }
            List<Page.Run> done = trim(runs);
            runs.clear();
            // The kind is reset even when the block is empty, so a heading with no text does not
            // leak into the next block.
            String k = kind;
            kind = "p";
            if (done.isEmpty()) {
                return;
            }
            // Precedence: preformatted, heading, list item, quote, then paragraph. Preformatted
            // runs are joined into a single string with no styles.
            if (pre > 0 || k.equals("pre")) {
                StringBuilder all = new StringBuilder();
                for (Page.Run r : done) {
                    all.append(r.text());
                }
                add(new Page.Pre(all.toString()));
            } else if (k.equals("h")) {
                add(new Page.Heading(level, done));
            } else if (k.equals("li")) {
                // Depth is zero-based, so an item of a top-level list has depth 0.
                add(new Page.Item(Math.max(0, level - 1), mark, done));
            } else if (quote > 0) {
                add(new Page.Quote(quote, done));
            } else {
                add(new Page.Para(done));
            }
        }

        private void endCell() {
            // A no-op outside a cell, so repeated or stray closers do nothing.
            if (!inCell || row == null) {
                return;
            }
            inline();
            // A cell may be an empty run list, which keeps the columns aligned.
            row.add(trim(runs));
            runs.clear();
            inCell = false;
        }

        private void endRow() {
            endCell();
            // Rows with no cells are not emitted. row is cleared either way.
            if (row != null && !row.isEmpty()) {
                add(new Page.Row(rowHead, row));
            }
            row = null;
        }

        private void add(Page.Block block) {
            // Once cut is set, build's loop ends at its next check; the overflowing block is
            // dropped, not shortened.
            if (blocks.size() >= MAX_BLOCKS || chars + block.chars() > MAX_CHARS) {
                cut = true;
                return;
            }
            blocks.add(block);
            chars += block.chars();
        }

        private static List<Page.Run> trim(List<Page.Run> runs) {
            // Copied because the caller clears runs right after. Blank runs are dropped from both
            // ends, then the outer whitespace of the remaining first and last runs is stripped.
            List<Page.Run> out = new ArrayList<>(runs);
            while (!out.isEmpty() && out.getFirst().text().isBlank()) {
                out.removeFirst();
            }
            while (!out.isEmpty() && out.getLast().text().isBlank()) {
                out.removeLast();
            }
            if (out.isEmpty()) {
                return out;
            }
            Page.Run first = out.getFirst();
            out.set(0, new Page.Run(first.text().stripLeading(), first.bold(), first.italic(), first.code(), first.link()));
            Page.Run last = out.getLast();
            out.set(out.size() - 1, new Page.Run(last.text().stripTrailing(), last.bold(), last.italic(), last.code(), last.link()));
            return out;
        }

        private String resolve(String href) {
            try {
                // Spaces become %20 so URI.create and resolve accept the href. If the base or href
                // cannot be parsed, the href is returned as written.
                return URI.create(base).resolve(href.strip().replace(" ", "%20")).toString();
            } catch (RuntimeException e) {
                return href;
            }
        }

        private static int number(String s) {
            if (s == null) {
                return 0;
            }
            try {
                // "120px" gives 120. Values like "50%" or "auto" give 0, and negatives clamp to 0.
                return Math.max(0, Integer.parseInt(s.strip().replace("px", "")));
            } catch (NumberFormatException e) {
                return 0;
            }
        }
    }

    /** Whitespace runs become one space. */
    static String collapse(String s) {
        StringBuilder out = new StringBuilder(s.length());
        boolean space = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Non-breaking spaces count as whitespace too. "a \n\t b" becomes "a b", and a leading
            // whitespace run becomes one leading space.
            if (Character.isWhitespace(c) || c == '\u00a0') {
                if (!space) {
                    out.append(' ');
                }
                space = true;
                continue;
            } else {
                out.append(c);
            }
            space = false;
        }
        return out.toString();
    }

    /**
     * ASCII replacements for a few common names; names not listed are left as written.
     */
    private static final Map<String, String> NAMED = Map.ofEntries(
            Map.entry("amp", "&"), Map.entry("lt", "<"), Map.entry("gt", ">"), Map.entry("quot", "\""),
            Map.entry("apos", "'"), Map.entry("nbsp", " "), Map.entry("copy", "(c)"), Map.entry("reg", "(R)"),
            Map.entry("mdash", "--"), Map.entry("ndash", "-"), Map.entry("hellip", "..."), Map.entry("laquo", "<<"),
            Map.entry("raquo", ">>"), Map.entry("ldquo", "\""), Map.entry("rdquo", "\""), Map.entry("lsquo", "'"),
            Map.entry("rsquo", "'"), Map.entry("bull", "*"), Map.entry("middot", "."), Map.entry("times", "x"),
            Map.entry("deg", " deg"));

    /** Replaces character references: named ones from a short table, and every numeric one. */
    static String entities(String s) {
        if (s.indexOf('&') < 0) {
            return s;
        }
        StringBuilder out = new StringBuilder(s.length());
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            int semi = c == '&' ? s.indexOf(';', i) : -1;
            // A reference needs a ';' within 10 characters of '&' and at least one character
            // between them.
            if (semi > i + 1 && semi - i <= 10) {
                String ref = s.substring(i + 1, semi);
                String rep = null;
                if (ref.startsWith("#")) {
                    try {
                        // "&#x41;" gives "A". A number that is not a valid code point gives "?".
                        // An unparsable number, too long for an int for example, leaves the text
                        // as written.
                        int cp = ref.startsWith("#x") || ref.startsWith("#X")
                                ? Integer.parseInt(ref.substring(2), 16) : Integer.parseInt(ref.substring(1));
                        rep = Character.isValidCodePoint(cp) ? new String(Character.toChars(cp)) : "?";
                    } catch (NumberFormatException ignored) {
                        rep = null;
                    }
                } else {
                    rep = NAMED.get(ref);
                }
                // When there is no match, only the '&' is copied and the scan moves on one
                // character.
                if (rep != null) {
                    out.append(rep);
                    i = semi + 1;
                    continue;
                }
            }
            out.append(c);
            i++;
        }
        return out.toString();
    }
}
