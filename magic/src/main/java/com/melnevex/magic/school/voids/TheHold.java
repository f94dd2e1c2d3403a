/*
 * Stores a single item stack per player in a NeoForge data attachment and reports it as the Hold
 * condition. register adds the attachment type and a condition provider that shows the Hold only
 * while the stack is non-empty. swap is the only writer here: it either empties the Hold back to
 * the player or moves the main-hand stack into it.
 */
package com.melnevex.magic.school.voids;

import com.melnevex.core.condition.ConditionProvider;
import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.Origin;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * The Hold: one stack a caster has put away into the void, kept on them
 * through death, and shown as the Hold condition while anything is in it.
 */
public final class TheHold {

    private static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "melnevex_magic");

    /** What the Hold keeps. */
    public static final Supplier<AttachmentType<ItemStack>> HELD = ATTACHMENTS.register("the_hold",
            () -> AttachmentType.builder(() -> ItemStack.EMPTY)
                    .serialize(ItemStack.OPTIONAL_CODEC.fieldOf("stack"))
                    .copyOnDeath()
                    .build());

    public static void register(IEventBus modBus) {
        ATTACHMENTS.register(modBus);
        // Both the attachment type and the condition provider are registered here, so this must
        // run once during mod setup.
        Conditions.registerProvider(new ConditionProvider() {
            @Override public Identifier id() {
                return VoidContent.HOLD.getId();
            }

            @Override public void collect(ServerPlayer player, Sink out) {
                ItemStack held = held(player);
                // An empty Hold adds nothing, so the condition disappears as soon as the Hold is
                // emptied.
                if (held.isEmpty()) return;
                // The condition is always level 1 and names the held count and item. Its origin is
                // the Hold glyph, with the player as both caster and target.
                out.put(VoidContent.HOLD.getId(), 1, 1.0f,
                        Component.translatable("condition.melnevex_magic.hold.until", held.getCount(), held.getHoverName()),
                        Origin.spell(VoidGlyphs.HOLD.getId(),
                                Component.translatable(VoidGlyphs.HOLD.get().langKey()), player, player));
            }
        });
    }

    /** What {@code player}'s Hold keeps; empty when nothing. */
    public static ItemStack held(ServerPlayer player) {
        // getExistingData does not create the attachment, so only reading an empty Hold leaves the
        // player without one.
        return player.getExistingData(HELD).orElse(ItemStack.EMPTY);
    }

    /**
     * Put the main-hand stack into the Hold, or, when it is already holding
     * something, bring that back into the hand (or the inventory, or the
     * ground). Whether anything moved.
     */
    public static boolean swap(ServerPlayer player) {
        ItemStack held = held(player);
        if (!held.isEmpty()) {
            // The Hold is cleared before the stack is handed back, so the item exists in only one
            // place.
            player.setData(HELD, ItemStack.EMPTY);
            // The stack goes back to the main hand if that hand is empty, otherwise into the
            // inventory. If the inventory has no room it is dropped at the player's feet, so
            // nothing is lost.
            if (player.getMainHandItem().isEmpty()) {
                player.setItemInHand(InteractionHand.MAIN_HAND, held);
            } else if (!player.getInventory().add(held)) {
                player.drop(held, false);
            }
            // Emptying the Hold always counts as a move, even when the stack ends up on the
            // ground.
            return true;
        }
        ItemStack hand = player.getMainHandItem();
        if (hand.isEmpty()) return false;
        // A copy is stored before the hand is cleared, so the Hold does not share the stack object
        // that was in the hand.
        player.setData(HELD, hand.copy());
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        return true;
    }

    private TheHold() {
    }
}
