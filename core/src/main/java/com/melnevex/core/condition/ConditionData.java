package com.melnevex.core.condition;

import java.util.function.Supplier;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentSyncHandler;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.attachment.IAttachmentHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

import org.jspecify.annotations.Nullable;

/**
 * Registration of and access to the {@link #CONDITIONS} attachment.
 *
 * <p>
 * The attachment is saved only when non-empty, copies on death and syncs to the player holding it.
 */
public final class ConditionData {
    private static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
        DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "melnevex_core");

    /** Syncs the list only to the player holding it, including on the initial sync. */
    public static final AttachmentSyncHandler<ConditionList> SYNC = new AttachmentSyncHandler<>() {
        @Override
        public boolean sendToPlayer(IAttachmentHolder holder, ServerPlayer to) {
            // The list is private to its holder and is sent only to that same player while
            // connected.
            return holder == to && to.connection != null;
        }

        @Override
        public void write(RegistryFriendlyByteBuf buf, ConditionList list, boolean initialSync) {
            // The full list is written on every sync, initial or not, matching what read decodes.
            ConditionList.STREAM_CODEC.encode(buf, list);
        }

        @Override
        public ConditionList read(IAttachmentHolder holder, RegistryFriendlyByteBuf buf, @Nullable ConditionList previous) {
            return ConditionList.STREAM_CODEC.decode(buf);
        }
    };

    public static final Supplier<AttachmentType<ConditionList>> CONDITIONS =
        ATTACHMENTS.register("conditions", () -> AttachmentType.builder(() -> ConditionList.EMPTY)
            .serialize(ConditionList.MAP_CODEC, list -> !list.isEmpty())
            .copyOnDeath()
            .sync(SYNC)
            .build());

    private ConditionData() {}

    /** Registers the attachment types on the mod bus. */
    static void register(IEventBus modBus) {
        ATTACHMENTS.register(modBus);
    }

    /** The entity's condition list; never null, and never attaches one as a side effect. */
    public static ConditionList get(Entity entity) {
        ConditionList list = entity.getExistingDataOrNull(CONDITIONS.get());
        // Reading never creates the attachment, so entities with no conditions stay free of it.
        return list == null ? ConditionList.EMPTY : list;
    }

    /** Writes {@code list}, deleting the attachment outright when it empties. */
    static void set(Entity entity, ConditionList list) {
        if (list.isEmpty()) {
            // The attachment is removed, not stored empty, so that get falls back to EMPTY.
            if (entity.hasData(CONDITIONS.get())) entity.removeData(CONDITIONS.get());
        } else {
            entity.setData(CONDITIONS.get(), list);
        }
    }
}
