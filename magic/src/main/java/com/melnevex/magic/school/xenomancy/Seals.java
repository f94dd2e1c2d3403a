/*
 * Defines the four Seal constants that SealItem and the writ text read. Each one pairs an entity
 * type, a kind, a tier, an opening wage, an optional ongoing wage, two tick spans built from DAY,
 * and one taboo. Taboos come from taboo(), which wraps a per-player predicate as a Seal.Taboo, so
 * whether one is broken is always decided by testing the live player when broken() is called. ALL
 * fixes which seals exist and in what order, and byId searches only that list.
 */
package com.melnevex.magic.school.xenomancy;

import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

/** The four seals, and the taboos they bind a caster by. */
public final class Seals {

    /** Ticks in a day. */
    private static final int DAY = 24_000;

    /** Do not stand in water: the emberkin's fire would go out. */
    public static final Seal.Taboo NO_WATER = taboo("water", p -> p.isInWater());
    /** Do not go without light: the lampwisp fades in the dark. */
    public static final Seal.Taboo NO_DARK = taboo("dark", p -> p.level().getMaxLocalRawBrightness(p.blockPosition()) == 0);
    /** Do not carry gold: the brimwarden will not share its keeping. */
    public static final Seal.Taboo NO_GOLD = taboo("gold", p -> p.getInventory().countItem(Items.GOLD_INGOT) > 0);
    /** Do not sleep: the tallymite counts the hours. */
    public static final Seal.Taboo NO_SLEEP = taboo("sleep", p -> p.isSleeping());

    /** A little being of flame; a familiar, paid in coal. */
    public static final Seal EMBERKIN = new Seal("emberkin", Optional.of(EntityTypes.MAGMA_CUBE), Seal.Kind.FAMILIAR, 1,
            new Seal.Wage(s -> s.is(ItemTags.COALS), 8, Component.translatable("writ.melnevex_magic.wage.coal")),
            Optional.of(new Seal.Wage(s -> s.is(ItemTags.COALS), 2, Component.translatable("writ.melnevex_magic.wage.coal"))),
            DAY / 2, DAY * 3, NO_WATER);

    /** A warden from the brimstone; guards its Circle, paid in iron. */
    public static final Seal BRIMWARDEN = new Seal("brimwarden", Optional.of(EntityTypes.WITHER_SKELETON), Seal.Kind.WARDEN, 3,
            new Seal.Wage(s -> s.is(Items.IRON_INGOT), 16, Component.translatable("writ.melnevex_magic.wage.iron")),
            Optional.of(new Seal.Wage(s -> s.is(Items.IRON_INGOT), 4, Component.translatable("writ.melnevex_magic.wage.iron"))),
            DAY, DAY * 5, NO_GOLD);

    /** A wisp of light; a familiar, paid in glowstone, that asks nothing after. */
    public static final Seal LAMPWISP = new Seal("lampwisp", Optional.of(EntityTypes.ALLAY), Seal.Kind.FAMILIAR, 1,
            new Seal.Wage(s -> s.is(Items.GLOWSTONE_DUST), 8, Component.translatable("writ.melnevex_magic.wage.glowstone")),
            Optional.empty(), DAY, DAY * 7, NO_DARK);

    /** A counting mite; a servitor that labours at its Circle, paid in paper. */
    public static final Seal TALLYMITE = new Seal("tallymite", Optional.of(EntityTypes.ENDERMITE), Seal.Kind.SERVITOR, 2,
            new Seal.Wage(s -> s.is(Items.PAPER), 12, Component.translatable("writ.melnevex_magic.wage.paper")),
            Optional.of(new Seal.Wage(s -> s.is(Items.PAPER), 3, Component.translatable("writ.melnevex_magic.wage.paper"))),
            DAY / 2, DAY * 4, NO_SLEEP);

    /**
     * Immutable and in declaration order; a seal constant left out of this list can never be found
     * by byId.
     */
    public static final List<Seal> ALL = List.of(EMBERKIN, BRIMWARDEN, LAMPWISP, TALLYMITE);

    /** The seal with this id, or null. */
    public static @Nullable Seal byId(String id) {
        // A linear scan over the four entries; the first seal whose id equals the argument is
        // returned, and an unknown id falls through to null.
        for (Seal s : ALL) if (s.id().equals(id)) return s;
        return null;
    }

    /**
     * The id is kept for lookups such as the writ's taboo line, which builds its translation key
     * from it; the predicate is only captured here and never evaluated.
     */
    private static Seal.Taboo taboo(String id, java.util.function.Predicate<ServerPlayer> broken) {
        return new Seal.Taboo() {
            @Override public String id() {
                return id;
            }

            @Override public boolean broken(ServerPlayer caster) {
                // Evaluated fresh on every call, so the answer follows the player's current state:
                // NO_GOLD, for example, becomes true as soon as a single gold ingot is in the
                // inventory.
                return broken.test(caster);
            }
        };
    }

    private Seals() {
    }
}
