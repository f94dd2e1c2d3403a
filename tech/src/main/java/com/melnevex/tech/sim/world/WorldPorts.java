/*
 * Lets a WireNet read and feed the electric loads at its port positions in one dimension.
 * FactoryWorld.ports creates one per call and binds it with on. read turns a load into a
 * PowerNet.Load, and accept hands it a supply. Both resolve the load again through load on every
 * call, so nothing is cached between reads.
 */
package com.melnevex.tech.sim.world;

import com.melnevex.tech.computer.host.Hosted;
import com.melnevex.tech.computer.host.KernelRegistry;
import com.melnevex.tech.electricity.ElectricLoad;
import com.melnevex.tech.electricity.ElectricNode;
import com.melnevex.tech.electricity.ElectricSupply;
import com.melnevex.tech.electricity.ElectricityCapabilities;
import com.melnevex.tech.electricity.PowerNet;
import com.melnevex.tech.sim.WireNet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * A wire net's ports in one dimension: reads the loads at its positions and feeds them.
 * A hosted computer answers first; otherwise only a loaded block's electric node counts.
 */
final class WorldPorts implements WireNet.Ports {
    private final MinecraftServer server;
    private final ResourceKey<Level> dimension;
    /**
     * Stays null until on is called; while null, every port is looked up without a face.
     */
    private @Nullable WireNet wire;

    WorldPorts(MinecraftServer server, ResourceKey<Level> dimension) {
        this.server = server;
        this.dimension = dimension;
    }

    /**
     * Returns this so creating and binding chain in one expression.
     */
    WorldPorts on(WireNet net) {
        wire = net;
        return this;
    }

    private @Nullable ElectricLoad load(long key) {
        BlockPos pos = BlockPos.of(key);
        // portLoads maps a position key to a side stored as a 3D data value. A missing entry
        // leaves face null, so the capability is queried without a side.
        Integer side = wire == null ? null : wire.portLoads().get(key);
        Direction face = side == null ? null : Direction.from3DDataValue(side);
        KernelRegistry computers = KernelRegistry.existing(server);
        Hosted computer = computers == null ? null : computers.host(dimension, pos);
        // The computer is checked before the loaded test, so a hosted computer answers even where
        // the block is not loaded.
        if (computer != null)
            return computer.wireLoad(face);
        ServerLevel level = server.getLevel(dimension);
        if (level == null || !level.isLoaded(pos))
            return null; // An unloaded port reads as no load.
        ElectricNode node = level.getCapability(ElectricityCapabilities.NODE, pos, face);
        return node instanceof ElectricLoad load ? load : null;
    }

    /**
     * Returns null when there is no load, so the net sees nothing at that position.
     */
    @Override
    public PowerNet.@Nullable Load read(long key) {
        ElectricLoad load = load(key);
        return load == null ? null : new PowerNet.Load(key,
                load.resistanceMilliohms(), load.requestedMilliamps(24_000), load.baseMilliamps(24_000));
    }

    /**
     * A load that vanished since read is looked up as null here and simply skipped.
     */
    @Override
    public void accept(long key, ElectricSupply supply) {
        ElectricLoad load = load(key);
        if (load != null)
            load.acceptElectricity(supply);
    }
}
