package com.melnevex.tech.water;

import com.melnevex.tech.computer.bus.Device;
import com.melnevex.tech.computer.bus.DeviceException;
import com.melnevex.tech.computer.bus.DeviceInfo;
import com.melnevex.tech.computer.bus.NetworkNames;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Identity, rename and argument helpers shared by the water-control block entities that are devices.
 */
abstract class WaterDevice {
    private WaterDevice() {
    }

    /** This device's identity: its id, what kind it is, and its network name or else its block's name. */
    static DeviceInfo info(BlockEntity be, String id, String kind) {
        // The block's translated name is the label whenever there is no server level or no network
        // name.
        String fallback = Component.translatable(be.getBlockState().getBlock().getDescriptionId()).getString();
        String label = be.getLevel() instanceof ServerLevel server
                ? NetworkNames.getOr(server, be.getBlockPos(), fallback)
                : fallback;
        return new DeviceInfo(id, kind, label);
    }

    /** Names the device; the name it holds afterwards, or the device's own label when no name was set. */
    static String rename(Device device, BlockEntity be, String name) {
        if (be.getLevel() instanceof ServerLevel server) {
            String set = NetworkNames.set(server, be.getBlockPos(), name);
            // A null from set means no name is held, so the caller gets the device's own label
            // instead.
            return set == null ? device.info().label() : set;
        }
        throw new DeviceException("the device is not in a world");
    }

    /** Argument {@code index}, which must be given, rounded to a whole number. */
    static int whole(List<Object> args, int index, String what) {
        // Any Number is accepted, and a fractional value is rounded: 2.5 gives 3 and -2.5 gives
        // -2. Values beyond the int range are clamped by the cast.
        if (args.size() > index && args.get(index) instanceof Number n) {
            return (int) Math.round(n.doubleValue());
        }
        throw new DeviceException("give " + what);
    }
}
