/*
 * Holds a caster's per-school progress as an immutable map of pages. Every with method returns a
 * new state, or this same instance when nothing changes, and the common school is never written.
 * Rank is derived from the points and capped by the marks held, and weight and pace come from rank
 * through SoftLimit. MAP_CODEC and STREAM_CODEC both drop school and mark ids they do not
 * recognise.
 */
package com.melnevex.magic.progress;

import com.melnevex.magic.glyph.School;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.network.codec.StreamCodec;

/**
 * What a caster knows, per school: the marks held, the practice points, and
 * whether the school is rested. Immutable; every change makes a new state.
 */
public record GrimoireState(Map<School, Page> pages) {

    /** One school's page. */
    public record Page(Set<Mark> marks, double points, boolean rested) {
        /**
         * A school with no stored page reads as this page.
         */
        public static final Page BLANK = new Page(Set.of(), 0, false);

        public Page {
            // EnumSet.copyOf throws on an empty collection that is not an EnumSet, hence the empty
            // check. The result is unmodifiable.
            marks = marks.isEmpty() ? Set.of() : Set.copyOf(EnumSet.copyOf(marks));
        }

        /**
         * Marks are written as their ids in enum order and read back by matching ids. Unknown ids
         * are dropped, and a missing field means none.
         */
        private static final Codec<Page> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.listOf().optionalFieldOf("marks", java.util.List.of()).forGetter(p ->
                        p.marks.stream().sorted().map(Mark::id).toList()),
                Codec.DOUBLE.optionalFieldOf("points", 0.0).forGetter(Page::points),
                Codec.BOOL.optionalFieldOf("rested", false).forGetter(Page::rested)
        ).apply(i, (marks, points, rested) -> {
            Set<Mark> set = EnumSet.noneOf(Mark.class);
            // Marks are matched by id, so an id with no Mark is silently lost.
            for (Mark m : Mark.values()) if (marks.contains(m.id())) set.add(m);
            return new Page(set, points, rested);
        }));
    }

    /**
     * No pages, so every school reads as BLANK.
     */
    public static final GrimoireState EMPTY = new GrimoireState(Map.of());

    public GrimoireState {
        // The EnumMap keeps schools in declaration order and also isolates the state from the
        // caller's map.
        EnumMap<School, Page> copy = new EnumMap<>(School.class);
        copy.putAll(pages);
        pages = java.util.Collections.unmodifiableMap(copy);
    }

    private static final Codec<School> SCHOOL_CODEC = Codec.STRING.xmap(School::byId, School::id);

    /**
     * Turns saved ids back into schools and skips any id School.byId does not know.
     */
    private static Map<School, Page> known(Map<String, Page> byId) {
        EnumMap<School, Page> pages = new EnumMap<>(School.class);
        byId.forEach((id, page) -> {
            School school = School.byId(id);
            if (school != null) pages.put(school, page);
        });
        return pages;
    }

    private static Map<String, Page> ids(Map<School, Page> pages) {
        // The LinkedHashMap keeps the EnumMap's school order when saving.
        Map<String, Page> byId = new java.util.LinkedHashMap<>();
        pages.forEach((school, page) -> byId.put(school.id(), page));
        return byId;
    }

    public static final MapCodec<GrimoireState> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.unboundedMap(Codec.STRING, Page.CODEC).optionalFieldOf("schools", Map.of())
                    .xmap(GrimoireState::known, GrimoireState::ids)
                    .forGetter(GrimoireState::pages)
    ).apply(i, GrimoireState::new));

    public static final StreamCodec<ByteBuf, GrimoireState> STREAM_CODEC = StreamCodec.of(
            (buf, state) -> {
                // The layout is a count, then for each page a byte length, the UTF-8 id, a mark
                // bitmask byte, the points and the rested flag. The reader below must mirror this
                // order exactly.
                buf.writeInt(state.pages.size());
                for (var e : state.pages.entrySet()) {
                    byte[] id = e.getKey().id().getBytes(StandardCharsets.UTF_8);
                    buf.writeInt(id.length);
                    buf.writeBytes(id);
                    int bits = 0;
                    // Each mark sets the bit at its ordinal.
                    for (Mark m : e.getValue().marks()) bits |= 1 << m.ordinal();
                    buf.writeByte(bits);
                    buf.writeDouble(e.getValue().points());
                    buf.writeBoolean(e.getValue().rested());
                }
            },
            buf -> {
                int n = buf.readInt();
                EnumMap<School, Page> pages = new EnumMap<>(School.class);
                for (int k = 0; k < n; k++) {
                    byte[] id = new byte[buf.readInt()];
                    buf.readBytes(id);
                    int bits = buf.readByte();
                    Set<Mark> marks = EnumSet.noneOf(Mark.class);
                    for (Mark m : Mark.values()) if ((bits & 1 << m.ordinal()) != 0) marks.add(m);
                    double points = buf.readDouble();
                    boolean rested = buf.readBoolean();
                    // The whole entry is read before an unknown school is dropped, so the buffer
                    // stays aligned for the entries after it.
                    School school = School.byId(new String(id, StandardCharsets.UTF_8));
                    if (school != null) pages.put(school, new Page(marks, points, rested));
                }
                return new GrimoireState(pages);
            });

    private Page page(School school) {
        // A school with no page behaves as unmet, with 0 points.
        return pages.getOrDefault(school, Page.BLANK);
    }

    // -- reading -------------------------------------------------------------

    public boolean met(School school) {
        return has(school, Mark.MET);
    }

    public boolean has(School school, Mark mark) {
        return page(school).marks().contains(mark);
    }

    public boolean rested(School school) {
        return page(school).rested();
    }

    public double points(School school) {
        return page(school).points();
    }

    /** How many schools are met. */
    public int metCount() {
        // COMMON is left out, since SCHOOLS excludes it.
        return (int) School.SCHOOLS.stream().filter(this::met).count();
    }

    /** The highest rank the marks held allow: the rank before the first missing mark, 9 with all. */
    private int cap(School school) {
        // An unmet school gets cap 0, which rank treats as rank 0.
        if (!met(school)) return 0;
        Mark[] marks = Mark.values();
        // Scanning starts at the second declared mark. The first mark missing caps the rank one
        // below the rank that mark opens, so a missing mark of rank 5 gives cap 4.
        for (int k = 1; k < marks.length; k++) {
            if (!has(school, marks[k])) return marks[k].rank() - 1;
        }
        return SoftLimit.TOP;
    }

    /** The rank the points reach, held under the marks' cap; 0 when unmet. */
    public int rank(School school) {
        int cap = cap(school);
        // An unmet school stops here, whatever its points.
        if (cap == 0) return 0;
        double points = points(school);
        // A met school is at least rank 1, even with 0 points.
        int rank = 1;
        while (rank < cap && points >= SoftLimit.threshold(rank + 1)) rank++;
        return rank;
    }

    /** Whether the bar is full but the next rank waits on a mark. */
    public boolean waitingOnMark(School school) {
        if (!met(school)) return false;
        int rank = rank(school);
        // True when points already reach the next threshold but the cap stops the climb, which is
        // exactly the state withPractice holds the bar in.
        return rank < SoftLimit.TOP && rank == cap(school) && points(school) >= SoftLimit.threshold(rank + 1);
    }

    /** The school's rank weight, halved while rested. */
    public double weight(School school) {
        double w = SoftLimit.weight(rank(school));
        // A rank weight of 4, for example, counts as 2 while the school is rested.
        return rested(school) ? w / 2 : w;
    }

    /** Every school's weight, summed. */
    public double totalWeight() {
        double sum = 0;
        // Goes over SCHOOLS, so COMMON adds nothing.
        for (School s : School.SCHOOLS) sum += weight(s);
        return sum;
    }

    /** The weight carried by every school but this one. */
    public double otherWeight(School school) {
        return totalWeight() - weight(school);
    }

    /** The share of practice that lands in this school. */
    public double pace(School school, int breadth, SoftLimit.Rules rules) {
        // The pace depends on how much weight the other schools carry, and this school's own
        // weight is excluded.
        return rules.pace(breadth, otherWeight(school));
    }

    // -- writing -------------------------------------------------------------

    private GrimoireState with(School school, Page page) {
        // Copy-on-write: a new state is built each time and the current map is left untouched.
        EnumMap<School, Page> next = new EnumMap<>(School.class);
        next.putAll(pages);
        next.put(school, page);
        return new GrimoireState(next);
    }

    public GrimoireState withMark(School school, Mark mark) {
        // Asking again for a mark already held, or any mark on COMMON, returns this same instance.
        if (school.common() || has(school, mark)) return this;
        Page p = page(school);
        Set<Mark> marks = EnumSet.noneOf(Mark.class);
        marks.addAll(p.marks());
        marks.add(mark);
        return with(school, new Page(marks, p.points(), p.rested()));
    }

    public GrimoireState withRested(School school, boolean rested) {
        // Returns this when the flag already matches.
        if (school.common() || rested(school) == rested) return this;
        Page p = page(school);
        return with(school, new Page(p.marks(), p.points(), rested));
    }

    public GrimoireState withPoints(School school, double points) {
        if (school.common()) return this;
        Page p = page(school);
        // Negative points are stored as 0. This does not compare to the old value, so it always
        // builds a new state.
        return with(school, new Page(p.marks(), Math.max(0, points), p.rested()));
    }

    /**
     * Practice landed at the school's pace, the bar held at the next rank's
     * threshold while a mark walls it. The same instance when nothing moved.
     */
    public GrimoireState withPractice(School school, double amount, int breadth, SoftLimit.Rules rules) {
        // The negated comparison also rejects NaN and zero amounts.
        if (school.common() || !met(school) || !(amount > 0)) return this;
        double before = points(school);
        int cap = cap(school);
        // With a cap of 4, points can rise no higher than threshold(5), so the bar fills while the
        // rank stays at 4 until the missing mark arrives. Once cap + 1 passes TOP, the limit stays
        // at threshold(TOP).
        double limit = SoftLimit.threshold(Math.min(cap + 1, SoftLimit.TOP));
        double after = Math.min(limit, before + amount * pace(school, breadth, rules));
        // When the bar is already at its limit, or the pace adds nothing, the same instance comes
        // back, so callers can spot no change by identity.
        if (!(after > before)) return this;
        return withPoints(school, after);
    }
}
