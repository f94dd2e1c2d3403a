// Stand-in for NeoForge's net.neoforged.neoforge.event.RegisterCauldronInteractionEvent
package net.neoforged.neoforge.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Fired on the mod bus so mods can add what items do when used on cauldrons. */
public abstract class RegisterCauldronInteractionEvent extends Event implements IModBusEvent {

    /** What using an item on a cauldron does. */
    @FunctionalInterface
    public interface Handler {
        InteractionResult interact(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, ItemStack held);
    }

    /** One item interaction on one kind of cauldron. */
    public record Entry(Identifier cauldron, TagKey<Item> items, Handler handler) {
    }

    /** The item interactions with each kind of cauldron. */
    public static class Interaction extends RegisterCauldronInteractionEvent {
        /** Every mod's entries: the game keeps one table of cauldron interactions. */
        private static final List<Entry> entries = new ArrayList<>();

        /** The entries every mod registered, in order. */
        public static List<Entry> entries() {
            return entries;
        }

        /** Items in {@code items} used on the cauldron kind {@code cauldron} run {@code handler}. */
        public void register(Identifier cauldron, TagKey<Item> items, Handler handler) {
            entries.add(new Entry(cauldron, items, handler));
        }
    }
}
