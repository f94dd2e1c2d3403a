/*
 * Places weather lightning on the server according to the lightning game rule and softens it in
 * WARNED mode. tickChunk rolls one chance per chunk and tick, scaled by the column's thunder, and
 * passes a surface position to strike. In WARNED mode, strike only queues a Warning on the planet
 * and alerts nearby players. tick later lands each due warning by calling strike again with
 * warnFirst false. A landed warned bolt is visual only, so this class itself powers any rod and
 * deals the capped player damage, while onStruck applies the same cap when an entity is reported
 * struck on such a level.
 */
package com.melnevex.environment.weather.server;

import java.util.Iterator;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.level.block.LightningRodBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.EntityStruckByLightningEvent;

/**
 * Lightning from the local weather. Bolts fall where the column thunders. Under
 * {@link WeatherRules.Lightning#WARNED} each bolt is announced to the players near it a few
 * seconds ahead, and lands as a bolt that cannot burn, scrape copper or harm a mob: it still
 * powers a lightning rod, and it takes a player down to one heart at most.
 */
public final class WeatherLightning {

    /** A bolt announced at {@code pos}, due at game time {@code due}. */
    public record Warning(BlockPos pos, long due) {}

    /** Ticks between the warning and the bolt. */
    public static final int WARNING_TICKS = 60;
    /** Blocks around a bolt within which players are warned, and within which a warned bolt hurts. */
    public static final double WARN_RADIUS = 24;
    /**
     * Players whose squared distance to the bolt's bottom centre is at most 9 (3 blocks) take the
     * warned damage.
     */
    public static final double HIT_RADIUS = 3;
    /** Damage a warned bolt deals to a player before the one-heart floor. */
    public static final float WARNED_DAMAGE = 5.0F;
    /** Health a warned bolt always leaves a player. */
    public static final float ONE_HEART = 2.0F;
    /** Chance per chunk and tick of a bolt at full thunder (vanilla's one in 100,000). */
    static final float CHANCE = 1.0E-5F;

    private WeatherLightning() {
    }

    /** The damage a warned bolt deals to a player at {@code health}: never below one heart. */
    public static float warnedDamage(float damage, float health) {
        // Caps the damage at the health above one heart, then at zero: with 5 damage, health 20
        // takes 5, health 4 takes 2, and health 1.5 takes 0.
        return Math.max(0.0F, Math.min(damage, health - ONE_HEART));
    }

    /** One chunk's chance of a bolt this tick, where its column thunders. */
    public static void tickChunk(ServerLevel level, PlanetWeather planet, LevelChunk chunk) {
        WeatherRules.Lightning mode = WeatherRules.lightning(level);
        if (mode == WeatherRules.Lightning.OFF) return;
        int minX = chunk.getPos().getMinBlockX();
        int minZ = chunk.getPos().getMinBlockZ();
        // Picks a random block column inside this 16 by 16 chunk; only its x and z matter until
        // the heightmap lookup.
        BlockPos random = level.getBlockRandomPos(minX, 0, minZ, 15);
        if (!planet.columns().thundering(random.getX(), random.getZ())) return;
        float thunder = planet.columns().thunder(random.getX(), random.getZ());
        // A column at thunder 1 strikes with chance CHANCE per roll; at thunder 0.5 the chance
        // halves to 5e-6.
        if (level.getRandom().nextFloat() >= CHANCE * thunder) return;
        // The bolt lands on the highest motion-blocking block of that column and goes through
        // strike with warnFirst true, so WARNED mode queues it.
        BlockPos top = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, random);
        strike(level, top, mode, true);
    }

    /** Lands the warned bolts that are due. */
    public static void tick(ServerLevel level, PlanetWeather planet) {
        // Skips the clock read and the iterator when nothing is pending.
        if (planet.warnings.isEmpty()) return;
        long now = level.getGameTime();
        Iterator<Warning> it = planet.warnings.iterator();
        while (it.hasNext()) {
            Warning w = it.next();
            if (now < w.due()) continue;
            // Removed through the iterator so the list can change while it is walked; entries not
            // yet due stay for a later tick.
            it.remove();
            // warnFirst is false so the due bolt lands now instead of being queued again.
            strike(level, w.pos(), WeatherRules.Lightning.WARNED, false);
        }
    }

    /**
     * A bolt at {@code pos} in the given mode. With {@code warnFirst} a warned bolt is only
     * announced now and lands {@link #WARNING_TICKS} later.
     */
    public static void strike(ServerLevel level, BlockPos pos, WeatherRules.Lightning mode, boolean warnFirst) {
        if (mode == WeatherRules.Lightning.OFF) return;
        if (mode == WeatherRules.Lightning.WARNED && warnFirst) {
            // Without a planet there is nowhere to queue the warning, so the code falls through
            // and lands the warned bolt at once.
            PlanetWeather planet = LocalWeathers.server(level);
            if (planet != null) {
                planet.warnings.add(new Warning(pos.immutable(), level.getGameTime() + WARNING_TICKS));
                for (ServerPlayer player : level.players()) {
                    // Players within WARN_RADIUS of the block's centre get the overlay message;
                    // the squared distance is compared against 576.
                    if (player.distanceToSqr(Vec3.atCenterOf(pos)) <= WARN_RADIUS * WARN_RADIUS) {
                        player.sendOverlayMessage(Component.translatable(
                                "message.melnevex_environment.lightning.warning"));
                    }
                }
                return;
            }
        }
        LightningBolt bolt = EntityTypes.LIGHTNING_BOLT.create(level, EntitySpawnReason.EVENT);
        if (bolt == null) return;
        // The bolt is placed at the bottom centre of the block so it stands on that block.
        bolt.snapTo(Vec3.atBottomCenterOf(pos));
        if (mode == WeatherRules.Lightning.WARNED) {
            // Visual only, so the bolt does not damage, ignite or convert anything by itself.
            bolt.setVisualOnly(true);
            level.addFreshEntity(bolt);
            // A rod still takes the strike, on the block hit or just under it.
            for (BlockPos at : new BlockPos[] {pos, pos.below()}) {
                BlockState state = level.getBlockState(at);
                if (state.getBlock() instanceof LightningRodBlock rod) {
                    rod.onLightningStrike(state, level, at);
                    // Only the first rod found is struck, checking the hit block before the one
                    // below it.
                    break;
                }
            }
            for (ServerPlayer player : level.players()) {
                // Each player within HIT_RADIUS takes the capped damage from a lightning damage
                // source; a player already at one heart or less takes nothing.
                if (player.distanceToSqr(Vec3.atBottomCenterOf(pos)) > HIT_RADIUS * HIT_RADIUS) continue;
                float damage = warnedDamage(WARNED_DAMAGE, player.getHealth());
                if (damage > 0) player.hurtServer(level, level.damageSources().lightningBolt(), damage);
            }
        } else {
            level.addFreshEntity(bolt);
        }
    }

    /**
     * On a level whose weather lightning is warned, no bolt harms a mob, and a player is taken
     * to one heart at most.
     */
    public static void onStruck(EntityStruckByLightningEvent event) {
        // Acts only on server levels that have local weather and whose rule is WARNED; everywhere
        // else the strike runs unchanged.
        if (!(event.getEntity().level() instanceof ServerLevel level) || LocalWeathers.server(level) == null
                || WeatherRules.lightning(level) != WeatherRules.Lightning.WARNED) {
            return;
        }
        // Cancelling stops the struck entity's own lightning handling, for mobs and players alike.
        event.setCanceled(true);
        // A player then takes the capped warned damage instead.
        if (event.getEntity() instanceof ServerPlayer player) {
            float damage = warnedDamage(WARNED_DAMAGE, player.getHealth());
            if (damage > 0) player.hurtServer(level, level.damageSources().lightningBolt(), damage);
        }
    }
}
