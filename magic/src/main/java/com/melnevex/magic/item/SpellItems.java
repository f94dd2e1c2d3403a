/*
 * Wand and Scroll items that cast a stored spell on right-click. The Wand reads its notches
 * through WandNotches.of, rejects an empty or locked picked notch, then on the server checks the
 * cooldown, casts, and starts the cooldown only if the cast succeeded. The Scroll reads a single
 * spell component, casts it, and shrinks by one on success unless the player is in creative. pick
 * changes the wand's picked notch and calls SpellCooldowns.switched, and both items add tooltip
 * lines built with SpellTooltips.
 */
package com.melnevex.magic.item;

import com.melnevex.magic.MagicContent;
import com.melnevex.magic.cast.SpellCaster;
import com.melnevex.magic.cast.SpellCooldowns;
import com.melnevex.magic.spell.Spell;
import com.melnevex.magic.spell.SpellExamples;
import com.melnevex.magic.spell.SpellTooltips;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

/** Items that carry a spell: the {@link Wand} (its switchable notches live on the {@link WandNotches} component) and the one-shot {@link Scroll}. */
public final class SpellItems {

    /**
     * The wand: it holds the {@linkplain WandNotches notches} fitted to it, one
     * {@linkplain WandNotches#picked() selected}. Right-click casts the selected spell. How many
     * notches can be used depends on the caster, not on this item.
     */
    public static final class Wand extends Item {

        public Wand(Properties properties) {
            super(properties);
        }

        @Override
        public InteractionResult use(Level level, Player player, InteractionHand hand) {
            ItemStack stack = player.getItemInHand(hand);
            WandNotches notches = WandNotches.of(stack);
            Spell spell = notches.pickedSpell();

            // A wand with no slots gets the "empty" message; a wand with slots but nothing in the
            // picked notch gets "empty_notch". Both are given the notch counted from one, so
            // picked 0 shows as 1.
            if (spell == null) {
                // The overlay message is sent only from the server, but both sides return FAIL.
                if (!level.isClientSide()) {
                    player.sendOverlayMessage(Component.translatable(
                            notches.isEmpty()
                                    ? "message.melnevex_magic.wand.empty"
                                    : "message.melnevex_magic.wand.empty_notch",
                            notches.picked() + 1));
                }
                return InteractionResult.FAIL;
            }

            // A picked notch beyond what the caster can use yet stays locked.
            if (notches.picked() >= WandNotches.usable(player)) {
                if (!level.isClientSide()) {
                    player.sendOverlayMessage(Component.translatable(
                            "message.melnevex_magic.wand.locked", notches.picked() + 1, WandNotches.usable(player)));
                }
                return InteractionResult.FAIL;
            }

            // The client reports success right away and never checks the cooldown. The cooldown
            // check and the cast run only on the server.
            if (level.isClientSide()) return InteractionResult.SUCCESS;

            // The client case has already returned here, so the player is taken to be a
            // ServerPlayer.
            ServerPlayer caster = (ServerPlayer) player;
            // A positive wait means this spell is still cooling down, so the wand fails without
            // casting.
            if (SpellCooldowns.wait(caster, spell) > 0) return InteractionResult.FAIL;
            // The cooldown starts only after cast returns true, so a failed cast does not trigger
            // it.
            if (SpellCaster.cast(caster, spell, null, false)) {
                SpellCooldowns.cast(caster, spell);
                return InteractionResult.SUCCESS_SERVER;
            }
            return InteractionResult.FAIL;
        }

        @Override
        public void appendHoverText(
                ItemStack stack,
                TooltipContext context,
                TooltipDisplay display,
                Consumer<Component> tooltip,
                TooltipFlag flag
        ) {
            WandNotches notches = WandNotches.of(stack);
            if (notches.isEmpty()) {
                tooltip.accept(Component.translatable("item.melnevex_magic.tuft_wand.empty").withStyle(ChatFormatting.GRAY));
                return;
            }

            Spell picked = notches.pickedSpell();
            // The picked spell's details come first, then one line per filled notch. Empty notches
            // have no slot, so they are not listed.
            if (picked != null) SpellTooltips.lines(picked, tooltip);
            for (WandNotches.Slot slot : notches.slots()) {
                // Only the picked notch is highlighted; the others are dimmed.
                boolean on = slot.notch() == notches.picked();
                tooltip.accept(Component.translatable(
                        "item.melnevex_magic.tuft_wand.notch",
                        slot.notch() + 1,
                        SpellExamples.nameOf(slot.spell()))
                        .withStyle(on ? ChatFormatting.LIGHT_PURPLE : ChatFormatting.DARK_GRAY));
            }
            tooltip.accept(Component.translatable("item.melnevex_magic.tuft_wand.switch")
                    .withStyle(ChatFormatting.DARK_GRAY));
        }

        /**
         * Turn the picked notch of whichever hand holds a wand, main hand first.
         *
         * @return whether a notch was turned at all.
         */
        public static boolean pick(ServerPlayer player, int notch) {
            // When both hands hold wands, the main hand is chosen.
            ItemStack stack = player.getMainHandItem().getItem() instanceof Wand
                    ? player.getMainHandItem()
                    : player.getOffhandItem().getItem() instanceof Wand ? player.getOffhandItem() : ItemStack.EMPTY;
            // The notch must be below the caster's usable count. With usable 3, only notches 0 to
            // 2 can be picked.
            if (stack.isEmpty() || notch < 0 || notch >= WandNotches.usable(player)) return false;

            WandNotches notches = WandNotches.of(stack);
            // Picking the notch that is already picked changes nothing and does not call switched.
            if (notches.picked() == notch) return false;

            // set also removes the old SPELL component, so a converted wand is read from its
            // notches from then on.
            WandNotches.set(stack, notches.withPicked(notch));
            SpellCooldowns.switched(player);
            return true;
        }
    }

    /** One-shot: casts the stored spell, then is consumed (unless the player is in creative). */
    public static final class Scroll extends Item {

        public Scroll(Properties properties) {
            super(properties);
        }

        @Override
        public InteractionResult use(Level level, Player player, InteractionHand hand) {
            ItemStack stack = player.getItemInHand(hand);
            Spell spell = stack.get(MagicContent.SPELL.get());
            // PASS, not FAIL, is returned when the scroll carries no spell.
            if (spell == null) return InteractionResult.PASS;

            // As with the wand, the client only reports success; the cast and the consuming happen
            // on the server.
            if (level.isClientSide()) return InteractionResult.SUCCESS;

            if (SpellCaster.cast((ServerPlayer) player, spell, null, false)) {
                // The scroll is used up only after a successful cast, so a failed cast keeps it.
                if (!player.isCreative()) stack.shrink(1);
                return InteractionResult.SUCCESS_SERVER;
            }
            return InteractionResult.FAIL;
        }

        @Override
        public void appendHoverText(
                ItemStack stack,
                TooltipContext context,
                TooltipDisplay display,
                Consumer<Component> tooltip,
                TooltipFlag flag
        ) {
            Spell spell = stack.get(MagicContent.SPELL.get());
            if (spell != null) SpellTooltips.lines(spell, tooltip);
            // The hint line is always added, even when the scroll has no spell.
            tooltip.accept(Component.translatable("item.melnevex_magic.spell_scroll.hint")
                    .withStyle(ChatFormatting.DARK_GRAY));
        }
    }

    private SpellItems() {}
}
