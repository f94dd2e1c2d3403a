// Stand-in for Minecraft's net.minecraft.world.level.block.DispenserBlock
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/** A dispenser: fires or places one of its items out of its face when powered. */
public class DispenserBlock extends Block implements EntityBlock {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.FACING;
    public static final BooleanProperty TRIGGERED = BooleanProperty.create("triggered");

    public DispenserBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.NORTH).setValue(TRIGGERED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, TRIGGERED);
    }

    @Override
    public net.minecraft.world.level.block.entity.BlockEntity newBlockEntity(net.minecraft.core.BlockPos pos, BlockState state) {
        return new net.minecraft.world.level.block.entity.DispenserBlockEntity(pos, state);
    }

    /** Power rising (at the block or the one above) fires it four ticks later; falling re-arms it. */
    @Override
    protected void neighborChanged(BlockState state, net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, Block neighbor,
            net.minecraft.world.level.redstone.@org.jspecify.annotations.Nullable Orientation orientation, boolean movedByPiston) {
        boolean powered = level.hasNeighborSignal(pos) || level.hasNeighborSignal(pos.above());
        boolean triggered = state.getValue(TRIGGERED);
        if (powered && !triggered) {
            level.scheduleTick(pos, this, 4);
            level.setBlock(pos, state.setValue(TRIGGERED, true), 2);
        } else if (!powered && triggered) {
            level.setBlock(pos, state.setValue(TRIGGERED, false), 2);
        }
    }

    @Override
    protected void tick(BlockState state, net.minecraft.server.level.ServerLevel level, net.minecraft.core.BlockPos pos,
            net.minecraft.util.RandomSource random) {
        if (!(level.getBlockEntity(pos) instanceof net.minecraft.world.level.block.entity.DispenserBlockEntity box)) return;
        int slot = -1;
        int seen = 0;
        for (int i = 0; i < box.getContainerSize(); i++) {
            if (!box.getItem(i).isEmpty() && random.nextInt(++seen) == 0) slot = i;
        }
        // When every slot is empty this stub does nothing; Minecraft plays the dispenser's failure
        // click and sends a game event.
        if (slot >= 0) box.setItem(slot, dispense(level, pos.relative(state.getValue(FACING)), box, box.getItem(slot)));
    }

    /**
     * The game's behaviours for buckets: an empty one picks up the fluid in front, a full one pours it there;
     * anything else (or a bucket that can do neither) is thrown out as an item. What stays in the slot.
     */
    private static net.minecraft.world.item.ItemStack dispense(net.minecraft.server.level.ServerLevel level, net.minecraft.core.BlockPos front,
            net.minecraft.world.level.block.entity.DispenserBlockEntity box, net.minecraft.world.item.ItemStack stack) {
        net.minecraft.world.item.ItemStack left = null;
        // Only buckets get a behaviour here; in Minecraft arrows, fire charges, shears and many
        // other items have their own.
        if (stack.getItem() instanceof net.minecraft.world.item.BucketItem bucket) {
            BlockState there = level.getBlockState(front);
            if (stack.is(net.minecraft.world.item.Items.BUCKET)) {
                net.minecraft.world.item.ItemStack taken = there.getBlock() instanceof BucketPickup pickup
                        ? pickup.pickupBlock(null, level, front, there) : net.minecraft.world.item.ItemStack.EMPTY;
                if (!taken.isEmpty()) left = new net.minecraft.world.item.ItemStack(taken.getItem());
            } else if (bucket.emptyContents(null, level, front, null, stack)) {
                left = new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.BUCKET);
            }
        }
        net.minecraft.world.item.ItemStack one = stack.split(1);
        if (left == null) {
            // The item appears at rest in the centre of the block in front; Minecraft's default
            // behaviour launches it from the dispenser's face with speed and spread, with a sound
            // and smoke.
            level.addFreshEntity(new net.minecraft.world.entity.item.ItemEntity(level, front.getX() + 0.5, front.getY() + 0.5,
                    front.getZ() + 0.5, one));
            return stack;
        }
        if (stack.isEmpty()) return left;
        // The rest of the stack stays; what the use gave back goes into a free slot, or out of the face.
        for (int i = 0; i < box.getContainerSize(); i++) {
            if (box.getItem(i).isEmpty()) {
                box.setItem(i, left);
                return stack;
            }
        }
        level.addFreshEntity(new net.minecraft.world.entity.item.ItemEntity(level, front.getX() + 0.5, front.getY() + 0.5,
                front.getZ() + 0.5, left));
        return stack;
    }
}
