// Stand-in for Minecraft's net.minecraft.world.item.component.Tool
package net.minecraft.world.item.component;

import java.util.List;
import java.util.Optional;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** What a tool mines: rules by block tag, taken in order, and the wear each mined block costs. */
public record Tool(List<Rule> rules, float defaultMiningSpeed, int damagePerBlock) {

    /** Blocks of a tag: how fast they are mined, and whether they drop when mined. */
    public record Rule(TagKey<Block> blocks, Optional<Float> speed, Optional<Boolean> correctForDrops) {
    }

    /** Whether the first rule that names the block lets it drop; no rule means no. */
    public boolean isCorrectForDrops(BlockState state) {
        for (Rule rule : rules) {
            if (rule.correctForDrops().isPresent() && state.is(rule.blocks())) return rule.correctForDrops().get();
        }
        return false;
    }
}
