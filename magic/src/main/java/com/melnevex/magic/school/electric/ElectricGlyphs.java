package com.melnevex.magic.school.electric;

import com.melnevex.core.resist.ResistKind;
import com.melnevex.core.resist.Resistances;
import com.melnevex.magic.cast.CastContext;
import com.melnevex.magic.cast.CastVisuals;
import com.melnevex.magic.cast.Place;
import com.melnevex.magic.cast.Targets;
import com.melnevex.magic.cast.TuftStandard;
import com.melnevex.magic.glyph.CommonGlyphs;
import com.melnevex.magic.glyph.EffectBehaviour;
import com.melnevex.magic.glyph.Glyph;
import com.melnevex.magic.glyph.Glyphs;
import com.melnevex.magic.glyph.Quote;
import com.melnevex.magic.glyph.School;
import com.melnevex.magic.glyph.Tier;
import com.melnevex.magic.school.ElementConditions;
import com.melnevex.magic.school.Say;
import com.melnevex.magic.spell.Spell;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.transfer.energy.EnergyHandler;

import org.jspecify.annotations.Nullable;

/**
 * Electric glyphs: shock, charge, ground, lodestone and call lightning. A shock chains through
 * wet or iron-carrying bodies and stuns the wet or charged; {@link ElectricContent#CHARGED} and
 * {@link #GROUND} cancel each other. Lightning only comes down in a thunderstorm under open sky,
 * and not under a claim the caster can't edit or near a player the caster may not harm.
 */
public final class ElectricGlyphs {

    private ElectricGlyphs() {}

    public static final DeferredRegister<Glyph> GLYPHS = Glyphs.create("melnevex_magic");

    /** Damage per unit of power, before water and resistance. */
    public static final double SHOCK_DAMAGE = 3.0;

    /** Joules of discharge per unit of power, as quoted. */
    public static final double SHOCK_J = 200.0;

    /** Base chain reach in blocks; the air scales it, and water doubles (salt) or halves (fresh) it. */
    public static final double CHAIN_REACH = 4.0;

    /** How much of a discharge jumps to each conductor after the first. */
    public static final double CHAIN_SHARE = 0.6;

    /** Jumps after the first. */
    public static final int CHAIN_MOST = 4;

    /** How long a discharge stuns, in ticks. */
    public static final int STUN_TICKS = 30;

    /** How long charge holds, in ticks. */
    public static final int CHARGED_TICKS = 120;

    /** Tuft per unit of power for selling a charge. */
    public static final double SALE_TUFT = 5.0;

    /** Seconds of grounding per unit of duration. */
    public static final double GROUND_SECONDS = 8.0;

    /** Speed of a pull per unit of power, in blocks per second. */
    public static final double PULL_SPEED = 10.0;

    /** Body mass a pull is quoted for. */
    public static final double BODY_KG = 71.0;

    /** Density of iron in kilograms per cubic metre; also the mass of an iron block. */
    public static final double IRON_KG = 7874.0;

    // ---- the glyphs ----

    /**
     * Shocks a body and chains through nearby conductors. Damage rises in fresh water and falls
     * in salt; the chain's reach scales with air pressure and water.
     */
    public static final DeferredHolder<Glyph, Glyph> SHOCK = GLYPHS.register("shock", () -> Glyph.effect(
            new EffectBehaviour() {

                @Override
                public void onEntity(CastContext ctx, Spell.Step step, double power, LivingEntity target) {
                    // A caster never shocks itself; the chain also skips the caster.
                    if (target == ctx.caster()) return;
                    shock(ctx, target, power, chainReach(ctx.place(), target));
                }

                @Override
                public String amount(double power, double duration) {
                    return CommonGlyphs.whole(SHOCK_DAMAGE * power);
                }

                @Override
                public Quote quote(Place place, Spell spell, Spell.Step step, double power) {
                    Quote q = Quote.work(TuftStandard.tuft(SHOCK_J * power), Say.work("shock", CommonGlyphs.whole(SHOCK_J * power)))
                            .leaves(Say.condition(ElectricContent.CHARGED), Say.condition(ElectricContent.STUNNED));
                    // The place is named only when the air changes the arc noticeably.
                    double arc = arcFactor(place.pressureAtm());
                    // Within 5% of 1 the arc factor is left out of the quote entirely, so
                    // sea-level places quote plainly.
                    return Math.abs(arc - 1.0) < 0.05 ? q
                            : q.times(1.0, Say.place("arc", String.format(Locale.ROOT, "%.1f", arc), Say.air(place)));
                }

                @Override
                public boolean harmful() {
                    return true;
                }
            }
    ).school(School.ELECTRIC).tier(Tier.I).cost(5).color(0xFF8FE8FF).build());

    /** Charges a body, or sells static to an energy store on a block. */
    public static final DeferredHolder<Glyph, Glyph> CHARGE = GLYPHS.register("charge", () -> Glyph.effect(
            new EffectBehaviour() {

                @Override
                public void onEntity(CastContext ctx, Spell.Step step, double power, LivingEntity target) {
                    // A grounded body can't build a charge.
                    if (ElementConditions.has(target, ElectricContent.GROUNDED)) return;
                    // A grounded target is skipped before this, so charge never overrides
                    // grounding.
                    ctx.condition(target, ElectricContent.CHARGED.get(), 1, (int) Math.round(CHARGED_TICKS * step.duration()));
                    ctx.level().sendParticles(ParticleTypes.ELECTRIC_SPARK, target.getX(), target.getY(0.6), target.getZ(), 10, 0.3, 0.4, 0.3, 0.1);
                }

                /** Sells the caster's charge to an energy store on the targeted block, for players only. */
                @Override
                public boolean onBlock(CastContext ctx, Spell.Step step, double power, Targets targets, BlockPos pos) {
                    // Only a player can sell, and only on a single targeted block.
                    if (!(ctx.caster() instanceof ServerPlayer player) || targets.area()) return false;
                    // The targeted face is tried first, then the block with no side, for stores
                    // that expose energy only one way.
                    EnergyHandler store = ctx.level().getCapability(Capabilities.Energy.BLOCK, pos, targets.face());
                    if (store == null) store = ctx.level().getCapability(Capabilities.Energy.BLOCK, pos, null);
                    if (store == null) return false;
                    Exchange.Result r = Exchange.sell(player, store, SALE_TUFT * power, ctx.ledger());
                    if (r.joules() > 0) {
                        ctx.level().sendParticles(ParticleTypes.ELECTRIC_SPARK, pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5, 20, 0.3, 0.3, 0.3, 0.2);
                        if (!ctx.quiet() && !r.discharged()) player.sendOverlayMessage(Component.translatable("message.melnevex_magic.static.sold",
                                Say.n(r.joules() / 1000.0), Say.n(r.tuft()), String.format(Locale.ROOT, "%.1f", Exchange.staticOf(player)), CommonGlyphs.whole(10.0)));
                    } else if (!r.discharged()) {
                        // Nothing was sold and nothing discharged: the store took no energy.
                        Say.stop(ctx, "charge_full");
                    }
                    // Once a store is found the block counts as handled, even when nothing was
                    // sold.
                    return true;
                }

                @Override
                public int blockBudget(Spell.Step step, double power) { return 1; }

                @Override
                public String amount(double power, double duration) {
                    // Ten thousand joules per unit of tuft, shown in kilojoules: power 1 sells 5
                    // tuft, shown as 50.
                    return Say.n(SALE_TUFT * power * 10000.0 / 1000.0);
                }

                @Override
                public Quote quote(Place place, Spell spell, Spell.Step step, double power) {
                    return Quote.perTarget(SALE_TUFT * power, Say.work("charge", Say.n(10.0)))
                            .leaves(Say.leaves("sold", Say.n(SALE_TUFT * power * 10000.0 / 1000.0)),
                                    Say.condition(ElectricContent.STATIC), Say.condition(ElectricContent.CHARGED));
                }

                @Override
                public boolean harmful() {
                    return true;
                }
            }
    ).school(School.ELECTRIC).tier(Tier.I).cost(2).color(0xFFB8F4FF).cancels(id("ground")).build());

    /** Drains a body's charge into the ground and keeps it grounded for a while. */
    public static final DeferredHolder<Glyph, Glyph> GROUND = GLYPHS.register("ground", () -> Glyph.effect(
            new EffectBehaviour() {

                @Override
                public void onEntity(CastContext ctx, Spell.Step step, double power, LivingEntity target) {
                    // Without footing or water the glyph stops and the charge is left in place.
                    if (!target.onGround() && !target.isInWater()) {
                        // Grounding needs footing or water.
                        Say.stop(ctx, "ground");
                        return;
                    }
                    // Charge ends before grounding begins, so a body is never left both charged
                    // and grounded.
                    ElementConditions.end(target, ElectricContent.CHARGED);
                    // Duration is counted in ticks, 20 to a second: a duration of 1 grounds for
                    // 160 ticks.
                    ctx.condition(target, ElectricContent.GROUNDED.get(), 1, (int) Math.round(GROUND_SECONDS * 20 * step.duration()));
                    ctx.level().sendParticles(ParticleTypes.WAX_OFF, target.getX(), target.getY(), target.getZ(), 10, 0.3, 0.05, 0.3, 0.02);
                }

                @Override
                public String amount(double power, double duration) {
                    return CommonGlyphs.whole(GROUND_SECONDS * duration);
                }

                @Override
                public Quote quote(Place place, Spell spell, Spell.Step step, double power) {
                    return Quote.free(Say.work("ground")).leaves(Say.condition(ElectricContent.GROUNDED));
                }
            }
    ).school(School.ELECTRIC).tier(Tier.I).cost(3).arcana(2).color(0xFFC08A5A).cancels(id("charge")).build());

    /**
     * Pulls iron: a body carrying iron, an iron block, or dropped iron items near the point. Between
     * caster and body the lighter one moves; against a block the caster moves.
     */
    public static final DeferredHolder<Glyph, Glyph> LODESTONE = GLYPHS.register("lodestone", () -> Glyph.effect(
            new EffectBehaviour() {

                @Override
                public void onEntity(CastContext ctx, Spell.Step step, double power, LivingEntity target) {
                    if (target == ctx.caster()) return;
                    double iron = ironKg(target);
                    if (iron <= 0) { Say.stop(ctx, "lodestone_none"); return; }
                    // A golem's whole body is its iron.
                    double body = target instanceof IronGolem ? golemKg(target) : (Say.massKg(target) + iron);
                    pull(ctx, target.position(), body, target, power);
                }

                @Override
                public boolean onBlock(CastContext ctx, Spell.Step step, double power, Targets targets, BlockPos pos) {
                    // Area casts and casts that already hit a body do nothing here, so one cast
                    // never pulls both a body and a block.
                    if (targets.area() || !targets.entities().isEmpty()) return false;
                    BlockState state = ctx.level().getBlockState(pos);
                    if (ironBlock(state)) {
                        pull(ctx, Vec3.atCenterOf(pos), IRON_KG, null, power);
                        return true;
                    }
                    List<ItemEntity> items = ctx.level().getEntitiesOfClass(ItemEntity.class,
                            new AABB(targets.point(), targets.point()).inflate(2.0), i -> ironKg(i.getItem()) > 0);
                    for (ItemEntity item : items) pullItem(ctx, item, power);
                    if (items.isEmpty()) Say.stop(ctx, "lodestone_none");
                    return !items.isEmpty();
                }

                @Override
                public int blockBudget(Spell.Step step, double power) { return 1; }

                @Override
                public String amount(double power, double duration) {
                    return CommonGlyphs.whole(10.0 * power);
                }

                @Override
                public Quote quote(Place place, Spell spell, Spell.Step step, double power) {
                    return Quote.perTarget(pullWork(BODY_KG, PULL_SPEED * power), Say.work("lodestone", CommonGlyphs.whole(10.0 * power)))
                            .leaves(Say.leaves("pulled"));
                }

                @Override
                public boolean harmful() {
                    return true;
                }
            }
    ).school(School.ELECTRIC).tier(Tier.II).cost(4).arcana(5).color(0xFF9AA8B8).build());

    /**
     * Calls lightning down at the target point, only in a thunderstorm with open sky above, not
     * under a claim the caster can't edit and not near a player the caster may not harm.
     */
    public static final DeferredHolder<Glyph, Glyph> CALL_LIGHTNING = GLYPHS.register("call_lightning", () -> Glyph.effect(
            new EffectBehaviour() {

                @Override
                public Prepared prepare(CastContext ctx, Targets targets) {
                    ServerLevel level = ctx.level();
                    BlockPos at = BlockPos.containing(targets.point());
                    // Rain is checked one block above the point, where the bolt would pass, and
                    // that block must also see the sky.
                    boolean storm = level.isThundering() && level.isRainingAt(at.above());
                    // Without a storm the reason given is the storm; in a storm with a roof, it is
                    // the roof.
                    if (!storm || !level.canSeeSky(at.above())) return refuseLightning(ctx, storm ? "lightning_roof" : "lightning_storm");
                    // No strike under a claim the caster can't edit, nor near a player the caster may not harm.
                    if (!ctx.mayEdit(at)) return refuseLightning(ctx, "lightning_claim");
                    Player spared = sparedNear(ctx, targets.point());
                    if (spared != null) return refuseLightning(ctx, "lightning_player", spared.getName());
                    return Prepared.then(() -> strike(ctx, targets.point()));
                }

                @Override
                public String amount(double power, double duration) { return "1"; }

                @Override
                public Quote quote(Place place, Spell spell, Spell.Step step, double power) {
                    return Quote.free(Say.work("lightning"))
                            .leaves(Say.leaves("lightning"));
                }

                @Override
                public boolean harmful() {
                    return true;
                }
            }
    ).school(School.ELECTRIC).tier(Tier.III).cost(20).arcana(12).color(0xFFE8FBFF).build());

    /** Registers the glyphs on the mod bus. */
    public static void register(IEventBus modBus) {
        GLYPHS.register(modBus);
    }

    // ---- the physics ----

    /**
     * How air pressure scales a spark's reach: thinner air lets it jump farther. Clamped to
     * between half and double.
     */
    public static double arcFactor(double atm) {
        // Pressure is floored at 0.05 atm so the power never divides by zero. At 1 atm the factor
        // is 1; at 0.5 atm it is 2^0.6 ≈ 1.52; at 2 atm about 0.66.
        return Math.clamp(Math.pow(1.0 / Math.max(0.05, atm), 0.6), 0.5, 2.0);
    }

    /** What a pull will cost for the mass it moves and the speed plotted: energy, by the standard. */
    public static double pullWork(double massKg, double speed) {
        return TuftStandard.tuft(TuftStandard.kineticJ(massKg, speed));
    }

    /** Chain reach for the place and the body in question: the air, then the water. */
    static double chainReach(Place place, LivingEntity target) {
        double r = CHAIN_REACH * arcFactor(place.pressureAtm());
        // With 1 atm and salt water: 4 × 1 × 2 = 8 blocks; in fresh water, 2 blocks.
        if (target.isInWater()) r *= place.salt() ? 2.0 : 0.5; // salt carries, fresh doesn't
        return r;
    }

    /** Discharge: damages, stuns or charges, and chains to the next conductor in range. */
    static void shock(CastContext ctx, LivingEntity first, double power, double reach) {
        ServerLevel level = ctx.level();
        Set<LivingEntity> hit = new HashSet<>();
        List<LivingEntity> queue = new ArrayList<>(List.of(first));
        double damage = SHOCK_DAMAGE * power;
        // Water scales only the starting damage, and only by the first body's wetness; later
        // bodies inherit the scaled value.
        if (first.isInWater()) damage *= ctx.place().salt() ? 0.7 : 1.5; // salt splits it, fresh funnels it
        Vec3 from = ctx.eye();
        // The loop stops once five bodies are hit (the first plus CHAIN_MOST jumps); a body queued
        // twice is skipped by the add check, so duplicates never count.
        while (!queue.isEmpty() && hit.size() <= CHAIN_MOST) {
            LivingEntity t = queue.removeFirst();
            if (!hit.add(t)) continue;
            CastVisuals.beam(level, from, t.getBoundingBox().getCenter(), School.ELECTRIC.accent() & 0xFFFFFF);
            // The beam for the next body starts from this one, so the chain draws as a line of
            // hops rather than a fan from the caster.
            from = t.getBoundingBox().getCenter();
            // Only the first body takes full damage; every later one takes CHAIN_SHARE of it, not
            // a share that shrinks per jump. With power 2 in fresh water: 3 × 2 × 1.5 = 9 for the
            // first, 5.4 for each after.
            double dealt = hit.size() == 1 ? damage : damage * CHAIN_SHARE;
            // A grounded body still counts toward the hit set and the chain limit, but takes no
            // damage and does not pass the chain on.
            if (ElementConditions.has(t, ElectricContent.GROUNDED)) {
                // No circuit, no discharge: the bolt finds the floor and the chain stops here.
                level.sendParticles(ParticleTypes.WAX_OFF, t.getX(), t.getY(), t.getZ(), 8, 0.3, 0.05, 0.3, 0.02);
                continue;
            }
            boolean conducts = conducts(t);
            // Stun is judged before the hit: a charged body is stunned and loses its charge, while
            // a dry, uncharged one is charged instead, so a second shock on it will stun.
            boolean stun = conducts || ElementConditions.has(t, ElectricContent.CHARGED);
            t.hurtServer(level, ctx.magicDamage(), (float) Resistances.scale(t, ResistKind.SHOCK, dealt));
            if (stun) {
                ElementConditions.end(t, ElectricContent.CHARGED); // the discharge eats its charge
                ctx.condition(t, ElectricContent.STUNNED.get(), 1, STUN_TICKS);
            } else {
                ctx.condition(t, ElectricContent.CHARGED.get(), 1, CHARGED_TICKS);
            }
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, t.getX(), t.getY(0.6), t.getZ(), 12, 0.3, 0.4, 0.3, 0.2);
            // The jump, if they'll carry: wet bodies and iron bodies are the wire.
            if (conducts || ironKg(t) >= 5) {
                for (LivingEntity next : level.getEntitiesOfClass(LivingEntity.class,
                        t.getBoundingBox().inflate(reach),
                        e -> e != ctx.caster() && e.isAlive() && !hit.contains(e)
                                && (conducts(e) || ironKg(e) >= 5) && ctx.mayHarm(e))) queue.add(next);
            }
        }
        // One sound for the whole chain, not one per body.
        level.playSound(null, first.blockPosition(), SoundEvents.LIGHTNING_BOLT_IMPACT,
                SoundSource.PLAYERS, 0.4f, 2.0f);
    }

    /** Wet bodies conduct: in water or rain, or under the wet condition. */
    static boolean conducts(LivingEntity e) {
        return e.isInWaterOrRain() || ElementConditions.has(e, ElementConditions.WET);
    }

    /** Iron a body carries, in kilograms: its equipment, or a golem's whole body. */
    public static double ironKg(LivingEntity e) {
        // Golems are checked first, so their equipment is never counted.
        if (e instanceof IronGolem) return golemKg(e);
        double kg = 0;
        for (EquipmentSlot slot : EquipmentSlot.values())
            kg += ironKg(e.getItemBySlot(slot));
        return kg;
    }

    /** The golem's iron body: iron's density times its bounding box, at a rough 0.3 fill. */
    static double golemKg(LivingEntity golem) {
        // For a box 1.4 wide and 2.7 high: 7874 × 1.4 × 1.4 × 2.7 × 0.3 ≈ 12,500 kg.
        return IRON_KG * golem.getBbWidth() * golem.getBbWidth() * golem.getBbHeight() * 0.3;
    }

    /** Iron in a stack, in kilograms; 0 for anything without iron. */
    public static double ironKg(ItemStack stack) {
        // The mass is per item times the stack count, so 64 ingots weigh 64 kg.
        if (stack.isEmpty()) return 0;
        double each;
        if (stack.is(Items.IRON_HELMET)) each = 5.0;
        else if (stack.is(Items.IRON_CHESTPLATE)) each = 8.0;
        else if (stack.is(Items.IRON_LEGGINGS)) each = 7.0;
        else if (stack.is(Items.IRON_BOOTS)) each = 4.0;
        else if (stack.is(Items.CHAINMAIL_HELMET) || stack.is(Items.CHAINMAIL_BOOTS)) each = 2.0; // chainmail is worn, too
        else if (stack.is(Items.CHAINMAIL_CHESTPLATE) || stack.is(Items.CHAINMAIL_LEGGINGS)) each = 3.5;
        else if (stack.is(Items.IRON_BLOCK) || stack.is(Items.RAW_IRON_BLOCK)) each = 9.0;
        else if (stack.is(Items.IRON_NUGGET)) each = 0.1;
        else if (stack.is(Tags.Items.INGOTS_IRON) || stack.is(Items.RAW_IRON)) each = 1.0;
        // Anything else with "iron" in its id counts as two kilos a piece.
        else if (BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath().contains("iron")) each = 2.0;
        else return 0;
        return each * stack.getCount();
    }

    /** Whether a block counts as iron for the lodestone. */
    public static boolean ironBlock(BlockState state) {
        if (state.is(Blocks.IRON_BLOCK) || state.is(Blocks.RAW_IRON_BLOCK) || state.is(Blocks.IRON_BARS)
                || state.is(Blocks.IRON_DOOR) || state.is(Blocks.IRON_TRAPDOOR) || state.is(Blocks.ANVIL)
                || state.is(Blocks.CHIPPED_ANVIL) || state.is(Blocks.DAMAGED_ANVIL)
                || state.is(Blocks.HOPPER) || state.is(Blocks.CAULDRON)
                || state.is(Tags.Blocks.ORES_IRON) || state.is(Tags.Blocks.STORAGE_BLOCKS_IRON))
            return true;
        // Any other block with "iron" in its id counts too, as items do.
        return BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath().contains("iron");
    }

    /**
     * Pulls caster and carrier together: the caster moves toward {@code at} when there is no
     * carrier or the iron body is heavier, otherwise the carrier moves toward the caster.
     */
    static void pull(CastContext ctx, Vec3 at, double ironBodyKg, @Nullable LivingEntity carrier, double power) {
        LivingEntity caster = ctx.caster();
        double speed = PULL_SPEED * power;
        // The lighter body moves, and the work is paid for its mass.
        double casterKg = Say.massKg(caster);
        // With no carrier, as for a block, the caster always moves. With equal masses the carrier
        // moves, since the test is strictly greater.
        boolean casterMoves = carrier == null || ironBodyKg > casterKg;
        LivingEntity mover = casterMoves ? caster : carrier;
        // The work is paid for the mover's mass, so pulling a light body toward a heavy caster
        // costs little, and a heavy iron body costs the caster's own mass.
        double work = pullWork(casterMoves ? casterKg : ironBodyKg, speed);
        // Payment comes before any motion; if the ledger refuses, nothing moves.
        if (!ctx.ledger().pay(School.ELECTRIC, work)) { Say.stop(ctx, "lodestone", Say.n(work)); return; }
        Vec3 toward = casterMoves ? at.subtract(caster.position()) : caster.position().subtract(at);
        toward = toward.normalize();
        double perTick = speed / 20.0;
        // The extra 0.2 upward lifts the mover off the ground so friction does not eat the pull;
        // blocks per second are divided by 20 ticks.
        mover.push(toward.x * perTick, toward.y * perTick + 0.2, toward.z * perTick);
        mover.syncVelocity = true;
        // Resetting fall distance keeps a caster yanked through the air from taking fall damage on
        // landing.
        mover.resetFallDistance();
        ctx.level().sendParticles(ParticleTypes.WAX_OFF, at.x, at.y + 0.5, at.z, 8, 0.2, 0.2, 0.2, 0.05);
    }

    /** Drags a loose iron item toward the caster, paying for its iron mass. */
    static void pullItem(CastContext ctx, ItemEntity item, double power) {
        double kg = ironKg(item.getItem());
        double speed = PULL_SPEED * power;
        // Nothing is pulled when the ledger refuses, and no message is given for that item.
        if (!ctx.ledger().pay(School.ELECTRIC, pullWork(kg, speed))) return;
        Vec3 toward = ctx.caster().position().subtract(item.position()).normalize();
        item.push(toward.x * speed / 20.0, toward.y * speed / 20.0 + 0.2, toward.z * speed / 20.0);
        item.syncVelocity = true;
    }

    // ---- call_lightning ----

    static EffectBehaviour.Prepared refuseLightning(CastContext ctx, String key, Object... args) {
        ServerPlayer player = ctx.player();
        // The refusal is the same whether or not a message is sent; non-players and quiet casts
        // get no message.
        if (player == null || ctx.quiet()) return EffectBehaviour.Prepared.REFUSE;
        player.sendOverlayMessage(Component.translatable("message.melnevex_magic.stopped." + key, args));
        return EffectBehaviour.Prepared.REFUSE;
    }

    /** The first living, non-spectator player near the point whom the caster may not harm, or null. */
    @Nullable
    static Player sparedNear(CastContext ctx, Vec3 at) {
        // The box reaches 3 blocks to each side and below, but 9 above, for players up in the air
        // over the point.
        AABB reach = new AABB(at.x - 3, at.y - 3, at.z - 3, at.x + 3, at.y + 9, at.z + 3);
        for (Player other : ctx.level().getEntitiesOfClass(Player.class, reach,
                p -> p.isAlive() && !p.isSpectator() && p != ctx.caster())) {
            // Only the first protected player found is named; one is enough to refuse.
            if (!ctx.mayHarm(other)) return other;
        }
        return null;
    }

    /** The strike: a fresh bolt on the spot, attributed to the caster when a player cast it. */
    static void strike(CastContext ctx, Vec3 at) {
        LightningBolt bolt = EntityTypes.LIGHTNING_BOLT.create(ctx.level(), EntitySpawnReason.TRIGGERED);
        // A failed create leaves the strike undone with no message.
        if (bolt == null) return;
        bolt.snapTo(at);
        // The bolt is only attributed to player casters.
        if (ctx.caster() instanceof ServerPlayer player) bolt.setCause(player);
        ctx.level().addFreshEntity(bolt);
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_magic", path);
    }
}
