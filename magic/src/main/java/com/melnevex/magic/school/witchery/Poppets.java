/*
 * Saves a player from a killing blow by spending a poppet bound to them. register hooks blow into
 * incoming damage. blow estimates the damage after armour, and only when it would empty health and
 * absorption does it ask carried for a bound poppet, use it up and cancel the damage. Binding is
 * the item data PoppetItem writes, with codecs for saving and for the network.
 */
package com.melnevex.magic.school.witchery;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.CombatRules;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Protection poppets. A poppet bound to someone, carried by them, takes a
 * blow that would have killed them, and is used up by it.
 */
public final class Poppets {

    /** Whom a poppet is bound to. */
    public record Binding(UUID who, String name) {
        public static final Codec<Binding> CODEC = RecordCodecBuilder.create(i -> i.group(
                UUIDUtil.CODEC.fieldOf("who").forGetter(Binding::who),
                Codec.STRING.fieldOf("name").forGetter(Binding::name)
        ).apply(i, Binding::new));

        public static final StreamCodec<ByteBuf, Binding> STREAM_CODEC = StreamCodec.composite(
                UUIDUtil.STREAM_CODEC, Binding::who,
                ByteBufCodecs.STRING_UTF8, Binding::name,
                Binding::new);
    }

    static void register() {
        // LOWEST priority lets every other listener act first, so blow sees the final amount and
        // any earlier cancellation.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, LivingIncomingDamageEvent.class, Poppets::blow);
    }

    /** A blow that would kill a player carrying their own poppet breaks the poppet instead. */
    private static void blow(LivingIncomingDamageEvent event) {
        if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer player)) return;
        // Armour is applied unless the damage type is tagged as bypassing it.
        float amount = event.getSource().is(DamageTypeTags.BYPASSES_ARMOR) ? event.getAmount()
                : CombatRules.getDamageAfterAbsorb(player, event.getAmount(), event.getSource(),
                        player.getArmorValue(), (float) player.getAttributeValue(Attributes.ARMOR_TOUGHNESS));
        // Example: with 6 health and 4 absorption, a blow of 10 after armour gives 10 >= 10, so
        // the poppet is spent; a blow of 9.5 would pass through.
        if (amount < player.getHealth() + player.getAbsorptionAmount()) return;
        ItemStack poppet = carried(player);
        if (poppet.isEmpty()) return;
        poppet.shrink(1);
        // Cancelling drops the whole blow, not just the part that would have killed.
        event.setCanceled(true);
        player.level().playSound(null, player.blockPosition(), SoundEvents.WOOL_BREAK, SoundSource.PLAYERS, 1f, 0.6f);
        player.sendOverlayMessage(Component.translatable("message.melnevex_magic.poppet.took_the_blow"));
    }

    /** The first poppet the player carries that is bound to them. */
    static ItemStack carried(ServerPlayer player) {
        Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack stack = inv.getItem(i);
            Binding b = stack.get(WitcheryContent.POPPET.get());
            // The stack must be a PoppetItem bound to this player's UUID. Poppets bound to others
            // are skipped, and the lowest matching slot wins.
            if (stack.getItem() instanceof PoppetItem && b != null && b.who().equals(player.getUUID())) return stack;
        }
        return ItemStack.EMPTY;
    }

    private Poppets() {
    }
}
