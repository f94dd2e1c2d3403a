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
        // Always NEOFORGE in this stub; NeoForge reports the type found for the real connection,
        // which is vanilla against a vanilla server.
        return net.neoforged.neoforge.network.connection.ConnectionType.NEOFORGE;
    }


    /** Sends a command (without the slash) to the server, which runs it as this client's player, unless it is a client command. */
    public void sendCommand(String command) {
        if (net.neoforged.neoforge.client.ClientCommandHandler.runCommand(command)) return;
        // In this stub the command runs straight on the in-process server as its first listed
        // player, and nothing goes over a connection. With no server or no player it is dropped.
        // Minecraft sends a command packet instead.
        net.minecraft.server.MinecraftServer server = net.neoforged.neoforge.server.ServerLifecycleHooks.getCurrentServer();
        if (server == null || server.getPlayerList().getPlayers().isEmpty()) return;
        net.minecraft.server.level.ServerPlayer player = server.getPlayerList().getPlayers().getFirst();
        server.getCommands().performPrefixedCommand(new net.minecraft.commands.CommandSourceStack(server, player.level(), player,
                player.permissions(), player::sendSystemMessage), command);
    }

    /** Sends a packet to the server, which handles it at once for this client's player. */
    @SuppressWarnings("unchecked")
    public void send(net.minecraft.network.protocol.Packet<?> packet) {
        // Handled at once on the caller's thread against the first listed player's connection;
        // Minecraft queues the packet on its network connection.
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

    /** The level a packet is for: the client's current one (a caller may stand another in for it). */
    private static ClientLevel level() {
        return net.minecraft.client.Minecraft.getInstance().level;
    }

    /** A chunk arrives: its blocks go into the level, which then tells that it loaded the chunk. */
    @Override
    public void handleLevelChunkWithLight(net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket packet) {
        ClientLevel level = level();
        net.minecraft.world.level.chunk.LevelChunk chunk = level.getChunkSource().replaceWithPacketData(packet.getX(), packet.getZ(), packet.getChunkData());
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.level.ChunkEvent.Load(level, chunk));
    }

    @Override
    public void handleForgetLevelChunk(net.minecraft.network.protocol.game.ClientboundForgetLevelChunkPacket packet) {
        ClientLevel level = level();
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.level.ChunkEvent.Unload(level,
                level.getChunk(packet.pos().x(), packet.pos().z())));
        level.getChunkSource().drop(packet.pos());
    }

    @Override
    public void handleBlockUpdate(net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket packet) {
        level().setServerVerifiedBlockState(packet.getPos(), packet.getBlockState(), net.minecraft.world.level.block.Block.UPDATE_ALL_IMMEDIATE);
    }

    /** A new entity: made from its type in the level, with the server's ids, place, facing and motion. */
    @Override
    public void handleAddEntity(net.minecraft.network.protocol.game.ClientboundAddEntityPacket packet) {
        ClientLevel level = level();
        net.minecraft.world.entity.Entity entity = packet.getType().create(level, net.minecraft.world.entity.EntitySpawnReason.LOAD);
        if (entity == null) return;
        // The stub sets these fields itself and never calls recreateFromPacket, so the
        // entity-specific handling Minecraft runs there does not happen.
        entity.setId(packet.getId());
        entity.setUUID(packet.getUUID());
        entity.snapTo(packet.position(), packet.getYRot(), packet.getXRot());
        entity.setYHeadRot(packet.getYHeadRot());
        entity.setDeltaMovement(packet.getMovement());
        if (packet.getData() != null) assignValues(entity, packet.getData());
        if (packet.getSpawnData() != null && entity instanceof net.neoforged.neoforge.entity.IEntityWithComplexSpawn complex) {
            complex.readSpawnData(new net.minecraft.network.RegistryFriendlyByteBuf(io.netty.buffer.Unpooled.wrappedBuffer(packet.getSpawnData())));
        }
        level.removeEntity(packet.getId(), net.minecraft.world.entity.Entity.RemovalReason.DISCARDED);
        level.addEntity(entity);
    }

    @Override
    public void handleEntityPositionSync(net.minecraft.network.protocol.game.ClientboundEntityPositionSyncPacket packet) {
        net.minecraft.world.entity.Entity entity = level().getEntity(packet.id());
        // Only the position is taken in this stub; Minecraft also applies the packet's rotation
        // and on-ground flag.
        if (entity != null) entity.setPos(packet.position());
    }

    @Override
    public void handleSetEntityMotion(net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket packet) {
        net.minecraft.world.entity.Entity entity = level().getEntity(packet.getId());
        if (entity != null) entity.setDeltaMovement(packet.getMovement());
    }

    @Override
    public void handleRemoveEntities(net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket packet) {
        for (int id : packet.getEntityIds()) level().removeEntity(id, net.minecraft.world.entity.Entity.RemovalReason.DISCARDED);
    }

    @Override
    public void handleSetEntityData(net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket packet) {
        net.minecraft.world.entity.Entity entity = level().getEntity(packet.id());
        if (entity != null) assignValues(entity, packet.packedItems());
    }

    /** The entity's attributes take the base values and modifiers the server sent. */
    @Override
    public void handleUpdateAttributes(net.minecraft.network.protocol.game.ClientboundUpdateAttributesPacket packet) {
        if (!(level().getEntity(packet.getEntityId()) instanceof net.minecraft.world.entity.LivingEntity entity)) return;
        for (var sent : packet.getValues()) {
            net.minecraft.world.entity.ai.attributes.AttributeInstance instance = entity.getAttribute(sent.attribute());
            if (instance == null) continue;
            instance.setBaseValue(sent.base());
            instance.removeModifiers();
            for (var modifier : sent.modifiers()) instance.addTransientModifier(modifier);
        }
    }

    /** Takes synced values into the entity, telling it of each and then of the batch. */
    private static void assignValues(net.minecraft.world.entity.Entity entity, java.util.List<net.minecraft.network.syncher.SynchedEntityData.DataValue<?>> values) {
        entity.getEntityData().assignValues(values);
        for (var value : values) entity.onSyncedDataUpdated(new net.minecraft.network.syncher.EntityDataAccessor<>(value.id(), value.serializer()));
        entity.onSyncedDataUpdated(values);
    }

    @Override
    public void handleSetEquipment(net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket packet) {
        if (!(level().getEntity(packet.getEntity()) instanceof net.minecraft.world.entity.LivingEntity entity)) return;
        for (var slot : packet.getSlots()) entity.setItemSlot(slot.getFirst(), slot.getSecond());
    }

    /** The player's game mode changed: the client plays it from now on. */
    @Override
    public void handleGameEvent(net.minecraft.network.protocol.game.ClientboundGameEventPacket packet) {
        MultiPlayerGameMode mode = net.minecraft.client.Minecraft.getInstance().gameMode;
        // Every other event, such as weather changes, is ignored in this stub; Minecraft handles
        // each kind.
        if (packet.event() == net.minecraft.network.protocol.game.ClientboundGameEventPacket.CHANGE_GAME_MODE) {
            mode.setLocalMode(net.minecraft.world.level.GameType.values()[(int) packet.param()], mode.getPlayerMode());
        }
    }

    /** The player's health as the server has it. */
    @Override
    public void handleSetHealth(net.minecraft.network.protocol.game.ClientboundSetHealthPacket packet) {
        // Only health is taken in this stub; Minecraft also sets food level and saturation from
        // the packet.
        net.minecraft.client.Minecraft.getInstance().player.setHealth(packet.health());
    }

    /** The player's experience as the server has it. */
    @Override
    public void handleSetExperience(net.minecraft.network.protocol.game.ClientboundSetExperiencePacket packet) {
        net.minecraft.world.entity.player.Player player = net.minecraft.client.Minecraft.getInstance().player;
        player.experienceProgress = packet.experienceProgress();
        player.totalExperience = packet.totalExperience();
        player.experienceLevel = packet.experienceLevel();
    }

    /** The player respawned: the client's copy starts its new life as the server's did (alive, no effects, fresh attributes). */
    @Override
    public void handleRespawn(net.minecraft.network.protocol.game.ClientboundRespawnPacket packet) {
        // The stub keeps the same player object and level; Minecraft makes a new local player and
        // switches level when the dimension changes.
        net.minecraft.client.Minecraft.getInstance().player.startNewLife();
    }

    /** The player's abilities as the server has them. */
    @Override
    public void handlePlayerAbilities(net.minecraft.network.protocol.game.ClientboundPlayerAbilitiesPacket packet) {
        net.minecraft.world.entity.player.Abilities abilities = net.minecraft.client.Minecraft.getInstance().player.getAbilities();
        abilities.invulnerable = packet.invulnerable();
        abilities.flying = packet.flying();
        abilities.mayfly = packet.mayfly();
        abilities.instabuild = packet.instabuild();
        // The packet's walking speed is not applied in this stub; Minecraft sets it too.
        abilities.setFlyingSpeed(packet.flyingSpeed());
    }

    @Override
    public void handleUpdateMobEffect(net.minecraft.network.protocol.game.ClientboundUpdateMobEffectPacket packet) {
        if (level().getEntity(packet.entityId()) instanceof net.minecraft.world.entity.LivingEntity entity) entity.forceAddEffect(packet.effect(), null);
    }

    @Override
    public void handleRemoveMobEffect(net.minecraft.network.protocol.game.ClientboundRemoveMobEffectPacket packet) {
        if (level().getEntity(packet.entityId()) instanceof net.minecraft.world.entity.LivingEntity entity) entity.removeEffectNoUpdate(packet.effect());
    }

    /** The server put the player somewhere: it stands there, and the client confirms the teleport. */
    @Override
    public void handleMovePlayer(net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket packet) {
        net.minecraft.client.player.LocalPlayer player = net.minecraft.client.Minecraft.getInstance().player;
        player.setServerPosition(packet.x(), packet.y(), packet.z());
        player.setYRot(packet.yRot());
        player.setXRot(packet.xRot());
        // Minecraft also sends the player's new position and rotation back after confirming; this
        // stub sends only the confirmation.
        send(new net.minecraft.network.protocol.game.ServerboundAcceptTeleportationPacket(packet.id(), packet.x(), packet.y(), packet.z(),
                packet.yRot(), packet.xRot()));
    }
}
