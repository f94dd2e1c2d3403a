// Stand-in for Minecraft's net.minecraft.world.level.block.BedBlock
package net.minecraft.world.level.block;

/** A bed. */
public class BedBlock extends AbstractBedBlock {
    public BedBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected net.minecraft.world.attribute.EnvironmentAttribute<net.minecraft.world.attribute.BedRule> bedRuleAttribute() {
        return net.minecraft.world.attribute.EnvironmentAttributes.BED_RULE;
    }
}
