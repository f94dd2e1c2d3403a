/*
 * Works out, on each call, which surroundings are acting on a server player's Nerve and at what
 * rate. It reads the light at the player's eyes and adds a darkness drain when that light is low.
 * The drain is scaled by the NerveInfluences multipliers, or set to zero while the player has
 * found footing. It then scans a box around the feet for a lit campfire; a campfire replaces the
 * slow calm regen, so those two never appear together. Darkness and calm exclude each other by
 * their light thresholds, but darkness can appear next to a campfire.
 */
package com.melnevex.core.nerve;

import com.melnevex.core.magic.Nerve;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The surroundings that work on Nerve: darkness drains it, a lit campfire close by restores it,
 * and calm light restores it slowly.
 */
public final class NerveSources {

    public static final Identifier DARKNESS = id("darkness");
    public static final Identifier CAMPFIRE = id("campfire");
    public static final Identifier CALM = id("calm");

    /** Light at or below this is darkness. */
    public static final int DARK_LIGHT = 3;
    /** Light at or above this is calm. */
    public static final int CALM_LIGHT = 8;
    /** Blocks a campfire may be away and still count. */
    public static final int CAMPFIRE_REACH = 4;

    /** Points per minute. */
    public static final float DARK_PER_MINUTE = -3.0F;
    public static final float CAMPFIRE_PER_MINUTE = 6.0F;
    public static final float CALM_PER_MINUTE = 1.0F;

    /** The light at the player's eyes, block or sky, 0..15. */
    public static int light(Player player) {
        // Measured at the eye block rather than the feet, taking the larger of block and sky light
        // there.
        return player.level().getMaxLocalRawBrightness(BlockPos.containing(player.getEyePosition()));
    }

    /** What works on the player's Nerve now. */
    static List<NerveSource> of(ServerPlayer player) {
        List<NerveSource> out = new ArrayList<>();
        int light = light(player);
        // With DARK_LIGHT at 3, light 0 to 3 counts as dark; at light 3 with one influence of 0.5
        // the rate is -3 * 0.5 = -1.5 points per minute.
        if (light <= DARK_LIGHT) {
            // Found footing pauses the darkness; the source still shows, at no rate.
            double factor = Nerve.footing(player) ? 0.0 : NerveInfluences.darknessFactor(player);
            out.add(new NerveSource(DARKNESS, Component.translatable("nerve.melnevex_core.source.darkness"),
                    (float) (DARK_PER_MINUTE * factor), NerveSource.Kind.PASSIVE));
        }
        // A lit campfire wins over calm light: at light 10 beside a campfire only the +6 campfire
        // source is listed, not the +1 calm one.
        if (campfireNear(player)) {
            out.add(new NerveSource(CAMPFIRE, Component.translatable("nerve.melnevex_core.source.campfire"),
                    CAMPFIRE_PER_MINUTE, NerveSource.Kind.NEARBY));
        } else if (light >= CALM_LIGHT) {
            out.add(new NerveSource(CALM, Component.translatable("nerve.melnevex_core.source.calm"),
                    CALM_PER_MINUTE, NerveSource.Kind.PASSIVE));
        }
        return out;
    }

    private static boolean campfireNear(Player player) {
        Level level = player.level();
        BlockPos feet = player.blockPosition();
        // The box is inclusive, 9 blocks on x and z and 5 tall (two above and below the feet), so
        // up to 9 * 9 * 5 = 405 states are read. A campfire counts by its place in the box, not
        // its true distance, and the loop stops at the first lit one.
        for (BlockPos pos : BlockPos.betweenClosed(feet.offset(-CAMPFIRE_REACH, -2, -CAMPFIRE_REACH),
                feet.offset(CAMPFIRE_REACH, 2, CAMPFIRE_REACH))) {
            BlockState state = level.getBlockState(pos);
            // The tag covers every campfire block, and LIT is read only after the tag matches, so
            // non-campfire states are never asked for it.
            if (state.is(BlockTags.CAMPFIRES) && state.getValue(CampfireBlock.LIT)) {
                return true;
            }
        }
        return false;
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_core", path);
    }

    private NerveSources() {}
}
