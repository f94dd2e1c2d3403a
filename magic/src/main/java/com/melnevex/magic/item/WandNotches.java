package com.melnevex.magic.item;

import com.melnevex.core.magic.CasterProgress;
import com.melnevex.core.trait.PlayerTraits;
import com.melnevex.magic.MagicContent;
import com.melnevex.magic.spell.Spell;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * The spells a wand carries, one per notch, and the notch held ready to cast.
 *
 * <p>This is a component on the wand. How many notches can be used comes from the
 * <em>caster</em>: their Arcana level and traits. A wand that still carries the older
 * {@link MagicContent#SPELL} component reads it as notch 0, and drops it when notches are set.
 */
public record WandNotches(List<Slot> slots, int picked) {

    /** The most notches any wand has. */
    public static final int MAX = 8;
    /** The notches every caster can use with no Arcana at all. */
    public static final int BASE = 3;
    /** Arcana levels per additional usable notch, up to {@link WandNotches#MAX}. */
    public static final int ARCANA_PER_NOTCH = 10;

    /** One spell in one notch. Sparse: any notch may be empty. */
    public record Slot(int notch, Spell spell) {
        /**
         * Stored notches must lie in 0 to MAX - 1; anything else fails to decode.
         */
        public static final Codec<Slot> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.intRange(0, MAX - 1).fieldOf("notch").forGetter(Slot::notch),
                Spell.CODEC.fieldOf("spell").forGetter(Slot::spell))
                .apply(i, Slot::new));
        /**
         * The network form does not range-check the notch; the constructor drops slots outside 0
         * to MAX - 1.
         */
        public static final StreamCodec<ByteBuf, Slot> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Slot::notch,
                Spell.STREAM_CODEC, Slot::spell,
                Slot::new);
    }

    /** A wand with no spells set in. */
    public static final WandNotches EMPTY = new WandNotches(List.of(), 0);

    public static final Codec<WandNotches> CODEC = RecordCodecBuilder.create(i -> i.group(
            Slot.CODEC.listOf().optionalFieldOf("spells", List.of()).forGetter(WandNotches::slots),
            Codec.intRange(0, MAX - 1).optionalFieldOf("picked", 0).forGetter(WandNotches::picked))
            .apply(i, WandNotches::new));

    public static final StreamCodec<ByteBuf, WandNotches> STREAM_CODEC = StreamCodec.composite(
            Slot.STREAM_CODEC.apply(ByteBufCodecs.list(MAX)), WandNotches::slots,
            ByteBufCodecs.VAR_INT, WandNotches::picked,
            WandNotches::new);

    /** Canonical form: one slot per notch, in range, sorted — so equality means the same wand. */
    public WandNotches {
        List<Slot> clean = new ArrayList<>();
        for (Slot s : slots) {
            // Out-of-range slots are dropped silently instead of failing, so decoded network data
            // can't hold them.
            if (s.notch() < 0 || s.notch() >= MAX) continue;
            clean.removeIf(o -> o.notch() == s.notch()); // last writer wins, like any map
            clean.add(s);
        }
        clean.sort(Comparator.comparingInt(Slot::notch));
        // Immutable copy, so the record can't be changed through the list it was built from.
        slots = List.copyOf(clean);
        // Out-of-range picks are clamped, not rejected: -1 becomes 0 and 12 becomes 7.
        picked = Math.clamp(picked, 0, MAX - 1);
    }

    /**
     * The notches open to {@code caster} right now: what their Arcana level opens, plus whatever
     * their traits add. Never fewer than {@link #BASE}, never more than {@link #MAX}.
     */
    public static int usable(Player caster) {
        // Arcana is bounded to 0 to 1000 before dividing; the trait value is rounded to the
        // nearest whole notch.
        int arcana = Math.max(0, Math.min(1000, CasterProgress.get().level(caster)));
        return usable(arcana, (int) Math.round(PlayerTraits.value(caster, PlayerTraits.WAND_NOTCHES, 0.0)));
    }

    /**
     * The pure form of {@link #usable(Player)}: {@code BASE} plus one per {@link #ARCANA_PER_NOTCH}
     * of Arcana plus any trait bonus, clamped to {@code [BASE, MAX]}.
     */
    public static int usable(int arcanaLevel, int bonus) {
        // Example: Arcana 47 with bonus 1 gives 3 + 4 + 1 = 8; Arcana 80 gives 3 + 8 = 11, clamped
        // to 8. Negative inputs count as 0.
        return Math.clamp(BASE + Math.max(0, arcanaLevel) / ARCANA_PER_NOTCH + Math.max(0, bonus), BASE, MAX);
    }

    /** The wand's notches. A wand written before notches existed carries one slot, notch 0. */
    public static WandNotches of(ItemStack wand) {
        WandNotches own = wand.get(MagicContent.NOTCHES.get());
        if (own != null) return own;
        Spell old = wand.get(MagicContent.SPELL.get());
        // The old spell becomes notch 0, picked, but nothing is written back until set is called.
        return old == null ? EMPTY : new WandNotches(List.of(new Slot(0, old)), 0);
    }

    public static void set(ItemStack wand, WandNotches notches) {
        wand.set(MagicContent.NOTCHES.get(), notches);
        wand.remove(MagicContent.SPELL.get()); // a wand is notches now, not a scroll
    }

    /** The spell fitted to {@code notch}, or {@code null} if that notch is empty. */
    public @Nullable Spell spell(int notch) {
        for (Slot s : slots) if (s.notch() == notch) return s.spell();
        return null;
    }

    /** The spell about to fire, or {@code null} if the picked notch is empty. */
    public @Nullable Spell pickedSpell() {
        return spell(picked);
    }

    /** This wand with another notch turned ready. */
    public WandNotches withPicked(int notch) {
        // The constructor clamps notch into 0 to MAX - 1.
        return new WandNotches(slots, notch);
    }

    /**
     * This wand with {@code spell} fitted to {@code notch}, replacing whatever was there — or
     * taken out entirely when {@code spell} is {@code null}.
     */
    public WandNotches with(int notch, @Nullable Spell spell) {
        List<Slot> next = new ArrayList<>(slots);
        next.removeIf(s -> s.notch() == notch);
        if (spell != null) next.add(new Slot(notch, spell));
        // Goes through the constructor, so the result stays sorted with one slot per notch.
        return new WandNotches(next, picked);
    }

    public boolean isEmpty() {
        return slots.isEmpty();
    }

    /** The notch {@code direction} of {@code from}, wrapping over {@code usable} open notches. */
    public static int step(int from, int direction, int usable) {
        // usable is held to 1 to MAX so floorMod never divides by zero.
        int n = Math.max(1, Math.min(MAX, usable));
        // A notch past the usable ones steps to the first (forward) or the last (backward).
        int at = from >= n ? (direction >= 0 ? -1 : n) : from;
        // Example with 3 usable: from 2 forward gives 0, from 0 backward gives 2, from 5 forward
        // gives 0.
        return Math.floorMod(at + (direction >= 0 ? 1 : -1), n);
    }
}
