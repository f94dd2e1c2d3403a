package com.melnevex.adventure.pack;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.entity.monster.Shulker;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.ShulkerBoxBlock;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.entity.ShulkerBoxBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;

/**
 * Moves items from the player's inventory rows and pack into nearby chests, barrels and shulker
 * boxes that already hold the same item. The hotbar and the off-hand are never touched.
 */
public final class QuickStack {

    /** Reach in blocks, measured from the player's eyes. */
    public static final int RANGE = 6;

    /** What one request accomplished, for the overlay line the HUD shows back. */
    public record Result(int items, int containers) {
        static final Result NONE = new Result(0, 0);
    }

    /** A container items can be deposited into; {@code shulker} marks a shulker box, which
     *  refuses items that cannot be nested. */
    record Store(Container container, BlockPos pos, boolean shulker) {}

    private QuickStack() {}

    /** Drives the action and tells the player what (if anything) happened. */
    public static void request(ServerPlayer player) {
        Result result = stack(player);

        if (result.items() > 0) {
            player.sendOverlayMessage(result.containers() == 1
                    ? Component.translatable("message.melnevex_adventure.quick_stack.one", result.items())
                    : Component.translatable("message.melnevex_adventure.quick_stack",
                    result.items(), result.containers()));
        } else {
            player.sendOverlayMessage(Component.translatable(
                    "message.melnevex_adventure.quick_stack.none", RANGE));
        }
    }

    /** Moves matching items into the nearby containers and reports how much went where. */
    public static Result stack(ServerPlayer player) {
        if (!player.isAlive() || player.isSpectator()
                || !(player.level() instanceof ServerLevel level)) return Result.NONE;

        List<Store> stores = nearby(player, level);
        if (stores.isEmpty()) return Result.NONE;

        Inventory inv = player.getInventory();
        List<ItemStack> deep = Pack.deep(player);
        int open = Pack.capacity(player);
        // The first 27 slots of capacity map to vanilla inventory rows 9..35 and the rest to the
        // deep pack, capped at 300; e.g. capacity 40 gives 27 vanilla slots and 13 deep ones,
        // capacity 10 gives 10 and 0.
        int vanillaOpen = Math.min(open, 27);
        int deepOpen = Math.clamp(open - 27, 0, 300);

        var moved = 0;
        Set<Store> used = new HashSet<>();

        // Each slot is offered to the stores, nearest first, until it runs out.
        for (int n = 0; n < vanillaOpen + deepOpen; n++) {
            // Index n below vanillaOpen is inventory slot 9 + n, skipping the hotbar 0..8; at or
            // above it, n - vanillaOpen indexes the deep list.
            ItemStack stack = n < vanillaOpen ? inv.getItem(9 + n) : deep.get(n - vanillaOpen);
            if (stack.isEmpty()) continue;

            int before = stack.getCount();
            for (Store store : stores) {
                if (stack.isEmpty()) break;
                // A store only receives an item it already carries, so stacking never seeds a new
                // item type into a container.
                if (!holds(store.container(), stack)) continue;

                if (insert(store, stack) > 0) used.add(store);
            }
            // Nothing moved for this slot, so neither the count nor the slot needs touching.
            if (stack.getCount() == before) continue;

            moved += before - stack.getCount();
            if (stack.isEmpty()) {
                // The stack was shrunk in place; an emptied slot is replaced with the shared EMPTY
                // instance.
                if (n < vanillaOpen) inv.setItem(9 + n, ItemStack.EMPTY);
                else deep.set(n - vanillaOpen, ItemStack.EMPTY);
            }
        }

        // With nothing moved no container was used, so no sound plays and no sync is sent.
        if (moved == 0) return Result.NONE;

        // Mark everything changed and push the updated slots to the client.
        inv.setChanged();
        for (Store store : used) {
            store.container().setChanged();
            level.playSound(null, store.pos(), SoundEvents.BUNDLE_INSERT, SoundSource.PLAYERS,
                    0.5F, 0.9F + level.getRandom().nextFloat() * 0.2F);
        }
        // Pushes the changed player slots to the client in the same tick.
        player.containerMenu.broadcastChanges();

        // Counts distinct stores, so a double chest that took items counts once.
        return new Result(moved, used.size());
    }

    /**
     * Collects the usable containers within {@link #RANGE} of the player's eyes, scanning only
     * chunks that are already loaded, sorted nearest first.
     */
    static List<Store> nearby(Player player, ServerLevel level) {
        Vec3 eye = player.getEyePosition();
        // Squared reach, compared against squared distances to avoid a square root; e.g. RANGE 6
        // gives 36.
        double reach = RANGE * RANGE;
        // One extra block on each side keeps chunks whose blocks sit just inside reach from being
        // left out at a chunk edge.
        int minX = SectionPos.blockToSectionCoord(eye.x - RANGE - 1);
        int maxX = SectionPos.blockToSectionCoord(eye.x + RANGE + 1);
        int minZ = SectionPos.blockToSectionCoord(eye.z - RANGE - 1);
        int maxZ = SectionPos.blockToSectionCoord(eye.z + RANGE + 1);
        List<Store> out = new ArrayList<>();
        Set<BlockPos> seen = new HashSet<>();

        for (int cx = minX; cx <= maxX; cx++) for (int cz = minZ; cz <= maxZ; cz++) {
            // getChunkNow returns null for unloaded chunks, so the scan never loads or generates
            // chunks.
            LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
            if (chunk == null) continue;

            // Walk a copy of the block-entity map rather than the live one.
            for (BlockEntity be : List.copyOf(chunk.getBlockEntities().values())) {
                BlockPos pos = be.getBlockPos();
                // The partner half of a double chest is marked seen when its first half is
                // handled, so the pair yields a single store.
                if (be.isRemoved() || seen.contains(pos)) continue;
                // Distance is measured to the block's centre, so a container counts only if its
                // centre is within RANGE of the eyes.
                if (Vec3.atCenterOf(pos).distanceToSqr(eye) > reach) continue;

                // Null when the block entity is not a usable chest, barrel or shulker box.
                Store store = openable(player, level, be, seen);
                if (store != null) out.add(store);
            }
        }

        // Nearest containers first.
        out.sort(Comparator.comparingDouble(s -> Vec3.atCenterOf(s.pos()).distanceToSqr(eye)));
        return out;
    }

    /** Marks the handled positions as seen, both halves of a double chest included, so a pair
     *  is only considered once. */
    private static Store openable(Player player, ServerLevel level, BlockEntity be, Set<BlockPos> seen) {
        BlockPos pos = be.getBlockPos();
        BlockState state = be.getBlockState();

        if (be instanceof ChestBlockEntity chest && state.getBlock() instanceof ChestBlock block) {
            seen.add(pos);
            ChestBlockEntity other = null;
            // Only a left or right chest has a partner; both positions are marked seen even if the
            // partner cannot be loaded.
            if (state.hasProperty(ChestBlock.TYPE) && state.getValue(ChestBlock.TYPE) != ChestType.SINGLE) {
                BlockPos otherPos = ChestBlock.getConnectedBlockPos(pos, state);
                seen.add(otherPos);
                if (level.getBlockEntity(otherPos) instanceof ChestBlockEntity c) other = c;
            }
            // A double chest is skipped when either half is locked or still holds an unrolled loot
            // table.
            if (!fresh(player, chest) || (other != null && !fresh(player, other))) return null;

            // The combined container spans both halves, with the store keyed to the half found
            // first.
            Container container = ChestBlock.getContainer(block, state, level, pos, false);
            return container == null ? null : new Store(container, pos, false);
        }
        if (be instanceof BarrelBlockEntity barrel) {
            seen.add(pos);
            return fresh(player, barrel) ? new Store(barrel, pos, false) : null;
        }
        if (be instanceof ShulkerBoxBlockEntity box && state.getBlock() instanceof ShulkerBoxBlock) {
            seen.add(pos);
            return fresh(player, box) && lidFree(level, pos, state, box)
                    ? new Store(box, pos, true) : null;
        }
        return null;
    }

    /** Openable by the player and not holding an unrolled loot table. */
    private static boolean fresh(Player player, BaseContainerBlockEntity be) {
        if (!be.canOpen(player)) return false;
        // Depositing into an unrolled loot container would mix player items with the loot
        // generated when it is first opened.
        return !(be instanceof RandomizableContainerBlockEntity loot) || loot.getLootTable() == null;
    }

    /** An opening or open box is fine; a closed one needs half a block of room for its lid. */
    private static boolean lidFree(ServerLevel level, BlockPos pos, BlockState state, ShulkerBoxBlockEntity box) {
        if (box.getAnimationStatus() != ShulkerBoxBlockEntity.AnimationStatus.CLOSED) return true;

        // The lid's full opening sweep, progress 0 to 1 at half a block, shrunk slightly so
        // touching neighbours do not count as collisions.
        var lid = Shulker.getProgressDeltaAabb(1.0F, state.getValue(ShulkerBoxBlock.FACING),
                0.0F, 0.5F, Vec3.atBottomCenterOf(pos)).deflate(1.0E-6);
        return level.noCollision(lid);
    }

    /** Does this container already carry this item? */
    static boolean holds(Container container, ItemStack stack) {
        for (int i = 0; i < container.getContainerSize(); i++) {
            // An empty container slot never matches a non-empty stack here, so empty slots do not
            // count as holding the item.
            if (ItemStack.isSameItemSameComponents(container.getItem(i), stack)) return true;
        }
        return false;
    }

    /** Tops up matching stacks, then fills empty slots — ending the moment the stack is spent. */
    static int insert(Store store, ItemStack stack) {
        Container c = store.container();
        // Shulker boxes must not take items that cannot be nested.
        if (store.shulker() && !stack.canFitInsideContainerItems()) return 0;
        int start = stack.getCount();

        for (int i = 0; i < c.getContainerSize() && !stack.isEmpty(); i++) {
            ItemStack into = c.getItem(i);
            if (into.isEmpty() || !ItemStack.isSameItemSameComponents(into, stack)) continue;

            // Room is limited by both the container's per-slot cap and the item's own stack size;
            // e.g. caps 64 and 16 holding 10 leave 6.
            int room = Math.min(c.getMaxStackSize(into), into.getMaxStackSize()) - into.getCount();
            if (room > 0) {
                int move = Math.min(room, stack.getCount());
                into.grow(move);
                stack.shrink(move);
            }
        }
        // Empty slots are filled only after every matching stack is topped up, so existing stacks
        // grow before new ones appear.
        for (int i = 0; i < c.getContainerSize() && !stack.isEmpty(); i++) {
            if (!c.getItem(i).isEmpty() || !c.canPlaceItem(i, stack)) continue;

            // split removes up to one full stack from the player's stack and returns it as the new
            // slot contents.
            c.setItem(i, stack.split(Math.min(c.getMaxStackSize(stack), stack.getMaxStackSize())));
        }
        // Items moved into this store; 0 when it took nothing.
        return start - stack.getCount();
    }
}
