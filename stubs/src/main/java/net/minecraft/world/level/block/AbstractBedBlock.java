// Stand-in for Minecraft's net.minecraft.world.level.block.AbstractBedBlock
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.attribute.BedRule;
import net.minecraft.world.attribute.EnvironmentAttribute;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.phys.Vec3;

/** A bed, which follows its bed rule: when it may be slept in and set as spawn. */
public abstract class AbstractBedBlock extends Block {
    protected AbstractBedBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** The attribute holding this kind of bed's rule. */
    protected abstract EnvironmentAttribute<BedRule> bedRuleAttribute();

    public BedRule getBedRule(Level level, BlockPos pos) {
        return level.environmentAttributes().getValue(bedRuleAttribute(), Vec3.atCenterOf(pos));
    }
}
