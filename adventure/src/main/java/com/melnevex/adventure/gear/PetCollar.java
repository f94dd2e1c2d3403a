package com.melnevex.adventure.gear;

import com.melnevex.adventure.rpg.RpgData;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.StringUtil;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.event.AnvilUpdateEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.jspecify.annotations.Nullable;

/**
 * Collar names.
 * <p>
 * A collar can be named with a name tag held in the other hand, on the anvil, or from typed text.
 * All of them go through the same sanitizing and end up in the collar's custom name component.
 */
public final class PetCollar {
    /**
     * Filters and trims a raw name, capped at 50 characters. Null gives an empty string.
     */
    public static String sanitize(String raw) {
        if (raw == null) return "";
        // filterText strips characters that chat and names do not allow; trimming comes after so
        // leading or trailing spaces left by the filter go too.
        String filtered = StringUtil.filterText(raw).trim();
        // Cutting at 50 can leave a trailing space, so the result is trimmed again. A 60-character
        // name yields its first 50, fewer if the cut lands after a space.
        if (filtered.length() > 50) filtered = filtered.substring(0, 50).trim();
        return filtered;
    }

    /**
     * The collar's sanitized custom name; empty if the stack is no collar or carries no name.
     */
    public static String shown(ItemStack collar) {
        if (!(collar.getItem() instanceof PetCollarItem)) return "";
        Component custom = collar.get(DataComponents.CUSTOM_NAME);
        // Stored names are sanitized again on read, so a name set by other means still shows
        // within the same limits.
        return custom == null ? "" : sanitize(custom.getString());
    }

    /**
     * Sets the sanitized name, or clears it when nothing is left after sanitizing.
     */
    public static void rename(ItemStack collar, String raw) {
        String name = sanitize(raw);
        // An empty result removes the component rather than storing an empty name, so a blank
        // rename restores the item's default name.
        if (name.isEmpty()) collar.remove(DataComponents.CUSTOM_NAME);
        else collar.set(DataComponents.CUSTOM_NAME, Component.literal(name));
    }

    /**
     * A single copy of the collar carrying the tag's name, or null if the collar or the tag don't fit
     * or the tag has no usable name.
     */
    public static @Nullable ItemStack fromNameTag(ItemStack collar, ItemStack tag) {
        if (!(collar.getItem() instanceof PetCollarItem)) return null;
        // The empty check comes first so an empty hand never counts as a tag.
        if (tag.isEmpty() || !tag.is(Items.NAME_TAG)) return null;
        Component custom = tag.get(DataComponents.CUSTOM_NAME);
        if (custom == null) return null;

        String name = sanitize(custom.getString());
        // A tag whose name sanitizes to nothing is treated as unnamed, so no tag is spent on it.
        if (name.isEmpty()) return null;

        // Working on a copy leaves the held collar untouched; callers decide whether to apply it.
        ItemStack out = collar.copyWithCount(1);
        rename(out, name);
        return out;
    }

    /**
     * Moves the tag's name onto the collar; one tag is spent only if the name was applied.
     */
    public static boolean applyTag(ItemStack collar, ItemStack tag) {
        ItemStack named = fromNameTag(collar, tag);
        if (named == null) return false;
        Component custom = named.get(DataComponents.CUSTOM_NAME);
        // Only the name component is copied across, so the collar keeps its own count and other
        // data.
        if (custom == null) collar.remove(DataComponents.CUSTOM_NAME);
        else collar.set(DataComponents.CUSTOM_NAME, custom);
        // Shrinking comes only after the name is set, so a refused tag is never spent.
        tag.shrink(1);
        return true;
    }

    /**
     * Name of the collar worn in gear slot 10, or empty.
     */
    public static String wornName(Player player) {
        List<ItemStack> gear = RpgData.gear(player);
        // Slot 10 is the collar slot; a shorter gear list means nothing is worn there and gives an
        // empty name.
        return gear.size() <= 10 ? "" : shown(gear.get(10));
    }

    /**
     * Writes the worn collar name into the player's data, only when it changed.
     */
    public static void publish(ServerPlayer player) {
        String name = wornName(player);
        // Skipping equal values avoids writing and syncing player data on every call.
        if (!name.equals(player.getData(RpgData.COLLAR_NAME))) player.setData(RpgData.COLLAR_NAME, name);
    }

    /**
     * Names the collar in the given hand, either from a name tag in the other hand or from the raw
     * text, then publishes the worn name.
     */
    public static void name(ServerPlayer player, boolean offhand, boolean fromTag, String raw) {
        InteractionHand hand = offhand ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        ItemStack collar = player.getItemInHand(hand);
        // A non-collar in the named hand ends the call with nothing changed and nothing published.
        if (!(collar.getItem() instanceof PetCollarItem)) return;
        if (fromTag) {
            InteractionHand other = offhand ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
            // When the tag cannot be applied nothing changed, so publishing is skipped.
            if (!applyTag(collar, player.getItemInHand(other))) return;
        } else {
            rename(collar, raw);
        }
        // Publishing runs even when the renamed collar is not the worn one; it only writes if the
        // worn name differs.
        publish(player);
    }

    /**
     * Using a name tag while the other hand holds a collar names the collar and cancels the tag's
     * normal use.
     */
    static void onNameTag(PlayerInteractEvent.RightClickItem event) {
        ItemStack tag = event.getItemStack();
        if (!tag.is(Items.NAME_TAG)) return;

        Player player = event.getEntity();
        InteractionHand other = event.getHand() == InteractionHand.MAIN_HAND ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        ItemStack collar = player.getItemInHand(other);
        // The check runs on both sides so the client also cancels the tag's normal use and the
        // hands stay in step.
        if (fromNameTag(collar, tag) == null) return;

        // Only the server changes the stacks and player data; the client just reports success.
        if (!player.level().isClientSide()) {
            applyTag(collar, tag);
            if (player instanceof ServerPlayer server) publish(server);
        }
        event.setCancellationResult(InteractionResult.SUCCESS);
        event.setCanceled(true);
    }

    /**
     * Anvil naming: collar on the left, name tag on the right. A typed name that differs from the
     * collar's current one replaces the tag's name.
     */
    static void onAnvil(AnvilUpdateEvent event) {
        ItemStack left = event.getLeft();
        ItemStack right = event.getRight();
        ItemStack out = fromNameTag(left, right);
        if (out == null) return;

        String typed = event.getName();
        // The anvil text field starts with the left item's current name, so unchanged text means
        // the player typed nothing and the tag's name stays.
        if (typed != null && !typed.isBlank() && !typed.equals(left.getHoverName().getString())) rename(out, typed);
        event.setOutput(out);

        // Flat cost: one level and one name tag
        event.setXpCost(1);
        // One name tag is used from the right slot, whatever the stack size.
        event.setMaterialCost(1);
    }

    private PetCollar() {}
}
