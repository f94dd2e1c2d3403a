// Stand-in for NeoForge's net.neoforged.neoforge.attachment.AttachmentType
package net.neoforged.neoforge.attachment;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.server.level.ServerPlayer;

import org.jspecify.annotations.Nullable;

/**
 * A kind of data attached to entities, chunks or levels: how its default is made, how it is saved,
 * whether it survives death and to whom it is sent.
 */
public final class AttachmentType<T> {
    private final Function<IAttachmentHolder, T> defaultValue;
    private final @Nullable MapCodec<T> serializer;
    private final Predicate<? super T> shouldSerialize;
    private final boolean copyOnDeath;
    private final @Nullable BiPredicate<IAttachmentHolder, ServerPlayer> syncTo;
    private final @Nullable StreamCodec<?, T> syncCodec;
    private final @Nullable AttachmentSyncHandler<T> syncHandler;

    private AttachmentType(Builder<T> builder) {
        this.defaultValue = builder.defaultValue;
        this.serializer = builder.serializer;
        this.shouldSerialize = builder.shouldSerialize;
        this.copyOnDeath = builder.copyOnDeath;
        this.syncTo = builder.syncTo;
        this.syncCodec = builder.syncCodec;
        this.syncHandler = builder.syncHandler;
    }

    public static <T> Builder<T> builder(Supplier<T> defaultValue) {
        return new Builder<>(holder -> defaultValue.get());
    }

    /** A fresh default for {@code holder}. */
    public T createDefault(IAttachmentHolder holder) {
        return defaultValue.apply(holder);
    }

    public @Nullable MapCodec<T> serializer() { return serializer; }

    /** Whether a player's value is carried over to its new life when it respawns after a death. */
    public boolean copyOnDeath() { return copyOnDeath; }

    /**
     * Sends the holder's value to the joined client, when this type syncs to that client's player: through
     * the codec into the client's copy of the holder (a removed value is removed there). The stand-in's client
     * mirrors its own player and the entities it is shown (an entity's values also go with its pairing); no
     * chunk or level holder.
     */
    @SuppressWarnings("unchecked")
    void sync(IAttachmentHolder holder) {
        if (syncTo == null || net.neoforged.fml.loading.FMLEnvironment.getDist() != net.neoforged.api.distmarker.Dist.CLIENT) return;
        net.minecraft.client.Minecraft client = net.minecraft.client.Minecraft.getInstance();
        net.minecraft.server.MinecraftServer server = net.neoforged.neoforge.server.ServerLifecycleHooks.getCurrentServer();
        if (client.player == null || server == null || server.getPlayerList().getPlayers().isEmpty()) return;
        // Only the first listed player is considered, whereas NeoForge sends to every player the
        // predicate accepts.
        ServerPlayer to = server.getPlayerList().getPlayers().getFirst();
        IAttachmentHolder copy = holder == to ? client.player
                : holder instanceof net.minecraft.world.entity.Entity entity && entity.level() instanceof net.minecraft.server.level.ServerLevel level
                && level.dimension() == client.level.dimension() && level.getChunkSource().chunkMap.isTrackedBy(entity, to)
                ? client.level.getEntity(entity.getId()) : null;
        if (copy == null || !syncTo.test(holder, to)) return;
        if (!holder.hasData(this)) {
            copy.removeData(this);
            return;
        }
        net.minecraft.network.RegistryFriendlyByteBuf buf = new net.minecraft.network.RegistryFriendlyByteBuf(io.netty.buffer.Unpooled.buffer());
        T value = holder.getData(this);
        if (syncHandler != null) {
            syncHandler.write(buf, value, false);
            T read = syncHandler.read(copy, buf, copy.getExistingDataOrNull(this));
            if (read == null) copy.removeData(this);
            else copy.setData(this, read);
        } else {
            StreamCodec<? super net.minecraft.network.RegistryFriendlyByteBuf, T> codec = (StreamCodec<? super net.minecraft.network.RegistryFriendlyByteBuf, T>) syncCodec;
            codec.encode(buf, value);
            copy.setData(this, codec.decode(buf));
        }
    }
    public boolean shouldSerialize(T value) { return serializer != null && shouldSerialize.test(value); }

    public static final class Builder<T> {
        private final Function<IAttachmentHolder, T> defaultValue;
        private @Nullable MapCodec<T> serializer;
        private Predicate<? super T> shouldSerialize = value -> true;
        private boolean copyOnDeath;
        private @Nullable BiPredicate<IAttachmentHolder, ServerPlayer> syncTo;
        private @Nullable StreamCodec<?, T> syncCodec;
        private @Nullable AttachmentSyncHandler<T> syncHandler;

        private Builder(Function<IAttachmentHolder, T> defaultValue) {
            this.defaultValue = defaultValue;
        }

        public Builder<T> serialize(MapCodec<T> codec) {
            return serialize(codec, value -> true);
        }

        public Builder<T> serialize(MapCodec<T> codec, Predicate<? super T> shouldSerialize) {
            this.serializer = codec;
            this.shouldSerialize = shouldSerialize;
            return this;
        }

        public Builder<T> copyOnDeath() {
            this.copyOnDeath = true;
            return this;
        }

        public Builder<T> sync(BiPredicate<IAttachmentHolder, ServerPlayer> to, StreamCodec<?, T> codec) {
            this.syncTo = to;
            this.syncCodec = codec;
            return this;
        }

        /** Sends the value through {@code handler}, to the players it picks. */
        public Builder<T> sync(AttachmentSyncHandler<T> handler) {
            this.syncTo = handler::sendToPlayer;
            this.syncHandler = handler;
            return this;
        }

        public AttachmentType<T> build() {
            return new AttachmentType<>(this);
        }
    }
}
