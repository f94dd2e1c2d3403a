// Stand-in for NeoForge's net.neoforged.neoforge.event.BlockEntityTypeAddBlocksEvent
package net.neoforged.neoforge.event;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Fired on the mod bus so mods can let more blocks carry an existing block entity type. */
public class BlockEntityTypeAddBlocksEvent extends Event implements IModBusEvent {

    public BlockEntityTypeAddBlocksEvent() {
    }

    /** Adds the blocks to the type's valid blocks. */
    public void modify(BlockEntityType<?> type, Block... blocks) {
        for (Block block : blocks) {
            type.addValidBlock(block);
        }
    }
}
