/*
 * Implemented by RouterBlockEntity, which returns no cards at all while the router is offline.
 */
package com.melnevex.tech.computer.net;

import java.util.List;

import net.minecraft.core.Direction;

import org.jspecify.annotations.Nullable;

/** A block with network cards: the cards reachable through a face (all of them for a null face). */
public interface NetHost {
    List<Nic> nics(@Nullable Direction face);
}
