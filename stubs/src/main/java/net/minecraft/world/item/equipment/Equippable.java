// Stand-in for Minecraft's net.minecraft.world.item.equipment.Equippable
package net.minecraft.world.item.equipment;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EquipmentSlot;

import org.jspecify.annotations.Nullable;

/** An item that can be worn in a slot: its sound, its look, and whether it wears when its wearer is hit. */
public record Equippable(EquipmentSlot slot, @Nullable Holder<SoundEvent> equipSound,
                         Optional<ResourceKey<EquipmentAsset>> assetId, boolean damageOnHurt) {
    /**
     * The held piece is put on in its slot, and what was worn there comes to the hand (or, when more were held,
     * to the inventory); a piece the same as the one worn fails.
     */
    public net.minecraft.world.InteractionResult swapWithEquipmentSlot(net.minecraft.world.item.ItemStack stack,
            net.minecraft.world.entity.player.Player player) {
        net.minecraft.world.item.ItemStack worn = player.getItemBySlot(slot);
        // Unlike the game, this stub never refuses for a slot the player cannot use, or for a worn
        // piece whose enchantment forbids taking it off outside creative mode, as the curse of
        // binding does.
        if (net.minecraft.world.item.ItemStack.isSameItemSameComponents(stack, worn)) return net.minecraft.world.InteractionResult.FAIL;
        if (player.level().isClientSide()) return net.minecraft.world.InteractionResult.SUCCESS;
        net.minecraft.world.item.ItemStack taken = worn.copy();
        net.minecraft.world.item.ItemStack piece = stack.split(1);
        player.setItemSlot(slot, piece);
        player.onEquipItem(slot, worn, piece);
        if (stack.isEmpty()) player.setItemInHand(player.getMainHandItem() == stack ? net.minecraft.world.InteractionHand.MAIN_HAND
                : net.minecraft.world.InteractionHand.OFF_HAND, taken);
        else if (!taken.isEmpty() && !player.getInventory().add(taken)) player.drop(taken, false);
        return net.minecraft.world.InteractionResult.SUCCESS_SERVER;
    }

    public static Builder builder(EquipmentSlot slot) {
        return new Builder(slot);
    }

    public static final class Builder {
        private final EquipmentSlot slot;
        private @Nullable Holder<SoundEvent> equipSound;
        private Optional<ResourceKey<EquipmentAsset>> assetId = Optional.empty();
        private boolean damageOnHurt = true;

        private Builder(EquipmentSlot slot) {
            this.slot = slot;
        }

        public Builder setEquipSound(Holder<SoundEvent> sound) {
            this.equipSound = sound;
            return this;
        }

        public Builder setAsset(ResourceKey<EquipmentAsset> asset) {
            this.assetId = Optional.of(asset);
            return this;
        }

        public Builder setDamageOnHurt(boolean damageOnHurt) {
            this.damageOnHurt = damageOnHurt;
            return this;
        }

        public Equippable build() {
            return new Equippable(slot, equipSound, assetId, damageOnHurt);
        }
    }
}
