package com.melnevex.magic.school.electric;

import com.melnevex.core.CoreCreativeTabs;
import com.melnevex.core.condition.Condition;
import com.melnevex.core.condition.ConditionKind;
import com.melnevex.core.condition.ConditionKinds;
import com.melnevex.core.condition.ConditionProvider;
import com.melnevex.core.condition.ConditionResist;
import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.EndReason;
import com.melnevex.core.condition.Family;
import com.melnevex.core.condition.Origin;
import com.melnevex.core.condition.Polarity;
import com.melnevex.core.resist.ResistKind;
import com.melnevex.core.resist.ResistRule;
import com.melnevex.magic.glyph.School;
import com.melnevex.magic.school.practice.PracticeBlock;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The Electric school's content: the storm jar, its conditions, and what a
 * lightning strike does to jars nearby.
 */
public final class ElectricContent {

    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("melnevex_magic");

    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("melnevex_magic");

    public static final DeferredRegister<ConditionKind> KINDS =
            DeferredRegister.create(ConditionKinds.KEY, "melnevex_magic");

    /** How far, in blocks along each axis, a bolt reaches to feed a jar. */
    public static final int STRIKE_REACH = 3;

    public static final DeferredItem<Item> CHARGED_JAR =
            ITEMS.registerSimpleItem("charged_jar", () -> new Item.Properties().rarity(Rarity.UNCOMMON));

    public static final DeferredBlock<StormJarBlock> STORM_JAR =
            BLOCKS.registerBlock("storm_jar", StormJarBlock::new,
                    () -> BlockBehaviour.Properties.of()
                            .mapColor(MapColor.COLOR_ORANGE)
                            .strength(1.5F)
                            .sound(SoundType.COPPER)
                            // A lit jar gives off light.
                            .lightLevel(s -> s.getValue(PracticeBlock.LIT) ? 7 : 0));

    public static final DeferredItem<BlockItem> STORM_JAR_ITEM =
            ITEMS.registerSimpleBlockItem(STORM_JAR);

    /**
     * Charged: discharges when the holder is in water or rain, and is cured
     * when the holder stands on stone.
     */
    public static final DeferredHolder<ConditionKind, ConditionKind> CHARGED = KINDS.register("charged",
            () -> ConditionKind.builder(Polarity.BANE, Family.AILMENT)
                    .school(School.ELECTRIC.key())
                    .accent(School.ELECTRIC.accent())
                    .item(mc("lightning_rod"))
                    .resist(ResistRule.of(ResistKind.SHOCK, 50.0))
                    .stacking(ConditionKind.Stacking.REFRESH)
                    .cure(cure("charged"))
                    // Checked every 10 ticks.
                    .ticker(10, (level, holder, c) -> {
                        // Water or rain is checked first, so a holder standing on stone in the
                        // rain is discharged, not cured.
                        if (holder.isInWaterOrRain()) {
                            dischargeCharged(level, holder, c);
                        } else if (onStone(holder)) {
                            Conditions.end(holder, chargedId(), EndReason.CURED);
                        }
                    })
                    .build());

    /**
     * Stunned: movement speed and jump strength are removed entirely and
     * attack speed drops by eighty per cent. Mobs also have their navigation
     * stopped.
     */
    public static final DeferredHolder<ConditionKind, ConditionKind> STUNNED = KINDS.register("stunned",
            () -> ConditionKind.builder(Polarity.BANE, Family.AILMENT)
                    .school(School.ELECTRIC.key())
                    .accent(School.ELECTRIC.accent())
                    .item(mc("copper_bulb"))
                    .resist(ResistRule.of(ResistKind.SHOCK, 70.0))
                    .stacking(ConditionKind.Stacking.REFRESH)
                    .cure(cure("stunned"))
                    .modifier(Attributes.MOVEMENT_SPEED, "numb",
                            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, (stage, severity) -> -1.0)
                    .modifier(Attributes.JUMP_STRENGTH, "numb_jump",
                            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, (stage, severity) -> -1.0)
                    .modifier(Attributes.ATTACK_SPEED, "numb_swing",
                            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, (stage, severity) -> -0.80)
                    .ticker(5, (level, holder, c) -> {
                        // The speed modifier alone does not stop a mob's
                        // current path, so halt the navigator as well.
                        if (holder instanceof net.minecraft.world.entity.Mob mob) {
                            // This runs every 5 ticks, so a mob that paths again is stopped again
                            // within a quarter second.
                            mob.getNavigation().stop();
                        }
                    })
                    .build());

    /** Grounded: keeps its holder free of Charged. */
    public static final DeferredHolder<ConditionKind, ConditionKind> GROUNDED = KINDS.register("grounded",
            () -> ConditionKind.builder(Polarity.BOON, Family.AILMENT)
                    .school(School.ELECTRIC.key())
                    .accent(School.ELECTRIC.accent())
                    .item(mc("copper_block"))
                    .stacking(ConditionKind.Stacking.REFRESH)
                    .cure(cure("grounded"))
                    // Ends Charged every 10 ticks while it lasts.
                    .ticker(10, (level, holder, c) -> Conditions.end(holder, chargedId(), EndReason.CURED))
                    .build());

    /**
     * Static: charge held by a caster. Reported by a provider reading
     * {@link Exchange}; it has no modifiers and no ticker.
     */
    public static final DeferredHolder<ConditionKind, ConditionKind> STATIC = KINDS.register("static",
            () -> ConditionKind.builder(Polarity.NEUTRAL, Family.AILMENT)
                    .school(School.ELECTRIC.key())
                    .accent(School.ELECTRIC.accent())
                    .item(mc("amethyst_shard"))
                    .cure(cure("static"))
                    .build());

    /**
     * This must be called with the mod bus during construction, before registries freeze, or the
     * blocks, items and kinds are never registered.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        KINDS.register(modBus);
        Exchange.register(modBus);

        // Creative tab contents are a mod-bus event, while entity joins fire on the game bus,
        // hence the two different buses.
        modBus.addListener(ElectricContent::creative);
        // Lightning bolts feed nearby storm jars when they join the level.
        NeoForge.EVENT_BUS.addListener(ElectricContent::strike);

        // Reports the player's stored static as a condition, with a
        // magnitude line showing the amount out of 10.
        Conditions.registerProvider(new ConditionProvider() {
            @Override public Identifier id() { return STATIC.getId(); }

            @Override public void collect(ServerPlayer player, Sink out) {
                double stored = Exchange.staticOf(player);
                // Tiny leftover amounts are not reported, so rounding residue never shows as a
                // Static condition.
                if (stored <= 0.005) return;
                // Severity is the stored amount over 10, capped at 1; for example, 4.2 stored
                // gives 0.42 and 15 stored gives 1.0.
                Condition c = out.put(STATIC.getId(), 1, (float) Math.min(1.0, stored / 10.0),
                        Component.translatable("condition.melnevex_magic.static.until"),
                        Origin.spell(ElectricGlyphs.CHARGE.getId(),
                                Component.translatable(ElectricGlyphs.CHARGE.get().langKey()), player, player));
                // The magnitude line shows the stored amount rounded down against a maximum of 10;
                // for example, 7.9 stored reads as 7 out of 10.
                out.put(c.withMagnitude(Component.translatable("condition.melnevex_magic.static.magnitude",
                        String.format(java.util.Locale.ROOT, "%.0f", Math.floor(stored)),
                        Math.round(10.0))));
            }
        });
    }

    static Identifier chargedId() {
        return CHARGED.getId();
    }

    /**
     * Whether the entity stands on the ground with stone beneath it: natural
     * stone, the stones and cobblestones tags, or stone bricks.
     */
    public static boolean onStone(LivingEntity e) {
        // A holder in mid-air is never on stone, even when stone lies directly below.
        if (!e.onGround()) return false;
        // This checks only the block under the entity's own position, so standing on the edge of a
        // stone block over air may not count.
        BlockState below = e.level().getBlockState(e.blockPosition().below());
        return below.is(BlockTags.BASE_STONE_OVERWORLD)
                || below.is(Tags.Blocks.STONES)
                || below.is(Tags.Blocks.COBBLESTONES)
                || below.is(BlockTags.STONE_BRICKS);
    }

    /**
     * Discharges Charged: ends it, stuns the holder, deals lightning damage
     * scaled by resistance, and throws sparks.
     */
    static void dischargeCharged(ServerLevel level, LivingEntity holder, Condition c) {
        // Charged is ended before Stunned is applied, so a discharge happens once even if the
        // ticker fires again before the condition list is updated.
        Conditions.end(holder, chargedId(), EndReason.REMOVED);
        Conditions.apply(holder, STUNNED.get(), 1, 30, c.origin());
        // Base damage of 2, scaled by the holder's resistance.
        float harm = (float) (2.0 * ConditionResist.factor(c));
        // Near-zero damage is skipped so a fully resisted holder takes no hit and gets no damage
        // feedback.
        if (harm > 0.01f) holder.hurtServer(level, level.damageSources().lightningBolt(), harm);
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.ELECTRIC_SPARK,
                holder.getX(), holder.getY(0.5), holder.getZ(), 16, 0.3, 0.5, 0.3, 0.2);
    }

    // ------------------------------------------------------------------
    // The jar
    // ------------------------------------------------------------------

    /**
     * A bolt that lands within reach of a jar feeds it.
     */
    private static void strike(net.neoforged.neoforge.event.entity.EntityJoinLevelEvent event) {
        if (!(event.getEntity() instanceof net.minecraft.world.entity.LightningBolt bolt)
                || !(event.getLevel() instanceof ServerLevel level)) return;
        // Reach is measured from the block holding the bolt, along each axis.
        struck(level, bolt.blockPosition());
    }

    /**
     * Feed every jar near a bolt, returning how many there were.
     */
    public static int struck(ServerLevel level, net.minecraft.core.BlockPos at) {
        // The count is only of jars actually fed, so it is zero when no loaded jar lies within
        // reach.
        int n = 0;
        for (net.minecraft.core.BlockPos p : net.minecraft.core.BlockPos.betweenClosed(
                at.offset(-STRIKE_REACH, -STRIKE_REACH, -STRIKE_REACH),
                at.offset(STRIKE_REACH, STRIKE_REACH, STRIKE_REACH))) {
            // Skipping unloaded positions keeps a bolt near the edge of loaded terrain from
            // loading chunks just to look for jars.
            if (!level.isLoaded(p)) continue;
            if (!(level.getBlockState(p).getBlock() instanceof StormJarBlock)) continue;
            // Both the block and its block entity are checked, so a storm jar whose entity is
            // missing or of another type is passed over and not counted.
            if (!(level.getBlockEntity(p) instanceof com.melnevex.magic.school.practice.PracticeBlockEntity jar)) continue;

            // Each jar within reach gains 5 progress per bolt; with a reach of 3 the scanned box
            // is 7 by 7 by 7, or 343 positions.
            jar.addProgress(5.0);
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.ELECTRIC_SPARK,
                    p.getX() + 0.5, p.getY() + 0.8, p.getZ() + 0.5, 24, 0.3, 0.3, 0.3, 0.3);
            n++;
        }
        return n;
    }

    private static void creative(BuildCreativeModeTabContentsEvent event) {
        // The tab key is compared by identity, so the items are added only to the magic tab.
        if (event.getTabKey() != CoreCreativeTabs.MAGIC.getKey()) return;
        event.accept(STORM_JAR_ITEM.get());
        event.accept(CHARGED_JAR.get());
    }

    // ------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------

    static Component cure(String kind) {
        // This gives, for example, condition.melnevex_magic.charged.cure for the kind "charged".
        return Component.translatable("condition.melnevex_magic." + kind + ".cure");
    }

    private static Identifier mc(String path) {
        return Identifier.withDefaultNamespace(path);
    }

    private ElectricContent() {}
}
