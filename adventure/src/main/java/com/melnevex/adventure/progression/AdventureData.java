/*
 * Stores each player's AdventureProfile, holding experience and per-stat ranks, as an attachment
 * with one codec for saving and one for network sync. On disk, rankMap writes ranks as a map from
 * stat id to rank and fromMap reads them back into an array indexed by stat ordinal. Over the
 * network the raw rank array is sent in order. The profile is copied on death and synced only to
 * its owner, and register must be called on the mod bus first.
 */
package com.melnevex.adventure.progression;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public final class AdventureData {
    /**
     * Both fields are optional: missing xp reads as 0 and missing ranks as an empty map, which
     * fromMap turns into all-zero ranks.
     */
    public static final MapCodec<AdventureProfile> MAP_CODEC = RecordCodecBuilder.mapCodec(p -> p.group(
            Codec.LONG.optionalFieldOf("xp", 0L).forGetter(AdventureProfile::xp),
            Codec.unboundedMap(Codec.STRING, Codec.INT).optionalFieldOf("ranks", Map.of())
                    .forGetter(AdventureData::rankMap)
    ).apply(p, AdventureData::fromMap));

    /**
     * Ranks travel as a var-int list of at most 64 entries in array order, so both sides depend on
     * the same stat ordering. Unlike MAP_CODEC, it keeps zero ranks.
     */
    public static final StreamCodec<ByteBuf, AdventureProfile> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_LONG, AdventureProfile::xp,
            ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(64)),
            profile -> Arrays.stream(profile.ranks()).boxed().toList(),
            (xp, ranks) -> new AdventureProfile(xp, ranks.stream().mapToInt(Integer::intValue).toArray()));

    private static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "melnevex_adventure");

    public static final Supplier<AttachmentType<AdventureProfile>> PROFILE = ATTACHMENTS.register("profile",
            () -> AttachmentType.builder(() -> AdventureProfile.NEW)
                    .serialize(MAP_CODEC)
                    .copyOnDeath()
                    .sync((holder, to) -> holder == to && to.connection != null, STREAM_CODEC)
                    .build());

    public static void register(IEventBus modEventBus) {
        ATTACHMENTS.register(modEventBus);
    }

    public static AdventureProfile get(Player player) {
        return player.getData(PROFILE);
    }

    /**
     * Unlike get, returns empty instead of attaching a default profile when the player has none.
     */
    public static Optional<AdventureProfile> peek(Player player) {
        return player.getExistingData(PROFILE);
    }

    /**
     * Only ranks above zero are written, so a fresh profile saves an empty map. Keys are stat ids
     * rather than ordinals, so saved ranks survive a change in declaration order.
     */
    private static Map<String, Integer> rankMap(AdventureProfile profile) {
        Map<String, Integer> map = new HashMap<>();
        for (AdventureStat stat : AdventureStat.VALUES) {
            if (profile.rank(stat) > 0) {
                map.put(stat.id(), profile.rank(stat));
            }
        }
        return map;
    }

    /**
     * Ids that byId does not resolve are dropped, and stats missing from the map stay at 0. For
     * example, one known id at rank 3 plus one unknown id yields COUNT zeros with 3 at that stat's
     * ordinal.
     */
    private static AdventureProfile fromMap(long xp, Map<String, Integer> map) {
        int[] ranks = new int[AdventureStat.COUNT];
        map.forEach((id, rank) -> {
            AdventureStat stat = AdventureStat.byId(id);
            if (stat != null) {
                ranks[stat.ordinal()] = rank;
            }
        });
        return new AdventureProfile(xp, ranks);
    }

    private AdventureData() {
    }
}
