/*
 * Fills DreamerState's residue lists on the server from two sources. One is a periodic sample of
 * where the player stands and the nearest creature; the other is a set of game-bus listeners for
 * deaths, kills and ore breaking. Each update reads the state with DreamerState.of, applies seen
 * or happened, and writes it back with set. sample must be called from elsewhere every tick, since
 * it does its own throttling.
 */
package com.melnevex.magic.school.oneiromancy;

import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;

/**
 * The day's residue a dream is made of: what a player sees while awake,
 * sampled now and then, and what befalls them.
 */
public final class Residue {

    /** Ticks between samples of what a waking player sees. */
    public static final int EVERY = 600;
    /** How near a creature must be to be noticed, blocks. */
    public static final double NOTICE = 12.0;

    /**
     * Registers on the game event bus. Calling this twice would record every death and ore twice.
     */
    public static void register() {
        NeoForge.EVENT_BUS.addListener(Residue::death);
        NeoForge.EVENT_BUS.addListener(Residue::broke);
    }

    /** Now and then, note where the player is and what creature is near. */
    static void sample(ServerPlayer player) {
        // With EVERY at 600 ticks, a player is sampled once every 30 seconds at 20 ticks a second.
        // The phase follows the player's own tickCount, so players are not all sampled on the same
        // tick. Spectators leave no residue.
        if (player.tickCount % EVERY != 0 || player.isSpectator()) return;
        ServerLevel level = player.level();
        BlockPos at = player.blockPosition();
        DreamerState state = DreamerState.of(player);
        // Under cover of the ground the place is the dark, not the land above.
        boolean under = at.getY() < level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, at.getX(), at.getZ()) - 8;
        // Example: a player at y 20 under a motion-blocking height of 64 has 20 < 56, so "cave".
        // At y 60 the test fails, and the biome key's path is used instead, or "land" when the
        // biome has no key.
        String place = under ? "cave" : level.getBiome(at).unwrapKey().map(k -> k.identifier().getPath()).orElse("land");
        state = state.seen(place);
        // The box is a cube inflated by NOTICE, so a creature in a corner can be farther than 12
        // blocks away. Players are excluded, and only the single nearest creature by squared
        // distance is recorded.
        LivingEntity near = level.getEntitiesOfClass(LivingEntity.class, new AABB(at).inflate(NOTICE),
                        e -> !(e instanceof Player) && e.isAlive()).stream()
                .min(Comparator.comparingDouble(e -> e.distanceToSqr(player))).orElse(null);
        if (near != null) {
            state = state.seen(BuiltInRegistries.ENTITY_TYPE.getKey(near.getType()).getPath());
        }
        // One write covers both the place and the creature.
        DreamerState.set(player, state);
    }

    /** A player's death stays with them until they dream; so does a kill. */
    private static void death(LivingDeathEvent event) {
        // Because of the else, when one player kills another only the victim's death and "died"
        // are recorded; the killer gets no "slew".
        if (event.getEntity() instanceof ServerPlayer player) {
            DreamerState.set(player, DreamerState.of(player).died().happened("died"));
        } else if (event.getSource().getEntity() instanceof ServerPlayer killer) {
            DreamerState.set(killer, DreamerState.of(killer).happened("slew"));
        }
    }

    /** Ore dug is remembered. */
    private static void broke(BreakBlockEvent event) {
        // Only server players breaking blocks in the common ores tag count; every ore records the
        // same "mined".
        if (event.getPlayer() instanceof ServerPlayer player && event.getState().is(Tags.Blocks.ORES)) {
            DreamerState.set(player, DreamerState.of(player).happened("mined"));
        }
    }

    /**
     * Plain pass-throughs to the record's lists.
     */
    public static List<String> nouns(DreamerState state) {
        return state.nouns();
    }

    public static List<String> happenings(DreamerState state) {
        return state.happenings();
    }

    private Residue() {
    }
}
