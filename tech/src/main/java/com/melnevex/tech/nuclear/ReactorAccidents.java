package com.melnevex.tech.nuclear;

import com.melnevex.core.environment.LocalWeather;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.serialization.Codec;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRule;
import net.minecraft.world.level.gamerules.GameRuleCategory;
import net.minecraft.world.level.gamerules.GameRuleType;
import net.minecraft.world.level.gamerules.GameRuleTypeVisitor;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.jspecify.annotations.Nullable;

/**
 * What a melted pile does to the world, gated by the reactor_accidents game
 * rule and, at every delivery, by {@link FalloutEvent}, which other mods may
 * cancel.
 */
public final class ReactorAccidents {

    /** What a melt is allowed to do, indexed by the int game rule. */
    public enum Mode {
        /** Smoke and a warning, nothing else. */
        CONTAINED,
        /** Some graphite knocked out and dropped, and fallout around the pile. */
        LOCAL,
        /** Plus an explosion, the building around the pile broken up, and a
         * fallout plume carried downwind. */
        REALISTIC;
    }

    public static final DeferredRegister<GameRule<?>> GAME_RULES =
            DeferredRegister.create(Registries.GAME_RULE, "melnevex_tech");

    /** Defaults to CONTAINED (0): nothing spreads or explodes unless the rule
     * is raised. */
    public static final GameRule<Integer> RULE = new GameRule<>(GameRuleCategory.MISC,
            GameRuleType.INT, IntegerArgumentType.integer(0, 2),
            GameRuleTypeVisitor::visitInteger, Codec.intRange(0, 2), i -> i, 0, FeatureFlagSet.of());

    public static final DeferredHolder<GameRule<?>, GameRule<Integer>> REACTOR_ACCIDENTS =
            GAME_RULES.register("reactor_accidents", () -> RULE);

    private ReactorAccidents() {}

    public static Mode mode(ServerLevel level) {
        int v = level.getGameRules().get(RULE);
        // The clamp keeps the array index in range even if the stored rule value falls outside 0
        // to 2.
        return Mode.values()[Math.clamp(v, 0, 2)];
    }

    /** Whether protections may be bypassed by an accident on this level: only
     * in REALISTIC mode. */
    public static boolean protectionMayBeOff(ServerLevel level) {
        return mode(level) == Mode.REALISTIC;
    }

    // --- melts -----------------------------------------------------------

    /** Fallout rates, Sv/h. */
    public static final double CORIUM_SV_H = 50;
    public static final double LOCAL_FALLOUT_SV_H = 20;
    /** Half-life of fallout, in ticks (one game day). */
    public static final long FALLOUT_HALF_LIFE_TICKS = 24 * 1000L;
    public static final int LOCAL_RANGE = 32;
    /** The plume is laid downwind every PLUME_STEP blocks out to PLUME_LENGTH
     * blocks from the pile's centre. */
    public static final int PLUME_LENGTH = 128;
    public static final int PLUME_STEP = 16;

    /** Melts a pile: smoke and a warning always; then, by mode, graphite
     * knocked out, fallout around the pile, an explosion, the building broken
     * up and a downwind plume. */
    public static void meltdown(ServerLevel level, BlockPos controller, AABB box,
                                List<BlockPos> graphite, @Nullable UUID owner) {
        Mode mode = mode(level);
        Vec3 c = box.getCenter();
        level.playSound(null, controller, SoundEvents.GENERIC_EXTINGUISH_FIRE, SoundSource.BLOCKS, 2f, 0.5f);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, c.x, box.maxY + 0.5, c.z, 40,
                box.getXsize() / 3.0, 0.5, box.getZsize() / 3.0, 0.02);
        // The warning key ends in the lower-case mode name, for example ".melted.local".
        warn(level, box, Component.translatable("message.melnevex_tech.pile.melted." + mode.name().toLowerCase(Locale.ROOT)));
        if (mode == Mode.CONTAINED) return;

        RandomSource random = level.getRandom();
        // Some graphite blocks are knocked out and dropped as activated graphite.
        for (BlockPos pos : graphite) {
            // Each graphite block is knocked out with a chance of 35% in REALISTIC and 20% in
            // LOCAL.
            if (random.nextFloat() >= (mode == Mode.REALISTIC ? 0.35f : 0.2f)) continue;
            if (!allowed(level, pos, controller, owner)) continue;
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
            // A knocked-out block drops 1 to 4 activated graphite.
            Block.popResource(level, pos, new ItemStack(NuclearContent.ACTIVATED_GRAPHITE.get(), 1 + random.nextInt(4)));
        }
        level.sendParticles(ParticleTypes.CLOUD, c.x, c.y, c.z, 80,
                box.getXsize() / 2.0, box.getYsize() / 2.0, box.getZsize() / 2.0, 0.1);
        // The local spot's size is half the pile's wider horizontal extent, rounded up: a 5-wide
        // pile gives 3.
        fallout(level, BlockPos.containing(c), (int) Math.ceil(Math.max(box.getXsize(), box.getZsize()) / 2.0),
                LOCAL_FALLOUT_SV_H, LOCAL_RANGE, controller, owner);
        if (mode != Mode.REALISTIC) return;

        // REALISTIC only: an explosion and the building around the pile broken up.
        level.explode(null, c.x, c.y, c.z, 4.0f, false, Level.ExplosionInteraction.NONE);
        AABB building = box.inflate(2);
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(building.minX, building.minY, building.minZ),
                BlockPos.containing(building.maxX - 1, building.maxY - 1, building.maxZ - 1))) {
            if (random.nextFloat() >= 0.25f) continue;
            BlockState state = level.getBlockState(pos);
            if (state.isAir() || state.hasBlockEntity()
                    || state.getDestroySpeed(level, pos) < 0
                    || state.getDestroySpeed(level, pos) > 30) continue; // air, block entities, unbreakable and very hard blocks are spared
            if (!allowed(level, pos, controller, owner)) continue;
            level.destroyBlock(pos, true);
        }

        // A plume of weakening fallout spots on the surface downwind; east
        // when there is no local weather.
        LocalWeather.Conditions wind = LocalWeather.of(level, controller);
        double wx = wind == null ? 1.0 : wind.windX(), wz = wind == null ? 0.0 : wind.windZ();
        // The floor keeps calm air from dividing by zero; with zero wind the plume stacks up on
        // the pile's own column.
        double len = Math.max(1e-6, Math.hypot(wx, wz));
        wx /= len; wz /= len;
        for (int d = PLUME_STEP; d <= PLUME_LENGTH; d += PLUME_STEP) {
            int x = (int) Math.round(c.x + wx * d), z = (int) Math.round(c.z + wz * d);
            BlockPos at = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, new BlockPos(x, 0, z));
            // Every step of 16 blocks multiplies the strength by 0.8: 16 Sv/h at 16 blocks, about
            // 3.4 Sv/h at 128.
            double strength = LOCAL_FALLOUT_SV_H * Math.pow(0.8, d / (double) PLUME_STEP); // decay with downwind range
            fallout(level, at, 4, strength, 16, controller, owner);
        }
    }

    /** Fallout at a surface position, behind {@link FalloutEvent}. */
    static void fallout(ServerLevel level, BlockPos at, int size, double svh, int range,
                        BlockPos controller, @Nullable UUID owner) {
        if (!allowed(level, at, controller, owner)) return;
        Contamination.of(level).add(new Contamination.Spot(at.immutable(), size, svh, range,
                level.getGameTime(), FALLOUT_HALF_LIFE_TICKS));
    }

    static boolean allowed(ServerLevel level, BlockPos pos, BlockPos controller, @Nullable UUID owner) {
        // The event is posted for each block and spot, with the chunk of the position; any single
        // cancel blocks just that one.
        return !NeoForge.EVENT_BUS.post(new FalloutEvent(level, ChunkPos.containing(pos), controller, owner)).isCanceled();
    }

    private static void warn(ServerLevel level, AABB box, Component message) {
        for (ServerPlayer p : level.players()) {
            // Only players within 128 blocks of the pile's centre receive the message.
            if (p.distanceToSqr(box.getCenter()) < 128 * 128) p.sendSystemMessage(message);
        }
    }
}
