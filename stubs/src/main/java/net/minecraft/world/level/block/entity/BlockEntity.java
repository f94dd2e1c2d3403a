// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BlockEntity
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponentGetter;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/** Data and behaviour attached to one block in a level. */
public abstract class BlockEntity {
    private final BlockEntityType<?> type;
    protected final BlockPos worldPosition;
    private BlockState blockState;
    protected @Nullable Level level;
    protected boolean remove;
    private boolean changed;

    protected BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.type = type;
        this.worldPosition = pos.immutable();
        this.blockState = state;
    }

    public BlockEntityType<?> getType() {
        return type;
    }

    public BlockPos getBlockPos() {
        return worldPosition;
    }

    public BlockState getBlockState() {
        return blockState;
    }

    public void setBlockState(BlockState state) {
        this.blockState = state;
    }

    public @Nullable Level getLevel() {
        return level;
    }

    public boolean hasLevel() {
        return level != null;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    /** Marks the block entity as needing a save. */
    public void setChanged() {
        this.changed = true;
    }

    public boolean isChanged() {
        return changed;
    }

    public boolean isRemoved() {
        return remove;
    }

    public void setRemoved() {
        this.remove = true;
    }

    public void clearRemoved() {
        this.remove = false;
    }

    /** Writes the block entity's own data; nothing unless a block entity says otherwise. */
    protected void saveAdditional(ValueOutput output) {
    }

    /** Reads the block entity's own data; nothing unless a block entity says otherwise. */
    protected void loadAdditional(ValueInput input) {
    }

    public final void saveWithoutMetadata(ValueOutput output) {
        saveAdditional(output);
        changed = false;
    }

    public final void loadWithComponents(ValueInput input) {
        loadAdditional(input);
    }

    /** Takes data from the placing item's components; nothing unless a block entity says otherwise. */
    protected void applyImplicitComponents(DataComponentGetter components) {
    }

    /** Gives data to the dropped item's components; nothing unless a block entity says otherwise. */
    protected void collectImplicitComponents(DataComponentMap.Builder components) {
    }

    public final void applyComponents(DataComponentGetter components) {
        applyImplicitComponents(components);
    }

    public final DataComponentMap collectComponents() {
        DataComponentMap.Builder builder = DataComponentMap.builder();
        collectImplicitComponents(builder);
        return builder.build();
    }
}
