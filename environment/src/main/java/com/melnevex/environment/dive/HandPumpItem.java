/*
 * On each use, a pump stroke on the server adds air to a scuba tank. It first takes a tank from
 * the hand not holding the pump, else the worn one, and fails with a message if neither holds a
 * breathing gas. It also fails if the player's eyes are in water. The stroke blends surface air
 * into the tank's gas up to the rated pressure, writes the new gas back only when it changed,
 * shows the new pressure, and puts the pump on cooldown.
 */
package com.melnevex.environment.dive;

import com.melnevex.core.environment.BreathingGas;
import com.melnevex.core.environment.CoreEnvironment;
import com.melnevex.core.environment.Units;

import net.minecraft.network.chat.Component;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The hand pump: each use pushes a few atmospheres of the surrounding air into a scuba tank,
 * the one in the other hand or else the one worn, up to the tank's rated pressure. Air mixes
 * into whatever gas the tank already holds. It needs air to pump, so not with the eyes in water.
 */
public class HandPumpItem extends Item {
    /** Atmospheres one stroke adds. */
    public static final double STROKE_ATM = 5.0;
    /** Ticks between strokes. */
    public static final int COOLDOWN = 10;

    public HandPumpItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // On the client the use only reports success; the tank's gas changes on the server.
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        // The other hand is whichever hand is not holding the pump.
        ItemStack other = player.getItemInHand(hand == InteractionHand.MAIN_HAND
                ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND);
        // A tank held in the other hand wins over a worn one.
        ItemStack tank = other.getItem() instanceof ScubaTankItem ? other : DiveGear.tank(player);
        // An empty stack or a stack without the breathing-gas component both count as no tank.
        BreathingGas gas = tank.isEmpty() ? null : tank.get(CoreEnvironment.BREATHING_GAS);
        if (gas == null) {
            player.sendOverlayMessage(Component.translatable("message.melnevex_environment.hand_pump.no_tank"));
            return InteractionResult.FAIL;
        }
        // The tank is checked first, so without a tank the no-tank message shows even under water.
        if (player.isEyeInFluid(FluidTags.WATER)) {
            player.sendOverlayMessage(Component.translatable("message.melnevex_environment.hand_pump.underwater"));
            return InteractionResult.FAIL;
        }
        // One stroke pushes STROKE_ATM worth of surface air into the tank, blended with what it holds.
        BreathingGas pumped = gas.fill(STROKE_ATM * gas.volumeL(), GasMix.AIR.oxygen(), 0.0, DiveGear.TANK_RATED_ATM);
        // This compares references, so the stack is written only when fill returned a different
        // object.
        if (pumped != gas) tank.set(CoreEnvironment.BREATHING_GAS, pumped);
        double after = pumped.pressureAtm();
        player.sendOverlayMessage(Component.translatable("message.melnevex_environment.hand_pump",
                Units.atmospheres(after)));
        // The cooldown goes on the pump stack in the hand used, whether or not the pressure rose.
        player.getCooldowns().addCooldown(player.getItemInHand(hand), COOLDOWN);
        return InteractionResult.SUCCESS_SERVER;
    }
}
