package com.melnevex.adventure.mixin.pack;

import com.melnevex.adventure.pack.PackSlots;

import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The pack's rows are added as real slots with real menu indices, followed by a trash slot.
 *
 * <p>Shift-clicking never puts anything in the trash slot, and fills the deep slots only
 * after the regular ones in the same range.
 */
@Mixin(AbstractContainerMenu.class)
abstract class ContainerMenuPackMixin implements PackSlots.Holder {
    @Shadow @Final
    public NonNullList<Slot> slots;

    @Shadow protected abstract Slot addSlot(Slot slot);
    @Shadow protected abstract boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse);

    /**
     * Both stay -1 until melnevex$addDeep runs; the shift-click redirect below checks for that and
     * leaves menus without a pack untouched.
     */
    @Unique private int melnevex$deepStart = -1;
    @Unique private int melnevex$trashIndex = -1;

    @Override public int melnevex$deepStart() { return melnevex$deepStart; }
    @Override public int melnevex$trashIndex() { return melnevex$trashIndex; }

    /**
     * Order matters: 300 deep slots from deepStart, then exactly one trash slot right after them,
     * so trashIndex equals deepStart + 300.
     */
    @Override
    public void melnevex$addDeep(Container deep, Player owner) {
        melnevex$deepStart = this.slots.size();
        for (int i = 0; i < 300; i++) {
            // Appended after the menu's own slots.
            addSlot(new PackSlots.DeepSlot(deep, i, owner));
        }
        melnevex$trashIndex = this.slots.size();
        addSlot(new PackSlots.TrashSlot(owner, 0, 0));
    }

    /**
     * Runs before the client fills the menu, so PackSlots gets the item count from the server and
     * can add the pack slots in time for the indices to line up.
     */
    @Inject(method = "initializeContents", at = @At("HEAD"))
    private void melnevex$addDeepOnFirstSync(int stateId, List<ItemStack> items, ItemStack carried, CallbackInfo ci) {
        PackSlots.onClientContents((AbstractContainerMenu) (Object) this, items.size());
    }

    @Inject(method = "moveItemStackTo", at = @At("HEAD"), cancellable = true)
    private void melnevex$deepLast(ItemStack stack, int start, int end, boolean reverse, CallbackInfoReturnable<Boolean> cir) {
        int trash = melnevex$trashIndex;
        // Any range reaching past the trash is cut at trashIndex; if the range starts at or after
        // the trash, nothing moves and false is returned.
        if (trash >= 0 && end > trash) {
            // Scan the inventory but stop short of the trash, so shift-click never fills it.
            cir.setReturnValue(start < trash && moveItemStackTo(stack, start, trash, reverse));
            return;
        }
        int deep = melnevex$deepStart;
        // Only a range that spans the deep start is split; a range lying wholly inside the regular
        // slots or wholly inside the deep ones runs normally.
        if (deep >= 0 && start < deep && end > deep) {
            // Fill the regular slots first, then the deep slots.
            boolean moved = moveItemStackTo(stack, start, deep, reverse);
            // The deep pass always scans forward and is skipped once the stack is used up; the
            // result is true if either pass moved something.
            if (!stack.isEmpty()) moved |= moveItemStackTo(stack, deep, end, false);
            cir.setReturnValue(moved);
        }
    }
}
