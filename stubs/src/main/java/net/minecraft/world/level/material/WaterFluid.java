// Stand-in for Minecraft's net.minecraft.world.level.material.WaterFluid
package net.minecraft.world.level.material;

/** Water: spreads four blocks, and two sources make a third. */
public abstract class WaterFluid extends FlowingFluid {
    protected WaterFluid(String name) {
        super(name);
    }

    @Override
    protected boolean canConvertToSource(net.minecraft.server.level.ServerLevel level) {
        // Always true here, while Minecraft's water follows the level's source-conversion game
        // rule.
        return true;
    }

    /** Still water. */
    public static class Source extends WaterFluid {
        public Source() {
            super("water");
        }
    }

    /** Water flowing away from a source. */
    public static class Flowing extends WaterFluid {
        public Flowing() {
            super("flowing_water");
        }
    }
}
