/*
 * Defines four fire-school spell effects (kindle, freeze, smelt and warm) and registers them in
 * one deferred glyph register. Each effect acts on living targets and on blocks, and has a quote
 * method that predicts cost and refusals from the cast place. Heat moved into or out of bodies,
 * water, ice and cooked items is priced by the static work helpers, which hand joules and
 * temperatures to TuftStandard. Each action is charged to the caster's ledger under School.FIRE
 * before the world changes, and most actions stop with a message when payment fails. register must
 * be given the mod event bus so the four holders resolve.
 */
package com.melnevex.magic.school.fire;

import com.melnevex.core.environment.Environment;
import com.melnevex.magic.cast.CastContext;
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

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Fire school glyphs: kindle, freeze, smelt and warm. Their heat work is paid
 * through {@link TuftStandard}.
 */
public final class FireGlyphs {

    /**
     * All four glyph holders below are added to this register under the melnevex_magic namespace,
     * the same namespace id() uses for the cancels links.
     */
    public static final DeferredRegister<Glyph> GLYPHS = Glyphs.create("melnevex_magic");

    /** Oxygen (atm) below which kindle is refused. */
    public static final double KINDLE_FAILS_O2 = 0.12;
    /** Oxygen (atm) below which kindle is weakened. */
    public static final double KINDLE_WEAK_O2 = 0.18;

    /** Degrees of body heat moved per unit of power by freeze and warm. */
    public static final double CHILL_DEGREES = 5.0;

    /** Heat and energy needed to cook one food item. */
    public static final double FOOD_C = 200.0;
    public static final double FOOD_J = 200_000.0;
    /** Heat and energy needed to smelt one non-food item. */
    public static final double SMELT_C = 800.0;
    public static final double SMELT_J = 600_000.0;

    /** Source heat at or above which warm scorches a dry target. */
    public static final double SCORCH_C = 250.0;

    // ---- work given and work taken --------------------------------------------

    /** Work to pull heat out of a body at 37 °C into the surrounding air. */
    public static double chillWork(double massKg, double power, double airC) {
        // The heat moved is CHILL_DEGREES times power, so a power of 1 moves 5 degrees of body
        // heat and a power of 2 moves 10.
        double gave = TuftStandard.bodyHeatJ(massKg, CHILL_DEGREES * power);
        return TuftStandard.tuft(TuftStandard.coolJ(gave, 37.0, airC));
    }

    /** Work to push heat into a body at 37 °C from the given heat source. */
    public static double warmWork(double massKg, double power, double sourceC) {
        // Mirrors chillWork, but the heat flows into the 37 °C body from the source temperature
        // rather than out of it into the air.
        double took = TuftStandard.bodyHeatJ(massKg, CHILL_DEGREES * power);
        return TuftStandard.tuft(TuftStandard.warmJ(took, 37.0, sourceC));
    }

    /** Work to freeze one block of water (1000 kg) against the given cold sink. */
    public static double iceWork(double sinkC) {
        // A block of water is taken as 1000 kg, and its heat of fusion is removed at 0 °C into the
        // given sink.
        return TuftStandard.tuft(TuftStandard.coolJ(TuftStandard.fusionJ(1000.0), 0.0, sinkC));
    }

    /** Work to melt the given mass of ice or snow from the given heat source. */
    public static double meltWork(double kg, double sourceC) {
        // Melting happens at 0 °C, so only the fusion heat of the given mass is priced, against
        // the source temperature.
        return TuftStandard.tuft(TuftStandard.warmJ(TuftStandard.fusionJ(kg), 0.0, sourceC));
    }

    /** Work to cook one item needing the given heat and energy, from the given heat source. */
    public static double cookWork(double needC, double joules, double sourceC) {
        // The energy must be delivered at the item's needed temperature; the source temperature
        // decides how much work that costs.
        return TuftStandard.tuft(TuftStandard.warmJ(joules, needC, sourceC));
    }

    /** Items cooked per cast for the given power; always at least one. */
    public static int pieces(double power) {
        // Adding 0.34 before flooring rounds up from a fractional part of 0.66. Power 1.66 gives
        // floor(2.0) = 2, power 1.5 gives floor(1.84) = 1, and power 0.2 gives 0, which the max
        // lifts to 1.
        return Math.max(1, (int) Math.floor(power + 0.34));
    }

    /**
     * Looks up a smelting recipe for a single copy of the stack, so the held count never reaches
     * the recipe. An empty result counts as no recipe.
     */
    static Optional<ItemStack> cook(CastContext ctx, ItemStack stack) {
        SingleRecipeInput in = new SingleRecipeInput(stack.copyWithCount(1));
        Optional<RecipeHolder<SmeltingRecipe>> hit = ctx.level().recipeAccess()
                .getRecipeFor(RecipeType.SMELTING, in, ctx.level());
        return hit.map(h -> h.value().assemble(in)).filter(s -> !s.isEmpty());
    }

    /** Smoking recipes are the food. Everything else smelts and pays ore. */
    static boolean payCooking(CastContext ctx, ItemStack stack) {
        // A stack counts as food when a smoking recipe exists for it. Food is charged at FOOD_C
        // and FOOD_J, and anything else at SMELT_C and SMELT_J, both from the place's heat source.
        SingleRecipeInput in = new SingleRecipeInput(stack.copyWithCount(1));
        boolean food = ctx.level().recipeAccess().getRecipeFor(RecipeType.SMOKING, in, ctx.level()).isPresent();
        double work = food ? cookWork(FOOD_C, FOOD_J, ctx.place().heatC())
                : cookWork(SMELT_C, SMELT_J, ctx.place().heatC());
        if (ctx.ledger().pay(School.FIRE, work)) return true;
        Say.stop(ctx, "smelt", Say.n(work));
        return false;
    }

    static void smoke(ServerLevel level, double x, double y, double z) {
        // Six smoke and three flame particles mark each item cooked.
        level.sendParticles(ParticleTypes.SMOKE, x, y, z, 6, 0.15, 0.15, 0.15, 0.01);
        level.sendParticles(ParticleTypes.FLAME, x, y, z, 3, 0.1, 0.1, 0.1, 0.005);
    }

    // ---- kindle ---------------------------------------------------------------

    public static final DeferredHolder<Glyph, Glyph> KINDLE = GLYPHS.register("kindle", () -> Glyph.effect(new EffectBehaviour() {
        // Wet or rained-on targets are skipped. Burn time is 4 seconds per unit of duration, with
        // power capped at 1, so duration 2 at power 1.5 burns for 8 seconds.
        @Override public void onEntity(CastContext ctx, Spell.Step s, double power, LivingEntity target) {
            if (target.isInWaterOrRain() || ElementConditions.has(target, ElementConditions.WET)) return;
            target.igniteForSeconds((float) (4.0 * s.duration() * Math.min(1.0, power)));
        }

        // Fire is placed in the cell in front of the hit face, never on area casts. The cell must
        // be editable, empty and dry, and fire must be able to survive there.
        @Override public boolean onBlock(CastContext ctx, Spell.Step s, double power, Targets t, BlockPos pos) {
            BlockPos front = t.front(pos);
            if (t.area() || !ctx.mayEdit(front) || !ctx.level().getBlockState(front).isAir()
                    || ctx.level().isRainingAt(front)
                    || !Blocks.FIRE.defaultBlockState().canSurvive(ctx.level(), front)) return false;
            ctx.level().setBlock(front, Blocks.FIRE.defaultBlockState(), Block.UPDATE_ALL_IMMEDIATE);
            return true;
        }

        // Up to 64 blocks may be handled per cast.
        @Override public int blockBudget(Spell.Step s, double power) { return 64; }

        @Override public String amount(double power, double duration) {
            // Uses the same formula as the burn time in onEntity, so the shown amount matches the
            // seconds applied.
            return CommonGlyphs.whole(4.0 * duration * Math.min(1.0, power));
        }

        @Override public Quote quote(Place place, Spell spell, Spell.Step s, double power) {
            Quote q = Quote.free(Say.work("kindle")).leaves(Say.leaves("burning"));
            // The order matters. Underwater and oxygen below 0.12 atm refuse the cast, and only
            // then does oxygen below 0.18 atm halve it. Rain is noted with a factor of 1.0, and
            // kindle is free in every case.
            if (place.underwater()) return q.refuse(Say.place("underwater"));
            if (place.o2Atm() < KINDLE_FAILS_O2) {
                return q.refuse(Say.place("thin_air_o2", String.format(Locale.ROOT, "%.2f", place.o2Atm())));
            }
            if (place.o2Atm() < KINDLE_WEAK_O2) {
                return q.times(0.5, Say.place("thin_air_o2", String.format(Locale.ROOT, "%.2f", place.o2Atm())));
            }
            if (place.rain()) return q.times(1.0, Say.place("rain"));
            return q;
        }

        @Override public boolean harmful() { return true; }
    }).school(School.FIRE).tier(Tier.I).cost(5).color(0xFFFF8B3D)
            .cancels(id("freeze")).build());

    public static final DeferredHolder<Glyph, Glyph> FREEZE = GLYPHS.register("freeze", () -> Glyph.effect(new EffectBehaviour() {
        // A burning target is only put out, at no cost, and gets no chill.
        @Override public void onEntity(CastContext ctx, Spell.Step s, double power, LivingEntity target) {
            if (target.isOnFire()) {
                target.clearFire();
                return;
            }
            // Work is priced against the air temperature at the target's own block, using its mass
            // from Say.massKg.
            double air = Environment.read(ctx.level(), target.blockPosition()).temperatureC();
            double work = chillWork(Say.massKg(target), power, air);
            if (!ctx.ledger().pay(School.FIRE, work)) {
                Say.stop(ctx, "freeze", Say.n(work));
                return;
            }
            // A dry target is chilled for twice the step's ticks. A wet target loses WET and is
            // frozen for half that, which is the step's base ticks.
            int ticks = CommonGlyphs.ticks(s) * 2;
            if (ElementConditions.has(target, ElementConditions.WET)) {
                ElementConditions.end(target, ElementConditions.WET);
                ctx.condition(target, ElementConditions.FROZEN.get(), 1, ticks / 2);
            } else {
                ctx.condition(target, ElementConditions.CHILLED.get(), 1, ticks);
            }
            // Freeze ticks are raised to at least 100 but never lowered.
            target.setTicksFrozen(Math.max(target.getTicksFrozen(), 100));
        }

        @Override public boolean onBlock(CastContext ctx, Spell.Step s, double power, Targets t, BlockPos pos) {
            ServerLevel level = ctx.level();
            BlockState state = level.getBlockState(pos);
            // Any block tagged as fire is removed for free and counts as handled.
            if (state.is(BlockTags.FIRE)) {
                level.removeBlock(pos, false);
                return true;
            }
            // Only water source blocks freeze. Flowing water falls through and returns false.
            if (state.is(Blocks.WATER) && state.getFluidState().isSource()) {
                // Freeze against the colder of the place's cold sink and the air above the block.
                double sink = Math.min(ctx.place().coldC(), Environment.read(level, pos.above()).temperatureC());
                double work = iceWork(sink);
                // When freezing costs something, canPay is checked first so the message can report
                // the sink temperature. Free or negative work skips that check and goes straight
                // to pay.
                if (work > 0.0 && !ctx.ledger().canPay(work)) {
                    Say.stop(ctx, "ice", Say.n(work), Math.round(sink));
                    return false;
                }
                if (!ctx.ledger().pay(School.FIRE, work)) return false;
                level.setBlock(pos, Blocks.ICE.defaultBlockState(), Block.UPDATE_ALL);
                return true;
            }
            return false;
        }

        // As with kindle, up to 64 blocks may be handled per cast.
        @Override public int blockBudget(Spell.Step s, double power) { return 64; }

        @Override public String amount(double power, double duration) {
            // Shows 8 per unit of duration, while onEntity chills for twice the step's ticks.
            return CommonGlyphs.whole(8.0 * duration);
        }

        @Override public Quote quote(Place place, Spell spell, Spell.Step s, double power) {
            // Quotes for a 70 kg body at the place's air temperature. Positive work is charged per
            // target, and otherwise the quote is free.
            double work = chillWork(70.0, power, place.temperatureC());
            Quote q = work > 0.0 ? Quote.perTarget(work, Say.work("freeze_uphill", Math.round(place.temperatureC())))
                    : Quote.free(Say.work("freeze", Math.round(place.temperatureC())));
            q = q.leaves(Say.condition(ElementConditions.CHILLED), Say.condition(ElementConditions.FROZEN));
            // A cold sink at or below 0 °C is named with its temperature. Otherwise the quote
            // shows what freezing one water block would cost.
            return place.coldC() <= 0.0
                    ? q.times(1.0, Say.place("cold_sink", Math.round(place.coldC())))
                    : q.times(1.0, Say.place("no_cold_sink", Say.n(iceWork(place.coldC()))));
        }

        @Override public boolean harmful() { return true; }
    }).school(School.FIRE).tier(Tier.I).cost(5).color(0xFF8FD3FF)
            .cancels(id("kindle"), id("warm")).build());

    // ---- smelt ----------------------------------------------------------------

    public static final DeferredHolder<Glyph, Glyph> SMELT = GLYPHS.register("smelt", () -> Glyph.effect(new EffectBehaviour() {
        @Override public void onEntity(CastContext ctx, Spell.Step s, double power, LivingEntity target) {
            // Only a player who is the caster has held items cooked. Hands are tried in
            // InteractionHand order, main hand first.
            if (target != ctx.caster() || !(target instanceof Player p)) return;
            int pieces = pieces(power);
            for (InteractionHand hand : InteractionHand.values()) {
                ItemStack held = p.getItemInHand(hand);
                // Only the first hand holding a cookable stack is used. The return after its loop
                // means the other hand is never cooked in the same cast.
                if (held.isEmpty() || cook(ctx, held).isEmpty()) continue;
                for (int i = 0; i < pieces && !held.isEmpty(); i++) {
                    Optional<ItemStack> product = cook(ctx, held);
                    // The recipe is looked up again and each item is paid for one at a time, so a
                    // failed payment stops cooking with the items already cooked kept.
                    if (product.isEmpty() || !payCooking(ctx, held)) break;
                    held.shrink(1);
                    // A product that doesn't fit in the inventory is dropped at the player.
                    if (!p.getInventory().add(product.get())) {
                        p.spawnAtLocation(ctx.level(), product.get());
                    }
                    smoke(ctx.level(), p.getX(), p.getY(1.0), p.getZ());
                }
                return;
            }
        }

        @Override public boolean onBlock(CastContext ctx, Spell.Step s, double power, Targets t, BlockPos pos) {
            // Self-targeted casts are left to onEntity, so held items are not cooked twice.
            if (t.entities().contains(ctx.caster())) return false;
            // Area casts search 3 plus the spell's reach around the point, and other casts search
            // 1.5 blocks.
            double r = t.area() ? 3 + ctx.spell().reach() : 1.5;
            // This piece count is shared across all dropped items found, not counted per item.
            int left = pieces(power);
            List<ItemEntity> items = ctx.level().getEntitiesOfClass(ItemEntity.class,
                    new AABB(t.point(), t.point()).inflate(r));
            for (ItemEntity item : items) {
                while (left > 0 && !item.getItem().isEmpty()) {
                    Optional<ItemStack> product = cook(ctx, item.getItem());
                    if (product.isEmpty() || !payCooking(ctx, item.getItem())) break;
                    item.getItem().shrink(1);
                    // Each product becomes a new item entity at the source item's position, and
                    // the source stack shrinks by one.
                    ctx.level().addFreshEntity(new ItemEntity(ctx.level(),
                            item.getX(), item.getY(), item.getZ(), product.get()));
                    smoke(ctx.level(), item.getX(), item.getY(), item.getZ());
                    left--;
                }
                // Source stacks that have been used up are removed from the world.
                if (item.getItem().isEmpty()) item.discard();
            }
            // Returns true even when nothing was cooked.
            return true;
        }

        // One block per cast, since a single hit already sweeps the whole radius.
        @Override public int blockBudget(Spell.Step s, double power) { return 1; }

        @Override public String amount(double power, double duration) {
            return Integer.toString(pieces(power));
        }

        @Override public Quote quote(Place place, Spell spell, Spell.Step s, double power) {
            // Free smelting is quoted when ore costs no work. Otherwise ore is charged per target
            // when only food is free, and food is charged per target, naming both prices, when
            // neither is free.
            double food = cookWork(FOOD_C, FOOD_J, place.heatC());
            double ore = cookWork(SMELT_C, SMELT_J, place.heatC());
            Quote q;
            if (ore <= 0.0) {
                q = Quote.free(Say.work(place.hasHeat() ? "smelt_source" : "smelt_air",
                        place.heatDist(), Math.round(place.heatC())));
            } else if (food <= 0.0) {
                q = Quote.perTarget(ore, Say.work("smelt_food_free", Say.n(ore), Math.round(place.heatC())));
            } else {
                q = Quote.perTarget(food, Say.work("smelt_no_fire", Say.n(food), Say.n(ore)));
            }
            return q.leaves(Say.leaves("cooked"));
        }
    }).school(School.FIRE).tier(Tier.II).cost(3).arcana(5).color(0xFFE86A3A).build());

    // ---- warm -----------------------------------------------------------------

    public static final DeferredHolder<Glyph, Glyph> WARM = GLYPHS.register("warm", () -> Glyph.effect(new EffectBehaviour() {
        @Override public void onEntity(CastContext ctx, Spell.Step s, double power, LivingEntity target) {
            Place place = ctx.place();
            // The source is the place's heat source only, unlike onBlock, which also looks at the
            // air above the block.
            double source = place.heatC();
            double work = warmWork(Say.massKg(target), power, source);
            if (!ctx.ledger().pay(School.FIRE, work)) {
                Say.stop(ctx, "warm", Say.n(work));
                return;
            }
            // After payment the target is fully thawed and dried. The caster gets no further
            // effect, so casting warm on yourself never scalds or scorches.
            target.setTicksFrozen(0);
            ElementConditions.end(target, ElementConditions.CHILLED);
            ElementConditions.end(target, ElementConditions.FROZEN);
            boolean wet = ElementConditions.end(target, ElementConditions.WET);
            if (target == ctx.caster()) return;

            int ticks = CommonGlyphs.ticks(s);
            // The boolean returned by ending WET picks the branch. A wet target above the place's
            // boiling point is scalded and gives off steam, and a dry one at 250 °C or more is
            // scorched. Anything in between is only thawed.
            if (wet && source > place.boilingC()) {
                ctx.condition(target, ElementConditions.SCALDED.get(), 1, ticks);
                ctx.level().sendParticles(ParticleTypes.CLOUD, target.getX(), target.getY(0.6), target.getZ(),
                        12, 0.3, 0.4, 0.3, 0.02);
            } else if (!wet && source >= SCORCH_C) {
                ctx.condition(target, ElementConditions.SCORCHED.get(), 1, ticks);
            }
        }

        @Override public boolean onBlock(CastContext ctx, Spell.Step s, double power, Targets t, BlockPos pos) {
            ServerLevel level = ctx.level();
            BlockState state = level.getBlockState(pos);
            // Three ice blocks and three snow blocks can be melted, and any other block is
            // ignored.
            boolean ice = state.is(Blocks.ICE) || state.is(Blocks.FROSTED_ICE) || state.is(Blocks.PACKED_ICE);
            boolean snow = state.is(Blocks.SNOW) || state.is(Blocks.SNOW_BLOCK) || state.is(Blocks.POWDER_SNOW);
            if (!ice && !snow) return false;
            // Melt from the hotter of the place's heat source and the air above the block.
            double source = Math.max(ctx.place().heatC(),
                    Environment.read(level, pos.above()).temperatureC());
            // Snow blocks are priced at 300 kg and ice at 917 kg per block.
            double work = meltWork(snow ? 300.0 : 917.0, source);
            // canPay is checked first so a thaw costing something stops with a message, while free
            // work goes straight to pay.
            if (work > 0.0 && !ctx.ledger().canPay(work)) {
                Say.stop(ctx, "thaw", Say.n(work));
                return false;
            }
            if (!ctx.ledger().pay(School.FIRE, work)) return false;
            // Ice becomes water unless water evaporates at that position, in which case it becomes
            // air. Snow always becomes air.
            boolean drains = level.environmentAttributes()
                    .getValue(EnvironmentAttributes.WATER_EVAPORATES, pos);
            level.setBlock(pos, ice && !drains ? Blocks.WATER.defaultBlockState()
                    : Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            level.sendParticles(ParticleTypes.CLOUD, pos.getX() + 0.5, pos.getY() + 0.8, pos.getZ() + 0.5,
                    4, 0.3, 0.1, 0.3, 0.01);
            return true;
        }

        @Override public int blockBudget(Spell.Step s, double power) {
            // Power 1 gives round(3.0) = 3 blocks, and power 0.2 gives round(1.4) = 1.
            return (int) Math.round(1.0 + 2.0 * power);
        }

        @Override public String amount(double power, double duration) {
            return CommonGlyphs.whole(4.0 * duration);
        }

        @Override public Quote quote(Place place, Spell spell, Spell.Step s, double power) {
            // Quotes for a 70 kg body from the place's heat source. Positive work is charged per
            // target, and otherwise the quote is free.
            double work = warmWork(70.0, power, place.heatC());
            Quote q = work > 0.0 ? Quote.perTarget(work, Say.work("warm_uphill", Math.round(place.heatC())))
                    : Quote.free(Say.work(place.hasHeat() ? "warm_source" : "warm_air",
                    place.heatDist(), Math.round(place.heatC())));
            // The condition listed is scalded when the heat source is above the boiling point and
            // scorched otherwise. Every quote also states the boiling point and the pressure it
            // comes from.
            q = q.leaves(Say.leaves("thawed"), Say.condition(place.heatC() > place.boilingC()
                    ? ElementConditions.SCALDED : ElementConditions.SCORCHED));
            return q.times(1.0, Say.place("boiling", Math.round(place.boilingC()),
                    String.format(Locale.ROOT, "%.2f", place.pressureAtm())));
        }
    }).school(School.FIRE).tier(Tier.III).cost(5).arcana(10).color(0xFFFFB066)
            .cancels(id("freeze")).build());

    public static void register(IEventBus modBus) {
        // Attaching the register to the mod bus is what makes the four DeferredHolder fields
        // resolvable.
        GLYPHS.register(modBus);
    }

    private static Identifier id(String path) {
        // Builds the ids of sibling glyphs that the cancels lists point to.
        return Identifier.fromNamespaceAndPath("melnevex_magic", path);
    }

    private FireGlyphs() {}
}
