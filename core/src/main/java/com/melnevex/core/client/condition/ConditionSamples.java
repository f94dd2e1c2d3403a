/*
 * Builds fixed sample data for screenshot captures. It registers three named captures: a full and
 * an empty ConditionsScreen, and a whole-screen strip preview. snapshot builds several origins,
 * five mob-effect views through effect and one non-effect hypoxia view, sorts them with
 * ConditionViews.ORDER, and adds two recently ended entries. Every time value is offset from
 * now(), so remaining times and ages stay consistent with the level's clock, or with the fixed
 * fallback tick when no level exists.
 */
package com.melnevex.core.client.condition;

import com.melnevex.core.client.dev.ScreenCapture;
import com.melnevex.core.client.ui.Ui;
import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.EffectOrigin;
import com.melnevex.core.condition.EffectText;
import com.melnevex.core.condition.EndReason;
import com.melnevex.core.condition.Family;
import com.melnevex.core.condition.Origin;
import com.melnevex.core.condition.Polarity;
import com.melnevex.core.condition.RecentEnd;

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
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.Level;

/**
 * Sample data for the condition screenshots.
 */
final class ConditionSamples {
    private ConditionSamples() {}

    static void registerShots() {
        // Drawer with a full list, poison selected.
        ScreenCapture.register("core_4_conditions",
                __ -> new ConditionsScreen(null, "effect:minecraft:poison", ConditionSamples::snapshot));
        ScreenCapture.register("core_5_conditions_empty",
                __ -> new ConditionsScreen(null, null,
                        () -> new ConditionViews.Snapshot(List.of(), List.of(), now(), 20f)));
        ScreenCapture.registerWhole("core_6_condition_strip", __ -> new StripPreview());
    }

    /** The level's game time, or a fixed tick when there is no level. */
    private static long now() {
        ClientLevel level = Minecraft.getInstance().level;
        // With a level at tick 50000, the spider origin below is stamped 49780. Without a level,
        // offsets are taken from 1000.
        return level == null ? 1000L : level.getGameTime();
    }

    private static Identifier mc(String path) {
        return Identifier.withDefaultNamespace(path);
    }

    static ConditionViews.Snapshot snapshot() {
        long now = now();
        // Shared position for most origins; only the beacon gets its own block position.
        var here = GlobalPos.of(Level.OVERWORLD, new BlockPos(212, 40, -88));
        // The cave spider origin is stamped 220 ticks before now.
        Origin spider = new Origin(Origin.Type.ENTITY,
                Optional.of(mc("cave_spider")), Optional.of(Component.translatable("entity.minecraft.cave_spider")),
                Optional.of(new UUID(1, 1)), 12, Optional.empty(), Optional.of(here),
                now - 220L, Optional.of(Component.literal("Venomous")));
        // Differs from the spider by the arrow identifier in the sixth slot, the level value 9,
        // and an age of 400 ticks.
        Origin stray = new Origin(Origin.Type.ENTITY,
                Optional.of(mc("stray")), Optional.of(Component.translatable("entity.minecraft.stray")),
                Optional.of(new UUID(1, 2)), 9, Optional.of(mc("arrow")), Optional.of(here),
                now - 400L, Optional.empty());
        Origin potion = new Origin(Origin.Type.ITEM,
                Optional.of(mc("potion")), Optional.of(Component.translatable("item.minecraft.potion.effect.swiftness")),
                Optional.empty(), 0, Optional.empty(), Optional.of(here), now - 1200L, Optional.empty());
        // The beacon origin is the oldest, 6000 ticks back, and sits at its own position.
        Origin beacon = new Origin(Origin.Type.BLOCK,
                Optional.of(mc("beacon")), Optional.of(Component.translatable("block.minecraft.beacon")),
                Optional.empty(), 0, Optional.empty(),
                Optional.of(GlobalPos.of(Level.OVERWORLD, new BlockPos(200, 64, -80))), now - 6000L, Optional.empty());
        Origin air = new Origin(Origin.Type.ENVIRONMENT,
                Optional.of(Identifier.fromNamespaceAndPath("melnevex_environment", "altitude")),
                Optional.empty(), Optional.empty(), 0, Optional.empty(), Optional.of(here),
                now - 900L, Optional.of(Component.literal("Altitude +812 m")));
        Origin goat = new Origin(Origin.Type.PLAYER,
                Optional.of(mc("player")), Optional.of(Component.literal("Goat")),
                Optional.of(new UUID(1, 3)), 0, Optional.empty(), Optional.of(here),
                now - 300L, Optional.empty());

        // Copied into an ArrayList because List.of is immutable, and the hypoxia view is appended
        // and the list sorted in place below. For example, poison passes amplifier 1, 80 ticks
        // left and a total of 300. Night vision is ambient and passes a total of -1.
        var active = new ArrayList<>(List.of(
                effect(MobEffects.POISON, 1, 80, 300, false, spider, now, List.of(
                        new ConditionView.Cure(Component.translatable("item.minecraft.honey_bottle"), false, 2),
                        new ConditionView.Cure(Component.translatable(
                                "melnevex_core.condition.cure.ends_all", Component.translatable("item.minecraft.milk_bucket")), true, 0))),
                effect(MobEffects.SLOWNESS, 1, 820, 1200, false, stray, now, List.of(
                        new ConditionView.Cure(Component.translatable(
                                "melnevex_core.condition.cure.ends_all", Component.translatable("item.minecraft.milk_bucket")), true, 0))),
                effect(MobEffects.SPEED, 0, 2600, 3600, false, potion, now, List.of()),
                effect(MobEffects.NIGHT_VISION, 0, 260, -1, true, beacon, now, List.of()),
                effect(MobEffects.STRENGTH, 0, 1400, 2400, false, goat, now, List.of())));

        // One condition that is not a mob effect.
        active.add(new ConditionView(
                "condition:melnevex_environment:hypoxia",
                Identifier.fromNamespaceAndPath("melnevex_environment", "hypoxia"),
                Component.literal("Hypoxia"), Polarity.BANE, Family.ENVIRONMENT,
                0xFF7FB2FF,
                Optional.of(Component.literal("Thin air: each breath brings less oxygen than your body burns.")),
                List.of(Component.literal("Breathless: sprinting uses twice the food, and mining is 20% slower.")),
                2, 4, 0.55f, Optional.of(Component.literal("-18% attack speed")),
                Optional.of(Component.literal("Next: stage 3, Gasping, above +900 m: blurred sight.")),
                -1L, -1L, Optional.of(Component.literal("you descend below +565 m (you are at +812 m)")),
                false, air, List.of(), List.of(
                new ConditionView.Cure(Component.literal("Descend below +565 m"), false, -1),
                new ConditionView.Cure(Component.literal("Breathe from an oxygen tank"), false, -1)),
                false, true, false, Optional.empty(), Optional.empty(), Optional.empty(),
                Optional.empty(), List.of()));
        // Sorting after the append orders the list by ConditionViews.ORDER rather than by
        // insertion.
        active.sort(ConditionViews.ORDER);
        List<RecentEnd> recent = List.of(
                new RecentEnd(mc("wither"), true, 0, Polarity.BANE, EndReason.CURED, now - 240L,
                        Optional.of(Component.translatable("item.minecraft.milk_bucket"))),
                new RecentEnd(mc("regeneration"), true, 1, Polarity.BOON, EndReason.EXPIRED, now - 900L, Optional.empty()));
        // List.copyOf freezes the sorted list before it is handed to the snapshot.
        return new ConditionViews.Snapshot(List.copyOf(active), recent, now, 20f);
    }

    private static ConditionView effect(Holder<MobEffect> effect,
            int amp, int left, int total, boolean ambient, Origin origin, long now, List<ConditionView.Cure> cures) {
        // The arguments are effect, duration, amplifier, ambient and visible, so the instance's
        // duration equals the ticks left.
        var instance = new MobEffectInstance(effect, left, amp, ambient, true);
        // A holder without a registry key would throw here. The MobEffects constants passed in by
        // snapshot carry one.
        Identifier id = effect.unwrapKey().orElseThrow().identifier();
        // For poison the key is "effect:minecraft:poison". The colour is ORed with 0xFF000000 so
        // the effect's RGB becomes fully opaque. The end tick is now+left, for example now+80 for
        // poison, or -1 for ambient effects. Only slowness gets an extra origin entry, at now+2400
        // with level 4. The poison flag is set only for poison.
        return new ConditionView("effect:" + id, id, ConditionViews.effectName(instance),
                Polarity.of(effect.value().getCategory()), Family.EFFECT, 0xFF000000 | effect.value().getColor(),
                Optional.empty(), EffectText.does(effect, amp), 0, 0, -1f, Optional.empty(), Optional.empty(),
                ambient ? -1L : now + left, total, Optional.empty(), ambient, origin,
                Conditions.sameEffect(effect, MobEffects.SLOWNESS)
                        ? List.of(new EffectOrigin(0, now + 2400L, origin.withLevel(4)))
                        : List.of(), cures, false, true,
                Conditions.sameEffect(effect, MobEffects.POISON), Optional.of(instance), Optional.of(effect),
                Optional.empty(), Optional.empty(), List.of(Component.literal(id.toString())));
    }

    /** The strip drawn over a two-tone backdrop, with a dashed marker line below it. */
    private static final class StripPreview extends Screen {
        StripPreview() {
            super(Component.literal("Condition strip"));
        }

        public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
            // Green fills the whole screen first, then the top third is painted blue over it.
            g.fill(0, 0, this.width, this.height, 0xFF3B5A2E);
            g.fill(0, 0, this.width, this.height / 3, 0xFF7FA7D8);
        }

        @Override
        public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
            super.extractRenderState(g, mouseX, mouseY, partialTick);
            // A fresh snapshot is built every frame, so the timers follow the current game time.
            ConditionStrip.draw(g, ConditionSamples.snapshot(), 0f, this.width, 0);
            int y = 66;
            // Draws a 2-pixel dash every 4 pixels across the last 40 pixels. At width 400, dashes
            // start at 360, 364 and so on up to 396, which makes ten dashes.
            for (int x = this.width - 40; x < this.width; x += 4) {
                g.fill(x, y, x + 2, y + 1, Ui.alpha(0xFFFFB319, 0.8f));
            }
            // The label sits 3 pixels under the dashed line, in the same colour.
            g.text(this.font, "Plumb", this.width - 36, y + 3, 0xFFFFB319, true);
        }

        public boolean isPauseScreen() {
            // Returning false keeps a single-player game running while the preview is shown.
            return false;
        }
    }

}
