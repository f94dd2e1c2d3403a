// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientPacketListener
package net.minecraft.client.multiplayer;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** The client's connection to a server, with the payload channels the server announced. */
public class ClientPacketListener implements net.minecraft.network.protocol.game.ClientGamePacketListener {
    /** The server runs the same mods: it announces every channel they registered. */
    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return net.neoforged.neoforge.network.registration.PayloadRegistrar.CHANNELS.containsKey(type.id());
    }

    /** Whether the other side runs NeoForge or plain vanilla. */
    public net.neoforged.neoforge.network.connection.ConnectionType getConnectionType() {
        return net.neoforged.neoforge.network.connection.ConnectionType.NEOFORGE;
    }


    /** Sends a command (without the slash) to the server, which runs it as this client's player. */
    public void sendCommand(String command) {
        net.minecraft.server.MinecraftServer server = net.neoforged.neoforge.server.ServerLifecycleHooks.getCurrentServer();
        if (server == null || server.getPlayerList().getPlayers().isEmpty()) return;
        net.minecraft.server.level.ServerPlayer player = server.getPlayerList().getPlayers().getFirst();
        server.getCommands().performPrefixedCommand(new net.minecraft.commands.CommandSourceStack(server, player.level(), player,
                player.permissions(), player::sendSystemMessage), command);
    }

    /** Sends a packet to the server, which handles it at once for this client's player. */
    @SuppressWarnings("unchecked")
    public void send(net.minecraft.network.protocol.Packet<?> packet) {
        net.minecraft.server.MinecraftServer server = net.neoforged.neoforge.server.ServerLifecycleHooks.getCurrentServer();
        if (server == null || server.getPlayerList().getPlayers().isEmpty()) return;
        ((net.minecraft.network.protocol.Packet<net.minecraft.server.network.ServerGamePacketListenerImpl>) packet)
                .handle(server.getPlayerList().getPlayers().getFirst().connection);
    }

    /** The server opened a menu: its screen opens over the client's own menu of its type. */
    @Override
    public void handleOpenScreen(net.minecraft.network.protocol.game.ClientboundOpenScreenPacket packet) {
        byte[] extra = packet.extraData();
        net.minecraft.client.gui.screens.MenuScreens.create(packet.getType(), net.minecraft.client.Minecraft.getInstance(),
                packet.getContainerId(), packet.getTitle(), extra == null ? null
                        : new net.minecraft.network.RegistryFriendlyByteBuf(io.netty.buffer.Unpooled.wrappedBuffer(extra)));
    }

    /** The client's menu with that id: the player's own (0) or the open one; null when neither is. */
    private net.minecraft.world.inventory.@org.jspecify.annotations.Nullable AbstractContainerMenu menu(int containerId) {
        net.minecraft.client.player.LocalPlayer player = net.minecraft.client.Minecraft.getInstance().player;
        if (containerId == 0) return player.inventoryMenu;
        return player.containerMenu.containerId == containerId ? player.containerMenu : null;
    }

    @Override
    public void handleContainerContent(net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket packet) {
        var menu = menu(packet.containerId());
        if (menu != null) menu.initializeContents(packet.stateId(), packet.items(), packet.carriedItem());
    }

    @Override
    public void handleContainerSetSlot(net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket packet) {
        var menu = menu(packet.getContainerId());
        if (menu != null) menu.setItem(packet.getSlot(), packet.getStateId(), packet.getItem());
    }

    @Override
    public void handleContainerSetData(net.minecraft.network.protocol.game.ClientboundContainerSetDataPacket packet) {
        var menu = menu(packet.getContainerId());
        if (menu != null) menu.setData(packet.getId(), packet.getValue());
    }

    @Override
    public void handleContainerClose(net.minecraft.network.protocol.game.ClientboundContainerClosePacket packet) {
        net.minecraft.client.Minecraft.getInstance().player.clientSideCloseContainer();
    }

    private final java.util.Map<java.util.UUID, PlayerInfo> playerInfo = new java.util.LinkedHashMap<>();
    private boolean clientLoaded;

    /** The players the server lists as online. */
    public java.util.Collection<PlayerInfo> getOnlinePlayers() {
        return java.util.List.copyOf(playerInfo.values());
    }

    /** The listed player of that name, in any case, or null. */
    public @org.jspecify.annotations.Nullable PlayerInfo getPlayerInfoIgnoreCase(String name) {
        for (PlayerInfo info : playerInfo.values())
            if (info.getProfile().name().equalsIgnoreCase(name)) return info;
        return null;
    }


    /** Whether the client has loaded the world and told the server so. */
    public boolean hasClientLoaded() {
        return clientLoaded;
    }

    public void setClientLoaded(boolean loaded) {
        clientLoaded = loaded;
    }
}
