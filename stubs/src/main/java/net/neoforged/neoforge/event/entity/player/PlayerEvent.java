// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.player.PlayerEvent
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.entity.living.LivingEvent;

public abstract class PlayerEvent extends LivingEvent {
    protected PlayerEvent(Player player) {
        super(player);
    }

    @Override
    public Player getEntity() { return (Player) super.getEntity(); }

    /** Fired while a player mines a block, to set how fast it breaks. */
    public static class BreakSpeed extends PlayerEvent implements net.neoforged.bus.api.ICancellableEvent {
        private final net.minecraft.world.level.block.state.BlockState state;
        private float newSpeed;

        public BreakSpeed(Player player, net.minecraft.world.level.block.state.BlockState state, float originalSpeed) {
            super(player);
            this.state = state;
            this.newSpeed = originalSpeed;
        }

        public net.minecraft.world.level.block.state.BlockState getState() { return state; }


        public float getNewSpeed() { return newSpeed; }

        public void setNewSpeed(float speed) { this.newSpeed = speed; }
    }

    public static class PlayerLoggedInEvent extends PlayerEvent {
        public PlayerLoggedInEvent(Player player) {
            super(player);
        }
    }

    public static class PlayerLoggedOutEvent extends PlayerEvent {
        public PlayerLoggedOutEvent(Player player) {
            super(player);
        }
    }

    public static class PlayerRespawnEvent extends PlayerEvent {
        private final boolean endConquered;

        public PlayerRespawnEvent(Player player, boolean endConquered) {
            super(player);
            this.endConquered = endConquered;
        }

        /** True when the respawn is the way out of the End, not after a death. */
        public boolean isEndConquered() { return endConquered; }
    }

    public static class PlayerChangedDimensionEvent extends PlayerEvent {
        private final ResourceKey<Level> from;
        private final ResourceKey<Level> to;

        public PlayerChangedDimensionEvent(Player player, ResourceKey<Level> from, ResourceKey<Level> to) {
            super(player);
            this.from = from;
            this.to = to;
        }

        public ResourceKey<Level> getFrom() { return from; }
        public ResourceKey<Level> getTo() { return to; }
    }

    /** A player starts seeing an entity: it came into their tracking range. */
    public static class StartTracking extends PlayerEvent {
        /**
         * The target is dropped in this stub, which has no getTarget(); NeoForge keeps the entity.
         */
        public StartTracking(Player player, net.minecraft.world.entity.Entity target) {
            super(player);
        }

    }

    /** The player's data is being written to their save file. */
    public static class SaveToFile extends PlayerEvent {
        /**
         * The directory and UUID string are ignored here; NeoForge returns them from
         * getPlayerDirectory() and getPlayerUUID().
         */
        public SaveToFile(Player player, java.io.File playerDirectory, String playerUUID) {
            super(player);
        }


    }

    /** A player entity replaces an old one: after death, or on leaving the End. */
    public static class Clone extends PlayerEvent {
        /**
         * The original player and the wasDeath flag are ignored in this stub, unlike NeoForge,
         * which returns them from getOriginal() and isWasDeath().
         */
        public Clone(Player player, Player original, boolean wasDeath) {
            super(player);
        }


    }

    /** Whether a player can harvest a block's drops; a listener may change the answer. */
    public static class HarvestCheck extends PlayerEvent {
        private final net.minecraft.world.level.block.state.BlockState state;
        private boolean success;

        public HarvestCheck(Player player, net.minecraft.world.level.block.state.BlockState state, boolean success) {
            super(player);
            this.state = state;
            this.success = success;
        }

        public net.minecraft.world.level.block.state.BlockState getTargetBlock() { return state; }
        public boolean canHarvest() { return success; }
        public void setCanHarvest(boolean success) { this.success = success; }
    }

    /** A player took a crafted item out of a result slot. */
    public static class ItemCraftedEvent extends PlayerEvent {
        private final ItemStack crafting;

        /**
         * craftMatrix is ignored here; NeoForge returns it from getInventory().
         */
        public ItemCraftedEvent(Player player, ItemStack crafting, Container craftMatrix) {
            super(player);
            this.crafting = crafting;
        }

        public ItemStack getCrafting() { return crafting; }
    }

    /** A player took a smelted item out of a furnace. */
    public static class ItemSmeltedEvent extends PlayerEvent {
        private final ItemStack smelting;
        private final int amountRemoved;

        public ItemSmeltedEvent(Player player, ItemStack smelting, int amountRemoved) {
            super(player);
            this.smelting = smelting;
            this.amountRemoved = amountRemoved;
        }

        public ItemStack getSmelting() { return smelting; }

        /** How many were taken out. */
        public int getAmountRemoved() { return amountRemoved; }
    }
}
