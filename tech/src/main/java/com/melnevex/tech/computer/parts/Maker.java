package com.melnevex.tech.computer.parts;

import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * "Who made this": which company a stamped item was made by. Items that implement
 * {@link Stamped} carry one, read from {@link PartsContent#MAKER} and shown as
 * "Made by X" on the tooltip.
 *
 * <p>Stamping is one-way: an item that already has the component is never restamped,
 * so a copy keeps its maker.
 */
public record Maker(String company) {

    /**
     * MAX_LENGTH is not applied by the codecs or by stamp here.
     */
    public static final int MAX_LENGTH = 32;

    public static final Codec<Maker> CODEC =
            Codec.STRING.xmap(Maker::new, Maker::company);
    public static final StreamCodec<ByteBuf, Maker> STREAM_CODEC =
            ByteBufCodecs.STRING_UTF8.map(Maker::new, Maker::company);

    /** Items whose maker is recorded. */
    public interface Stamped {
    }

    /**
     * Stamp an output with the player's company: no-op for empty stacks, unstamped
     * kinds and already-stamped stacks. A network card also gets its hardware id
     * ({@link PartItem#ensureHwId}) here.
     */
    public static void stamp(ItemStack stack, Player player) {
        // Already-stamped stacks return early, before the hardware id step, so a card's id is set
        // once, on its first stamp.
        if (stack.isEmpty() || !(stack.getItem() instanceof Stamped)
                || stack.has(PartsContent.MAKER.get())) return;
        // Only on the server is a company name written; on the client the stack is left unstamped,
        // while the hardware id step below still runs.
        if (player instanceof ServerPlayer sp)
            stack.set(PartsContent.MAKER.get(), new Maker(Companies.nameOf(sp)));
        if (PartItem.is(stack, PartItem.Kind.NIC)) PartItem.ensureHwId(stack);
    }

    /** The recorded maker, or {@code ""} for an unstamped stack. */
    public static String of(ItemStack stack) {
        Maker m = stack.get(PartsContent.MAKER.get());
        // Unstamped stacks give "", which tooltip treats as "no line".
        return m == null ? "" : m.company();
    }

    /** The tooltip line for a stack (appended by the items themselves). */
    public static void tooltip(ItemStack stack, Consumer<Component> tooltip) {
        String company = of(stack);
        if (!company.isEmpty())
            tooltip.accept(Component.translatable("item.melnevex_tech.part.made_by", company)
                    .withStyle(ChatFormatting.GOLD));
    }
}
