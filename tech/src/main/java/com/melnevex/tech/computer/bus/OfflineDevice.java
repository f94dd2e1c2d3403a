/*
 * Holds a snapshot of a device's info and operations, and answers every call or rename by throwing
 * a DeviceException with the offline message.
 */
package com.melnevex.tech.computer.bus;

import java.util.List;

/**
 * A device remembered from when it was last in reach, standing in while its block is unloaded.
 * It keeps its identity and operations, and every call is refused with the same "offline" answer a
 * loaded caller would get.
 */
public record OfflineDevice(DeviceInfo info, List<OpSpec> ops) implements Device {

    public OfflineDevice {
        // The operations are kept as an unmodifiable copy, so later changes to the caller's list
        // do not reach the snapshot.
        ops = List.copyOf(ops);
    }

    /** The refusal for something out of reach. */
    public static String error(String what) {
        return "offline: " + what + " is in a part of the world that is not loaded";
    }

    @Override
    public Object call(String op, List<Object> args) {
        // An empty label falls back to the kind: kind "lamp" gives "offline: the lamp is in a part
        // of the world that is not loaded".
        throw new DeviceException(error(info.label().isEmpty() ? "the " + info.kind() : info.label()));
    }

    @Override
    public String rename(String name) {
        throw new DeviceException(error(info.label().isEmpty() ? "the " + info.kind() : info.label()));
    }
}
