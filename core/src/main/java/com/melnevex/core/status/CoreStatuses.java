/*
 * Defines the mod's own condition kinds, two items, two illnesses and four cures, and wires game
 * events to them so that conditions are applied, chained and cured on the server. init must be
 * called with the mod bus. It registers the kind and item registers, the illness and cure data and
 * a diet provider, then adds the game-bus listeners. Most listeners return early on the client or
 * for non-server players. They then test tags, timers or counters kept in StatusMemory and call
 * Conditions.apply, applyUntil or cure. Only the SWEETS_EATEN map holds mutable state here, while
 * nights awake, the last fresh meal and other counters live in StatusMemory.
 */
package com.melnevex.core.status;

import com.melnevex.core.CoreCreativeTabs;
import com.melnevex.core.condition.Condition;
import com.melnevex.core.condition.ConditionEvent;
import com.melnevex.core.condition.ConditionKind;
import com.melnevex.core.condition.ConditionKinds;
import com.melnevex.core.condition.ConditionProvider;
import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.Cure;
import com.melnevex.core.condition.Cures;
import com.melnevex.core.condition.EndReason;
import com.melnevex.core.condition.Family;
import com.melnevex.core.condition.Origin;
import com.melnevex.core.condition.Polarity;
import com.melnevex.core.condition.RadiationSickness;
import com.melnevex.core.illness.CoreIllnesses;
import com.melnevex.core.illness.Illness;
import com.melnevex.core.illness.IllnessSystem;
import com.melnevex.core.illness.Illnesses;
import com.melnevex.core.illness.Route;
import com.melnevex.core.resist.ResistKind;
import com.melnevex.core.resist.ResistRule;
import com.melnevex.core.time.LocalTime;
import com.melnevex.core.trait.PlayerTraits;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.goat.Goat;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.Consumable;
import net.minecraft.world.item.component.Consumables;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CakeBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.entity.player.PlayerWakeUpEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.jspecify.annotations.Nullable;

/**
 * Melnevex's native conditions: their kinds, items, illnesses and cures,
 * and the event hooks that apply them.
 */
public final class CoreStatuses {
    /**
     * Every condition kind below goes into this register under the melnevex_core namespace, and
     * init hooks it to the mod bus, so the holders resolve only after registration.
     */
    public static final DeferredRegister<ConditionKind> KINDS =
        DeferredRegister.create(ConditionKinds.KEY, "melnevex_core");
    /**
     * Holds the two items below, under the same namespace, and is also registered in init.
     */
    private static final DeferredRegister.Items ITEMS =
        DeferredRegister.createItems("melnevex_core");

    // Ids of note
    public static final Identifier SUGAR_RUSH = id("sugar_rush");
    /**
     * Each path here must equal the name passed to KINDS.register below, because Conditions.has,
     * get and cure look kinds up by these ids rather than through the holders.
     */
    public static final Identifier SUGAR_CRASH = id("sugar_crash");
    public static final Identifier SLEEPLESS = id("sleepless");
    public static final Identifier SHAKEN = id("shaken");
    public static final Identifier SEVEN_DAYS = id("seven_days");
    public static final Identifier GOAT_BLESSED = id("goat_blessed");
    public static final Identifier IRON_STOMACH = id("iron_stomach");
    public static final Identifier SCURVY = id("scurvy");
    public static final Identifier RABIES = id("rabies");
    public static final Identifier TICK_FEVER = id("tick_fever");
    public static final Identifier NIGHT_EYES = id("night_eyes");
    public static final Identifier THICK_HIDE = id("thick_hide");
    public static final Identifier GLOW = id("glow");
    public static final Identifier WILLOW_TEA = id("willow_bark_tea");

    /** Foods counted towards the sugar rush. */
    public static final TagKey<Item> SWEETS = TagKey.create(
        Registries.ITEM, id("sweets"));
    /** Fresh food that resets the scurvy clock. */
    public static final TagKey<Item> FRESH_FOOD = TagKey.create(
        Registries.ITEM, id("fresh_food"));
    /** The beasts whose bites can pass on rabies. */
    public static final TagKey<EntityType<?>> RABIES_CARRIERS = TagKey.create(
        Registries.ENTITY_TYPE, id("rabies_carriers"));

    // Tuning; durations are in ticks.
    public static final int RUSH_TICKS = 1200; // 1 minute
    /**
     * Applied by rushEnded when a rush expires, so it is twice as long as the one-minute rush that
     * led to it.
     */
    public static final int CRASH_TICKS = 2400; // 2 minutes
    public static final int SHAKEN_TICKS = 2400; // 2 minutes
    /**
     * 7 × 24000 ticks, the length of seven day-night cycles.
     */
    public static final int SEVEN_DAYS_TICKS = 168000; // one in-game week
    public static final int TEA_TICKS = 6000; // 5 minutes
    public static final double MUTATION_SV = 1.0; // radiation peak that can mutate
    /**
     * Compared against nextDouble() in ended, so an expired radiation sickness whose peak reaches
     * the threshold mutates the player half the time.
     */
    public static final double MUTATION_CHANCE = 0.5; // roll when radiation sickness ends
    /**
     * Multiplies incoming damage, for example a 10-point hit becomes 11.5 while the tea is active.
     */
    public static final float TEA_BLEEDING = 1.15F; // damage taken under willow bark tea
    /** Scurvy meter level at which the warning shows. */
    static final float SCURVY_WARNS = 2f / 3f;

    // Status hues
    private static final int HABIT = 0xFFF2C14E;
    /**
     * Every hue here has 0xFF in its top byte, and kinds of one family share a hue through
     * accent().
     */
    private static final int MIND = 0xFF9E8CFF;
    private static final int MARK = 0xFFFFD27A;
    private static final int MUTANT = 0xFFB5F04A;
    private static final int REMEDY = 0xFF8ED1A4;

    // The conditions
    // -- habit --
    public static final DeferredHolder<ConditionKind, ConditionKind> SUGAR_RUSH_KIND =
        KINDS.register("sugar_rush", () -> ConditionKind.builder(
                Polarity.BOON, Family.HABIT).accent(HABIT)
            .item(mc("cookie"))
            .modifier(Attributes.MOVEMENT_SPEED, "rush",
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, (s, v) -> 0.15)
            .modifier(Attributes.BLOCK_BREAK_SPEED, "rush",
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, (s, v) -> 0.20)
            // a rush that runs out turns into a crash
            .onEnd(CoreStatuses::rushEnded)
            .build());

    /**
     * Cured by the water_ends_crash and meat_ends_crash cures registered in cures().
     */
    public static final DeferredHolder<ConditionKind, ConditionKind> SUGAR_CRASH_KIND =
        KINDS.register("sugar_crash", () -> ConditionKind.builder(
                Polarity.BANE, Family.HABIT).accent(HABIT)
            .item(mc("sugar"))
            .modifier(Attributes.MOVEMENT_SPEED, "crash",
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, (s, v) -> -0.15)
            .ticker(20, (level, holder, c) -> {
                // Only players have hunger, so for any other holder the crash only slows. A player
                // loses 0.15 exhaustion every 20 ticks, which adds up to 18 over the full
                // 2400-tick crash.
                if (holder instanceof Player p) p.causeFoodExhaustion(0.15F);
            })
            .cure(line("sugar_crash.cure"))
            .build());

    // -- ailments --
    public static final DeferredHolder<ConditionKind, ConditionKind> SLEEPLESS_KIND =
        KINDS.register("sleepless", () -> ConditionKind.builder(
                Polarity.BANE, Family.AILMENT).accent(MIND)
            .item(mc("red_bed"))
            .modifier(Attributes.ATTACK_SPEED, "tired",
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, (s, v) -> -0.05)
            .cure(line("sleepless.cure"))
            .build());

    /**
     * Applied by hurt() when a player is left at one health or less. It is cured by eating any
     * FOODS-tagged item through food_calms, or by pet().
     */
    public static final DeferredHolder<ConditionKind, ConditionKind> SHAKEN_KIND =
        KINDS.register("shaken", () -> ConditionKind.builder(
                Polarity.BANE, Family.AILMENT).accent(MIND)
            .item(mc("skeleton_skull"))
            .modifier(Attributes.ATTACK_DAMAGE, "shaky",
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, (s, v) -> -0.10)
            .cure(line("shaken.cure"))
            .build());

    /**
     * Kept on death, so only its 168000-tick timer or its cure ends it. The luck penalty is a flat
     * -2 rather than a multiplier.
     */
    public static final DeferredHolder<ConditionKind, ConditionKind> SEVEN_DAYS_KIND =
        KINDS.register("seven_days", () -> ConditionKind.builder(
                Polarity.BANE, Family.CURSE).accent(0xFF9BA3B5)
            .item(mc("glass_pane"))
            .keepOnDeath()
            .modifier(Attributes.LUCK, "bad_luck",
                AttributeModifier.Operation.ADD_VALUE, (s, v) -> -2.0)
            .cure(line("seven_days.cure"))
            .build());

    // -- marks: kept on death --
    public static final DeferredHolder<ConditionKind, ConditionKind> GOAT_BLESSED_KIND =
        KINDS.register("goat_blessed", () -> ConditionKind.builder(
                Polarity.BOON, Family.MARK).accent(MARK)
            .item(mc("goat_horn"))
            .keepOnDeath().secret()
            .modifier(Attributes.KNOCKBACK_RESISTANCE, "blessed",
                AttributeModifier.Operation.ADD_VALUE, (s, v) -> 0.2)
            .build());

    /**
     * Carries no modifier or ticker. Its only effect is what other code does after checking
     * ironStomach().
     */
    public static final DeferredHolder<ConditionKind, ConditionKind> IRON_STOMACH_KIND =
        KINDS.register("iron_stomach", () -> ConditionKind.builder(
                Polarity.BOON, Family.MARK).accent(MARK)
            .item(mc("rotten_flesh"))
            .keepOnDeath()
            .build());

    // -- disease, staged: max health drops the longer fresh food is missed --
    public static final DeferredHolder<ConditionKind, ConditionKind> SCURVY_KIND =
        KINDS.register("scurvy", () -> ConditionKind.builder(
                Polarity.BANE, Family.DISEASE).stages(2).accent(0xFFE0A24A)
            .item(mc("apple"))
            .keepOnDeath()
            .modifier(Attributes.MAX_HEALTH, "old_wounds",
                AttributeModifier.Operation.ADD_VALUE, (s, v) -> s >= 2 ? -6.0 : s >= 1 ? -2.0 : 0.0)
            .cure(line("scurvy.cure"))
            .build());

    // -- illnesses --
    public static final DeferredHolder<ConditionKind, ConditionKind> RABIES_KIND =
        KINDS.register("rabies", () -> Illnesses.kind()
            .stages(3).accent(0xFFB04A4A)
            .item(mc("bone"))
            .resist(ResistRule.of(ResistKind.DISEASE, 70.0))
            .modifier(Attributes.ATTACK_DAMAGE, "rage",
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, (s, v) -> s >= 3 ? 0.20 : 0.0)
            .modifier(Attributes.MAX_HEALTH, "wasting",
                AttributeModifier.Operation.ADD_VALUE, (s, v) -> s >= 3 ? -4.0 : s >= 2 ? -2.0 : 0.0)
            // stage 3: water hurts
            .ticker(20, CoreStatuses::rabiesTick)
            .cure(line("rabies.cure"))
            .build());

    /**
     * Attack speed is cut at every stage, and the movement penalty starts only at stage 2. grass()
     * exposes players to this illness.
     */
    public static final DeferredHolder<ConditionKind, ConditionKind> TICK_FEVER_KIND =
        KINDS.register("tick_fever", () -> Illnesses.kind()
            .stages(2).accent(0xFFE07A4A)
            .item(mc("spider_eye"))
            .resist(ResistRule.of(ResistKind.DISEASE, 50.0))
            .modifier(Attributes.ATTACK_SPEED, "aches",
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, (s, v) -> -0.15)
            .modifier(Attributes.MOVEMENT_SPEED, "joints",
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, (s, v) -> s >= 2 ? -0.08 : 0.0)
            .cure(line("tick_fever.cure"))
            .build());

    // -- neutral mutations: kept on death --
    public static final DeferredHolder<ConditionKind, ConditionKind> NIGHT_EYES_KIND =
        KINDS.register("night_eyes", () -> ConditionKind.builder(
                Polarity.NEUTRAL, Family.MUTATION).accent(MUTANT)
            .item(mc("spider_eye"))
            .keepOnDeath()
            // sees in the dark, blinded by bright daylight
            .ticker(40, CoreStatuses::nightEyes)
            .cure(line("mutation.cure"))
            .build());

    /**
     * All three modifiers ignore the stage and value arguments, so the trade of armor against
     * speed is constant.
     */
    public static final DeferredHolder<ConditionKind, ConditionKind> THICK_HIDE_KIND =
        KINDS.register("thick_hide", () -> ConditionKind.builder(
                Polarity.NEUTRAL, Family.MUTATION).accent(MUTANT)
            .item(mc("leather"))
            .keepOnDeath()
            .modifier(Attributes.ARMOR, "hide",
                AttributeModifier.Operation.ADD_VALUE, (s, v) -> 3.0)
            .modifier(Attributes.ARMOR_TOUGHNESS, "hide",
                AttributeModifier.Operation.ADD_VALUE, (s, v) -> 1.0)
            .modifier(Attributes.MOVEMENT_SPEED, "heavy",
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, (s, v) -> -0.08)
            .cure(line("mutation.cure"))
            .build());

    /**
     * The 60-tick glowing it renews outlasts the 40-tick ticker period by 20 ticks, so the effect
     * does not lapse between runs.
     */
    public static final DeferredHolder<ConditionKind, ConditionKind> GLOW_KIND =
        KINDS.register("glow", () -> ConditionKind.builder(
                Polarity.NEUTRAL, Family.MUTATION).accent(MUTANT)
            .item(mc("glow_ink_sac"))
            .keepOnDeath()
            .ticker(40, CoreStatuses::glow)
            .cure(line("mutation.cure"))
            .build());

    // -- remedy: willow bark tea --
    public static final DeferredHolder<ConditionKind, ConditionKind> WILLOW_TEA_KIND =
        KINDS.register("willow_bark_tea", () -> ConditionKind.builder(
                Polarity.NEUTRAL, Family.REMEDY).accent(REMEDY)
            .item(id("willow_bark_tea"))
            .build());

    // -- items --
    public static final DeferredItem<Item> BARK_STEEP = ITEMS.registerSimpleItem(
        "bark_steep", p -> p.stacksTo(16));

    /**
     * Finishing a drink of this item is what drink() turns into the willow_bark_tea condition. Its
     * id is also the item named by the willow_tea_eases_fever cure. After drinking, the player is
     * left with a glass bottle.
     */
    public static final DeferredItem<Item> WILLOW_BARK_TEA = ITEMS.registerSimpleItem(
        "willow_bark_tea", p -> p.stacksTo(16)
            .component(DataComponents.CONSUMABLE, Consumables.DEFAULT_DRINK)
            .usingConvertsTo(Items.GLASS_BOTTLE));

    /**
     * Only static members, so no instance is ever made.
     */
    private CoreStatuses() {}

    /**
     * Called once with the mod bus. Holder get() calls in the listeners rely on KINDS and ITEMS
     * having been registered here first.
     */
    public static void init(IEventBus modBus) {
        KINDS.register(modBus);
        ITEMS.register(modBus);
        StatusMemory.register(modBus);
        // Adds both items to the materials tab only, comparing the event's tab key with that tab's
        // key.
        modBus.addListener((BuildCreativeModeTabContentsEvent e) -> {
            if (e.getTabKey() == CoreCreativeTabs.MATERIALS.getKey()) {
                e.accept(BARK_STEEP.get());
                e.accept(WILLOW_BARK_TEA.get());
            }
        });
        // illnesses and their cures
        illnesses();
        // Illness data is registered before the cures, which name the illness ids TICK_FEVER and
        // INFLUENZA among their kinds.
        cures();
        // The diet provider is the only source of scurvy here, since nothing in this class applies
        // SCURVY_KIND directly.
        Conditions.registerProvider(new DietProvider());
        // game-bus hooks
        NeoForge.EVENT_BUS.addListener(CoreStatuses::ate);
        NeoForge.EVENT_BUS.addListener(CoreStatuses::cake);
        NeoForge.EVENT_BUS.addListener(CoreStatuses::hurt);
        NeoForge.EVENT_BUS.addListener(CoreStatuses::incoming);
        NeoForge.EVENT_BUS.addListener(CoreStatuses::broke);
        NeoForge.EVENT_BUS.addListener(CoreStatuses::ended);
        NeoForge.EVENT_BUS.addListener(CoreStatuses::tick);
        NeoForge.EVENT_BUS.addListener(CoreStatuses::woke);
        NeoForge.EVENT_BUS.addListener(CoreStatuses::bed);
        NeoForge.EVENT_BUS.addListener(CoreStatuses::pet);
        NeoForge.EVENT_BUS.addListener(CoreStatuses::drink);
        // Stops a drink before it starts, which leaves the item unused. The check runs on the
        // server only, and only players get the overlay message.
        NeoForge.EVENT_BUS.addListener((LivingEntityUseItemEvent.Start e) -> {
            if (!e.getEntity().level().isClientSide()
                && refusesDrink(e.getEntity(), e.getItem())) {
                e.setCanceled(true);
                if (e.getEntity() instanceof Player p) {
                    // Shown above the hotbar as an overlay, not in chat.
                    p.sendOverlayMessage(line("rabies.refuses"));
                }
            }
        });
        // forget sweet eats on logout and server stop
        NeoForge.EVENT_BUS.addListener(
            (PlayerEvent.PlayerLoggedOutEvent e) ->
                SWEETS_EATEN.remove(e.getEntity().getUUID()));
        // SWEETS_EATEN lives only in memory, so it is emptied when the server stops as well as per
        // player on logout.
        NeoForge.EVENT_BUS.addListener(
            (ServerStoppedEvent e) -> SWEETS_EATEN.clear());
        // gametests
        StatusGameTests.install(modBus);
    }

    /** Illness data; times in ticks. */
    private static void illnesses() {
        // Rabies incubates for 48000 to 96000 ticks, two to four day-night cycles, before its
        // three stages. Immunity 0 is passed where tick fever passes 72000.
        Illnesses.register(Illness.of(RABIES)
            .depth(0).route(Route.BITE)
            .incubation(48000, 96000)
            .runs(72000, 3)
            .immunity(0).immuneTypes(CoreIllnesses.NO_ILLNESS)
            .build());
        // Tick fever has a fixed 24000-tick incubation, two stages matching stages(2) on the kind,
        // and 72000 ticks of immunity.
        Illnesses.register(Illness.of(TICK_FEVER)
            .depth(0).route(Route.BITE)
            .incubation(24000, 24000)
            .runs(24000, 2)
            .immunity(72000)
            .immuneTypes(CoreIllnesses.NO_ILLNESS)
            .build());
    }

    /** Cures by item or item tag. */
    private static void cures() {
        // The only cure that calls eases(), and it covers three illnesses. The others built below
        // carry no eases() call.
        Cures.register(Cure.item(id("willow_tea_eases_fever"), id("willow_bark_tea"))
            .kind(CoreIllnesses.INFLUENZA).kind(TICK_FEVER)
            .kind(CoreIllnesses.WOUND_INFECTION).eases().build());
        // Keyed on the vanilla potion item id, not on what the potion contains.
        Cures.register(Cure.item(id("water_ends_crash"), mc("potion"))
            .kind(SUGAR_CRASH).build());
        // Matches by tag, so any item in the cooked-meat tag ends a crash.
        Cures.register(Cure.tag(id("meat_ends_crash"), Tags.Items.FOODS_COOKED_MEAT)
            .kind(SUGAR_CRASH).build());
        // The FOODS tag is broad, so eating nearly any food ends being shaken.
        Cures.register(Cure.tag(id("food_calms"), Tags.Items.FOODS)
            .kind(SHAKEN).build());
    }

    // ---- habit: sugar ----

    /** Per-player times of recent sweet eats, for the rush threshold.
        In memory only; cleared on logout and server stop. */
    private static final Map<UUID, ArrayDeque<Long>> SWEETS_EATEN =
        new HashMap<>();

    /**
     * Finish fires for every completed item use, and eaten() sorts the food out by tags.
     */
    private static void ate(LivingEntityUseItemEvent.Finish e) {
        if (e.getEntity() instanceof ServerPlayer player) eaten(player, e.getItem());
    }

    /** Records fresh and sweet food eaten. */
    static void eaten(ServerPlayer player, ItemStack food) {
        // World game time is used so that StatusMemory timestamps and the sweet window share one
        // clock.
        long now = player.level().getGameTime();
        if (food.is(FRESH_FOOD)) {
            // Resets the scurvy clock that DietProvider measures against.
            StatusMemory.update(player, t -> t.putLong("last_fresh", now));
        }
        // An item in both tags both resets the scurvy clock and counts as a sweet.
        if (!food.is(SWEETS)) return;
        sweet(player, now);
    }

    /** A cake slice eaten counts as a sweet. */
    private static void cake(PlayerInteractEvent.RightClickBlock e) {
        // Cakes are eaten in place rather than used as items, so they never reach ate() and are
        // counted here instead.
        if (!(e.getEntity() instanceof ServerPlayer player)) return;
        BlockState state = e.getLevel().getBlockState(e.getPos());
        // canEat(false) is true only while the player is not full, which keeps clicks on a cake
        // the player cannot eat from counting.
        if (!(state.getBlock() instanceof CakeBlock) || !player.canEat(false)) return;
        sweet(player, player.level().getGameTime());
    }

    /** Four sweets within 1800 ticks start a sugar rush, unless already
        rushing or crashing. */
    static void sweet(ServerPlayer player, long now) {
        // Each player gets a deque of eat times, oldest first, created on the first sweet.
        ArrayDeque<Long> eaten = SWEETS_EATEN.computeIfAbsent(
            player.getUUID(), k -> new ArrayDeque<>());
        eaten.addLast(now);
        // Drops eats that are 1800 ticks old or older. Eats at 0, 500, 1000 and 1700 keep all
        // four, since the cutoff is -100, and start a rush. If the fourth came at 1800 instead,
        // the cutoff would be 0, the eat at 0 would drop, and only three would remain.
        while (!eaten.isEmpty() && eaten.peekFirst() <= now - 1800) {
            eaten.pollFirst();
        }
        // While rushing or crashing, eats are still recorded and trimmed but start nothing new.
        if (eaten.size() >= 4 && !Conditions.has(player, SUGAR_CRASH)
            && !Conditions.has(player, SUGAR_RUSH)) {
            // Cleared, so the next rush needs four fresh sweets inside a new window.
            eaten.clear();
            // The origin is a fresh cookie stack whatever was eaten, and rushEnded passes it on to
            // the crash.
            Conditions.apply(player, SUGAR_RUSH_KIND.get(), 1, RUSH_TICKS,
                Origin.item(new ItemStack(Items.COOKIE), player));
        }
    }

    /** Only an expired rush turns into a crash. */
    private static void rushEnded(LivingEntity holder, Condition c,
                                  EndReason why) {
        // A rush that is cured or ends for any other non-expiry reason leaves no crash behind.
        if (why != EndReason.EXPIRED
            || holder.level().isClientSide()) return;
        Conditions.apply(holder, SUGAR_CRASH_KIND.get(), 1, CRASH_TICKS, c.origin());
    }

    // ---- remedy: willow bark tea ----

    private static void drink(LivingEntityUseItemEvent.Finish e) {
        // Fires for any entity that finishes using an item, so non-players can take the tea too.
        LivingEntity drinker = e.getEntity();
        if (drinker.level().isClientSide()
            || !e.getItem().is(WILLOW_BARK_TEA.get())) return;
        // Lasts TEA_TICKS. While it lasts, incoming() raises the damage its drinker takes.
        Conditions.apply(drinker, WILLOW_TEA_KIND.get(), 1, TEA_TICKS,
            Origin.item(e.getItem(), drinker));
    }

    // ---- damage ----

    private static void hurt(LivingDamageEvent.Post e) {
        // Only damage that landed on the server counts, and a hit fully absorbed to zero triggers
        // none of the checks below.
        LivingEntity hurt = e.getEntity();
        if (!(hurt.level() instanceof ServerLevel level)
            || e.getInflictedDamage() <= 0f) return;

        // This is the entity behind the damage, which may be null. Each instanceof test below is
        // then false.
        var source = e.getSource().getEntity();

        // Shaken: left alive at one health or less
        if (hurt instanceof ServerPlayer player && !player.isCreative()
            && player.isAlive() && player.getHealth() <= 1f) {
            // Applied on every hit that leaves the player at one health or less. Unlike the
            // blessing, it does not first check whether the player is already shaken.
            Conditions.apply(player, SHAKEN_KIND.get(), 1, SHAKEN_TICKS,
                Origin.of(source, player));
        }

        // Goat's blessing: after ten goat hits
        if (hurt instanceof ServerPlayer player && !player.isCreative()
            && source instanceof Goat
            && StatusMemory.count(player, "goat_hits") >= 10
            && !Conditions.has(player, GOAT_BLESSED)) {
            // Passes -1 where timed kinds pass a tick count. The Conditions.has test just above
            // keeps it from being applied twice.
            Conditions.apply(player, GOAT_BLESSED_KIND.get(), 1,
                -1, Origin.of(source, player));
        }

        // Rabies: bites from carriers, when natural illness is on
        if (source instanceof LivingEntity attacker
            && attacker.is(RABIES_CARRIERS)
            && IllnessSystem.natural(level)) {
            // Any living victim can be exposed, not just players. The chance comes from the
            // victim's armor value.
            Illnesses.get(RABIES).ifPresent(r -> Illnesses.expose(
                hurt, r, Origin.of(source, hurt),
                StatusMath.rabiesChance(hurt.getArmorValue())));
        }
    }

    /** Under willow bark tea, damage from attackers that armor doesn't
        bypass is raised. */
    private static void incoming(LivingIncomingDamageEvent e) {
        // Runs before damage is applied, so the raised amount is what the hit then deals.
        LivingEntity hurt = e.getEntity();
        if (!hurt.level().isClientSide() && Conditions.has(hurt, WILLOW_TEA)) {
            // Needs an attacking entity. Sourceless damage such as falls is not raised, and
            // neither is damage that ignores armor.
            if (e.getSource().getEntity() != null
                && !e.getSource().is(DamageTypeTags.BYPASSES_ARMOR)) {
                e.setAmount(e.getAmount() * TEA_BLEEDING);
            }
        }
    }

    // ---- curse: broken glass ----

    /** Breaking glass with a bare hand brings seven days of bad luck. */
    private static void broke(BreakBlockEvent e) {
        // Only a survival player with an empty main hand is cursed. Anything held, even a
        // non-tool, spares them.
        if (!(e.getPlayer() instanceof ServerPlayer player)
            || player.isCreative() || !player.getMainHandItem().isEmpty()) return;
        var state = e.getState();
        // Counts both full glass blocks and panes by their common tags.
        if (!(state.is(Tags.Blocks.GLASS_BLOCKS) || state.is(Tags.Blocks.GLASS_PANES))) return;
        Conditions.apply(player, SEVEN_DAYS_KIND.get(), 1, SEVEN_DAYS_TICKS,
            Origin.block(state.getBlock(), e.getPos(), player.level()));
    }

    // ---- ailment: petting ----

    private static void pet(PlayerInteractEvent.EntityInteract e) {
        // Petting only matters while the player is shaken.
        if (!(e.getEntity() instanceof ServerPlayer player)
            || !Conditions.has(player, SHAKEN)) return;
        Entity target = e.getTarget();
        // An owned tame animal comforts only its owner.
        boolean comfort = (target instanceof TamableAnimal tame
            && tame.isOwnedBy(player))
            // any big_floppa comforts, owned or not
            || BuiltInRegistries.ENTITY_TYPE.getKey(target.getType())
                .getPath().equals("big_floppa");
        // The cure is credited to the petted entity's display name.
        if (comfort) Conditions.cure(player, SHAKEN, target.getDisplayName());
    }

    // ---- conditions that end into others ----

    private static void ended(ConditionEvent.Ended e) {
        // Only server players are handled. Conditions ending on other entities start no follow-up
        // here.
        LivingEntity holder = e.getHolder();
        if (holder.level().isClientSide()
            || !(holder instanceof ServerPlayer player)) return;
        var why = e.getReason();
        Identifier kind = e.getCondition().kind();
        // Iron stomach is earned by an expired or cured food poisoning once at least five
        // poisonings are counted in StatusMemory. Other end reasons do not count.
        if (kind.equals(CoreIllnesses.FOOD_POISONING)
            && (why == EndReason.EXPIRED
                || why == EndReason.CURED)
            && StatusMemory.count(player, "food_poisonings") >= 5
            && !Conditions.has(player, IRON_STOMACH)) {
            Conditions.apply(player, IRON_STOMACH_KIND.get(), 1,
                -1, Origin.unknown(player));
        }
        // radiation: a strong enough dose sat out may mutate
        if (kind.equals(RadiationSickness.ID)
            && why == EndReason.EXPIRED
            && RadiationSickness
                .peakOf(e.getCondition()) >= 1f
            && player.getRandom().nextDouble() < MUTATION_CHANCE) {
            // The sickness's own origin is passed on to the mutation.
            mutate(player, e.getCondition().origin());
        }
    }

    // ---- the hook points (read by other modules' code) ----

    /** Whether the eater has iron_stomach. */
    public static boolean ironStomach(LivingEntity eater) {
        // Reads the mark by id, so it works for any living entity.
        return Conditions.has(eater, IRON_STOMACH);
    }

    /**
     * Applies one of the three neutral mutations the player doesn't have
     * yet, picked at random. null when the player already has them all.
     */
    public static @Nullable Identifier mutate(ServerPlayer player,
                     Origin origin) {
        // Collects the mutations not yet held. With glow already held, the list is night eyes and
        // thick hide, and nextInt(2) picks one.
        List<DeferredHolder<ConditionKind, ConditionKind>> open =
            new ArrayList<>();
        for (var k : List.of(NIGHT_EYES_KIND, THICK_HIDE_KIND, GLOW_KIND)) {
            if (!Conditions.has(player, k.getId())) open.add(k);
        }
        if (open.isEmpty()) return null;
        var pick = open.get(player.getRandom().nextInt(open.size()));
        // Applied with -1 duration like the marks, and the chosen id is returned to the caller.
        Conditions.apply(player, pick.get(), 1, -1, origin);
        return pick.getId();
    }

    // ---- player ticks, every 40 ticks ----

    private static void tick(PlayerTickEvent.Post e) {
        // Runs once every 40 ticks of the player's own tick count, and spectators are skipped
        // entirely.
        if (!(e.getEntity() instanceof ServerPlayer player)
            || player.tickCount % 40 != 0 || player.isSpectator()) return;
        ServerLevel level = player.level();
        // Runs in creative too, so the night count keeps going. Only the sleepless condition
        // itself is withheld from creative players.
        nights(player, level);
        // Tick exposure needs a survival player and natural illness switched on in this level.
        if (!player.isCreative() && IllnessSystem.natural(level)) {
            grass(player, level);
        }
    }

    /** At nightfall, counts the nights gone without sleep; three in a row
        bring sleeplessness. */
    private static void nights(ServerPlayer player, ServerLevel level) {
        // Dimensions without skylight never count nights.
        if (!level.dimensionType().hasSkyLight()) return;
        // Day and time come from LocalTime at the player's x position, not from the world clock
        // alone.
        long day = LocalTime.day(level, player.getX());
        int time = LocalTime.timeOfDay(level, player.getX());
        // Before time 13000, or once tonight has already been counted, nothing happens. night_seen
        // holds the counted day, so each night is handled once.
        if (time < 13000
            || StatusMemory.getLong(player, "night_seen", -1) == day) return;
        boolean slept = StatusMemory.get(player).getBooleanOr("slept", false);
        // StatusMath folds tonight's slept flag into the stored count.
        int awake = StatusMath.nightsAwake(
            StatusMemory.getInt(player, "nights_awake", 0), slept);
        // The slept flag is reset so that the next night must be slept again.
        StatusMemory.update(player, t -> {
            t.putLong("night_seen", day);
            t.putInt("nights_awake", awake);
            t.putBoolean("slept", false);
        });
        // Sleeplessness starts at three counted nights, and is skipped if already present.
        if (awake >= 3 && !player.isCreative()
            && !Conditions.has(player, SLEEPLESS)) {
            // Given no duration. It lasts until cured, which slept() does.
            Conditions.applyUntil(player, SLEEPLESS_KIND.get(), 1,
                line("sleepless.until"), Origin.unknown(player));
        }
    }

    /** Marks the night as slept and cures sleeplessness. */
    static void slept(ServerPlayer player) {
        // Zeroing the count here means the next nightfall starts again from this rest.
        StatusMemory.update(player, t -> {
            t.putBoolean("slept", true);
            t.putInt("nights_awake", 0);
        });
        // Passes null where pet() passes the name of what cured the player.
        Conditions.cure(player, SLEEPLESS, null);
    }

    /** Waking up from a bed counts as sleep. */
    private static void woke(PlayerWakeUpEvent e) {
        // Any wake-up from a bed calls slept(), whether or not the night was skipped.
        if (e.getEntity() instanceof ServerPlayer player) {
            slept(player);
        }
    }

    /** Right-clicking a bed counts as sleep. */
    private static void bed(
            PlayerInteractEvent.RightClickBlock e) {
        if (!(e.getEntity() instanceof ServerPlayer player)) return;
        // Right-clicking any bed is enough, even when the game refuses to let the player sleep in
        // it.
        if (e.getLevel().getBlockState(e.getPos()).getBlock()
                instanceof BedBlock) {
            slept(player);
        }
    }

    /**
     * Tick fever: moving through grass or ferns in a forest may expose the
     * player; leg armor changes the chance.
     */
    private static void grass(ServerPlayer player, ServerLevel level) {
        // Only the block at the feet position is checked, so grass beside the player does not
        // count.
        BlockPos feet = player.blockPosition();
        BlockState at = level.getBlockState(feet);
        boolean grass = at.is(Blocks.SHORT_GRASS) || at.is(Blocks.TALL_GRASS)
            || at.is(Blocks.FERN) || at.is(Blocks.LARGE_FERN);
        // Needs horizontal speed above 0.01 blocks per tick, since 1.0E-4 is the squared speed.
        // Standing still or only falling in the grass is safe.
        if (!grass || !level.getBiome(feet).is(BiomeTags.IS_FOREST)
            || player.getDeltaMovement().horizontalDistanceSqr() < 1.0E-4) return;
        // The only input is whether the leg slot holds anything, whatever armor it is.
        double chance = StatusMath.tickChance(
            !player.getItemBySlot(EquipmentSlot.LEGS).isEmpty());
        // The origin is the plant block at the feet, and exposure is skipped if tick fever is not
        // registered.
        Illnesses.get(TICK_FEVER).ifPresent(t -> Illnesses.expose(player, t,
            Origin.block(at.getBlock(), feet, level), chance));
    }

    /**
     * Stage 3 of rabies: being in water hurts and slows.
     */
    private static void rabiesTick(ServerLevel level, LivingEntity holder,
                                   Condition c) {
        // This ticker replaces the illness ticker, so it runs it first: incubation and stages.
        IllnessSystem.TICKER.tick(level, holder, c);
        // Stages below 3 get only the illness ticker above.
        if (c.stage() < 3) return;
        if (holder.isInWater()) {
            // With the 20-tick ticker this is 1 magic damage per second in water. The 40-tick
            // Slowness II outlasts that period, so it stays on while the holder remains wet.
            holder.hurtServer(level, level.damageSources().magic(), 1f);
            holder.addEffect(new MobEffectInstance(
                MobEffects.SLOWNESS, 40, 1, true, false));
        }
    }

    /** Whether visible stage-3 rabies makes the holder refuse this drink. */
    public static boolean refusesDrink(LivingEntity holder, ItemStack stack) {
        // Items without a consumable component, or consumed by eating rather than drinking, are
        // never refused.
        Consumable consumable = stack.get(DataComponents.CONSUMABLE);
        if (consumable == null || consumable.animation() != ItemUseAnimation.DRINK) return false;
        // A hidden stage-3 infection does not refuse drinks, and having no rabies at all returns
        // false.
        return Conditions.get(holder, RABIES)
            .map(c -> c.stage() >= 3 && !c.hidden()).orElse(false);
    }

    /**
     * Night eyes: night vision at light 6 or less; in bright daylight under
     * open sky, night vision is swapped for a short blindness.
     */
    private static void nightEyes(ServerLevel level, LivingEntity holder,
                                  Condition c) {
        // Light is sampled at the eye block, not at the feet.
        BlockPos eyes = BlockPos.containing(
            holder.getEyePosition());
        int light = level.getMaxLocalRawBrightness(eyes);
        // The 300-tick night vision is renewed every 40 ticks, so it holds steady in the dark.
        if (light <= 6) {
            holder.addEffect(new MobEffectInstance(
                MobEffects.NIGHT_VISION, 300, 0, true, false));
        } else if (level.isBrightOutside()
            && level.getBrightness(LightLayer.SKY, eyes) >= 14) {
            holder.removeEffect(MobEffects.NIGHT_VISION);
            // The 50-tick blindness outlasts the 40-tick ticker period, so it keeps going while
            // the player stays in bright sky light.
            holder.addEffect(new MobEffectInstance(
                MobEffects.BLINDNESS, 50, 0, true, false));
        }
    }

    /** Keeps the holder glowing. */
    private static void glow(ServerLevel level, LivingEntity holder,
                             Condition c) {
        // Refreshed every 40 ticks, so the glow never runs out while the mutation lasts.
        holder.addEffect(new MobEffectInstance(
            MobEffects.GLOWING, 60, 0, true, false));
    }

    // ---- scurvy ----

    /** Reports scurvy from the time since the player last ate fresh food. */
    static final class DietProvider implements ConditionProvider {
        /**
         * The provider's own id, which is separate from the SCURVY condition it reports.
         */
        @Override public Identifier id() { return CoreStatuses.id("diet"); }

        /**
         * Collected every 100 ticks, by the Conditions system that this provider is registered
         * with.
         */
        @Override public int period() { return 100; }
        @Override public void collect(ServerPlayer player, Sink out) {
            // Creative and spectator players are never reported.
            if (player.isCreative() || player.isSpectator()) return;
            double hunger = PlayerTraits.value(
                player, PlayerTraits.FRESH_HUNGER, 1.0);
            // A zero or negative FRESH_HUNGER trait turns scurvy off for that player.
            if (hunger <= 0.0) return;
            long now = player.level().getGameTime();
            // Long.MIN_VALUE marks a player whose clock has never been set.
            long last = StatusMemory.getLong(player, "last_fresh", Long.MIN_VALUE);
            if (last == Long.MIN_VALUE) {
                // first sight: start the clock, show nothing yet
                StatusMemory.update(player, t -> t.putLong("last_fresh", now));
                return;
            }
            // Both values grow with the ticks since the last fresh meal, scaled by the hunger
            // trait.
            int stage = StatusMath.scurvyStage(now - last, hunger);
            float meter = StatusMath.scurvyMeter(now - last, hunger);
            // Nothing shows until the meter reaches 2/3 or a stage begins.
            if (stage <= 0 && meter < SCURVY_WARNS) return;
            // Stage 0 sends the warning meter rounded to two places, so 0.6789 becomes
            // round(67.89) = 68, then 0.68. Once staged, -1 is sent instead.
            out.put(SCURVY, stage, stage > 0 ? -1.0f : Math.round(meter * 100f) / 100f,
                line("scurvy.until"), Origin.unknown(player));
        }
    }

    // ---- small vocabulary ----

    static Component line(String key) {
        // Every key gets the condition.melnevex_core prefix, so "scurvy.cure" becomes
        // condition.melnevex_core.scurvy.cure.
        return Component.translatable("condition.melnevex_core." + key);
    }

    static Identifier id(String path) {
        // Puts the path in this mod's namespace, which ids, tags and kind items all share.
        return Identifier.fromNamespaceAndPath("melnevex_core", path);
    }

    /**
     * Puts the path in the vanilla namespace, for kind icons such as cookie or apple and the
     * potion cure.
     */
    private static Identifier mc(String path) {
        return Identifier.withDefaultNamespace(path);
    }
}
