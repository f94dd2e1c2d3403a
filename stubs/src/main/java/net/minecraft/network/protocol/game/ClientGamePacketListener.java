// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientGamePacketListener
package net.minecraft.network.protocol.game;

/** What handles the game packets a client receives. */
public interface ClientGamePacketListener {
    /**
     * The stub declares only the handlers listed here, with no parent interface; Minecraft's
     * listener has many more handlers and extends the common client listener interfaces.
     */
    void handleOpenScreen(ClientboundOpenScreenPacket packet);

    void handleContainerContent(ClientboundContainerSetContentPacket packet);

    void handleContainerSetSlot(ClientboundContainerSetSlotPacket packet);

    void handleContainerSetData(ClientboundContainerSetDataPacket packet);

    void handleContainerClose(ClientboundContainerClosePacket packet);

    void handleLevelChunkWithLight(ClientboundLevelChunkWithLightPacket packet);

    void handleForgetLevelChunk(ClientboundForgetLevelChunkPacket packet);

    void handleBlockUpdate(ClientboundBlockUpdatePacket packet);

    void handleAddEntity(ClientboundAddEntityPacket packet);

    void handleEntityPositionSync(ClientboundEntityPositionSyncPacket packet);

    void handleSetEntityMotion(ClientboundSetEntityMotionPacket packet);

    void handleRemoveEntities(ClientboundRemoveEntitiesPacket packet);

    void handleSetEquipment(ClientboundSetEquipmentPacket packet);

    void handleSetEntityData(ClientboundSetEntityDataPacket packet);

    void handleUpdateAttributes(ClientboundUpdateAttributesPacket packet);

    void handleGameEvent(ClientboundGameEventPacket packet);

    void handleSetHealth(ClientboundSetHealthPacket packet);

    void handleSetExperience(ClientboundSetExperiencePacket packet);

    void handleRespawn(ClientboundRespawnPacket packet);

    void handlePlayerAbilities(ClientboundPlayerAbilitiesPacket packet);

    void handleUpdateMobEffect(ClientboundUpdateMobEffectPacket packet);

    void handleRemoveMobEffect(ClientboundRemoveMobEffectPacket packet);

    void handleMovePlayer(ClientboundPlayerPositionPacket packet);
}
