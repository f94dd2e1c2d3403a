// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientLevel
package net.minecraft.client.multiplayer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** The level as this client sees it. */
public class ClientLevel extends Level {
    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true);
    }

    /** Ticks left of a lightning flash lighting up the sky. */
    private int skyFlashTime;

    /** Lights the sky up for that many ticks. */
    public void setSkyFlashTime(int time) {
        this.skyFlashTime = time;
    }

    /**
     * During a sky flash the sky takes the flash colour and full sky light. Keep these the first lambdas of
     * this class: the environment mod's mixin names them (lambda$addEnvironmentAttributeLayers$0 and $1).
     */
    @Override
    protected net.minecraft.world.attribute.EnvironmentAttributeSystem.Builder addEnvironmentAttributeLayers(
            net.minecraft.world.attribute.EnvironmentAttributeSystem.Builder builder) {
        super.addEnvironmentAttributeLayers(builder);
        org.joml.Vector3fc flashColour = new org.joml.Vector3f(1.0F, 1.0F, 1.0F);
        builder.addTimeBasedLayer(net.minecraft.world.attribute.EnvironmentAttributes.SKY_COLOR,
                (org.joml.Vector3fc color, int cacheTickId) -> skyFlashTime > 0 ? flashColour : color);
        builder.addTimeBasedLayer(net.minecraft.world.attribute.EnvironmentAttributes.SKY_LIGHT_FACTOR,
                (Float factor, int cacheTickId) -> skyFlashTime > 0 ? 1.0F : factor);
        return builder;
    }

    /** What falls at the position: nothing unless it rains and the sky is open above, else the biome's kind. */
    public net.minecraft.world.level.biome.Biome.Precipitation getPrecipitationAt(net.minecraft.core.BlockPos pos) {
        if (!isRaining() || !canSeeSky(pos)) return net.minecraft.world.level.biome.Biome.Precipitation.NONE;
        return getBiome(pos).value().getPrecipitationAt(pos, getSeaLevel());
    }

    /** A tick of rain's splashes and sounds around the camera; the stand-in shows and plays none. */
    public void tickWeatherEffects() {
    }

    /** Every entity the client knows in this level. */
    public Iterable<net.minecraft.world.entity.Entity> entitiesForRendering() {
        return entities();
    }

    /** The entity with that id, or null. */
    public net.minecraft.world.entity.@org.jspecify.annotations.Nullable Entity getEntity(int id) {
        for (net.minecraft.world.entity.Entity entity : entities()) {
            if (entity.getId() == id) return entity;
        }
        return null;
    }

    /** Removes the entity with that id, if the client knows one. */
    public void removeEntity(int id, net.minecraft.world.entity.Entity.RemovalReason reason) {
        // A removed entity drops out of the level's list on its next read.
        for (net.minecraft.world.entity.Entity entity : entities()) {
            if (entity.getId() == id) entity.remove(reason);
        }
    }

    /** Takes a block as the server has it: kept with a fresh block entity where the block changed; no placement or updates run. */
    public void setServerVerifiedBlockState(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state, int flags) {
        // The flags are ignored in this stub; Minecraft's ClientLevel passes them on to setBlock,
        // which runs neighbour and render updates by them.
        net.minecraft.world.level.block.state.BlockState old = getBlockState(pos);
        if (state.equals(old)) return;
        if (state.is(net.minecraft.world.level.block.Blocks.AIR)) {
            if (blocks.remove(pos.asLong()) != null) countBlock(pos, -1);
        } else if (blocks.put(pos.asLong(), state) == null) {
            countBlock(pos, 1);
        }
        net.minecraft.world.level.block.entity.BlockEntity here = blockEntities.get(pos.asLong());
        if (here != null && state.is(old.getBlock())) {
            here.setBlockState(state);
            return;
        }
        if (here != null) {
            blockEntities.remove(pos.asLong());
            here.setRemoved();
        }
        if (state.getBlock() instanceof net.minecraft.world.level.block.EntityBlock block) {
            net.minecraft.world.level.block.entity.BlockEntity made = block.newBlockEntity(pos.immutable(), state);
            if (made == null) return;
            made.setLevel(this);
            blockEntities.put(pos.asLong(), made);
            made.onLoad();
        }
    }

    /** A tick of every entity the client knows, riders through their vehicle, each between NeoForge's tick events. */
    public void tickEntities() {
        for (net.minecraft.world.entity.Entity entity : java.util.List.copyOf(entities())) {
            if (!entity.isRemoved() && !entity.isPassenger()) guardEntityTick(this::tickNonPassenger, entity);
        }
    }

    /** One entity's tick (a cancelled Pre skips it), then its riders'. */
    private void tickNonPassenger(net.minecraft.world.entity.Entity entity) {
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.tick.EntityTickEvent.Pre(entity)).isCanceled()) return;
        entity.setOldPosAndRot();
        if (entity.isPassenger()) entity.rideTick();
        else entity.tick();
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.EntityTickEvent.Post(entity));
        for (net.minecraft.world.entity.Entity rider : entity.getPassengers()) {
            if (rider.isRemoved() || rider.getVehicle() != entity) rider.stopRiding();
            else tickNonPassenger(rider);
        }
    }

    /** Adds an entity made on the client only. */
    public void addEntity(net.minecraft.world.entity.Entity entity) {
        addFreshEntity(entity);
    }

    /** Takes the server's game time. */
    public void setTimeFromServer(long gameTime) {
        this.gameTime = gameTime;
    }

    /** Recomputes how dark the sky is; the stand-in reads it from the level's light on demand. */
    public void updateSkyBrightness() {
    }

    /** Marks a section and the 26 around it for remeshing; the stand-in builds no meshes. */
    public void setSectionDirtyWithNeighbors(int sectionX, int sectionY, int sectionZ) {
    }

    private final ClientChunkCache clientChunkCache = new ClientChunkCache(this);

    /** The chunks the client holds of this level. */
    @Override
    public ClientChunkCache getChunkSource() {
        return clientChunkCache;
    }

    /**
     * The seed is fixed in this stub; Minecraft's ClientLevel takes the hashed seed from the
     * server's login or respawn data.
     */
    private final net.minecraft.world.level.biome.BiomeManager biomeManager =
            new net.minecraft.world.level.biome.BiomeManager(net.minecraft.world.level.biome.BiomeManager.obfuscateSeed(0L));

    /** Reads this level's biomes, with the hashed seed the server sent. */
    public net.minecraft.world.level.biome.BiomeManager getBiomeManager() {
        return biomeManager;
    }
}
