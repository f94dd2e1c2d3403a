/*
 * Binds a block entity's slots to a node in the factory model. Slot edits made by the world are
 * pushed into the node as puts and takes of the difference, measured against what the last pull
 * showed. Pull writes the node's slots back into the block. attach and detach are called by
 * FactoryWorld, while the lifecycle hooks load, chunkUnloaded, removed, cleared and reloaded drive
 * binding. The changes counter rises on every observed or made change.
 */
package com.melnevex.tech.sim.world;

import com.melnevex.tech.sim.Action;
import com.melnevex.tech.sim.Inventory;
import com.melnevex.tech.sim.ItemKeys;
import com.melnevex.tech.sim.Node;
import com.melnevex.tech.sim.Site;

import java.util.List;
import java.util.Objects;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jspecify.annotations.Nullable;

/**
 * A block entity's binding to its node in the factory model. While bound, the node runs the
 * machine: the block entity pushes what the world did to its slots into the node as actions, and
 * pulls the node's state back to show it. The lifecycle calls (load, unload, removal, reload) keep
 * the binding in step with the block.
 */
public final class FactoryLink {

    /** The block entity's slots as the link reads and writes them. */
    public interface Mirror {
        int size();

        ItemStack get(int slot);

        void set(int slot, ItemStack stack);
    }

    /** A mirror over a plain list of stacks. */
    public static Mirror of(List<ItemStack> items) {
        // A live view: reads and writes go straight to the list.
        return new Mirror() {
            @Override
            public int size() {
                return items.size();
            }

            @Override
            public ItemStack get(int slot) {
                return items.get(slot);
            }

            @Override
            public void set(int slot, ItemStack stack) {
                items.set(slot, stack);
            }
        };
    }

    private final FactoryView view;
    private @Nullable FactoryWorld world;
    /**
     * Dimension of the bound level, cleared on detach.
     */
    @Nullable String dimension;
    /** Set when the machine must run in the world (binding switched off). */
    boolean worldRun;
    /**
     * May still be held after its site removed it; bound checks the site.
     */
    private @Nullable Node node;
    /** What each slot held at the last pull, to tell the world's edits from the node's own. */
    private ItemStack[] shown = new ItemStack[0];
    /**
     * Set by attach. The first push then only records the block's slots, because the node was
     * built from them.
     */
    private boolean fresh;
    /**
     * Lets slot-change callbacks tell writes made by pull from edits made by the world.
     */
    private boolean pulling;
    /**
     * Set by chunkUnloaded so that the removal that follows keeps the node in the model.
     */
    private boolean unloading;
    private int changes;

    public FactoryLink(FactoryView view) {
        this.view = view;
    }

    /**
     * shown is sized to the block's slot count, and its entries stay null until the first push or
     * pull fills them.
     */
    void attach(FactoryWorld world, String dimension, Node node, int slots) {
        this.world = world;
        this.dimension = dimension;
        this.node = node;
        this.shown = new ItemStack[slots];
        this.fresh = true;
        changes++;
    }

    void detach() {
        node = null;
        world = null;
        dimension = null;
        shown = new ItemStack[0];
        fresh = false;
        changes++;
    }

    /** Whether a node of the model runs this machine. */
    public boolean bound() {
        // A removed node keeps its reference here but loses its site, so both are checked.
        return node != null && node.site() != null;
    }

    /** The site the node is in now, or null. */
    public @Nullable Site site() {
        return node == null ? null : node.site();
    }

    /** The model's current tick. */
    public long now() {
        Site site = site();
        // Falls back to the world's clock and then to 0 when nothing is bound.
        return site != null ? site.now() : world != null ? world.now() : 0L;
    }

    /** The node, brought up to the site's tick. */
    public <T extends Node> T node(Class<T> type) {
        Site site = site();
        // The view syncs the node. Any miss, whether unbound or of another type, throws instead of
        // returning null.
        T found = site == null || node == null ? null : site.view(node.key(), type);
        if (found == null) {
            throw new IllegalStateException("the link is not bound to a " + type.getSimpleName());
        }
        return found;
    }

    /** Applies an action to the node's site at once. */
    public void act(Action action) {
        // Does nothing while unbound. Otherwise it applies at once and marks the world as touched.
        Site site = site();
        if (site != null) {
            site.actNow(action);
            changes++;
            if (world != null) {
                world.touch();
            }
        }
    }

    /** True from binding until the first push: the node was made from the block's own state. */
    public boolean fresh() {
        return fresh;
    }

    /** True while the link writes the node's state into the block's slots. */
    public boolean pulling() {
        return pulling;
    }

    /** Counts every change the link made or saw; equal counts mean nothing moved. */
    public int changes() {
        return changes;
    }

    /**
     * Sends the world's edits of the slots since the last pull to the node, as puts and takes of
     * the difference, so the node's own work in between is kept.
     */
    public void push(Node node, Mirror mirror) {
        Site site = node.site();
        // Even when nothing can be pushed, fresh is cleared so a later push diffs normally.
        if (!(node instanceof Inventory inv) || site == null || world == null) {
            fresh = false;
            return;
        }
        // Only slots that exist in the node, the block and shown are compared.
        int n = Math.min(Math.min(inv.size(), mirror.size()), shown.length);
        // The first push after binding takes the block's slots as the baseline and sends no
        // actions.
        if (fresh) {
            for (int i = 0; i < n; i++) {
                shown[i] = mirror.get(i).copy();
            }
            fresh = false;
            return;
        }
        ItemKeys keys = world.keys();
        long key = node.key();
        for (int i = 0; i < n; i++) {
            ItemStack local = mirror.get(i);
            ItemStack was = shown[i] == null ? ItemStack.EMPTY : shown[i];
            String localKey = local.isEmpty() ? null : keys.key(local);
            String wasKey = was.isEmpty() ? null : keys.key(was);
            int localCount = local.isEmpty() ? 0 : local.getCount();
            int wasCount = was.isEmpty() ? 0 : was.getCount();
            if (Objects.equals(localKey, wasKey) && localCount == wasCount) {
                continue;
            }
            // For the same item, only the difference is sent. For example, shown 10 coal and now
            // 14 gives Put 4, so coal the node used since the pull is not restored.
            if (localKey != null && localKey.equals(wasKey)) {
                int delta = localCount - wasCount;
                site.actNow(delta > 0 ? new Action.Put(key, i, localKey, delta) : new Action.Take(key, i, -delta));
            } else {
                // The take uses the node's current count rather than the shown one, so the slot
                // empties fully before the new item goes in.
                if (wasKey != null && inv.item(i) != null) {
                    site.actNow(new Action.Take(key, i, inv.count(i)));
                }
                if (localKey != null) {
                    site.actNow(new Action.Put(key, i, localKey, localCount));
                }
            }
            // shown is refreshed only for slots that changed, and each changed slot counts once.
            shown[i] = local.copy();
            changes++;
            world.touch();
        }
    }

    /** Writes the node's slots into the block's; returns whether any slot changed. */
    public boolean pull(Node node, Mirror mirror) {
        if (!(node instanceof Inventory inv) || world == null) {
            return false;
        }
        ItemKeys keys = world.keys();
        boolean changed = false;
        pulling = true;
        try {
            // For each slot, the block is rewritten only when the key or count differs, but shown
            // is refreshed for every slot. This keeps push's baseline exactly what the block now
            // holds.
            int n = Math.min(Math.min(inv.size(), mirror.size()), shown.length);
            for (int i = 0; i < n; i++) {
                String id = inv.item(i);
                int count = inv.count(i);
                ItemStack local = mirror.get(i);
                String localKey = local.isEmpty() ? null : keys.key(local);
                if (!Objects.equals(id, localKey) || count != (local.isEmpty() ? 0 : local.getCount())) {
                    mirror.set(i, id == null ? ItemStack.EMPTY : keys.stack(id, count));
                    changed = true;
                }
                shown[i] = mirror.get(i).copy();
            }
        } finally {
            // Reset in finally so that a failure while writing slots cannot leave the flag set.
            pulling = false;
        }
        // After a pull, shown holds the node's state, so the next push must diff instead of taking
        // a baseline.
        fresh = false;
        if (changed) {
            changes++;
        }
        return changed;
    }

    /** The block entity came into a loaded level: bind it to the model. */
    public void load() {
        // Clears any pending unload, since the block is live again. Binding happens only on a
        // server level that has a factory world.
        unloading = false;
        BlockEntity be = view.blockEntity();
        if (be.getLevel() instanceof ServerLevel level) {
            FactoryWorld found = FactoryWorld.of(level.getServer());
            if (found != null) {
                found.bind(level, view);
            }
        }
    }

    /** Its chunk is unloading: the node stays in the model and runs on without the block. */
    public void chunkUnloaded() {
        // Unbinds but leaves the node running in its site.
        unloading = true;
        if (world != null) {
            world.unbind(view);
        }
    }

    /** The block entity was removed: unless its chunk is unloading, the node leaves the model. */
    public void removed() {
        // A removal during a chunk unload is ignored, so the node survives.
        if (unloading) {
            return;
        }
        FactoryWorld found = world;
        // An unbound link falls back to the server's current factory world, so an unbound block
        // still takes its node out.
        if (found == null && view.blockEntity().getLevel() instanceof ServerLevel level) {
            found = FactoryWorld.current(level.getServer());
        }
        if (found != null) {
            found.remove(view);
        }
    }

    /** The block entity was put back after a removal. */
    public void cleared() {
        unloading = false;
    }

    /** The block entity's saved state was loaded over it: the node is made again from it. */
    public void reloaded() {
        // Only a bound link reseeds. Unbound blocks rebind through load.
        if (bound() && world != null) {
            world.reseed(view);
        }
    }
}
