/*
 * Handles the Geophone's use. On the server it reads the rock cover at the player's feet, the
 * hottest strain zone within 24 blocks, and a burst index from nearby rock and unsupported open
 * columns, then shows these as an overlay and sets a cooldown. On the client it only reports
 * success.
 */
package com.melnevex.environment.hazard.ground;

import com.melnevex.core.environment.Environment;
import com.melnevex.environment.Instrument;
import com.melnevex.environment.InstrumentItem;
import com.melnevex.environment.hazard.HazardReadouts;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

/**
 * The Geophone: using it shows the rock cover, the ground strain near the
 * player and the burst index of the surrounding rock.
 */
public final class GeophoneItem extends InstrumentItem {

    /** Radius within which a strain zone is picked up. */
    public static final int HEARS = 24;

    public GeophoneItem(Item.Properties properties) {
        super(Instrument.GEOPHONE, properties);
    }

    @Override
    public InteractionResult use(Level level, Player player,
                                 InteractionHand hand) {
        if (level instanceof ServerLevel server) {
            var feet = player.blockPosition();
            double cover = Environment.read(server, feet).coverM();
            // Uses existing rather than of, so reading never creates a strain tracker; a level
            // without one reads zero strain.
            var strain = GroundStrain.existing(server);
            var zone = strain == null ? null : strain.near(feet, HEARS);
            double strainValue = zone == null ? 0 : zone.strain();
            // Passes the unsupported count, so nearby supports lower the index. For example, stone
            // (120 MPa) under 1000 m with 7 unsupported columns gives 2.0 * 27 / 120 = 0.45.
            double index = RockStress.burstIndex(cover,
                    rockAround(server, feet).strengthMpa(),
                    GroundStrain.span(server, feet).unsupported());
            player.sendOverlayMessage(HazardReadouts.geophone(cover, strainValue, index));
            // 20 ticks is one second at the normal tick rate.
            player.getCooldowns().addCooldown(player.getItemInHand(hand), 20);
            return InteractionResult.SUCCESS_SERVER;
        }
        return InteractionResult.SUCCESS;
    }

    /** First load-bearing rock below or above the player; stone if there is none. */
    static RockStress.Rock rockAround(ServerLevel level, BlockPos feet) {
        // Checks the floor first, then the roof two and three blocks up.
        for (var pos : new BlockPos[]{feet.below(), feet.above(2), feet.above(3)}) {
            var rock = RockStress.rock(BuiltInRegistries.BLOCK
                    .getKey(level.getBlockState(pos).getBlock()).toString());
            // Any listed rock, brittle or not, counts; unlisted blocks give NONE with zero
            // strength.
            if (rock.strengthMpa() > 0) {
                return rock;
            }
        }
        return RockStress.rock("minecraft:stone");
    }
}
