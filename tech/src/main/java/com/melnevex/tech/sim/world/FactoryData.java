package com.melnevex.tech.sim.world;

import com.melnevex.tech.sim.Catalog;
import com.melnevex.tech.sim.FactoryModel;
import com.melnevex.tech.sim.GameCatalog;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;

import java.nio.ByteBuffer;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import org.slf4j.Logger;

/**
 * The world's factory model, kept in the overworld's saved data as one byte blob.
 */
public final class FactoryData extends SavedData {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * The type's key names the saved-data file; the factory builds an empty model for a new world,
     * and the codec stores the whole model as one byte buffer.
     */
    public static final SavedDataType<FactoryData> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("melnevex_tech", "factory_model"),
            level -> new FactoryData(new FactoryModel(catalog(level))),
            level -> Codec.BYTE_BUFFER.xmap(bytes -> read(bytes, level), FactoryData::write));

    private final FactoryModel model;

    FactoryData(FactoryModel model) {
        this.model = model;
    }

    public FactoryModel model() {
        return model;
    }

    /** Always reported dirty, so every save writes the model. */
    @Override
    public boolean isDirty() {
        return true;
    }

    /** The catalog the model reads, built from the overworld's server. */
    static Catalog catalog(ServerLevel level) {
        // The overworld's saved data is what loads the model, so there is no fallback level to
        // use.
        if (level == null)
            throw new IllegalStateException("the factory model needs the overworld to load");
        return catalog(level.getServer());
    }

    static GameCatalog catalog(MinecraftServer server) {
        return new GameCatalog(server.getRecipeManager(), server.overworld(), server.registryAccess());
    }

    /**
     * Never throws: bytes that cannot be read are kept on disk and the model starts empty, so
     * the world still loads.
     */
    private static FactoryData read(ByteBuffer buffer, ServerLevel level) {
        // The buffer is copied out so the same bytes can both be parsed and, on failure, written
        // aside.
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        try {
            return new FactoryData(FactoryModel.fromBytes(bytes, catalog(level)));
        } catch (RuntimeException e) {
            LOGGER.error("Hard Hoof: the factory model could not be read ({} bytes); machines start "
                    + "again from their blocks", bytes.length, e);
            FactoryWorld.keepUnreadable(level.getServer(), bytes);
            // The catalog is built again here, so a failure inside catalog() itself would still
            // escape this method.
            return new FactoryData(new FactoryModel(catalog(level)));
        }
    }

    private static ByteBuffer write(FactoryData data) {
        return ByteBuffer.wrap(data.model.toBytes());
    }
}
