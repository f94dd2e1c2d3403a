/*
 * Lists the kettle receipts and finds the one that fits a set of contents. of tries each receipt
 * in list order. matches pairs each ingredient with a distinct need, so the order of ingredients
 * does not matter.
 */
package com.melnevex.magic.school.witchery;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

/** What goes into a kettle for each brew. */
public final class Receipts {

    /**
     * One receipt: what it needs, each met by one thing in the kettle and
     * nothing over, whether it must brew at night, and what it makes.
     */
    public record Receipt(String id, List<Predicate<ItemStack>> needs, boolean night, Supplier<? extends Item> result) {

        /** Whether the kettle's contents are exactly this receipt. */
        public boolean matches(List<ItemStack> in) {
            // The sizes must match first, so a kettle holding one extra item matches nothing.
            if (in.size() != needs.size()) return false;
            // A mutable copy, so each need can be met by only one stack.
            List<Predicate<ItemStack>> open = new ArrayList<>(needs);
            for (ItemStack stack : in) {
                Predicate<ItemStack> met = null;
                for (Predicate<ItemStack> need : open) {
                    // Each stack claims the first unmet need it passes. Example for settling tea
                    // with [honey bottle, dried herbs]: the honey fails DRIED and passes the honey
                    // need, then the dried herbs take DRIED, leaving nothing open.
                    if (need.test(stack)) {
                        met = need;
                        break;
                    }
                }
                if (met == null) return false;
                open.remove(met);
            }
            return open.isEmpty();
        }
    }

    private static final Predicate<ItemStack> DRIED = s -> s.is(WitcheryContent.DRIED_HERBS.get());
    private static final Predicate<ItemStack> BARK = s -> s.is(WitcheryContent.BITTERBARK.get());

    /**
     * Moonsight is the only receipt with night set.
     */
    private static final List<Receipt> ALL = List.of(
            new Receipt("settling_tea", List.of(DRIED, s -> s.is(Items.HONEY_BOTTLE)), false, WitcheryContent.SETTLING_TEA),
            new Receipt("hearth_draught", List.of(DRIED, s -> s.is(Items.MAGMA_CREAM)), false, WitcheryContent.HEARTH_DRAUGHT),
            new Receipt("unhexing_draught", List.of(DRIED, BARK, s -> s.is(Items.AMETHYST_SHARD)), false,
                    WitcheryContent.UNHEXING_DRAUGHT),
            new Receipt("bitterbark_tonic", List.of(BARK, s -> s.is(Items.HONEY_BOTTLE)), false, WitcheryContent.BITTERBARK_TONIC),
            new Receipt("moonsight", List.of(DRIED, s -> s.is(Items.SPIDER_EYE)), true, WitcheryContent.MOONSIGHT),
            new Receipt("wound_salve", List.of(DRIED, s -> s.is(Items.HONEYCOMB)), false, WitcheryContent.WOUND_SALVE));

    /** Every receipt, in the order they are listed. */
    public static List<Receipt> all() {
        return ALL;
    }

    /** The receipt these contents make, or null. */
    public static @Nullable Receipt of(List<ItemStack> in) {
        // The first receipt in ALL that matches wins.
        for (Receipt r : ALL) if (r.matches(in)) return r;
        return null;
    }

    private Receipts() {
    }
}
