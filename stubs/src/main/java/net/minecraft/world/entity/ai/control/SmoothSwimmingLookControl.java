// Stand-in for Minecraft's net.minecraft.world.entity.ai.control.SmoothSwimmingLookControl
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

/** Head turning for swimmers, limited to {@code maxYRotFromCenter} degrees off the body. */
public class SmoothSwimmingLookControl extends LookControl {
    /**
     * maxYRotFromCenter is ignored here, unlike in Minecraft.
     */
    public SmoothSwimmingLookControl(Mob mob, int maxYRotFromCenter) {
        super(mob);
    }

}
