// Stand-in for Minecraft's net.minecraft.world.item.context.BlockPlaceContext
package net.minecraft.world.item.context;

import java.util.Arrays;
import java.util.Comparator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** A block about to be placed from an item: where it goes and which way the placer looks. */
public class BlockPlaceContext extends UseOnContext {
    private final BlockPos placePos;
    protected boolean replaceClicked = true;

    public BlockPlaceContext(Level level, @Nullable Player player, InteractionHand hand, ItemStack stack,
                             BlockHitResult hit) {
        super(level, player, hand, stack, hit);
        this.placePos = hit.getBlockPos().relative(hit.getDirection());
        // A block that may be replaced (air, or what the block itself allows, as rope over rope) takes the placement.
        this.replaceClicked = level.getBlockState(hit.getBlockPos()).canBeReplaced(this);
    }

    public BlockPlaceContext(UseOnContext context) {
        // The hit is rebuilt at the block's centre with a fresh result, where Minecraft passes the
        // original hit result through, so the exact clicked point is lost.
        this(context.getLevel(), context.getPlayer(), context.getHand(), context.getItemInHand(),
                new BlockHitResult(Vec3.atCenterOf(context.getClickedPos()), context.getClickedFace(),
                        context.getClickedPos(), false));
    }

    @Override
    public BlockPos getClickedPos() {
        return replaceClicked ? super.getClickedPos() : placePos;
    }

    /** Whether the block may go where it is placed: the clicked block takes it, or the spot beside it may be replaced. */
    public boolean canPlace() {
        return replaceClicked || getLevel().getBlockState(getClickedPos()).canBeReplaced(this);
    }


    /** The horizontal way the placer faces; north without a placer. */
    public Direction getHorizontalDirection() {
        Player p = getPlayer();
        return p == null ? Direction.NORTH : p.getDirection();
    }


    /** Every direction, the one the placer looks along most first. */
    public Direction[] getNearestLookingDirections() {
        Player p = getPlayer();
        Direction[] all = Direction.values().clone();
        if (p == null) return all;
        Vec3 look = p.getLookAngle();
        // This stub sorts by the look vector alone; Minecraft also moves the face opposite the
        // clicked one to the front when the clicked block is not replaced.
        Arrays.sort(all, Comparator.comparingDouble(
                (Direction d) -> -(d.getStepX() * look.x + d.getStepY() * look.y + d.getStepZ() * look.z)));
        return all;
    }


    /** The same placement moved to {@code pos}, as if its face {@code direction} was clicked. */
    public static BlockPlaceContext at(BlockPlaceContext context, BlockPos pos, net.minecraft.core.Direction direction) {
        return new BlockPlaceContext(context.getLevel(), context.getPlayer(), context.getHand(), context.getItemInHand(),
                new BlockHitResult(new Vec3(pos.getX() + 0.5 + direction.getStepX() * 0.5,
                        pos.getY() + 0.5 + direction.getStepY() * 0.5, pos.getZ() + 0.5 + direction.getStepZ() * 0.5),
                        direction, pos, false));
    }

    /** A placement by the player with {@code stack} from {@code hand}. */
    public BlockPlaceContext(Player player, InteractionHand hand, ItemStack stack, BlockHitResult hit) {
        this(player.level(), player, hand, stack, hit);
    }
}
