/*
 * Describes the fixed terms of one sealed being as an immutable record: its identity, its kind,
 * the Circle tier it needs, an opening wage, an optional recurring wage every wageEvery ticks, its
 * term and a taboo. A Wage pairs an item test with a count and a display label and can be scaled.
 * A Taboo is checked against a live player. The type accessor prefers an entity registered under
 * melnevex_adventure with the seal's id and falls back to the record's own type.
 */
package com.melnevex.magic.school.xenomancy;

import java.util.Locale;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;

/**
 * The terms a being from the Fold is bound by: which being, of what kind,
 * the Circle tier that holds it, its first Wage and the Wage it asks every
 * so often, how long it serves, and the Taboo the caster must keep.
 *
 * @param wageEvery ticks between Wages
 * @param term      ticks of service
 */
public record Seal(String id, Optional<EntityType<?>> type, Kind kind, int tier, Wage first,
        Optional<Wage> wage, int wageEvery, int term, Taboo taboo) {

    /** What a sealed being is to its caster. */
    public enum Kind {
        /** A companion; one of each is held, outside the Pact limit. */
        FAMILIAR,
        /** A guard that stays above its Circle. */
        WARDEN,
        /** A worker that labours at its Circle. */
        SERVITOR
    }

    /** A Wage: a count of what the being will take. */
    public record Wage(Predicate<ItemStack> accepts, int count, Component what) {
        /** The wage, in words. */
        public Component describe() {
            return Component.translatable("writ.melnevex_magic.wage", count, what);
        }

        /** This wage, raised by {@code factor}, rounded up. */
        public Wage times(double factor) {
            // Rounds up: 3 × 1.5 = 4.5 becomes 5, and 3 × 1.1 = 3.3 becomes 4.
            return new Wage(accepts, (int) Math.ceil(count * factor), what);
        }
    }

    /** A Taboo: something the caster must not do while a Pact stands. */
    public interface Taboo {
        String id();

        /** Whether the caster is breaking it right now. */
        boolean broken(ServerPlayer caster);
    }

    /** The being called: adventure's creature of the seal's name where adventure is loaded, else {@code type}. */
    @Override
    public Optional<EntityType<?>> type() {
        // Looked up on each call, so the answer depends on which entity types are registered at
        // that moment. The seal id is used as the path unchanged.
        return BuiltInRegistries.ENTITY_TYPE.getOptional(Identifier.fromNamespaceAndPath("melnevex_adventure", id)).or(() -> type);
    }

    public String langKey() {
        // Lower-cased with Locale.ROOT so the key is the same under any system locale.
        return "seal.melnevex_magic." + id.toLowerCase(Locale.ROOT);
    }

    /** Whether the being works at its Circle while its Pact is kept. */
    public boolean works() {
        // FAMILIAR is the only kind that does not work at a Circle.
        return kind == Kind.SERVITOR || kind == Kind.WARDEN;
    }
}
