// Stand-in for Minecraft's net.minecraft.world.entity.ai.control.FlyingMoveControl
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

/** Movement through the air, turning at most {@code maxTurn} degrees a tick. */
public class FlyingMoveControl extends MoveControl {
    /**
     * maxTurn and hoversInPlace are ignored here, unlike in Minecraft.
     */
    public FlyingMoveControl(Mob mob, int maxTurn, boolean hoversInPlace) {
        super(mob);
    }

}
