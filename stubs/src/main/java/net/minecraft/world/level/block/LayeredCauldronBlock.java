// Stand-in for Minecraft's net.minecraft.world.level.block.LayeredCauldronBlock
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/** A cauldron filled in thirds, such as a water cauldron. */
public class LayeredCauldronBlock extends Block {
    public static final IntegerProperty LEVEL = IntegerProperty.create("level", 1, 3);

    public LayeredCauldronBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(LEVEL, 1));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(LEVEL);
    }

    /** Rain falling in a water cauldron that is not full raises its level now and then. */
    @Override
    public void handlePrecipitation(BlockState state, Level level, BlockPos pos,
            net.minecraft.world.level.biome.Biome.Precipitation precipitation) {
        // Rain fills every layered cauldron here, whatever it holds, and no game event is sent;
        // Minecraft fills each kind only from its own precipitation.
        if (precipitation == net.minecraft.world.level.biome.Biome.Precipitation.RAIN && state.getValue(LEVEL) < 3
                && level.getRandom().nextFloat() < 0.05F) {
            level.setBlockAndUpdate(pos, state.setValue(LEVEL, state.getValue(LEVEL) + 1));
        }
    }

    /**
     * An item used on the cauldron runs the first interaction the mods registered for this kind of cauldron
     * (its id without "_cauldron": water) and the item's tag; without one the hand's use follows.
     */
    @Override
    protected net.minecraft.world.InteractionResult useItemOn(net.minecraft.world.item.ItemStack stack, BlockState state,
            Level level, BlockPos pos, net.minecraft.world.entity.player.Player player,
            net.minecraft.world.InteractionHand hand, net.minecraft.world.phys.BlockHitResult hit) {
        net.minecraft.resources.Identifier id = net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(this);
        net.minecraft.resources.Identifier kind = id.withPath(id.getPath().replace("_cauldron", ""));
        for (var entry : net.neoforged.neoforge.event.RegisterCauldronInteractionEvent.Interaction.entries()) {
            if (entry.cauldron().equals(kind) && stack.is(entry.items())) {
                return entry.handler().interact(state, level, pos, player, hand, stack);
            }
        }
        return super.useItemOn(stack, state, level, pos, player, hand, hit);
    }

    /** Takes one level out, leaving an empty cauldron after the last. */
    public static void lowerFillLevel(BlockState state, Level level, BlockPos pos) {
        int left = state.getValue(LEVEL) - 1;
        // No game event follows this change, unlike in Minecraft.
        level.setBlockAndUpdate(pos, left == 0 ? Blocks.CAULDRON.defaultBlockState() : state.setValue(LEVEL, left));
    }
}
