/*
 * Runs the rune desk screen: a two-slot desk container (slot 0 the item to write on, slot 1 tuft
 * shards) followed by the player's standard inventory slots from index 2. Inscribing checks the
 * request with refusal, spends reagents and a shard, then writes the spell onto the slot 0 item;
 * erasing and notch picking arrive as menu button ids through clickMenuButton. The static helpers
 * (writable, triggers, reagents, carried, gate) need no menu instance, so other code can run the
 * same checks. broadcastChanges also sends the player's place to the client at a throttled rate,
 * using the ticks counter and the last place sent.
 */
package com.melnevex.magic.desk;

import com.melnevex.core.magic.CasterProgress;
import com.melnevex.core.magic.CoreMagic;
import com.melnevex.core.magic.MagicTags;
import com.melnevex.magic.MagicContent;
import com.melnevex.magic.cast.Place;
import com.melnevex.magic.glyph.Glyph;
import com.melnevex.magic.glyph.Tier;
import com.melnevex.magic.item.WandNotches;
import com.melnevex.magic.net.MagicNetwork;
import com.melnevex.magic.progress.Access;
import com.melnevex.magic.school.ElementsContent;
import com.melnevex.magic.school.oneiromancy.OneiroGlyphs;
import com.melnevex.magic.spell.Spell;
import com.melnevex.magic.spell.SpellExamples;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jspecify.annotations.Nullable;

/**
 * The Rune Desk's menu. Slot 0 ({@link #target}) holds the item being written; slot 1
 * ({@link #shards}) holds the tuft shards, one of which is spent on every inscription.
 * {@link #gate(Player, Spell, Glyph)} names the check that holds a glyph back.
 *
 * <p>Inscribing checks the caster's level against the spell's arcana but does not change it;
 * reagents for glyphs above tier I are taken from the player's inventory.</p>
 */
public final class RuneDeskMenu extends AbstractContainerMenu {
    public static final int WIDTH = 400;
    public static final int HEIGHT = 240;
    public static final int ITEM_X = 292;
    public static final int ITEM_Y = 157;
    public static final int SHARD_X = 292;
    public static final int SHARD_Y = 179;
    /**
     * INVENTORY_X and INVENTORY_Y position the player's inventory grid in the constructor; the two
     * desk slots use their own literal coordinates.
     */
    public static final int INVENTORY_X = 112;
    public static final int INVENTORY_Y = 156;

    /** Broadcasts between refreshes of the writer's place sent to the client. */
    private static final int PLACE_EVERY = 20;

    /** The menu button ids the desk handles: erase first, notch picks after it. */
    public static final int ERASE = 0;
    /**
     * Button id 10 picks notch 0 and id 13 picks notch 3; ids 1 to 9 give a negative notch and
     * clickMenuButton rejects them.
     */
    public static final int NOTCH = 10; // + notch index (wand in slot 0)

    /** Where the notch chooser sits on the screen — the buttons' hit box. */
    public static final int NOTCH_X = 287;
    public static final int NOTCH_Y = 143;
    public static final int NOTCH_W = 12;

    /**
     * Holds items only while the menu is open; removed hands them back to the player.
     */
    private final SimpleContainer desk = new SimpleContainer(2);
    private final ContainerLevelAccess access;
    private final Player player;
    /**
     * Counts only the broadcastChanges calls that reach the place check, because of short-circuit
     * evaluation there.
     */
    private int ticks;
    /**
     * Null until the first send, so the first comparison in broadcastChanges always sends.
     */
    private @Nullable Place sent;

    public RuneDeskMenu(final int id, final Inventory inv) {
        // With ContainerLevelAccess.NULL, execute never runs its callback, so removed gives
        // nothing back through this menu.
        this(id, inv, ContainerLevelAccess.NULL);
    }

    public RuneDeskMenu(final int id, final Inventory inv, final ContainerLevelAccess access) {
        super(MagicContent.RUNE_DESK_MENU.get(), id);
        this.access = access;
        this.player = inv.player;
        // Slot 0: anything writable. Slot 1: tuft shards only.
        this.addSlot(new Slot(this.desk, 0, 293, 158) {
            @Override
            public boolean mayPlace(final ItemStack stack) {
                return writable(stack);
            }

            @Override
            public int getMaxStackSize() {
                // Lets a stack of paper or scrolls sit in the slot; inscribe writes one item of it
                // at a time.
                return 16;
            }
        });
        this.addSlot(new Slot(this.desk, 1, 293, 180) {
            @Override
            public boolean mayPlace(final ItemStack stack) {
                return stack.is(CoreMagic.TUFT_SHARD.get());
            }
        });
        this.addStandardInventorySlots(inv, INVENTORY_X, INVENTORY_Y);
    }

    /**
     * What the desk will write on: a wand, a spell scroll, plain paper (which becomes a scroll),
     * imbuable worn gear, or a {@link #weapon weapon}.
     */
    public static boolean writable(final ItemStack stack) {
        // Paper counts as writable because inscribe turns one sheet into a spell scroll.
        return stack.is(MagicContent.TUFT_WAND.get()) || stack.is(MagicContent.SPELL_SCROLL.get())
                || stack.is(Items.PAPER) || stack.is(MagicTags.IMBUABLE_WORN)
                || weapon(stack);
    }

    /** Weapons — anything in #minecraft:swords or #minecraft:axes, or a bow, crossbow, trident or mace. */
    public static boolean weapon(final ItemStack stack) {
        return stack.is(ItemTags.SWORDS) || stack.is(ItemTags.AXES)
                || stack.is(Items.BOW) || stack.is(Items.CROSSBOW)
                || stack.is(Items.TRIDENT) || stack.is(Items.MACE);
    }

    /** The triggers each target can carry. */
    public static Spell.Trigger[] triggers(final ItemStack stack) {
        // Order decides overlaps: an item that is both imbuable worn gear and a weapon gets the
        // worn triggers. Wands, scrolls and paper fall through to CAST.
        if (stack.is(MagicTags.IMBUABLE_WORN)) {
            return new Spell.Trigger[]{Spell.Trigger.ON_HURT, Spell.Trigger.PULSE};
        }
        if (weapon(stack)) {
            return new Spell.Trigger[]{Spell.Trigger.ON_HIT};
        }
        return new Spell.Trigger[]{Spell.Trigger.CAST};
    }

    public ItemStack target() {
        return this.desk.getItem(0);
    }

    public static boolean wand(final ItemStack stack) {
        return stack.is(MagicContent.TUFT_WAND.get());
    }

    /** The spell a stack carries — its picked notch's, when it is a wand. */
    public static @Nullable Spell spellOn(final ItemStack stack) {
        // For a wand only the picked notch is seen, so erase treats a wand whose picked notch is
        // empty as carrying nothing.
        return wand(stack) ? WandNotches.of(stack).pickedSpell() : stack.get(MagicContent.SPELL.get());
    }

    public ItemStack shards() {
        return this.desk.getItem(1);
    }

    /** What one spell burns: the elemental reagent of each non-tier-I glyph whose school has one. */
    public static Map<Item, Integer> reagents(final Spell spell) {
        final Map<Item, Integer> out = new LinkedHashMap<>();
        for (final Glyph g : spell.glyphs()) {
            if (g.tier() == Tier.I) {
                continue; // tier I glyphs cost no reagent
            }
            final Item reagent = ElementsContent.reagent(g.school());
            // Schools with no reagent add nothing, so a spell can cost no reagents even above tier
            // I.
            if (reagent != null) {
                out.merge(reagent, 1, Integer::sum);
            }
        }
        return out;
    }

    /** Total count of an item across the player's inventory. */
    public static int carried(final Player player, final Item item) {
        // Sums every matching stack; refusal compares this against reagents before take removes
        // anything.
        int n = 0;
        final Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            if (inv.getItem(i).is(item)) {
                n += inv.getItem(i).getCount();
            }
        }
        return n;
    }

    /**
     * The gate to write one glyph: the access check, waived for a tier I glyph when the whole
     * spell matches a canonical example.
     */
    public static @Nullable Component gate(final Player player, final Spell spell, final Glyph glyph) {
        final Component why = Access.whyNotWrite(player, glyph);
        if (why == null || glyph.tier() != Tier.I) {
            return why;
        }
        return SpellExamples.matching(spell.glyphs()) == null ? why : null;
    }

    /** Why the spell can't be inscribed right now, or null when it can. */
    public @Nullable Component refusal(final Player player, final Spell spell) {
        // The order of checks sets which message the player sees first: spell structure, target,
        // trigger, caster level, glyph access, the oneiromancy check, reagents, then shard.
        final Spell.Problem problem = spell.problem();
        if (problem != null) {
            return problem.text();
        }
        final ItemStack target = this.desk.getItem(0);
        if (target.isEmpty()) {
            return Component.translatable("spell.melnevex_magic.problem.no_item");
        }
        if (!Arrays.asList(triggers(target)).contains(spell.trigger())) {
            return Component.translatable("spell.melnevex_magic.problem.trigger");
        }
        // The level is only compared against arcanaNeeded; nothing here lowers it.
        if (CasterProgress.get().level(player) < spell.arcanaNeeded()) {
            return Component.translatable("spell.melnevex_magic.problem.arcana", spell.arcanaNeeded());
        }
        for (final Glyph g : spell.glyphs()) {
            final Component why = gate(player, spell, g);
            if (why != null) {
                return why;
            }
        }
        final Component thread = OneiroGlyphs.whyNotCarried(player, spell);
        if (thread != null) {
            return thread;
        }
        // Creative players skip the reagent check, matching inscribe, which also takes nothing
        // from them.
        if (!player.isCreative()) {
            for (final var need : reagents(spell).entrySet()) {
                final int have = carried(player, need.getKey());
                if (have < need.getValue()) {
                    return Component.translatable("spell.melnevex_magic.problem.reagent", need.getValue(), new ItemStack(need.getKey()).getHoverName(), have);
                }
            }
        }
        // The shard check applies in creative too, and inscribe always shrinks slot 1 by one.
        if (!this.desk.getItem(1).is(CoreMagic.TUFT_SHARD.get())) {
            return Component.translatable("spell.melnevex_magic.problem.shard");
        }
        return null;
    }

    /**
     * Inscribes: spends the reagents and one shard, commits the spell onto the target (splitting
     * one item off a stack; paper becomes a spell scroll).
     */
    public boolean inscribe(final ServerPlayer player, final Spell spell) {
        // Everything is checked again here before anything is spent, so a refused inscription
        // costs nothing.
        final Component refusal = refusal(player, spell);
        if (refusal != null) {
            player.sendOverlayMessage(refusal);
            return false;
        }
        if (!player.isCreative()) {
            // refusal has just confirmed that the carried counts cover each reagent, so take finds
            // enough.
            for (final var need : reagents(spell).entrySet()) {
                take(player, need.getKey(), need.getValue());
            }
        }
        final ItemStack target = this.desk.getItem(0);
        this.desk.getItem(1).shrink(1);
        Component written = target.getHoverName();
        // Paper, or any stack larger than one, is split. Example: with 3 paper, a new scroll gets
        // the spell, the paper drops to 2, and the scroll goes to the inventory or is dropped at
        // the player. With 1 paper the count reaches 0 and the scroll replaces it in slot 0.
        if (target.is(Items.PAPER) || target.getCount() > 1) {
            final ItemStack one = target.is(Items.PAPER) ? new ItemStack(MagicContent.SPELL_SCROLL.get())
                    : target.copyWithCount(1);
            one.set(MagicContent.SPELL.get(), spell);
            written = one.getHoverName();
            target.shrink(1);
            if (target.isEmpty()) {
                this.desk.setItem(0, one);
            } else if (!player.getInventory().add(one)) {
                player.spawnAtLocation(player.level(), one);
            }
        } else if (wand(target)) {
            // Into the picked notch.
            final WandNotches notches = WandNotches.of(target);
            // Only the picked notch is replaced; the other notches keep their spells. The message
            // shows picked plus one, so notch 0 reads as 1.
            WandNotches.set(target, notches.with(notches.picked(), spell));
            written = Component.translatable("message.melnevex_magic.spell.notch", target.getHoverName(), notches.picked() + 1);
        } else {
            target.set(MagicContent.SPELL.get(), spell);
        }
        // Marks the desk changed and syncs the slots now, so the client sees the written item at
        // once.
        this.desk.setChanged();
        this.broadcastChanges();
        player.level().playSound(null, player.blockPosition(), SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 0.8f, 1.2f);
        player.sendOverlayMessage(Component.translatable("message.melnevex_magic.spell.inscribed", written));
        return true;
    }

    /**
     * Removes the spell: a scroll stack turns back to paper, a wand clears its picked notch and
     * keeps the rest, anything else loses its spell. Costs no shards or reagents.
     */
    public boolean erase(final Player player) {
        final ItemStack target = this.desk.getItem(0);
        if (spellOn(target) == null) {
            // Nothing to erase: returns false with no sound or message.
            return false;
        }
        if (target.is(MagicContent.SPELL_SCROLL.get())) {
            // The whole scroll stack becomes the same number of plain paper.
            this.desk.setItem(0, new ItemStack(Items.PAPER, target.getCount()));
        } else if (wand(target)) {
            final WandNotches notches = WandNotches.of(target);
            WandNotches.set(target, notches.with(notches.picked(), null));
        } else {
            target.remove(MagicContent.SPELL.get());
        }
        this.desk.setChanged();
        this.broadcastChanges();
        player.level().playSound(null, player.blockPosition(), SoundEvents.BOOK_PAGE_TURN, SoundSource.PLAYERS, 0.9f, 0.8f);
        // Reads slot 0 again because the scroll branch replaced the stack there.
        player.sendOverlayMessage(Component.translatable("message.melnevex_magic.spell.erased", this.desk.getItem(0).getHoverName()));
        return true;
    }

    @Override
    public boolean clickMenuButton(final Player player, final int id) {
        if (id == ERASE) {
            return erase(player);
        }
        final int notch = id - NOTCH;
        final ItemStack target = this.desk.getItem(0);
        // The upper bound comes from WandNotches.usable for the player, not from the wand itself.
        if (!wand(target) || notch < 0 || notch >= WandNotches.usable(player)) {
            return false;
        }
        final WandNotches notches = WandNotches.of(target);
        // Only the picked index changes; the spells in the notches stay as they are.
        WandNotches.set(target, notches.withPicked(notch));
        this.desk.setChanged();
        this.broadcastChanges();
        return true;
    }

    private static void take(final Player player, final Item item, final int count) {
        // Walks the inventory from the front, shrinking matching stacks until the count is met.
        // Example: need 5 with stacks of 3 and 4 takes 3 then 2, leaving 2. If fewer are held, it
        // takes what it finds and stops.
        int left = count;
        final Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize() && left > 0; i++) {
            final ItemStack stack = inv.getItem(i);
            if (stack.is(item)) {
                final int n = Math.min(left, stack.getCount());
                stack.shrink(n);
                left -= n;
            }
        }
    }

    /** Sends the writer's place to clients that have the channel, every {@link #PLACE_EVERY} broadcasts. */
    @Override
    public void broadcastChanges() {
        super.broadcastChanges();
        if (this.player instanceof ServerPlayer sp && sp.connection != null
                && sp.connection.hasChannel(MagicNetwork.DeskPlace.TYPE) && this.ticks++ % PLACE_EVERY == 0) {
            final Place now = Place.of(sp.level(), sp);
            if (!now.equals(this.sent)) { // only when it changed
                this.sent = now;
                PacketDistributor.sendToPlayer(sp, new MagicNetwork.DeskPlace(now));
            }
        }
    }

    @Override
    public void removed(final Player player) {
        super.removed(player);
        // clearContainer returns the desk's items to the player.
        this.access.execute((level, pos) -> this.clearContainer(player, this.desk));
    }

    @Override
    public boolean stillValid(final Player player) {
        return stillValid(this.access, player, MagicContent.RUNE_DESK.get());
    }

    @Override
    public ItemStack quickMoveStack(final Player player, final int index) {
        // An out-of-range index is treated as an empty slot and moves nothing.
        final Slot slot = index >= 0 && index < this.slots.size() ? this.slots.get(index) : null;
        if (slot != null && slot.hasItem()) {
            final ItemStack stack = slot.getItem();
            final ItemStack copy = stack.copy();
            if (index < 2) { // out of the desk: anywhere into the player's slots
                // Desk items go to any player slot; with reverse set to true, filling starts from
                // the last slot.
                if (!this.moveItemStackTo(stack, 2, this.slots.size(), true)) {
                    return ItemStack.EMPTY;
                }
            } else if (stack.is(CoreMagic.TUFT_SHARD.get())) {
                if (!this.moveItemStackTo(stack, 1, 2, false)) {
                    return ItemStack.EMPTY;
                }
            } else if (writable(stack)) {
                if (!this.moveItemStackTo(stack, 0, 1, false)) {
                    return ItemStack.EMPTY;
                }
            } else {
                return ItemStack.EMPTY;
            }
            if (stack.isEmpty()) {
                // An emptied source slot is set to EMPTY through setByPlayer; otherwise it is only
                // marked changed.
                slot.setByPlayer(ItemStack.EMPTY);
            } else {
                slot.setChanged();
            }
            return copy;
        }
        return ItemStack.EMPTY;
    }

    public Player player() {
        return this.player;
    }
}
