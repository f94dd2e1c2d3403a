/*
 * Single-method view of the devices a data port reaches, asked afresh on each call so the answer
 * can follow the world.
 */
package com.melnevex.tech.computer.bus;

import java.util.List;

/** What a machine's data port reaches: the devices it can call right now. */
@FunctionalInterface
public interface DeviceBus {

    /** Nothing attached. */
    DeviceBus NONE = List::of;

    List<Device> devices();
}
