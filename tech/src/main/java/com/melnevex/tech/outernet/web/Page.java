/*
 * Models a fetched page as immutable records: a title, an ordered list of layout blocks, the
 * page's links, pictures and forms, a character total and a cut flag. Each block, run, link, form,
 * field and option can turn itself into a plain map of short keys with bus(), built from nested
 * LinkedHashMaps and ArrayLists of strings, numbers and booleans. Each of these can also estimate
 * its retained heap through Heap, and heap() on the page adds those estimates up. Compact
 * constructors copy incoming lists with List.copyOf, so later changes to a caller's list do not
 * reach the record, and a null list or element throws.
 */
package com.melnevex.tech.outernet.web;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * chars and cut are stored as given; nothing here derives them from the blocks.
 */
public record Page(String title, List<Block> blocks, List<Link> links, List<Picture> pictures,
                   List<Form> forms, long chars, boolean cut) {

    public Page {
        blocks = List.copyOf(blocks);
        links = List.copyOf(links);
        pictures = List.copyOf(pictures);
        forms = List.copyOf(forms);
    }

    /** Estimated retained heap of the whole page. */
    public long heap() {
        // The page header and the backing of each of the four lists are counted once here, then
        // every element adds its own estimate, so Run text and nested option lists are reached
        // through the elements' heap methods.
        long n = Heap.object(8) + Heap.str(title)
                + Heap.list(blocks.size()) + Heap.list(links.size())
                + Heap.list(pictures.size()) + Heap.list(forms.size());
        for (var b : blocks) {
            n += b.heap();
        }
        for (var l : links) {
            n += l.heap();
        }
        for (var p : pictures) {
            n += p.heap();
        }
        for (var f : forms) {
            n += f.heap();
        }
        return n;
    }

    /** One laid-out block of the page. */
    public sealed interface Block permits Heading, Para, Item, Quote, Pre, Rule,
            Image, Row, Field {
        /**
         * Every implementation puts the "k" kind key into its map first, and LinkedHashMap keeps
         * that insertion order.
         */
        Map<String, Object> bus();

        /**
         * Counts characters only: Rule gives 0, Row adds one per cell, and Item counts its mark as
         * well as its runs.
         */
        int chars();

        long heap();
    }

    /** A styled stretch of text with its link index (-1 = none). */
    public record Run(String text, boolean bold, boolean italic, boolean code, int link) {
        /**
         * Keys appear only when they carry information: "s" always, the style flags only when
         * true, and "a" only for a link of 0 or more; for example Run("Go", true, false, false, 2)
         * becomes {s=Go, b=true, a=2}.
         */
        public Map<String, Object> bus() {
            var m = new LinkedHashMap<String, Object>(6);
            m.put("s", text);
            if (bold) {
                m.put("b", true);
            }
            if (italic) {
                m.put("i", true);
            }
            if (code) {
                m.put("code", true);
            }
            if (link >= 0) {
                m.put("a", link);
            }
            return m;
        }

        public long heap() {
            return Heap.object(3) + Heap.str(text);
        }

        /** Same styling, safe to join without a seam. */
        boolean sameStyle(Run o) {
            // Compares every component except text, so two adjacent runs that pass can be merged
            // by concatenating their text without changing the map either would produce.
            return bold == o.bold && italic == o.italic && code == o.code && link == o.link;
        }
    }

    public record Heading(int level, List<Run> runs) implements Block {
        public Heading {
            runs = List.copyOf(runs);
        }

        @Override
        public Map<String, Object> bus() {
            // Yields {k=h, lv=level, r=[run maps]} through with().
            return with("h", "lv", level, runs);
        }

        @Override
        public int chars() {
            return count(runs);
        }

        @Override
        public long heap() {
            return Heap.object(2) + runsHeap(runs);
        }
    }

    public record Para(List<Run> runs) implements Block {
        public Para {
            runs = List.copyOf(runs);
        }

        @Override
        public Map<String, Object> bus() {
            // A null level key makes with() leave out the level entry, so the 0 passed here never
            // appears in the map.
            return with("p", null, 0, runs);
        }

        @Override
        public int chars() {
            return count(runs);
        }

        @Override
        public long heap() {
            return Heap.object(1) + runsHeap(runs);
        }
    }

    public record Item(int depth, String mark, List<Run> runs) implements Block {
        public Item {
            runs = List.copyOf(runs);
        }

        @Override
        public Map<String, Object> bus() {
            var m = new LinkedHashMap<String, Object>(4);
            m.put("k", "li");
            m.put("lv", depth);
            m.put("mark", mark);
            m.put("r", Page.runs(runs));
            return m;
        }

        @Override
        public int chars() {
            // The mark counts toward the characters as well as the run text.
            return count(runs) + mark.length();
        }

        @Override
        public long heap() {
            return Heap.object(3) + Heap.str(mark) + runsHeap(runs);
        }
    }

    public record Quote(int depth, List<Run> runs) implements Block {
        public Quote {
            runs = List.copyOf(runs);
        }

        @Override
        public Map<String, Object> bus() {
            return with("quote", "lv", depth, runs);
        }

        @Override
        public int chars() {
            return count(runs);
        }

        @Override
        public long heap() {
            return Heap.object(2) + runsHeap(runs);
        }
    }

    /**
     * Holds its text as one string with no runs, so it carries no styling flags or link index.
     */
    public record Pre(String text) implements Block {
        @Override
        public Map<String, Object> bus() {
            var m = new LinkedHashMap<String, Object>(2);
            m.put("k", "pre");
            m.put("s", text);
            return m;
        }

        @Override
        public int chars() {
            return text.length();
        }

        @Override
        public long heap() {
            return Heap.object(1) + Heap.str(text);
        }
    }

    public record Rule() implements Block {
        @Override
        public Map<String, Object> bus() {
            var m = new LinkedHashMap<String, Object>(1);
            m.put("k", "hr");
            return m;
        }

        @Override
        public int chars() {
            return 0;
        }

        @Override
        public long heap() {
            return Heap.object(0);
        }
    }

    public record Image(int index, String alt, int w, int h, int link) implements Block {
        @Override
        public Map<String, Object> bus() {
            var m = new LinkedHashMap<String, Object>(6);
            m.put("k", "img");
            m.put("i", index);
            m.put("alt", alt);
            // Width and height are written only when positive; zero or a negative value leaves the
            // key out, as a negative link does for "a".
            if (w > 0) {
                m.put("w", w);
            }
            if (h > 0) {
                m.put("h", h);
            }
            if (link >= 0) {
                m.put("a", link);
            }
            return m;
        }

        @Override
        public int chars() {
            return alt.length();
        }

        @Override
        public long heap() {
            return Heap.object(5) + Heap.str(alt);
        }
    }

    /** One table row. */
    public record Row(boolean head, List<List<Run>> cells) implements Block {
        public Row {
            // Copies each cell list and wraps them in the unmodifiable list that Stream.toList
            // returns, so neither the row nor its cells can be changed afterwards.
            cells = cells.stream().map(List::copyOf).toList();
        }

        @Override
        public Map<String, Object> bus() {
            var c = new ArrayList<Object>(cells.size());
            for (var cell : cells) {
                c.add(runs(cell));
            }
            var m = new LinkedHashMap<String, Object>(3);
            m.put("k", "row");
            m.put("head", head);
            m.put("c", c);
            return m;
        }

        @Override
        public int chars() {
            int n = 0;
            for (var cell : cells) {
                // Each cell adds one beyond its text; for example, cells "ab" and "c" give 2 + 1 +
                // 1 + 1 = 5.
                n += count(cell) + 1;
            }
            return n;
        }

        @Override
        public long heap() {
            // Counts the outer cell list here; runsHeap then counts each inner list and its runs.
            long n = Heap.object(2) + Heap.list(cells.size());
            for (var cell : cells) {
                n += runsHeap(cell);
            }
            return n;
        }
    }

    /** A form control rendered in place. */
    public record Field(int form, String name, String type, String value, String label) implements Block {
        @Override
        public Map<String, Object> bus() {
            var m = new LinkedHashMap<String, Object>(6);
            m.put("k", "field");
            m.put("f", form);
            m.put("name", name);
            m.put("type", type);
            m.put("value", value);
            m.put("label", label);
            return m;
        }

        @Override
        public int chars() {
            // The type is left out of the count; only name, value and label are measured.
            return name.length() + value.length() + label.length();
        }

        @Override
        public long heap() {
            return Heap.object(5) + Heap.str(name) + Heap.str(type)
                    + Heap.str(value) + Heap.str(label);
        }
    }

    /** A followable link. */
    public record Link(String href, String text) {
        public Map<String, Object> bus() {
            var m = new LinkedHashMap<String, Object>(2);
            m.put("href", href);
            m.put("text", text);
            return m;
        }

        public long heap() {
            return Heap.object(2) + Heap.str(href) + Heap.str(text);
        }
    }

    /** One discovered picture: its src and alt as the page named them, and its size. */
    public record Picture(String src, String alt, int w, int h) {
        public long heap() {
            return Heap.object(4) + Heap.str(src) + Heap.str(alt);
        }
    }

    public record Form(String action, String method, List<FormField> fields) {
        public Form {
            fields = List.copyOf(fields);
        }

        public Map<String, Object> bus() {
            var f = new ArrayList<Object>(fields.size());
            for (var field : fields) {
                f.add(field.bus());
            }
            var m = new LinkedHashMap<String, Object>(3);
            m.put("action", action);
            m.put("method", method);
            m.put("fields", f);
            return m;
        }

        public long heap() {
            // Adds the fields list and each field, whose own estimate includes its options.
            long n = Heap.object(3) + Heap.str(action) + Heap.str(method) + Heap.list(fields.size());
            for (var f : fields) {
                n += f.heap();
            }
            return n;
        }
    }

    /**
     * One submittable control. The checked flag is only sent for checkboxes and
     * radios, the options only for a select.
     */
    public record FormField(String name, String type, String value, String label,
                            boolean checked, List<Option> options) {

        public FormField {
            options = List.copyOf(options);
        }

        public Map<String, Object> bus() {
            var m = new LinkedHashMap<String, Object>(6);
            m.put("name", name);
            m.put("type", type);
            m.put("value", value);
            m.put("label", label);
            // Type names are compared exactly and case-sensitively; any other type leaves out
            // "checked" even when it is true, and options are written only for "select" even if
            // the list holds entries for another type.
            if (type.equals("checkbox") || type.equals("radio")) {
                m.put("checked", checked);
            }
            if (type.equals("select")) {
                var optionList = new ArrayList<Object>(options.size());
                for (var option : options) {
                    optionList.add(option.bus());
                }
                m.put("options", optionList);
            }
            return m;
        }

        public long heap() {
            long n = Heap.object(6) + Heap.str(name) + Heap.str(type) + Heap.str(value)
                    + Heap.str(label) + Heap.list(options.size());
            for (var o : options) {
                n += o.heap();
            }
            return n;
        }

        /** Characters this field contributes, options included. */
        int chars() {
            // Package-private; unlike bus(), this counts the options whatever the field type.
            int n = name.length() + value.length() + label.length();
            for (var o : options) {
                n += o.value.length() + o.text.length();
            }
            return n;
        }
    }

    /** One selectable choice of a dropdown: submitted value, shown label. */
    public record Option(String value, String text, boolean selected) {
        public Map<String, Object> bus() {
            var m = new LinkedHashMap<String, Object>(3);
            m.put("value", value);
            m.put("text", text);
            m.put("selected", selected);
            return m;
        }

        public long heap() {
            return Heap.object(3) + Heap.str(value) + Heap.str(text);
        }
    }

    /**
     * Builds {k, level, r} in that order; a null levelKey drops the level, which is how Para gets
     * {k=p, r=[...]}.
     */
    private static Map<String, Object> with(String kind, String levelKey, int level, List<Run> runs) {
        var m = new LinkedHashMap<String, Object>(3);
        m.put("k", kind);
        if (levelKey != null) {
            m.put(levelKey, level);
        }
        m.put("r", runs(runs));
        return m;
    }

    /**
     * Keeps the run order; an empty list yields an empty list, not null.
     */
    static List<Object> runs(List<Run> runs) {
        var out = new ArrayList<Object>(runs.size());
        for (var r : runs) {
            out.add(r.bus());
        }
        return out;
    }

    /**
     * Sums text lengths only, so styling and link indices add nothing, and an empty list gives 0.
     */
    static int count(List<Run> runs) {
        int n = 0;
        for (var r : runs) {
            n += r.text.length();
        }
        return n;
    }

    /**
     * Counts the list's own backing before the runs, so an empty list still costs Heap.list(0).
     */
    static long runsHeap(List<Run> runs) {
        long n = Heap.list(runs.size());
        for (var r : runs) {
            n += r.heap();
        }
        return n;
    }

}
