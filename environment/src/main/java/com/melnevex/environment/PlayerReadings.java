package com.melnevex.environment;

import com.melnevex.core.environment.Environment;
import com.melnevex.core.environment.Reading;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Keeps each player's {@link EnvironmentContent#READING} fresh.
 *
 * <p>Players are updated every {@link #PERIOD} ticks, staggered by entity id,
 * and the attachment is only written when {@link Reading#rounded} differs.
 */
public final class PlayerReadings {

    /** Ticks between updates of one player. */
    public static final int PERIOD = 10;

    private PlayerReadings() {}

    static void tick(PlayerTickEvent.Post event) {
        // Client-side players and removed players are skipped, so readings are only stored on the
        // server.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.isRemoved()) {
            return;
        }
        // Adding the entity id spreads players across the ten ticks; with PERIOD 10, ids 3 and 13
        // update on the same tick, id 4 one tick later.
        if ((player.tickCount + player.getId()) % PERIOD != 0) {
            return;
        }

        update(player);
    }

    /**
     * Reads the environment at the player's eyes and stores it when its rounded
     * form has changed.
     *
     * @return the fresh reading
     */
    public static Reading update(ServerPlayer player) {
        // read at the eyes, not the feet.
        Reading now = Environment.read(player.level(), BlockPos.containing(player.getEyePosition()));
        // Absent data counts as changed, so a player's first reading is always stored.
        Reading before = player.getExistingData(EnvironmentContent.READING).orElse(null);
        // Comparing rounded forms avoids writing, and so syncing, on tiny changes that would not
        // alter the display.
        if (before == null || !before.rounded().equals(now.rounded())) {
            player.setData(EnvironmentContent.READING, now);
        }
        return now;
    }
}
