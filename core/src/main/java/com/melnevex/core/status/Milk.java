package com.melnevex.core.status;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Prediction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.Consumable;
import net.minecraft.world.item.component.Consumables;
import net.minecraft.world.item.consume_effects.ApplyStatusEffectsConsumeEffect;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.jspecify.annotations.Nullable;

/**
 * Milk as a player product: a player fills a glass bottle with their own milk, the bottle is
 * labelled with the player's name, and drinking it grants regeneration, speed and haste and
 * gives the glass bottle back.
 */
public final class Milk {
    /**
     * The namespace must match the one used for the payload id and the translation key.
     */
    private static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("melnevex_core");

    /** How long the milk's regeneration lasts. */
    private static final int REGEN_TICKS = 160;

    /** How long the milk's speed and haste last. */
    private static final int QUICK_TICKS = 400;

    /** The milk bottle: stacks to sixteen and turns back into a glass bottle when drunk. */
    public static final DeferredItem<Item> BOTTLE = ITEMS.registerSimpleItem("milk_bottle", p -> p
            .stacksTo(16)
            .component(DataComponents.CONSUMABLE, drink())
            .usingConvertsTo(Items.GLASS_BOTTLE));

    /** Registers the bottle, the fill payload and the drink listener. */
    public static void init(IEventBus modBus) {
        ITEMS.register(modBus);
        modBus.addListener(Milk::registerPayloads);
        // The drink listener is registered on the game bus, while items and payloads use the mod
        // bus.
        NeoForge.EVENT_BUS.addListener(Milk::drunk);
    }

    private Milk() {}

    /** The label a milk bottle wears: the name followed by "'s milk", or "Someone's milk" for a missing or blank name. */
    public static String label(String name) {
        // A null or blank name gives "Someone's milk"; other names lose outer whitespace.
        String who = name == null || name.isBlank() ? "Someone" : name.strip();
        return who + "'s milk";
    }

    /** A milk bottle stack labelled with the given name. */
    public static ItemStack bottle(String name) {
        ItemStack stack = new ItemStack(BOTTLE.get());
        stack.set(DataComponents.CUSTOM_NAME, Component.literal(label(name)));
        return stack;
    }

    /**
     * Server side: replaces the glass bottles in the player's hand with one milk bottle labelled with the player's name and puts the remaining glass bottles back into the inventory. Returns false when no glass bottle is held.
     */
    public static boolean fill(ServerPlayer player) {
        InteractionHand hand = bottleHand(player);
        if (hand == null) {
            return false;
        }
        ItemStack held = player.getItemInHand(hand);
        // The whole held stack becomes one milk bottle, so the extra glass bottles must be handed
        // back below.
        player.setItemInHand(hand, bottle(player.getGameProfile().name()));
        // A single bottle leaves nothing to return.
        if (held.getCount() > 1) {
            player.getInventory()
                    .placeItemBackInInventory(
                            new ItemStack(Items.GLASS_BOTTLE, held.getCount() - 1),
                            Prediction.SERVER_ONLY);
        }
        // A null player plays the sound to everyone nearby, the filler included.
        player.level()
                .playSound(null, player.getX(), player.getY(), player.getZ(),
                        SoundEvents.BOTTLE_FILL, SoundSource.PLAYERS, 0.6F, 1.0F);
        return true;
    }

    /** The hand holding a glass bottle, main hand first, or null if neither does. */
    public static @Nullable InteractionHand bottleHand(Player player) {
        // The main hand wins when both hands hold glass bottles.
        if (player.getMainHandItem().is(Items.GLASS_BOTTLE)) {
            return InteractionHand.MAIN_HAND;
        }
        if (player.getOffhandItem().is(Items.GLASS_BOTTLE)) {
            return InteractionHand.OFF_HAND;
        }
        return null;
    }

    /** A drink that grants regeneration, speed and haste. */
    private static Consumable drink() {
        // The glass bottle return comes from usingConvertsTo on the item, not from this
        // consumable.
        return Consumables.defaultDrink()
                .onConsume(new ApplyStatusEffectsConsumeEffect(List.of(
                        new MobEffectInstance(MobEffects.REGENERATION, REGEN_TICKS),
                        new MobEffectInstance(MobEffects.SPEED, QUICK_TICKS),
                        new MobEffectInstance(MobEffects.HASTE, QUICK_TICKS))))
                .build();
    }

    /** Shows the taste message to a server player who finished a milk bottle. */
    private static void drunk(LivingEntityUseItemEvent.Finish event) {
        // The same finish event fires on the client, which must not send the message.
        if (event.getEntity().level().isClientSide()
                || !event.getItem().is(BOTTLE.get())) {
            return;
        }
        if (event.getEntity() instanceof ServerPlayer player) {
            player.sendOverlayMessage(Component.translatable("item.melnevex_core.milk_bottle.taste"));
        }
    }

    private static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // The protocol version "1" must match on both sides for the payload to register.
        event.registrar("1").playToServer(Fill.TYPE, Fill.STREAM_CODEC, Milk::onFill);
    }

    private static void onFill(Fill payload, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer player) {
            // Network handlers run off the server thread; enqueueWork moves the inventory change
            // onto it.
            context.enqueueWork(() -> fill(player));
        }
    }

    /**
     * The fill request, client to server: an empty payload asking to fill the bottle in hand.
     */
    public record Fill() implements CustomPacketPayload {
        /**
         * The id must be unique among play payloads.
         */
        public static final Type<Fill> TYPE = new Type<>(
                Identifier.fromNamespaceAndPath("melnevex_core", "milk_fill"));
        /** Nothing is sent: the server reads the player's hands. */
        public static final StreamCodec<ByteBuf, Fill> STREAM_CODEC = StreamCodec.unit(new Fill());

        @Override
        public Type<Fill> type() {
            return TYPE;
        }
    }
}
