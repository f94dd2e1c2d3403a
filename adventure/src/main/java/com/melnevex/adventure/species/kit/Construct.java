/*
 * Implements the Construct species kit, which swaps eating for feeding fuel or redstone into the
 * food bar and a frame cell, and adds a chained lightning arc as its skill. registerMod and
 * registerGame connect the kit to the mod and game buses, and the game-bus listeners block food
 * and cake, turn fuel right-clicks into feeding, grant breath, charge on lightning strikes and
 * keep a water-movement modifier in step once a second. The arc spends three food points, damages
 * a chain of enemies found by repeated nearest-visible searches, and sends the path to nearby
 * clients as packed coordinates. Frame state such as the cell, its room and part wear is read and
 * changed through ConstructFrame.
 */
package com.melnevex.adventure.species.kit;

import com.melnevex.adventure.net.AdventureNetwork;
import com.melnevex.adventure.species.KitMessages;
import com.melnevex.adventure.species.Species;
import com.melnevex.adventure.species.SpeciesKit;
import com.melnevex.adventure.species.flare.SolarFlares;
import com.melnevex.adventure.species.frame.ConstructFrame;
import com.melnevex.adventure.species.frame.FramePart;
import com.melnevex.core.bond.Allegiance;
import com.melnevex.core.status.Milk;
import com.melnevex.core.trait.PlayerTraits;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.TriState;
import net.minecraft.util.context.ContextKeySet;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CookingFuel;
import net.minecraft.world.level.block.CakeBlock;
import net.minecraft.world.level.block.CandleCakeBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.providers.number.ints.ResolvableInt;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.loot.NeoForgeLootContextParams;
import net.neoforged.neoforge.event.entity.EntityStruckByLightningEvent;
import net.neoforged.neoforge.event.entity.living.LivingBreatheEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Construct — the machine mind.
 *
 * <p>It runs on fuel and redstone instead of food, and can throw a chained
 * lightning arc at nearby enemies.
 */
public final class Construct implements SpeciesKit {

    /**
     * The single shared instance; the private constructor keeps it the only one.
     */
    public static final Construct KIT = new Construct();

    /** What the generator will not take. */
    public static final TagKey<Item> NOT_FUEL =
            TagKey.create(Registries.ITEM, KinB.id("construct_not_fuel"));

    /** Id of the sea-floor water movement efficiency modifier. */
    static final Identifier SEA_FLOOR = KinB.id("construct_sea_floor");

    /** The arc effect id, as every viewer draws it. */
    public static final String ARC_FX = "construct_arc";

    public static final double SINK = 0.02;

    /** Loot context used to resolve an item's burn time. */
    private static final ContextKeySet FUEL_CONTEXT = new ContextKeySet.Builder()
            .required(LootContextParams.ORIGIN)
            .required(LootContextParams.THIS_ENTITY)
            .optional(NeoForgeLootContextParams.QUERIED_STACK)
            .build();

    /**
     * Mod-bus setup: installs the game tests and the frame's own mod-bus registrations.
     */
    @Override
    public void registerMod(IEventBus modBus) {
        KinBGameTests.install(modBus);
        ConstructFrame.registerMod(modBus);
    }

    @Override
    public void registerGame() {
        // Each listener goes on the NeoForge game bus, and the parameter type of each method
        // reference picks the event it receives.
        NeoForge.EVENT_BUS.addListener(Construct::refuseFood);
        NeoForge.EVENT_BUS.addListener(Construct::refuseCake);
        NeoForge.EVENT_BUS.addListener(Construct::feedOnRightClick);
        NeoForge.EVENT_BUS.addListener(Construct::breathless);
        NeoForge.EVENT_BUS.addListener(Construct::struck);
        NeoForge.EVENT_BUS.addListener(Construct::tick);
        ConstructFrame.registerGame();
        SolarFlares.registerGame();
    }

    @Override
    public boolean skill(ServerPlayer player, SpeciesKit.Phase phase) {
        // Only the press phase fires the arc; any other phase reports false and does nothing.
        if (phase != SpeciesKit.Phase.PRESS) return false;
        // The solar flare glitch is checked first, so a glitched player is told and nothing is
        // spent.
        if (SolarFlares.techGlitch(player)) {
            player.sendOverlayMessage(KinB.say("solarflare.arc"));
            return false;
        }
        var food = player.getFoodData();
        // Three food points are needed, but they are only taken at the deduction below, after a
        // non-empty chain is found, so a miss costs nothing.
        if (food.getFoodLevel() < 3) {
            player.sendOverlayMessage(KinB.say("construct.arc.low",
                    KinBMath.joules(3.0)));
            return false;
        }
        List<LivingEntity> chain = chain(player);
        if (chain.isEmpty()) {
            player.sendOverlayMessage(KinB.say("construct.arc.none",
                    (int) reach(player)));
            return false;
        }

        // Pays the three points and keeps saturation at or below the food level: with food 10 and
        // saturation 8, food drops to 7 and saturation is clamped to 7.
        food.setFoodLevel(food.getFoodLevel() - 3);
        if (food.getSaturationLevel() > food.getFoodLevel())
            food.setSaturation(food.getFoodLevel());

        ServerLevel level = player.level();
        var source = level.damageSources().source(DamageTypes.LIGHTNING_BOLT, player);
        List<Vec3> points = new ArrayList<>();
        points.add(player.getBoundingBox().getCenter());
        // The hop index goes to arcDamage, so the damage can depend on a target's place in the
        // chain; the path starts at the caster's centre, so n victims give n+1 points.
        for (int hop = 0; hop < chain.size(); hop++) {
            LivingEntity target = chain.get(hop);
            Vec3 at = target.getBoundingBox().getCenter();
            points.add(at);
            target.hurtServer(level, source, KinBMath.arcDamage(hop));
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                    at.x, at.y, at.z, 10, 0.25, 0.4, 0.25, 0.15);
        }
        level.playSound(null, player.blockPosition(),
                SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.PLAYERS, 0.7f, 1.7f);

        // Firing with the arc coil active wears one point off the arm slot.
        if (ConstructFrame.active(player, FramePart.ARC_COIL))
            ConstructFrame.wear(player, FramePart.Slot.ARM, 1);

        // Send the arc path to nearby players whose client can draw it.
        List<Long> packed = new ArrayList<>(points.size() * 3);
        // Each point becomes three raw long bit patterns in x, y, z order, which keeps the doubles
        // exact inside a list of longs.
        for (Vec3 p : points) {
            packed.add(Double.doubleToRawLongBits(p.x));
            packed.add(Double.doubleToRawLongBits(p.y));
            packed.add(Double.doubleToRawLongBits(p.z));
        }
        for (var viewer : level.players()) {
            // Compares squared distance against 64*64 = 4096 to avoid a square root; the caster is
            // at distance zero, so it also receives the effect if its client has the channel.
            if (viewer.distanceToSqr(player) < 64 * 64
                    && viewer.connection.hasChannel(AdventureNetwork.KitFx.TYPE))
                KitMessages.fx(viewer, ARC_FX, 0, packed);
        }
        return true;
    }

    /**
     * Forgetting the kit empties the frame and switches the sea-floor modifier off.
     */
    @Override public void onForget(ServerPlayer player) {
        ConstructFrame.empty(player);
        KinB.toggle(player, Attributes.WATER_MOVEMENT_EFFICIENCY, SEA_FLOOR,
                1.0, AttributeModifier.Operation.ADD_VALUE, false);
    }

    // ------------------------------------------------------------------
    //  The machine is heavy on its feet.
    // ------------------------------------------------------------------

    /** A player who looks like a Construct and is neither flying nor spectating. */
    public static boolean heavy(Entity entity) {
        // Flying and spectating are excluded, so only a Construct-looking player who is on foot
        // counts as heavy.
        return entity instanceof Player player
                && KinB.looks(player, Species.CONSTRUCT)
                && !player.getAbilities().flying
                && !player.isSpectator();
    }

    // ------------------------------------------------------------------
    //  The arc.
    // ------------------------------------------------------------------

    /** How far the arc jumps — further with the arc coil. */
    public static double reach(ServerPlayer player) {
        // The arc coil raises each hop's range from 8 to 12 blocks.
        return ConstructFrame.active(player, FramePart.ARC_COIL) ? 12 : 8;
    }

    /** The chain of victims, each the nearest visible enemy to the one before. */
    public static List<LivingEntity> chain(ServerPlayer player) {
        // Each search starts from the previous victim, so with the coil the chain can run up to 7
        // hops of 12 blocks each and end far from the caster.
        List<LivingEntity> hit = new ArrayList<>();
        LivingEntity from = player;
        double reach = reach(player);
        int targets = ConstructFrame.active(player, FramePart.ARC_COIL) ? 7 : 5;
        for (int i = 0; i < targets; i++) {
            LivingEntity next = nearestEnemy(player, from, hit, reach);
            // The chain stops at the first hop with no visible enemy in range, so it can be
            // shorter than the limit.
            if (next == null) break;
            hit.add(next);
            from = next;
        }
        return hit;
    }

    private static LivingEntity nearestEnemy(ServerPlayer player, LivingEntity from,
                                             List<LivingEntity> hit, double reach) {
        Vec3 at = from.getBoundingBox().getCenter();
        // Starting best at reach squared drops entities that sit in the corners of the inflated
        // cube, which reach up to reach times the square root of three; only those within a true
        // sphere of radius reach can be picked.
        double best = reach * reach;
        LivingEntity nearest = null;
        // The filter skips the caster, dead entities, entities already in the chain and anything
        // enemy() rejects, so no entity is hit twice in one arc.
        for (LivingEntity e : player.level().getEntitiesOfClass(LivingEntity.class,
                new AABB(at, at).inflate(reach),
                e -> e != player && e.isAlive() && !hit.contains(e)
                        && enemy(player, e))) {
            double d = e.getBoundingBox().getCenter().distanceToSqr(at);
            // Line of sight is checked from the previous link and not from the caster; because the
            // test is less-or-equal, a later entity at exactly the same distance replaces an
            // earlier one.
            if (d <= best && from.hasLineOfSight(e)) {
                best = d;
                nearest = e;
            }
        }
        return nearest;
    }

    /**
     * What the arc will take. Hostile to the player, or already targeting
     * them — and Allegiance decides who the player gets to hit at all.
     */
    static boolean enemy(ServerPlayer player, LivingEntity e) {
        // Only Mobs can be arc targets, so players and other non-mob living entities are never
        // chained.
        if (!(e instanceof Mob mob)) return false;
        // A hostile Enemy counts unless it is a NeutralMob, and a NeutralMob counts only while it
        // is angry at this player.
        boolean hostile = e instanceof Enemy
                && (!(e instanceof NeutralMob neutral)
                        || neutral.isAngryAt(player, player.level()));
        // A mob that fails the hostility test still counts if its current target is this player.
        if (!hostile && mob.getTarget() != player) return false;
        // Even a hostile mob is dropped if Allegiance does not let this player target it.
        return Allegiance.mayTarget(player, e);
    }

    // ------------------------------------------------------------------
    //  Eating has become a metaphor.
    // ------------------------------------------------------------------

    /** A Construct cannot eat food. */
    private static void refuseFood(LivingEntityUseItemEvent.Start event) {
        // Milk is checked before the food component, so milk stays drinkable even if it carries
        // food data.
        if (!KinB.is(event.getEntity(), Species.CONSTRUCT)) return;
        // Milk is still allowed.
        if (event.getItem().is(Milk.BOTTLE.get())) return;
        if (!event.getItem().has(DataComponents.FOOD)) return;
        // Cancelling the start of use stops any item with a food component from being eaten.
        event.setCanceled(true);
        if (event.getEntity() instanceof ServerPlayer player)
            player.sendOverlayMessage(KinB.say("construct.no_food"));
    }

    /**
     * Cake is eaten by using the block, so stop the use unless the held item
     * adds or lights a candle.
     */
    private static void refuseCake(PlayerInteractEvent.RightClickBlock event) {
        Player player = event.getEntity();
        if (!KinB.is(player, Species.CONSTRUCT)) return;
        BlockState state = player.level().getBlockState(event.getPos());
        ItemStack held = event.getItemStack();
        // A plain cake blocks use unless a candle is held, so candles can still be placed; a
        // candle cake blocks use unless flint and steel or a fire charge is held, so it can still
        // be lit.
        boolean cake = state.getBlock() instanceof CakeBlock
                && !held.is(ItemTags.CANDLES);
        boolean candleCake = state.getBlock() instanceof CandleCakeBlock
                && !held.is(Items.FLINT_AND_STEEL)
                && !held.is(Items.FIRE_CHARGE);
        if (!cake && !candleCake) return;
        // Only use of the block is denied; the held item's own use is left to its normal handling.
        event.setUseBlock(TriState.FALSE);
        if (player instanceof ServerPlayer server)
            server.sendOverlayMessage(KinB.say("construct.no_food"));
    }

    /** Right-clicking with fuel feeds it to the generator. */
    private static void feedOnRightClick(PlayerInteractEvent.RightClickItem event) {
        Player player = event.getEntity();
        if (!KinB.is(player, Species.CONSTRUCT)) return;
        // Right-clicks with anything feedable() rejects fall through to normal item use.
        if (!feedable(player, event.getItemStack())) return;
        // Cancelling with SUCCESS stops the item's normal use, such as emptying a bucket; feeding
        // itself only runs on the server.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        if (player instanceof ServerPlayer server)
            feed(server, event.getHand());
    }

    /** Does this item run the generator? Furnace fuel or redstone, never damageable items. */
    public static boolean feedable(Player player, ItemStack stack) {
        // Empty and damageable stacks and the NOT_FUEL tag are rejected before the fuel test, so
        // tagged fuel is never fed.
        if (stack.isEmpty() || stack.isDamageableItem()) return false;
        if (stack.is(NOT_FUEL)) return false;
        if (!stack.has(DataComponents.COOKING_FUEL)
                && !stack.is(Items.REDSTONE)
                && !stack.is(Items.REDSTONE_BLOCK)) return false;
        // Buckets are only fed when there is room and nothing in reach to use them on.
        if (stack.getItem() instanceof BucketItem) {
            if (player.getFoodData().getFoodLevel() >= 20
                    && ConstructFrame.cellRoom(player) <= 0) return false;
            var where = player.pick(player.blockInteractionRange(), 0f, false);
            return where.getType() == HitResult.Type.MISS;
        }
        return true;
    }

    /** Burn it for the generator. Returns whether anything went in. */
    public static boolean feed(ServerPlayer player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        var food = player.getFoodData();

        // Feeding is refused only when the food bar is at 20 and the cell has no room; a full bar
        // with a cell that has room still takes fuel.
        if (food.getFoodLevel() >= 20
                && ConstructFrame.cellRoom(player) <= 0) {
            player.sendOverlayMessage(KinB.say("construct.full"));
            return false;
        }

        // Redstone gives one point, a block nine. Everything else is priced
        // by how long a furnace would burn it.
        boolean redstone = stack.is(Items.REDSTONE)
                || stack.is(Items.REDSTONE_BLOCK);
        int points;
        float fraction;
        float saturation;
        if (redstone) {
            // Redstone counts in whole points, a block worth nine dust, with no fractional part.
            points = stack.is(Items.REDSTONE) ? 1 : 9;
            fraction = 0;
            saturation = KinBMath.redstoneSaturation(points);
        } else {
            // Other items are priced from their furnace burn time, which gives whole points, a
            // fraction and a saturation amount.
            int ticks = burnTicks(player, stack);
            points = KinBMath.fuelPoints(ticks);
            fraction = KinBMath.fuelFraction(ticks);
            saturation = KinBMath.fuelSaturation(ticks);
        }
        // Items worth nothing are left unconsumed and the method reports false.
        if (points <= 0 && fraction <= 0) return false;

        // The crafting remainder is read before the shrink, while the stack still holds the item.
        var remainder = stack.getCraftingRemainder();
        // Only the whole points are passed to the charge; the fraction shows up in the message.
        ConstructFrame.charge(player, points);
        // Saturation never exceeds the food level.
        food.setSaturation(
                Math.min(food.getFoodLevel(), food.getSaturationLevel() + saturation));
        // Players with infinite materials keep the item and get no remainder.
        if (!player.hasInfiniteMaterials()) {
            stack.shrink(1);
            if (remainder != null) {
                ItemStack left = remainder.create();
                // If the stack ran out, the remainder takes its place in the hand; otherwise it
                // goes into the inventory, or is dropped at the player when the inventory is full.
                if (stack.isEmpty()) player.setItemInHand(hand, left);
                else if (!player.getInventory().add(left))
                    player.spawnAtLocation(player.level(), left);
            }
        }
        ServerLevel level = player.level();
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                player.getX(), player.getY(0.6), player.getZ(), 12, 0.3, 0.4, 0.3, 0.1);
        level.playSound(null, player.blockPosition(),
                redstone ? SoundEvents.COPPER_BULB_TURN_ON : SoundEvents.FIRECHARGE_USE,
                SoundSource.PLAYERS, 0.6f, 1.4f);
        // Players without a cell get the shorter message; with a cell, the energy stored in the
        // core part is reported too.
        if (ConstructFrame.cell(player) == null) {
            player.sendOverlayMessage(KinB.say("construct.fed",
                    KinBMath.joules(points + fraction),
                    KinBMath.joules(food.getFoodLevel())));
        } else {
            player.sendOverlayMessage(KinB.say("construct.fed_cell",
                    KinBMath.joules(points + fraction),
                    KinBMath.joules(food.getFoodLevel()),
                    KinBMath.joules(ConstructFrame.stored(
                            ConstructFrame.part(player, FramePart.Slot.CORE)))));
        }
        return true;
    }

    /** How many ticks this item would burn in a furnace; 0 if it is not fuel. */
    public static int burnTicks(ServerPlayer player, ItemStack stack) {
        // Items without the cooking-fuel component give 0 ticks without building a loot context.
        if (!stack.has(DataComponents.COOKING_FUEL)) return 0;
        // The params must match FUEL_CONTEXT, which requires the origin and this entity and allows
        // the queried stack.
        LootParams params = new LootParams.Builder(player.level())
                .withParameter(LootContextParams.ORIGIN, player.position())
                .withParameter(LootContextParams.THIS_ENTITY, player)
                .withParameter(NeoForgeLootContextParams.QUERIED_STACK, stack)
                .create(FUEL_CONTEXT);
        LootContext context = new LootContext.Builder(params).create(Optional.empty());
        // The burn time is resolved through the loot context, with 0 as the fallback value.
        return ResolvableInt.getFromItem(stack, DataComponents.COOKING_FUEL,
                CookingFuel::burnTime, context, 0);
    }

    // ------------------------------------------------------------------
    //  Breath, lightning and the sea floor.
    // ------------------------------------------------------------------

    /** Breathless entities always breathe and refill their air completely. */
    private static void breathless(LivingBreatheEvent event) {
        LivingEntity entity = event.getEntity();
        // The trait decides this, not the species, so any entity with the breathless trait
        // breathes anywhere.
        if (!PlayerTraits.has(entity, PlayerTraits.BREATHLESS)) return;
        event.setCanBreathe(true);
        event.setRefillAirAmount(entity.getMaxAirSupply());
    }

    /**
     * Being struck by lightning charges a Construct.
     */
    private static void struck(EntityStruckByLightningEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !KinB.is(player, Species.CONSTRUCT)) return;
        // Lightning fills the food bar and whatever room the cell has.
        var food = player.getFoodData();
        int room = ConstructFrame.cellRoom(player);
        // Nothing happens when both the food bar and the cell are full.
        if (food.getFoodLevel() >= 20 && room <= 0) return;
        // The charge covers the food missing from 20 plus the cell's room: food 14 with 6 room
        // gives 6 + 6 = 12.
        ConstructFrame.charge(player, 20 - food.getFoodLevel() + room);
        // Saturation is raised to at least 5 and is never lowered.
        food.setSaturation(Math.max(food.getSaturationLevel(), 5f));
        player.sendOverlayMessage(KinB.say("construct.struck",
                KinBMath.joules(20.0)));
    }

    private static void tick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Runs only when the player's tick count is a multiple of 20, roughly once a second.
        if (player.tickCount % 20 != 0) return;
        // Once a second, apply the sea-floor modifier to Constructs and remove it from everyone else.
        KinB.toggle(player, Attributes.WATER_MOVEMENT_EFFICIENCY, SEA_FLOOR,
                1.0, AttributeModifier.Operation.ADD_VALUE,
                KinB.is(player, Species.CONSTRUCT));
    }

    /**
     * Private so that KIT stays the only instance.
     */
    private Construct() {}
}
