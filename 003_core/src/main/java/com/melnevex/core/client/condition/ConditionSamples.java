/*
 * Builds fixed sample condition data and registers three dev capture shots that show it.
 * snapshot() defines a handful of origins, turns five vanilla effects into views through effect(),
 * adds one hand-built environment condition, sorts them, and pairs them with recent and blocked
 * endings. All times are offsets from now(), so the sample stays consistent with the current game
 * time. effect() calls sampleResist() to attach resist lines, and StripPreview asks for a new
 * snapshot on every frame.
 */
package com.melnevex.core.client.condition;

import com.melnevex.core.client.dev.ScreenCapture;
import com.melnevex.core.client.ui.Ui;
import com.melnevex.core.condition.ConditionResist;
import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.EffectOrigin;
import com.melnevex.core.condition.EffectText;
import com.melnevex.core.condition.EndReason;
import com.melnevex.core.condition.Family;
import com.melnevex.core.condition.Origin;
import com.melnevex.core.condition.Polarity;
import com.melnevex.core.condition.RecentEnd;
import com.melnevex.core.resist.ResistKind;
import com.melnevex.core.resist.ResistMath;
import com.melnevex.core.resist.ResistRule;
import com.melnevex.core.resist.Resisted;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.Level;

/**
 * Sample condition data for the dev screen captures: several vanilla effects from different origins,
 * a constructed environment condition, recent endings and a resisted (blocked) effect.
 */
final class ConditionSamples {
    /**
     * Private so the class is never instantiated; every member is static.
     */
    private ConditionSamples() {
    }

    /** Registers the gallery shots of {@link ScreenCapture}. */
    static void registerShots() {
        // The selection string has the same form as the keys effect() builds ("effect:" plus the
        // effect id), so it names the poison view in the sample. The parent given to the factory
        // is ignored and null is passed instead.
        ScreenCapture.register("core_4_conditions",
                parent -> new ConditionsScreen(null, "effect:minecraft:poison", ConditionSamples::snapshot));
        // Shot of the empty state: no active, recent or blocked entries, with the same time source
        // and the same 20f value as the full sample.
        ScreenCapture.register("core_5_conditions_empty",
                parent -> new ConditionsScreen(null, null, () -> new ConditionViews.Snapshot(
                        List.of(), List.of(), List.of(), now(), 20f)));
        ScreenCapture.registerWhole("core_6_condition_strip", parent -> new StripPreview());
    }

    /**
     * Falls back to 1000 when no client level is loaded, so the snapshot can still be built
     * outside a world.
     */
    private static long now() {
        ClientLevel level = Minecraft.getInstance().level;
        return level == null ? 1_000L : level.getGameTime();
    }

    private static Identifier mc(String path) {
        return Identifier.withDefaultNamespace(path);
    }

    /**
     * Every timestamp here is now minus an age. With no level loaded, for example, the spider
     * origin is stamped 1000 - 220 = 780.
     */
    static ConditionViews.Snapshot snapshot() {
        long now = now();
        // One shared position that most origins point to; only the beacon has its own block
        // position.
        GlobalPos near = GlobalPos.of(Level.OVERWORLD, new BlockPos(212, 40, -88));
        Origin spider = new Origin(Origin.Type.ENTITY, Optional.of(mc("cave_spider")),
                Optional.of(Component.translatable("entity.minecraft.cave_spider")),
                Optional.of(new UUID(1, 1)), 12, Optional.empty(), Optional.of(near),
                now - 220L, Optional.of(Component.literal("Venomous")));
        Origin stray = new Origin(Origin.Type.ENTITY, Optional.of(mc("stray")),
                Optional.of(Component.translatable("entity.minecraft.stray")),
                Optional.of(new UUID(1, 2)), 9, Optional.of(mc("arrow")), Optional.of(near),
                now - 400L, Optional.empty());
        Origin potion = new Origin(Origin.Type.ITEM, Optional.of(mc("potion")),
                Optional.of(Component.translatable("item.minecraft.potion.effect.swiftness")),
                Optional.empty(), 0, Optional.empty(), Optional.of(near), now - 1200L, Optional.empty());
        Origin beacon = new Origin(Origin.Type.BLOCK, Optional.of(mc("beacon")),
                Optional.of(Component.translatable("block.minecraft.beacon")),
                Optional.empty(), 0, Optional.empty(),
                Optional.of(GlobalPos.of(Level.OVERWORLD, new BlockPos(200, 64, -80))),
                now - 6000L, Optional.empty());
        Origin alps = new Origin(Origin.Type.ENVIRONMENT,
                Optional.of(Identifier.fromNamespaceAndPath("melnevex_environment", "altitude")),
                Optional.empty(), Optional.empty(), 0, Optional.empty(), Optional.of(near),
                now - 900L, Optional.of(Component.literal("Altitude +812 m")));
        Origin goat = new Origin(Origin.Type.PLAYER, Optional.of(mc("player")),
                Optional.of(Component.literal("Goat")), Optional.of(new UUID(1, 3)), 0,
                Optional.empty(), Optional.of(near), now - 300L, Optional.empty());

        // Wrapped in an ArrayList because List.of is immutable, and the hypoxia view is added and
        // the list sorted afterwards.
        List<ConditionView> active = new ArrayList<>(List.of(
                effect(MobEffects.POISON, 1, 80, 300, false, spider, now, List.of(
                        new ConditionView.Cure(Component.translatable("item.minecraft.honey_bottle"), false, 2),
                        new ConditionView.Cure(Component.translatable(
                                "melnevex_core.condition.cure.ends_all",
                                Component.translatable("item.minecraft.milk_bucket")), true, 0))),
                effect(MobEffects.SLOWNESS, 1, 820, 1200, false, stray, now, List.of(
                        new ConditionView.Cure(Component.translatable(
                                "melnevex_core.condition.cure.ends_all",
                                Component.translatable("item.minecraft.milk_bucket")), true, 0))),
                effect(MobEffects.SPEED, 0, 2600, 3600, false, potion, now, List.of()),
                effect(MobEffects.NIGHT_VISION, 0, 260, -1, true, beacon, now, List.of()),
                effect(MobEffects.STRENGTH, 0, 1400, 2400, false, goat, now, List.of())));
        // Built directly because there is no vanilla effect behind it. Its key uses the
        // "condition:" prefix instead of "effect:", and 0xFF7FB2FF is an opaque colour with the
        // alpha already set.
        active.add(new ConditionView("condition:melnevex_environment:hypoxia",
                Identifier.fromNamespaceAndPath("melnevex_environment", "hypoxia"),
                Component.literal("Hypoxia"), Polarity.BANE, Family.ENVIRONMENT, 0xFF7FB2FF,
                Optional.of(Component.literal(
                        "Thin air: each breath brings less oxygen than your body burns.")),
                List.of(Component.literal(
                        "Breathless: sprinting uses twice the food, and mining is 20% slower.")),
                2, 4, 0.55f, Optional.of(Component.literal("-18% attack speed")),
                Optional.of(Component.literal("Next: stage 3, Gasping, above +900 m: blurred sight.")),
                -1L, -1L, Optional.of(Component.literal(
                        "you descend below +565 m (you are at +812 m)")), false, alps, List.of(),
                List.of(
                        new ConditionView.Cure(Component.literal("Descend below +565 m"), false, -1),
                        new ConditionView.Cure(Component.literal("Breathe from an oxygen tank"), false, -1)),
                false, true, false, Optional.empty(), Optional.empty(), Optional.empty(),
                Optional.empty(), List.of(), Optional.empty()));
        // Sorting runs after the hand-built entry is added, so display order comes from
        // ConditionViews.ORDER and not from insertion order.
        active.sort(ConditionViews.ORDER);

        // The resist record that produced the IMMUNE outcome is kept so the blocked entry below
        // can show what stopped the effect.
        Resisted nausea = new Resisted(ResistKind.TOXIN, 55.0, 50.0,
                ResistMath.Outcome.IMMUNE);
        // Blocked list: nausea ended with reason RESISTED, and its detail text comes from
        // ConditionResist.blockedBy.
        List<RecentEnd> blocked = List.of(
                new RecentEnd(mc("nausea"), true, 0, Polarity.BANE, EndReason.RESISTED,
                        now - 160L, Optional.of(ConditionResist.blockedBy(nausea))));
        List<RecentEnd> recent = List.of(
                new RecentEnd(mc("wither"), true, 0, Polarity.BANE, EndReason.CURED, now - 240L,
                        Optional.of(Component.translatable("item.minecraft.milk_bucket"))),
                new RecentEnd(mc("regeneration"), true, 1, Polarity.BOON, EndReason.EXPIRED,
                        now - 900L, Optional.empty()));
        // List.copyOf freezes the sorted list before it goes into the snapshot.
        return new ConditionViews.Snapshot(List.copyOf(active), recent, blocked, now, 20f);
    }

    private static ConditionView effect(Holder<MobEffect> effect, int amp,
                                        int left, int total, boolean ambient, Origin origin, long now,
                                        List<ConditionView.Cure> cures) {
        // Arguments are effect, remaining duration, amplifier, ambient and visible, so left is the
        // remaining ticks, not the total.
        MobEffectInstance instance = new MobEffectInstance(effect, left, amp, ambient, true);
        // orElseThrow fails for a holder that has no registry key; every effect passed in here
        // comes from MobEffects.
        Identifier id = ((ResourceKey<MobEffect>) effect.unwrapKey().orElseThrow()).identifier();
        // The effect colour is treated as plain RGB, and ORing in 0xFF000000 forces it fully
        // opaque.
        int color = 0xFF000000 | effect.value().getColor();
        // Only slowness gets an extra stack, with its origin raised to level 4 and ending 2400
        // ticks after now. Every other effect gets an empty stack list.
        List<EffectOrigin> stacks = Conditions.sameEffect(effect, MobEffects.SLOWNESS)
                ? List.of(new EffectOrigin(0, now + 2400L, origin.withLevel(4)))
                : List.of();
        // For ambient effects the end time is -1; otherwise it is now + left. Poison with left 80
        // and now 1000, for example, ends at tick 1080.
        return new ConditionView("effect:" + id, id, ConditionViews.effectName(instance),
                Polarity.of(effect.value().getCategory()), Family.EFFECT, color, Optional.empty(),
                EffectText.does(effect, amp), 0, 0, -1f, Optional.empty(), Optional.empty(), ambient ? -1L : now + left,
                total, Optional.empty(), ambient, origin, stacks, cures, false, true,
                Conditions.sameEffect(effect, MobEffects.POISON),
                Optional.of(instance), Optional.of(effect), Optional.empty(), Optional.empty(),
                List.of(Component.literal(id.toString())), sampleResist(effect, amp));
    }

    /** Sample resist lines per effect: a resisted poison and an unresisted slowness. */
    private static Optional<ConditionResist.Line> sampleResist(
            Holder<MobEffect> effect, int amp) {
        // Poison uses a TOXIN rule of 60 and a resist result marked RESISTED. Its strength is
        // taken from the rule at the effect's amplifier, so amplifier 1 for the sample poison.
        if (Conditions.sameEffect(effect, MobEffects.POISON)) {
            ResistRule rule = ResistRule.of(ResistKind.TOXIN, 60.0);
            return ConditionResist.line(Optional.of(rule),
                    new Resisted(ResistKind.TOXIN, 55.0, rule.strengthAt(amp),
                            ResistMath.Outcome.RESISTED), amp, false);
        }
        // Slowness gets a THERMAL rule, but Resisted.none means nothing was resisted, which gives
        // the unresisted case next to poison's resisted one.
        if (Conditions.sameEffect(effect, MobEffects.SLOWNESS)) {
            ResistRule rule = ResistRule.of(ResistKind.THERMAL, 60.0);
            return ConditionResist.line(Optional.of(rule),
                    Resisted.none(ResistKind.THERMAL, rule.strengthAt(amp)),
                    amp, false);
        }
        // Every other effect has no resist line at all.
        return Optional.empty();
    }

    /** Full-window preview of the condition strip over a two-tone backdrop, with a side marker. */
    private static final class StripPreview extends Screen {
        StripPreview() {
            super(Component.literal("Condition strip"));
        }

        @Override
        public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float a) {
            // The full window is filled with the base tone, then the top third is painted over it,
            // which gives the two-tone backdrop.
            g.fill(0, 0, width, height, -12887506);
            g.fill(0, 0, width, height / 3, -8411176);
        }

        @Override
        public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float a) {
            // The superclass draws first, so the strip and marker below are drawn on top of it.
            super.extractRenderState(g, mx, my, a);
            // A new snapshot each frame, so end times and ages follow the live game time.
            ConditionStrip.draw(g, ConditionSamples.snapshot(), 0f, width, 0);
            // Fixed height at which the marker and its label are drawn.
            int y = 66;
            // dashed marker line at the right edge
            for (int x = width - 40; x < width; x += 4) {
                // Each dash is 2 px wide every 4 px, starting 40 px from the right edge, which
                // makes 10 dashes across the last 40 px.
                g.fill(x, y, x + 2, y + 1, Ui.alpha(-19687, 0.8f));
            }
            // The label sits 4 px in from where the dashes begin and 3 px below the line, drawn
            // with a shadow.
            g.text(font, "Plumb", width - 36, y + 3, -19687, true);
        }

        /**
         * Returning false keeps a singleplayer world running while the preview is open, so game
         * time keeps advancing.
         */
        @Override
        public boolean isPauseScreen() {
            return false;
        }
    }
}
