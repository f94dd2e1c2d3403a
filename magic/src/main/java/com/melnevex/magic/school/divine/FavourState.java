/*
 * Holds a player's divine standing as an immutable record, stored in a NeoForge data attachment
 * that is saved with MAP_CODEC and carried over on death. A change is made by building a new state
 * with the with and walking methods and storing it through set. A read that finds no attachment
 * falls back to EMPTY without creating one. The walked regions form a bounded list kept in
 * first-walked order.
 */
package com.melnevex.magic.school.divine;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * A player's standing with the powers: favour with each, the shrine they
 * keep, the power they are devoted to, and the regions they have walked.
 * Kept on the player through death.
 */
public record FavourState(Map<Power, Float> favour, Optional<GlobalPos> shrine, Optional<Power> devoted,
        List<Long> regions) {

    /** The most walked regions remembered; the oldest are forgotten first. */
    public static final int MOST_REGIONS = 4096;

    public static final FavourState EMPTY = new FavourState(Map.of(), Optional.empty(), Optional.empty(), List.of());

    public FavourState {
        // Copying into an EnumMap and wrapping it as unmodifiable keeps iteration in Power order.
        // It also means neither callers nor decoded maps can change the state afterwards.
        EnumMap<Power, Float> copy = new EnumMap<>(Power.class);
        copy.putAll(favour);
        favour = java.util.Collections.unmodifiableMap(copy);
        // List.copyOf gives an unmodifiable list and rejects null entries.
        regions = List.copyOf(regions);
    }

    /**
     * An unknown id in saved data decodes as REST instead of failing, so stale entries are
     * credited to that power.
     */
    private static final Codec<Power> POWER = Codec.STRING.xmap(s -> Power.byId(s) == null ? Power.REST : Power.byId(s),
            Power::id);

    /**
     * Every field is optional and has an empty default, so a missing key decodes to the matching
     * part of EMPTY.
     */
    public static final MapCodec<FavourState> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.unboundedMap(POWER, Codec.FLOAT).optionalFieldOf("favour", Map.of()).forGetter(FavourState::favour),
            GlobalPos.CODEC.optionalFieldOf("shrine").forGetter(FavourState::shrine),
            POWER.optionalFieldOf("devoted").forGetter(FavourState::devoted),
            Codec.LONG.listOf().optionalFieldOf("regions", List.of()).forGetter(FavourState::regions)
    ).apply(i, FavourState::new));

    private static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "melnevex_magic");

    public static final Supplier<AttachmentType<FavourState>> ATTACHMENT = ATTACHMENTS.register("favour",
            () -> AttachmentType.builder(() -> EMPTY).serialize(MAP_CODEC).copyOnDeath().build());

    public static void register(IEventBus modBus) {
        ATTACHMENTS.register(modBus);
    }

    public static FavourState of(Player player) {
        // getExistingData attaches nothing, so reading never creates data on a player.
        return player.getExistingData(ATTACHMENT).orElse(EMPTY);
    }

    public static void set(ServerPlayer player, FavourState state) {
        player.setData(ATTACHMENT, state);
    }

    /** Favour with one power; none is zero. */
    public float favourOf(Power power) {
        return favour.getOrDefault(power, 0F);
    }

    public FavourState withFavour(Power power, float value) {
        EnumMap<Power, Float> next = new EnumMap<>(Power.class);
        next.putAll(favour);
        // The new map leaves this state untouched, and the new value replaces any earlier one for
        // that power.
        next.put(power, value);
        return new FavourState(next, shrine, devoted, regions);
    }

    public FavourState withShrine(GlobalPos at, Power power) {
        // Choosing a shrine always sets devotion to the same power, replacing both values
        // together.
        return new FavourState(favour, Optional.of(at), Optional.of(power), regions);
    }

    /** Whether this region was walked before. */
    public boolean walked(long region) {
        // This is a linear scan over up to MOST_REGIONS entries.
        return regions.contains(region);
    }

    /** This region, walked now. */
    public FavourState walking(long region) {
        // A region already walked returns this same instance and does not move to the end, so a
        // region's age counts from its first walk.
        if (walked(region)) return this;
        List<Long> next = new ArrayList<>(regions);
        // After the append, the oldest entries at the front are dropped until at most MOST_REGIONS
        // remain. With 4096 already stored, one new region evicts exactly one old one.
        next.add(region);
        while (next.size() > MOST_REGIONS) next.removeFirst();
        return new FavourState(favour, shrine, devoted, next);
    }
}
