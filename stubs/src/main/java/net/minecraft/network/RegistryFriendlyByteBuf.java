// Stand-in for Minecraft's net.minecraft.network.RegistryFriendlyByteBuf
package net.minecraft.network;

import net.neoforged.neoforge.network.connection.ConnectionType;
import net.minecraft.core.RegistryAccess;
import io.netty.buffer.ByteBuf;

/** A buffer for payloads that may name registry entries. */
public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    /**
     * The stub lets a buffer be made with no registry access, falling back to fixed defaults for
     * registry access and connection type; NeoForge's class has no such one-argument constructor
     * and is always given a registry access.
     */
    public RegistryFriendlyByteBuf(ByteBuf source) {
        super(source);
    }

    private RegistryAccess registryAccess = RegistryAccess.GLOBAL;
    private ConnectionType connectionType = ConnectionType.NEOFORGE;

    public RegistryFriendlyByteBuf(ByteBuf source, RegistryAccess registryAccess, ConnectionType connectionType) {
        this(source);
        this.registryAccess = registryAccess;
        this.connectionType = connectionType;
    }

    /** Wraps plain buffers so they can name registry entries. */
    public static java.util.function.Function<ByteBuf, RegistryFriendlyByteBuf> decorator(RegistryAccess registryAccess,
            ConnectionType connectionType) {
        return buf -> new RegistryFriendlyByteBuf(buf, registryAccess, connectionType);
    }

    public RegistryFriendlyByteBuf(ByteBuf source, RegistryAccess registryAccess) {
        this(source, registryAccess, ConnectionType.NEOFORGE);
    }
}
