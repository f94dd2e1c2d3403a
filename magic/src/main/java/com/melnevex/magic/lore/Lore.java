package com.melnevex.magic.lore;

import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * The only place player-side knowledge of magic is read or written.
 * <p>
 * Grasp, learned leans, findings and cast sentences all ride one attachment, so whatever
 * a caster has learned is saved, survives death, and is synced to that player's client.
 */
public final class Lore {

    /**
     * Registered on the mod bus through register; ATTACHMENT cannot be resolved before then.
     */
    private static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "melnevex_magic");

    /** Synced only to the player it belongs to. */
    public static final Supplier<AttachmentType<LoreState>> ATTACHMENT = ATTACHMENTS.register("lore",
            () -> AttachmentType.builder(() -> LoreState.EMPTY)
                    .serialize(LoreState.MAP_CODEC)
                    .copyOnDeath()
                    .sync((holder, to) -> holder == to && to.connection != null, LoreState.STREAM_CODEC)
                    .build());

    public static void register(IEventBus modBus) {
        ATTACHMENTS.register(modBus);
    }

    public static LoreState of(Player player) {
        // Reading never creates the attachment; a player with no data gets EMPTY.
        return player.getExistingData(ATTACHMENT).orElse(LoreState.EMPTY);
    }

    public static void set(ServerPlayer player, LoreState state) {
        player.setData(ATTACHMENT, state);
    }

    private Lore() {}
}
