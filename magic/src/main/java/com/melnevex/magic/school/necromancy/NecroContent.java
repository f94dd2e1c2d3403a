package com.melnevex.magic.school.necromancy;

import com.melnevex.core.CoreCreativeTabs;
import com.melnevex.core.bond.BondKind;
import com.melnevex.core.bond.BondKinds;
import com.melnevex.core.bond.Standing;
import com.melnevex.core.condition.Condition;
import com.melnevex.core.condition.ConditionKind;
import com.melnevex.core.condition.ConditionKinds;
import com.melnevex.core.condition.Family;
import com.melnevex.core.condition.Polarity;
import com.melnevex.core.resist.ResistKind;
import com.melnevex.core.resist.ResistRule;
import com.melnevex.magic.glyph.School;
import com.melnevex.magic.school.ElementsContent;
import com.melnevex.magic.school.practice.PracticeBlock;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.event.BlockEntityTypeAddBlocksEvent;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * Necromancy's content: the raised, deathmarked and command
 * conditions, the ossuary block, grave dust, and the attachment
 * that remembers where a body last died.
 */
public final class NecroContent {
    /** Blocks/items namespace for this school. */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("melnevex_magic");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("melnevex_magic");
    public static final DeferredRegister<ConditionKind> KINDS =
            DeferredRegister.create(ConditionKinds.KEY, "melnevex_magic");
    private static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "melnevex_magic");

    /** The school id the kinds carry. */
    public static final Identifier SCHOOL = id("necromancy");

    /** The bond of the raised: allied. */
    public static final BondKind RAISED_BOND = BondKinds.register(
            new BondKind(id("raised"), Standing.ALLIED, true));

    // --- drain constants ---------------------------------------------------
    public static final float DRAIN_DAMAGE = 1F;
    public static final int DRAIN_EVERY = 40;
    public static final double DRAIN_REACH = 32.0;

    /** Grave dust, a plain item. */
    public static final DeferredItem<Item> GRAVE_DUST =
            ITEMS.registerSimpleItem("grave_dust");

    /** The ossuary: a bone practice block that gives off a little
     *  light while lit. */
    public static final DeferredBlock<OssuaryBlock> OSSUARY = BLOCKS.registerBlock(
            "ossuary", OssuaryBlock::new, () -> BlockBehaviour.Properties.of()
                    .mapColor(MapColor.SAND).strength(2.0F, 6.0F)
                    .sound(SoundType.BONE_BLOCK).requiresCorrectToolForDrops()
                    .lightLevel(s -> s.getValue(PracticeBlock.LIT) ? 3 : 0));

    /** The block's item. */
    public static final DeferredItem<BlockItem> OSSUARY_ITEM = ITEMS.registerSimpleBlockItem(OSSUARY);

    // --- the kinds ---------------------------------------------------------

    /** The returned dead: neutral bond, a new one replaces the old. */
    public static final DeferredHolder<ConditionKind, ConditionKind> RAISED =
            KINDS.register("raised", () -> ConditionKind.builder(
                            Polarity.NEUTRAL, Family.BOND)
                    .accent(School.NECROMANCY.accent())
                    .item(mc("bone"))
                    .school(SCHOOL)
                    .stacking(ConditionKind.Stacking.REPLACE)
                    .cure(cure("raised"))
                    .build());

    /** A two-stage curse resisted by HEX at 80; it drains the holder
     *  every {@link #DRAIN_EVERY} ticks and the strongest mark is kept. */
    public static final DeferredHolder<ConditionKind, ConditionKind> DEATHMARKED =
            KINDS.register("deathmarked", () -> ConditionKind.builder(
                            Polarity.BANE, Family.CURSE)
                    .accent(School.NECROMANCY.accent())
                    .item(mc("wither_rose"))
                    .school(SCHOOL)
                    .stages(2)
                    .hurts()
                    .resist(ResistRule.of(ResistKind.HEX, 80.0))
                    .stacking(ConditionKind.Stacking.KEEP_STRONGEST)
                    .cure(cure("deathmarked"))
                    .ticker(DRAIN_EVERY, NecroContent::drain)
                    .build());

    /** The hand on the leash: a neutral bond. */
    public static final DeferredHolder<ConditionKind, ConditionKind> COMMAND =
            KINDS.register("command", () -> ConditionKind.builder(
                            Polarity.NEUTRAL, Family.BOND)
                    .accent(School.NECROMANCY.accent())
                    .item(mc("skeleton_skull"))
                    .school(SCHOOL)
                    .cure(cure("command"))
                    .build());

    /**
     * Where, when and how a body last died. {@link #NONE} stands for
     * "no death recorded" and is not saved; the record survives death.
     */
    public record LastDeath(GlobalPos where, long when, Component how) {
        /**
         * All three fields are required, so a saved record missing any of them fails to decode.
         */
        public static final Codec<LastDeath> CODEC = RecordCodecBuilder.create(i -> i.group(
                GlobalPos.CODEC.fieldOf("where").forGetter(LastDeath::where),
                Codec.LONG.fieldOf("when").forGetter(LastDeath::when),
                ComponentSerialization.CODEC.fieldOf("how").forGetter(LastDeath::how)
        ).apply(i, LastDeath::new));

        /**
         * The overworld origin and empty text are filler; only the Long.MIN_VALUE time marks this
         * as no record.
         */
        public static final LastDeath NONE =
                new LastDeath(GlobalPos.of(Level.OVERWORLD, BlockPos.ZERO), Long.MIN_VALUE, Component.empty());

        /** True for the placeholder that marks no recorded death. */
        public boolean none() {
            // Any real recorded time compares unequal, so only the placeholder answers true.
            return when == Long.MIN_VALUE;
        }
    }

    /**
     * Every holder starts with the placeholder; the serialize predicate keeps it out of saved
     * data, and copyOnDeath carries a real record to the respawned body.
     */
    public static final Supplier<AttachmentType<LastDeath>> LAST_DEATH =
            ATTACHMENTS.register("last_death", () -> AttachmentType
                    .builder(() -> LastDeath.NONE)
                    .serialize(LastDeath.CODEC.fieldOf("death"), d -> !d.none())
                    .copyOnDeath()
                    .build());

    /** Wires the content and its listeners onto the mod bus. */
    public static void register(final IEventBus modBus) {
        // All four registers must be attached to the mod bus before registration fires, or their
        // holders never resolve.
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        KINDS.register(modBus);
        ATTACHMENTS.register(modBus);
        modBus.addListener(NecroContent::creative);
        modBus.addListener(NecroContent::practiceEntity);
    }

    /** Deathmarked's tick: magic damage scaled by stage, credited to
     *  the one who laid the mark when it is a living entity other than
     *  the holder; if the hit lands and that marker is alive and within
     *  {@link #DRAIN_REACH}, it heals for half the damage. */
    private static void drain(ServerLevel level, LivingEntity holder,
                              Condition self) {
        // Stage 0 still deals one full unit: the multiplier never drops below 1. At stage 2 the
        // hit is DRAIN_DAMAGE * 2 = 2.
        float amount = DRAIN_DAMAGE * Math.max(1, self.stage());
        // An origin with no entity, or one no longer present in this level, leaves killer null,
        // and the damage then has no attacker.
        Entity killer = self.origin().entity()
                .map(level::getEntity).orElse(null);
        // Crediting the holder as its own attacker is avoided; a self-laid mark falls back to
        // plain magic damage.
        boolean hit = killer instanceof LivingEntity k && k != holder
                ? holder.hurtServer(level, level.damageSources()
                        .indirectMagic(k, k), amount)
                : holder.hurtServer(level, level.damageSources().magic(), amount);
        // Healing needs the hit to land, so an immune or invulnerable holder feeds nothing back to
        // the marker.
        if (hit && killer instanceof LivingEntity k && k != holder
                && k.isAlive() && k.distanceToSqr(holder) <= DRAIN_REACH * DRAIN_REACH) {
            // Half the dealt amount: a stage 2 drain of 2 heals 1.
            k.heal(amount / 2F);
        }
    }

    /** Lets the shared practice block entity sit on the ossuary. */
    private static void practiceEntity(BlockEntityTypeAddBlocksEvent event) {
        // Adds the ossuary to the valid blocks of the shared practice entity type, so a practice
        // block entity can exist on it.
        event.modify(ElementsContent.PRACTICE_ENTITY.get(),
                OSSUARY.get());
    }

    private static void creative(final BuildCreativeModeTabContentsEvent event) {
        // Only the magic tab gets these items; every other tab returns untouched.
        if (event.getTabKey() != CoreCreativeTabs.MAGIC.getKey()) return;
        event.accept(OSSUARY_ITEM.get());
        event.accept(GRAVE_DUST.get());
    }

    // --- helpers ------------------------------------------------------------

    static Component cure(String kind) {
        // Cure text is a translation key, so each kind needs a matching language entry.
        return Component.translatable("condition.melnevex_magic." + kind + ".cure");
    }

    static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_magic", path);
    }

    private static Identifier mc(String path) {
        return Identifier.withDefaultNamespace(path);
    }

    private NecroContent() {}
}
