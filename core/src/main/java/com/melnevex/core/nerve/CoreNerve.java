/*
 * Registers Nerve's two boolean game rules and its kinds. On the game bus it runs a Nerve pass for
 * each server player every 20 ticks, restores Nerve when a warm-meal item is finished, and makes
 * Nerve forget players who log out. Passes are spread across players by entity id.
 */
package com.melnevex.core.nerve;

import com.melnevex.core.condition.Origin;
import com.melnevex.core.magic.Nerve;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.serialization.Codec;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.gamerules.GameRule;
import net.minecraft.world.level.gamerules.GameRuleCategory;
import net.minecraft.world.level.gamerules.GameRuleType;
import net.minecraft.world.level.gamerules.GameRuleTypeVisitor;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Wires Nerve in: its game rules and conditions, the once-a-second pass over each player's
 * surroundings, and warm meals.
 */
@EventBusSubscriber(modid = "melnevex_core")
public final class CoreNerve {

    /** Whether players may turn mind magic on one another. Default off. */
    public static final GameRule<Boolean> MIND_PVP = rule(false);

    /** Whether Nerve strains at all: off, nothing takes it and nobody is overwhelmed. Default on. */
    public static final GameRule<Boolean> MIND_STRAIN = rule(true);

    /** Meals that warm: they ease colds and restore Nerve. */
    public static final TagKey<Item> WARM_MEALS = TagKey.create(Registries.ITEM, id("warm_meals"));

    /** Nerve a warm meal restores. */
    public static final float WARM_MEAL_NERVE = 5.0F;

    /** Ticks between passes over a player's surroundings. */
    static final int EVERY = 20;

    @SubscribeEvent
    static void register(RegisterEvent event) {
        // The rules are registered under fixed ids, so renaming an id changes the game rule name
        // players see.
        event.register(Registries.GAME_RULE, id("mind_pvp"), () -> MIND_PVP);
        event.register(Registries.GAME_RULE, id("mind_strain"), () -> MIND_STRAIN);
        NerveKinds.register(event);
    }

    @SubscribeEvent
    static void tick(PlayerTickEvent.Post event) {
        // Adding the entity id spreads players over the 20 ticks. A player with id 7 runs when
        // tickCount is 13, 33 and so on, since 13 + 7 = 20.
        if (event.getEntity() instanceof ServerPlayer player && (player.tickCount + player.getId()) % EVERY == 0) {
            // EVERY is passed as the time elapsed since the last pass, so changing the interval
            // also scales what each pass applies.
            Nerve.tick(player, NerveSources.of(player), EVERY);
        }
    }

    @SubscribeEvent
    static void ate(LivingEntityUseItemEvent.Finish event) {
        // Only server players finishing an item in the WARM_MEALS tag count, and the item's hover
        // name becomes the change label.
        if (event.getEntity() instanceof ServerPlayer player && event.getItem().is(WARM_MEALS)) {
            Component label = event.getItem().getHoverName();
            Nerve.restore(player, WARM_MEAL_NERVE, id("warm_meal"), label, Origin.item(event.getItem(), player));
        }
    }

    @SubscribeEvent
    static void left(PlayerEvent.PlayerLoggedOutEvent event) {
        // Nerve state is dropped on logout.
        Nerve.forget(event.getEntity());
    }

    private static GameRule<Boolean> rule(boolean value) {
        // Each rule is a PLAYER-category boolean with no feature flags. Its integer value is 1
        // when true and 0 when false.
        return new GameRule<>(GameRuleCategory.PLAYER, GameRuleType.BOOL,
                BoolArgumentType.bool(), GameRuleTypeVisitor::visitBoolean,
                Codec.BOOL, flag -> flag ? 1 : 0, value, FeatureFlagSet.of());
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_core", path);
    }

    private CoreNerve() {}
}
