package com.melnevex.tech.sim.world;

import com.melnevex.tech.sim.Catalog;
import com.melnevex.tech.sim.ItemKeys;
import com.melnevex.tech.sim.Node;

import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * A block entity's side of a model node.
 */
public interface FactoryView {
    /**
     * The block entity whose position is the node's key.
     */
    BlockEntity blockEntity();

    /** Whether this view is the machine the given node stands for. */
    boolean shows(Node node);

    /** Builds a node for this view's machine at the given key. */
    Node makeNode(long key, ItemKeys keys, Catalog catalog);

    /** Whether this view's node joins a wire net. Default false. */
    default boolean wired() {
        return false;
    }

    /** Whether this view's node joins a piped net. Default false. */
    default boolean piped() {
        return false;
    }

    /** Default zero. */
    default int terminals() {
        return 0;
    }

    /** The link holding this view's binding to the model. */
    FactoryLink factoryLink();

    /** Copies the node's state into the block entity. */
    void sync();

    /** Refreshes whatever shows the block entity's state. */
    void show();

    /** Called once the view no longer has a node. Default nothing. */
    default void unbound() {
    }
}
