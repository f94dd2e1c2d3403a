/*
 * Drives random per-player scares in the Backrooms dimension from each player's post-tick. tick
 * keeps a due time per player in NEXT; when it passes, pick chooses a Kind, counting blackouts in
 * only once the cooldown in LAST_BLACKOUT has run out, and happen sends it to one of the effect
 * methods. Effects that unfold over time are queued with Later, and the queued steps that act on
 * the player check again that he is alive and in the same level. Hooks added through onBlackout
 * run for the affected player after the panels go dark.
 */
package com.melnevex.adventure.backrooms;

import com.melnevex.adventure.command.BackroomsCommands;
import com.melnevex.adventure.dim.BackroomsChunkGenerator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Background atmosphere: every player in the Backrooms gets a roll from time to time.
 * The fluorescents flicker or black out, footsteps sound behind him on the carpet,
 * knocking comes from somewhere out of reach, or a doorway is cut into a nearby wall.
 * A second blackout waits out at least three minutes of game-time.
 */
public final class BackroomsEvents {
    private BackroomsEvents() {}

    /** Gap between rolls for one player. */
    static final int MIN_GAP = 20 * 30;
    /**
     * Random spread added on top of the base gap: nextInt gives 0 to 1199 ticks, so later rolls
     * land 600 to 1799 ticks apart.
     */
    static final int EXTRA_GAP = 20 * 60;
    /** Minimum time between two blackouts for one player. */
    static final int BLACKOUT_COOLDOWN = 20 * 60 * 3;

    /**
     * Per player UUID, the game tick at which the next roll is due; no entry means the player has
     * not been scheduled since entering.
     */
    private static final Map<UUID, Long> NEXT = new HashMap<>();
    /**
     * Per player UUID, the game tick of the last blackout; unlike NEXT it survives leaving the
     * dimension and is cleared only by forget.
     */
    private static final Map<UUID, Long> LAST_BLACKOUT = new HashMap<>();
    /**
     * Hooks run in the order they were added, each time a blackout's delayed step fires.
     */
    private static final List<BlackoutHook> BLACKOUT_HOOKS = new ArrayList<>();

    /** Called 40 ticks into a blackout, for the player it happened to. */
    @FunctionalInterface
    public interface BlackoutHook {
        void onBlackout(ServerLevel level, ServerPlayer player, RandomSource random);
    }

    /**
     * Without this call tick never runs and no event ever rolls.
     */
    public static void register() {
        NeoForge.EVENT_BUS.addListener(BackroomsEvents::tick);
    }

    /**
     * There is no removal, so adding the same hook twice runs it twice per blackout.
     */
    public static void onBlackout(BlackoutHook hook) {
        BLACKOUT_HOOKS.add(hook);
    }

    /**
     * Drops every schedule and cooldown; Later.forgetAll calls this when a server starts or stops.
     */
    static void forget() {
        NEXT.clear();
        LAST_BLACKOUT.clear();
    }

    /** The events it can roll. */
    public enum Kind { FLICKER, BLACKOUT, FOOTSTEPS, KNOCKING, DOORWAY }

    private static void tick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Outside the Backrooms the schedule is dropped, so coming back starts with a fresh first
        // delay instead of an event already due.
        if (!(player.level() instanceof ServerLevel level)
                || !level.dimension().equals(BackroomsCommands.BACKROOMS)) {
            NEXT.remove(player.getUUID());
            return;
        }
        // Spectators skip the roll without touching NEXT, so a roll that fell due meanwhile fires
        // on the first tick after they stop spectating.
        if (player.isSpectator()) {
            return;
        }
        RandomSource random = level.getRandom();
        long now = level.getGameTime();
        Long next = NEXT.get(player.getUUID());
        if (next == null) {
            // First sight of the player: the first roll waits 300 to 1499 ticks instead of firing
            // at once.
            NEXT.put(player.getUUID(), now + 300 + random.nextInt(EXTRA_GAP));
            return;
        }
        if (now < next) {
            return;
        }
        // Rescheduled before the event runs, so an event that changes nothing still uses up this
        // roll.
        NEXT.put(player.getUUID(), now + MIN_GAP + random.nextInt(EXTRA_GAP));
        // With no recorded blackout the default is half of Long.MIN_VALUE, so now minus it cannot
        // overflow and always clears the cooldown.
        long last = LAST_BLACKOUT.getOrDefault(player.getUUID(), Long.MIN_VALUE / 2);
        // Blackout is allowed only when at least 3600 ticks have passed since the last one.
        Kind chosen = pick(random, now - last >= BLACKOUT_COOLDOWN);
        happen(level, player, chosen, now);
    }

    /**
     * Weights out of 13 with blackout allowed: flicker 5, footsteps 3, knocking 2, doorway 1,
     * blackout 2 (rolls 11 and 12). With blackout barred the roll is out of 11 and never reaches
     * 11, so the other four keep their counts; roll 9, for example, gives KNOCKING either way.
     */
    static Kind pick(RandomSource random, boolean blackoutAllowed) {
        int roll = random.nextInt(blackoutAllowed ? 13 : 11);
        if (roll < 5) return Kind.FLICKER;
        if (roll < 8) return Kind.FOOTSTEPS;
        if (roll < 10) return Kind.KNOCKING;
        if (roll < 11) return Kind.DOORWAY;
        return Kind.BLACKOUT;
    }

    /**
     * now is used only to stamp the blackout time that tick's cooldown check reads.
     */
    public static void happen(ServerLevel level, ServerPlayer player, Kind kind, long now) {
        RandomSource random = level.getRandom();
        switch (kind) {
            case FLICKER -> flicker(level, player, random);
            case BLACKOUT -> {
                // Stamped before the panels go out, so the cooldown counts from the start of the
                // blackout.
                LAST_BLACKOUT.put(player.getUUID(), now);
                blackout(level, player, random);
            }
            case FOOTSTEPS -> footsteps(level, player, random);
            case KNOCKING -> knocking(level, player, random);
            case DOORWAY -> {
                // When no wall qualifies the roll is not wasted: footsteps play instead.
                if (!doorway(level, player, random)) {
                    footsteps(level, player, random);
                }
            }
        }
    }

    /** Floorboard Y for the level the player is standing on. */
    static int floorY(ServerPlayer player) {
        // Levels are 8 blocks apart above y 16; a player at y 33 gives floorDiv(33 - 17, 8) = 2,
        // and anything below 17 clamps to level 0.
        int level = Math.max(0, Math.floorDiv(player.getBlockY() - 16 - 1, 8));
        return BackroomsChunkGenerator.floorY(level);
    }

    /** Lit fluorescent panels near the player, in the ceiling grid, nearest first. */
    static List<BlockPos> litPanels(ServerLevel level, ServerPlayer player, int radius) {
        // Scans the layers 3 to 5 blocks above the floor Y, within a circle of the given radius
        // around the player's column.
        int fy = floorY(player);
        BlockPos feet = player.blockPosition();
        List<BlockPos> found = new ArrayList<>();
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (int y = fy + 3; y <= fy + 1 + 4; y++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    // Skips the square's corners so the search area is a disc.
                    if (dx * dx + dz * dz > radius * radius) {
                        continue;
                    }
                    at.set(feet.getX() + dx, y, feet.getZ() + dz);
                    BlockState state = level.getBlockState(at);
                    if (state.getBlock() instanceof FluorescentBlock
                            && state.getValue(FluorescentBlock.LIT)) {
                        // The mutable cursor is reused, so an immutable copy is stored.
                        found.add(at.immutable());
                    }
                }
            }
        }
        found.sort((a, b) -> Double.compare(a.distSqr(feet), b.distSqr(feet)));
        return found;
    }

    static void flicker(ServerLevel level, ServerPlayer player, RandomSource random) {
        List<BlockPos> lit = litPanels(level, player, 14);
        // Aims for 2 to 6 flickers, capped by the number of lit panels; with none lit the count is
        // 0 and nextInt is never called with a zero bound.
        int count = Math.min(lit.size(), 2 + random.nextInt(5));
        for (int i = 0; i < count; i++) {
            // Panels are drawn with replacement, so one may be picked twice; a flicker on a panel
            // that is already dark does nothing.
            BlockPos pos = lit.get(random.nextInt(lit.size()));
            // Each flicker lands somewhere in the next 0 to 19 ticks, so they do not all drop at
            // once.
            Later.run(level, random.nextInt(20),
                    live -> FluorescentBlock.flicker(live, pos, live.getRandom()));
        }
    }

    static void blackout(ServerLevel level, ServerPlayer player, RandomSource random) {
        BlockPos feet = player.blockPosition();
        level.playSound(null, feet, SoundEvents.BEACON_DEACTIVATE, SoundSource.AMBIENT, 1.0F, 0.5F);
        for (BlockPos pos : litPanels(level, player, 22)) {
            // Panels nearer the player stay dark longer.
            int dist = (int) Math.sqrt(pos.distSqr(feet));
            // Duration is 200 to 279 ticks plus 6 per block nearer than 22: a panel 10 blocks away
            // stays dark 272 to 351 ticks, one 4 blocks away 308 to 387.
            FluorescentBlock.cutOut(level, pos, 200 + random.nextInt(80) + (22 - dist) * 6);
        }
        // Two seconds into the dark, every registered hook gets its turn.
        Later.run(level, 40, live -> {
            // By the time the job runs the player may have died, been removed or changed level;
            // hooks only run if none of that happened.
            if (player.isAlive() && !player.isRemoved() && player.level() == live) {
                for (BlackoutHook hook : BLACKOUT_HOOKS) {
                    hook.onBlackout(live, player, live.getRandom());
                }
            }
        });
    }

    /** A point at the given yaw and horizontal distance from the player. */
    static Vec3 toward(ServerPlayer player, float yaw, double distance) {
        // Uses Minecraft's facing vector (-sin, cos): yaw 0 and distance 10 give a point 10 blocks
        // toward +Z, and adding 180 to the yaw points behind.
        double rad = Math.toRadians(yaw);
        return new Vec3(player.getX() - Math.sin(rad) * distance, player.getY(),
                player.getZ() + Math.cos(rad) * distance);
    }

    static void footsteps(ServerLevel level, ServerPlayer player, RandomSource random) {
        // Behind the player, spread up to 25 degrees either side, and fixed once for the whole
        // sequence.
        float behind = player.getYRot() + 180 + (random.nextFloat() - 0.5F) * 50;
        int steps = 4 + random.nextInt(4);
        for (int i = 0; i < steps; i++) {
            // Steps start 10 blocks away and close in by 1.1 each, ending 3.4 blocks away at the
            // seventh step, the most there can be.
            double distance = 10 - i * 1.1;
            float pitch = 0.8F + random.nextFloat() * 0.15F;
            // Steps are 8 ticks apart, and each is placed from where the player is when it plays,
            // so they follow him as he moves.
            Later.run(level, i * 8, live -> {
                if (!player.isAlive() || player.isRemoved() || player.level() != live) {
                    return;
                }
                Vec3 at = toward(player, behind, distance);
                live.playSound(null, at.x, at.y, at.z,
                        SoundEvents.WOOL_STEP, SoundSource.HOSTILE, 0.6F, pitch);
            });
        }
    }

    static void knocking(ServerLevel level, ServerPlayer player, RandomSource random) {
        // A random direction 12 to 19 blocks away, fixed when the event fires; every sound below
        // comes from that one point.
        Vec3 at = toward(player, random.nextFloat() * 360, 12 + random.nextInt(8));
        if (random.nextBoolean()) {
            level.playSound(null, at.x, at.y, at.z,
                    SoundEvents.WOODEN_DOOR_CLOSE, SoundSource.AMBIENT, 1.0F, 0.7F);
        } else {
            SoundEvent knock = SoundEvents.ZOMBIE_ATTACK_WOODEN_DOOR;
            for (int i = 0; i < 3; i++) {
                // Three quiet knocks, 9 ticks apart.
                Later.run(level, i * 9, live ->
                        live.playSound(null, at.x, at.y, at.z, knock, SoundSource.AMBIENT, 0.25F, 1.3F));
            }
        }
    }

    /**
     * Cuts a doorway into a wallpaper wall a few blocks behind the player, where the wall
     * has open space on both sides. The neighbouring column is opened as well if it
     * qualifies too. Returns false if no spot was found.
     */
    static boolean doorway(ServerLevel level, ServerPlayer asker, RandomSource random) {
        // Up to 24 random spots 4 to 9 blocks behind the player, within 45 degrees either side;
        // the first that qualifies is carved.
        int fy = floorY(asker);
        float back = asker.getYRot() + 180;
        for (int attempt = 0; attempt < 24; attempt++) {
            Vec3 center = toward(asker, back + (random.nextFloat() - 0.5F) * 90, 4 + random.nextInt(6));
            BlockPos base = BlockPos.containing(center.x, fy + 1, center.z); // the wall block's foot
            // The wall must be open on both sides along one axis: EAST tests east and west of it,
            // SOUTH tests south and north.
            for (Direction side : new Direction[]{Direction.EAST, Direction.SOUTH}) {
                if (!wallColumn(level, base, fy) || !open(level, base.relative(side), fy)
                        || !open(level, base.relative(side.getOpposite()), fy)) {
                    continue;
                }
                carveThreshold(level, base, side, fy);
                return true;
            }
        }
        return false;
    }

    /**
     * True only when all five blocks from fy + 1 to fy + 5 are one of the two wallpapers, so a
     * short or mixed column is rejected.
     */
    private static boolean wallColumn(ServerLevel level, BlockPos base, int fy) {
        for (int y = fy + 1; y <= fy + 1 + 4; y++) {
            BlockState state = level.getBlockState(new BlockPos(base.getX(), y, base.getZ()));
            if (!state.is((Block) BackroomsContent.YELLOW_WALLPAPER.get())
                    && !state.is((Block) BackroomsContent.STAINED_WALLPAPER.get())) {
                return false;
            }
        }
        return true;
    }

    /**
     * A side counts as open when the two blocks at fy + 2 and fy + 3 are air.
     */
    private static boolean open(ServerLevel level, BlockPos base, int fy) {
        return level.getBlockState(new BlockPos(base.getX(), fy + 2, base.getZ())).isAir()
                && level.getBlockState(new BlockPos(base.getX(), fy + 3, base.getZ())).isAir();
    }

    /** Opens the doorway at {@code wall}, then the neighbouring column if it is a wall too. */
    private static void carveThreshold(ServerLevel level, BlockPos wall, Direction openTo,
                                       int fy) {

        // The neighbour lies clockwise of the open direction: for EAST that is the column to the
        // south, for SOUTH the one to the west.
        BlockPos secondWall = wall.relative(openTo.getClockWise());
        carveOpening(level, wall);
        // The neighbour must pass the same wall and open-sides tests, otherwise the doorway stays
        // one block wide.
        if (wallColumn(level, secondWall, fy) && open(level, secondWall.relative(openTo), fy)
                && open(level, secondWall.relative(openTo.getOpposite()), fy)) {
            carveOpening(level, secondWall);
        }
    }

    private static void carveOpening(ServerLevel level, BlockPos base) {
        // The foot becomes carpet and the three blocks above it are cleared, so the wall block at
        // fy + 5 stays above the opening.
        level.setBlockAndUpdate(base, BackroomsContent.carpet(false));
        for (int y = 1; y <= 3; y++) {
            level.setBlockAndUpdate(base.above(y), Blocks.AIR.defaultBlockState());
        }
    }
}
