package com.melnevex.adventure.species.frame;

import com.melnevex.adventure.rpg.RpgEvents;
import com.melnevex.adventure.rpg.Skill;
import com.melnevex.adventure.spec.Specialization;
import com.melnevex.adventure.species.Species;
import com.melnevex.adventure.species.SpeciesData;
import com.melnevex.adventure.species.flare.SolarFlares;
import com.melnevex.adventure.species.kit.KinB;
import com.melnevex.core.trait.PlayerTraits;
import com.melnevex.core.vein.VeinHands;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * The Construct frame: a set of swappable parts, one per {@link FramePart.Slot}, that give the Construct
 * abilities such as a pressure hull, trauma plating, a drill arm and a power cell.
 *
 * <p>Numeric decisions (drill budget, plate wear, restored durability, the charge split) live in
 * {@link FrameMath}. This class owns the fitted state and the events that act on it. Fitting and taking hits
 * wear parts; a fully worn part stops working until it is serviced.</p>
 *
 * <p>Every effect is conditioned on the player being a Construct; a part alone grants nothing.</p>
 */
public final class ConstructFrame {

    /** Every slot the frame can hold — one per {@link FramePart.Slot}. */
    public static final int SLOTS = FramePart.Slot.values().length;

    /** Registers the frame attachment type. */
    private static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "melnevex_adventure");

    /**
     * The fitted parts, indexed by {@link FramePart.Slot}. Always exactly {@link #SLOTS} entries
     * ({@link ItemStack#EMPTY} where unfitted): both codecs pass through {@link #sized}, so a short or long
     * saved list is padded or trimmed. Kept on death and synced to the owner only.
     */
    public static final Supplier<AttachmentType<List<ItemStack>>> FRAME =
            ATTACHMENTS.register("construct_frame", () -> AttachmentType
                    .<List<ItemStack>>builder(() -> NonNullList.withSize(SLOTS, ItemStack.EMPTY))
                    .serialize(ItemStack.OPTIONAL_CODEC.listOf()
                            .xmap(ConstructFrame::sized, list -> list).fieldOf("slots"))
                    .copyOnDeath()
                    .sync((player, viewer) -> player == viewer && viewer.connection != null,
                            ItemStack.OPTIONAL_LIST_STREAM_CODEC
                                    .map(ConstructFrame::sized, list -> list))
                    .build());

    /** Custom-data key on the core part for the cell's stored points. */
    public static final String STORED = "stored";
    /** Custom-data key on a part for whether an engineer has tuned it. */
    public static final String TUNED = "tuned";
    /** Engineering skill XP granted for servicing another player's frame. */
    public static final int SERVICE_XP = 15;
    /** The pressure-hull tolerance modifier — one id, so refitting can never stack two copies. */
    static final Identifier HULL = KinB.id("construct_pressure_hull");

    /** Registers the attachment type, the part items and the game tests. */
    public static void registerMod(IEventBus modBus) {
        ATTACHMENTS.register(modBus);
        FrameItems.register(modBus);
        FrameGameTests.install(modBus);
    }

    /** Wires frame upkeep and the fitted abilities. */
    public static void registerGame() {
        NeoForge.EVENT_BUS.addListener(ConstructFrame::tick);
        NeoForge.EVENT_BUS.addListener(ConstructFrame::onIncomingDamage);
        NeoForge.EVENT_BUS.addListener(ConstructFrame::drillSpeed);
        NeoForge.EVENT_BUS.addListener(ConstructFrame::drillHarvest);
        NeoForge.EVENT_BUS.addListener(ConstructFrame::drillWear);

        // The drill arm acts as a body-part hand for vein mining.
        VeinHands.register(DRILL_HAND);
    }

    /** The drill arm as a {@link VeinHands.Hand}: capability, durability+hunger budget, and the wear predicate. */
    private static final VeinHands.Hand DRILL_HAND = new VeinHands.Hand() {
        @Override
        public boolean active(Player player) {
            return ConstructFrame.active(player, FramePart.DRILL_ARM);
        }

        @Override
        public boolean digs(Player player, BlockState state) {
            return ConstructFrame.drills(player, state);
        }

        @Override
        public int budget(Player player, int most, boolean firstPaid) {
            ItemStack arm = ConstructFrame.part(player, FramePart.Slot.ARM);
            // The budget is built from the arm's remaining durability and the current hunger; an
            // empty slot has 0 max damage, so it yields 0 remaining.
            return FrameMath.drillBudget(arm.getMaxDamage() - arm.getDamageValue(),
                    player.getFoodData().getFoodLevel(), most, firstPaid);
        }

        @Override
        public boolean worn(Player player) {
            ItemStack arm = ConstructFrame.part(player, FramePart.Slot.ARM);
            // The hand reports worn at 1 remaining durability or 1 hunger, one step before either
            // runs out.
            return arm.getMaxDamage() - arm.getDamageValue() <= 1
                    || player.getFoodData().getFoodLevel() <= 1;
        }

        @Override
        public int pace(Player player) {
            return 2;
        }
    };

    /** Pads or trims to {@link #SLOTS} so the list indexes directly by slot, wherever it came from. */
    private static List<ItemStack> sized(List<ItemStack> parts) {
        NonNullList<ItemStack> out = NonNullList.withSize(SLOTS, ItemStack.EMPTY);
        // Extra entries past SLOTS are dropped, and missing ones stay EMPTY. Example: with 3
        // slots, a saved list of 5 keeps the first 3, and a list of 1 gets 2 empties.
        for (int i = 0; i < SLOTS && i < parts.size(); i++) {
            out.set(i, parts.get(i));
        }
        return out;
    }

    /** The fitted parts — always {@link #SLOTS} long. */
    public static List<ItemStack> frame(Player player) {
        return player.getData(FRAME);
    }

    /** The part in {@code slot}; empty stack when unfitted. */
    public static ItemStack part(Player player, FramePart.Slot slot) {
        return frame(player).get(slot.ordinal());
    }

    /** The {@link FramePart} fitted in that slot, or {@code null} when the slot holds no frame part. */
    public static FramePart fitted(Player player, FramePart.Slot slot) {
        return part(player, slot).getItem() instanceof FramePartItem part ? part.part() : null;
    }

    /**
     * Whether {@code part} is fitted and takes effect right now: the player is a Construct, the right part
     * sits in the right slot, and it is not worn out. One predicate every ability gates on.
     */
    public static boolean active(Player player, FramePart part) {
        // The species check comes first, so a part alone grants nothing to a player of any other
        // species.
        if (!KinB.is(player, Species.CONSTRUCT)) {
            return false;
        }
        ItemStack stack = part(player, part.slot);
        return stack.getItem() instanceof FramePartItem fitted
                && fitted.part() == part
                && !wornOut(stack);
    }

    /** Whether a damageable part has reached its maximum damage. */
    public static boolean wornOut(ItemStack part) {
        return part.isDamageableItem() && part.getDamageValue() >= part.getMaxDamage();
    }

    /** Whether an engineer has tuned this part. */
    public static boolean tuned(ItemStack part) {
        return part.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                .copyTag().getBooleanOr(TUNED, false);
    }

    /** The points stored in a cell item; 0 when none. */
    public static int stored(ItemStack fuel) {
        return fuel.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                .copyTag().getIntOr(STORED, 0);
    }

    /** The fitted core, when it is itself working; {@code null} otherwise. */
    public static FramePart cell(Player player) {
        FramePart core = fitted(player, FramePart.Slot.CORE);
        // A core part fitted in the core slot can still be inactive, for example when it is worn
        // out or the player is not a Construct; either way it is treated as no cell.
        return core != null && active(player, core) ? core : null;
    }

    /** Points the fitted cell could still absorb (0 without a working cell). */
    public static int cellRoom(Player player) {
        FramePart cell = cell(player);
        // Room can be negative if the stored points exceed the capacity.
        return cell == null ? 0 : cell.capacity - stored(part(player, FramePart.Slot.CORE));
    }

    /** Whether the player specialized as an engineer. */
    public static boolean engineer(Player player) {
        return SpeciesData.state(player).specOrNull() == Specialization.ENGINEER;
    }

    // -- fitting ----------------------------------------------------------------------------------

    /** Sets a slot's part verbatim and refreshes the frame's modifiers. */
    public static void set(ServerPlayer player, FramePart.Slot slot, ItemStack part) {
        // The stored list is copied before editing, and the result goes through sized so the
        // attachment always stays one entry per slot.
        List<ItemStack> parts = new ArrayList<>(frame(player));
        parts.set(slot.ordinal(), part);
        player.setData(FRAME, sized(parts));
        // Every change goes through refresh, so fitting, removing or wearing out the hull adds or
        // removes the pressure tolerance modifier straight away.
        refresh(player);
    }

    /**
     * Fits one part: it <em>replaces</em> whatever filled the slot, and the previous stack is returned to the
     * caller rather than destroyed. The fitted copy is a single item, tuned when {@code tuned} is set.
     */
    public static ItemStack fit(ServerPlayer player, ItemStack part, boolean tuned) {
        // Callers must pass a FramePartItem; any other item throws a ClassCastException here.
        FramePartItem item = (FramePartItem) part.getItem();
        // Only one item is fitted, whatever the input count; the caller's stack is left as it was.
        ItemStack one = part.copyWithCount(1);
        if (tuned) {
            CustomData.update(DataComponents.CUSTOM_DATA, one, tag -> tag.putBoolean(TUNED, true));
        }
        // The old stack is read before set replaces it, so the caller gets back the exact part
        // that was removed.
        ItemStack old = part(player, item.part().slot);
        set(player, item.part().slot, one);
        player.level().playSound(null, player.blockPosition(),
                SoundEvents.ARMOR_EQUIP_IRON.value(), SoundSource.PLAYERS, 0.8f, 1.2f);
        return old;
    }

    /** Hands a stack back to its owner, dropping it at their feet when the inventory is full. */
    public static void give(ServerPlayer player, ItemStack stack) {
        if (stack.isEmpty()) {
            return;
        }
        if (!player.getInventory().add(stack)) {
            player.spawnAtLocation(player.level(), stack);
        }
    }

    // -- repair -----------------------------------------------------------------------------------

    /**
     * Repairs every damaged part. How much is restored depends on whether an engineer does the work; the
     * engineer additionally tunes any part not yet tuned. Returns whether anything changed.
     */
    public static boolean service(ServerPlayer player, boolean tune) {
        boolean changed = false;
        for (FramePart.Slot slot : FramePart.Slot.values()) {
            ItemStack part = part(player, slot);
            // Empty slots and non-part items are skipped, so a service on an empty frame returns
            // false.
            if (!(part.getItem() instanceof FramePartItem)) {
                continue;
            }
            boolean damaged = part.getDamageValue() > 0;
            // Tuning happens only when tune is set; a plain service never adds the mark.
            boolean untuned = tune && !tuned(part);
            if (!damaged && !untuned) {
                continue;
            }
            ItemStack next = part.copy();
            // The restored amount is clamped at zero damage. A tuning-only pass also restores the
            // engineer amount if the part is damaged.
            next.setDamageValue(Math.max(0, part.getDamageValue() - FrameMath.restored(next.getMaxDamage(), tune)));
            if (untuned) { // an engineer's mark: a tuned part wears more slowly
                CustomData.update(DataComponents.CUSTOM_DATA, next, tag -> tag.putBoolean(TUNED, true));
            }
            set(player, slot, next);
            changed = true;
        }
        return changed;
    }

    /**
     * Grants Engineering skill XP for the repair just performed, only when an engineer worked on someone
     * else's frame.
     */
    public static void payEngineer(ServerPlayer engineer, ServerPlayer target) {
        // Servicing your own frame pays nothing, even as an engineer.
        if (engineer != target && engineer(engineer)) {
            RpgEvents.grantSkill(engineer, Skill.ENGINEERING, SERVICE_XP);
        }
    }

    // -- wear --------------------------------------------------------------------------------------

    /**
     * Wears a part by points: every wear source routes through here. Each point on a tuned part only lands
     * half the time, and a fully worn part stops working until repaired. Zero points is a no-op.
     */
    public static void wear(ServerPlayer player, FramePart.Slot slot, int points) {
        ItemStack part = part(player, slot);
        // Wear stops once a part is worn out, so the worn-out sound and message cannot repeat on
        // later hits.
        if (points <= 0 || !(part.getItem() instanceof FramePartItem) || wornOut(part)) {
            return;
        }
        // Untuned parts take every point; tuned parts roll each point separately at 50%.
        int taken = points;
        if (tuned(part)) {
            taken = 0;
            for (int i = 0; i < points; i++) {
                if (player.getRandom().nextFloat() < 0.5f) {
                    taken++;
                }
            }
            // Every roll on a tuned part can miss; returning here avoids rewriting the attachment
            // with an unchanged copy. Example: 4 points on a tuned part land 2 on average,
            // anywhere from 0 to 4.
            if (taken == 0) {
                return;
            }
        }
        // A copy is written back through set so the attachment changes and the owner is synced;
        // the fitted stack itself is never modified in place.
        ItemStack next = part.copy();
        // Damage is capped at the maximum, so a part already one point from worn-out lands exactly
        // on the worn-out threshold; wornOut then matches and the break sound and message fire
        // once, because the guard above skips any later wear.
        next.setDamageValue(Math.min(next.getMaxDamage(), next.getDamageValue() + taken));
        set(player, slot, next);
        if (wornOut(next)) {
            player.level().playSound(null, player.blockPosition(),
                    SoundEvents.ITEM_BREAK.value(), SoundSource.PLAYERS, 0.8f, 0.8f);
            player.sendOverlayMessage(KinB.say("construct.frame.worn_out", next.getHoverName()));
        }
    }

    // -- fuel --------------------------------------------------------------------------------------

    /** Writes the cell's stored points onto the core item. */
    static void store(ServerPlayer player, int stored) {
        ItemStack core = part(player, FramePart.Slot.CORE).copy();
        CustomData.update(DataComponents.CUSTOM_DATA, core, tag -> tag.putInt(STORED, stored));
        set(player, FramePart.Slot.CORE, core);
    }

    /**
     * Feeds points into hunger and the cell's store by the split from {@link FrameMath#split}: the first part
     * goes to hunger, the second is stored in the cell.
     *
     * @return the points consumed (eaten or stored).
     */
    public static int charge(ServerPlayer player, int delta) {
        FoodData food = player.getFoodData();
        FramePart cell = cell(player);
        int stored = cell == null ? 0 : stored(part(player, FramePart.Slot.CORE));
        // The split divides delta between hunger, which has room up to 20, and the cell store,
        // which has room up to capacity. Without a working cell the store room is 0, so everything
        // beyond hunger's room is left unconsumed.
        int[] split = FrameMath.split(delta, food.getFoodLevel(), 20,
                stored, cell == null ? 0 : cell.capacity);
        food.setFoodLevel(food.getFoodLevel() + split[0]);
        // The core is rewritten only when points were actually stored, which avoids a sync for
        // hunger-only charges.
        if (split[1] > 0) {
            store(player, stored + split[1]);
        }
        // Points left unused by the split are not counted, so callers can keep the rest.
        return split[0] + split[1];
    }

    // -- removal --------------------------------------------------------------------------------

    /** Unfits every part, returning each to the player. */
    public static void empty(ServerPlayer player) {
        for (FramePart.Slot slot : FramePart.Slot.values()) {
            ItemStack part = part(player, slot);
            // Each slot is cleared before its part is handed back, so the item is never both
            // fitted and in the inventory.
            if (!part.isEmpty()) {
                set(player, slot, ItemStack.EMPTY);
                give(player, part);
            }
        }
        // refresh runs once more at the end, so the hull modifier is gone even when every slot was
        // already empty.
        refresh(player);
    }

    // -- the live state -----------------------------------------------------------------------

    /** Updates the pressure hull's tolerance modifier. */
    static void refresh(ServerPlayer player) {
        // The modifier uses one fixed id and a value of 40, so toggling it can never stack two
        // copies.
        KinB.toggle(player, PlayerTraits.PRESSURE_TOLERANCE, HULL, 40.0,
                AttributeModifier.Operation.ADD_VALUE, active(player, FramePart.PRESSURE_HULL));
    }

    /** Once a second: run the frame upkeep. */
    private static void tick(PlayerTickEvent.Post event) {
        // Upkeep runs on the server only, every 20 ticks, which is once a second at the normal
        // tick rate.
        if (event.getEntity() instanceof ServerPlayer player && player.tickCount % 20 == 0) {
            work(player);
        }
    }

    /**
     * One step of frame upkeep, exposed for tests: re-evaluate fitted state, let a working cell feed one
     * hunger point from its store while hunger has room, and wear the hull while submerged.
     */
    public static void work(ServerPlayer player) {
        // refresh runs before the species check, so a player who stops being a Construct loses the
        // hull modifier on the next upkeep.
        refresh(player);

        if (!KinB.is(player, Species.CONSTRUCT)) {
            return;
        }

        FoodData food = player.getFoodData();
        // During a tech glitch the cell does not feed hunger.
        if (!SolarFlares.techGlitch(player) && cell(player) != null && food.getFoodLevel() < 20) {
            int stored = stored(part(player, FramePart.Slot.CORE));
            if (stored > 0) {
                food.setFoodLevel(food.getFoodLevel() + 1);
                store(player, stored - 1);
                // Each point fed from the store costs the core one wear point, so a drained core
                // also wears down.
                wear(player, FramePart.Slot.CORE, 1);
            }
        }

        // tickCount is a multiple of 20 here, so this fires once a minute: 1200 ticks is 60
        // seconds.
        if (player.tickCount % 1200 == 0
                && player.isUnderWater()
                && active(player, FramePart.PRESSURE_HULL)) {
            wear(player, FramePart.Slot.CASING, 1);
        }
    }

    // -- armour as parts ---------------------------------------------------------------------------

    /** Whether a hit can dent plating: invulnerability-bypassing, starvation, drowning and magic damage cannot. */
    public static boolean plates(DamageSource source) {
        // Hits that bypass invulnerability, starvation, drowning and witch-resistant damage are
        // never reduced and never wear the plating.
        return !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                && !source.is(DamageTypes.STARVE)
                && !source.is(DamageTypeTags.IS_DROWNING)
                && !source.is(DamageTypeTags.WITCH_RESISTANT_TO);
    }

    /** Intercepts incoming hits so the trauma plating can reduce them. */
    private static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // This applies to server players only; the reduced amount replaces the event's amount.
            event.setAmount(absorb(player, event.getSource(), event.getAmount()));
        }
    }

    /**
     * The rule {@link #onIncomingDamage} drives, exposed for tests: a fitted, working trauma plate reduces a
     * positive, platable hit and takes wear for it; anything else passes through unchanged.
     */
    public static float absorb(ServerPlayer player, DamageSource source, float amount) {
        // Zero or negative hits, unplatable sources and a missing or worn-out plate all return the
        // amount untouched and cause no wear.
        if (amount <= 0 || !plates(source) || !active(player, FramePart.TRAUMA_PLATING)) {
            return amount;
        }
        // Wear is computed from the unreduced amount, before plated reduces the hit.
        wear(player, FramePart.Slot.CASING, FrameMath.plateWear(amount));
        return FrameMath.plated(amount);
    }

    // -- the drill -----------------------------------------------------------------------------

    /**
     * Whether the drill bonus applies: a fitted, working drill arm, an empty main hand, and a block mineable
     * with a pickaxe or shovel. Gates the speed, the harvestability, and the wear alike.
     */
    public static boolean drills(Player player, BlockState state) {
        // The main hand is checked first, so holding any item turns off speed, harvest and wear
        // together.
        return player.getMainHandItem().isEmpty()
                && active(player, FramePart.DRILL_ARM)
                && (state.is(BlockTags.MINEABLE_WITH_PICKAXE) || state.is(BlockTags.MINEABLE_WITH_SHOVEL));
    }

    /** The drill multiplies mining speed by six. */
    private static void drillSpeed(PlayerEvent.BreakSpeed event) {
        if (drills(event.getEntity(), event.getState())) {
            event.setNewSpeed(event.getNewSpeed() * 6.0f);
        }
    }

    /**
     * Lets the drill harvest anything an iron tool could; blocks that need a better tool stay out of reach.
     */
    private static void drillHarvest(PlayerEvent.HarvestCheck event) {
        BlockState state = event.getTargetBlock();
        // Harvest is only ever granted, never revoked, and only when the block does not need
        // better than an iron tool.
        if (!event.canHarvest() && drills(event.getEntity(), state)
                && !state.is(BlockTags.INCORRECT_FOR_IRON_TOOL)) {
            event.setCanHarvest(true);
        }
    }

    /** Every real mined block costs a hunger sliver and one drill wear point; players with infinite materials pay nothing. */
    private static void drillWear(BreakBlockEvent event) {
        // Players with infinite materials skip the hunger and wear cost.
        if (!(event.getPlayer() instanceof ServerPlayer player) || player.hasInfiniteMaterials()) {
            return;
        }
        BlockState state = event.getState();
        // Blocks with zero destroy speed, which break instantly, cost neither hunger nor wear.
        if (drills(player, state) && state.getDestroySpeed(event.getLevel(), event.getPos()) > 0.0f) {
            player.causeFoodExhaustion(0.05f);
            wear(player, FramePart.Slot.ARM, 1);
        }
    }

    private ConstructFrame() {}
}
