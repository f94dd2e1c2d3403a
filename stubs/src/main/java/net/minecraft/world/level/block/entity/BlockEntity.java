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

    public void setLevel(Level level) {
        this.level = level;
    }

    /** Marks the block entity as needing a save. */
    public void setChanged() {
        // Only a flag is set here, while Minecraft also marks the chunk for saving and updates
        // neighbouring comparators.
        this.changed = true;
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
        // Only the block entity's own data is written, while Minecraft also stores its components
        // here.
        saveAdditional(output);
        changed = false;
    }

    /** The block entity's own data, written into a fresh tag. */
    public final net.minecraft.nbt.CompoundTag saveWithoutMetadata(net.minecraft.core.HolderLookup.Provider registries) {
        net.minecraft.world.level.storage.TagValueOutput out = net.minecraft.world.level.storage.TagValueOutput
                .createWithContext(net.minecraft.util.ProblemReporter.DISCARDING, registries);
        saveWithoutMetadata(out);
        return out.buildResult();
    }

    /** The data sent to clients with the chunk; nothing unless a block entity says otherwise. */
    public net.minecraft.nbt.CompoundTag getUpdateTag(net.minecraft.core.HolderLookup.Provider registries) {
        return new net.minecraft.nbt.CompoundTag();
    }

    /** The packet sent to clients on a block update; none unless a block entity says otherwise. */
    public net.minecraft.network.protocol.@Nullable Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> getUpdatePacket() {
        return null;
    }

    public final void loadWithComponents(ValueInput input) {
        // Components in the input are not read back, as they are in Minecraft.
        loadAdditional(input);
    }

    /** Takes the data of a placing item's components. */
    public final void applyComponentsFromItemStack(net.minecraft.world.item.ItemStack stack) {
        // Components the block entity does not use are not kept in components(), as they are in
        // Minecraft.
        applyImplicitComponents(stack.getComponents());
        setChanged();
    }

    /** Takes data from the placing item's components; nothing unless a block entity says otherwise. */
    protected void applyImplicitComponents(DataComponentGetter components) {
    }

    /** The components the block entity gives its dropped item. */
    public final DataComponentMap collectComponents() {
        DataComponentMap.Builder components = DataComponentMap.builder();
        // Components held in components() are not added first, as they are in Minecraft, so only
        // the implicit ones come out.
        collectImplicitComponents(components);
        return components.build();
    }

    /** Gives data to the dropped item's components; nothing unless a block entity says otherwise. */
    protected void collectImplicitComponents(DataComponentMap.Builder components) {
    }


    /** NeoForge: the block entity joined a loaded level. */
    public void onLoad() {
    }

    /** NeoForge: the chunk holding the block entity unloaded. */
    public void onChunkUnloaded() {
    }

    /** The block is being removed (not by a piston); drop contents and the like here. A container spills its contents. */
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        if (this instanceof net.minecraft.world.Container container && level != null) {
            net.minecraft.world.Containers.dropContents(level, pos, container);
        }
    }

    /** Strips data already carried by item components from the block's saved tag. */
    public void removeComponentsFromTag(ValueOutput output) {
    }

    private DataComponentMap components = DataComponentMap.builder().build();

    /** The components the block entity carries from its item. */
    public DataComponentMap components() {
        return components;
    }

    public final void setComponents(DataComponentMap components) {
        this.components = components;
    }

    /** Names the block entity in save and load problems. */
    public net.minecraft.util.ProblemReporter.PathElement problemPath() {
        return () -> getType() + "@" + worldPosition;
    }

    /** Writes only the block entity's own data: no id, position or components. */
    public final void saveCustomOnly(ValueOutput output) {
        saveAdditional(output);
    }

    /** Reads only the block entity's own data. */
    public final void loadCustomOnly(ValueInput input) {
        loadAdditional(input);
    }

    /** The block entity's data with its type id and position, as a chunk saves it. */
    public final net.minecraft.nbt.CompoundTag saveWithFullMetadata(net.minecraft.core.HolderLookup.Provider registries) {
        net.minecraft.nbt.CompoundTag tag = saveWithoutMetadata(registries);
        net.minecraft.resources.Identifier id = net.minecraft.core.registries.BuiltInRegistries
                .forKey(net.minecraft.core.registries.Registries.BLOCK_ENTITY_TYPE).getKey(type);
        // An unregistered type leaves out "id" silently, where Minecraft throws.
        if (id != null) tag.putString("id", id.toString());
        tag.putInt("x", worldPosition.getX());
        tag.putInt("y", worldPosition.getY());
        tag.putInt("z", worldPosition.getZ());
        return tag;
    }

    /** Makes the block entity a saved tag names (by its "id") and loads the tag into it; null for an unknown id. */
    public static @Nullable BlockEntity loadStatic(BlockPos pos, BlockState state, net.minecraft.nbt.CompoundTag tag,
            net.minecraft.core.HolderLookup.Provider registries) {
        net.minecraft.resources.Identifier id = net.minecraft.resources.Identifier.tryParse(tag.getStringOr("id", ""));
        if (id == null) return null;
        BlockEntityType<?> type = net.minecraft.core.registries.BuiltInRegistries
                .forKey(net.minecraft.core.registries.Registries.BLOCK_ENTITY_TYPE).getValue(id);
        if (type == null) return null;
        BlockEntity made = type.create(pos, state);
        if (made == null) return null;
        // A failure while loading is thrown to the caller, while Minecraft catches it, logs it and
        // returns null.
        made.loadWithComponents(net.minecraft.world.level.storage.TagValueInput.create(
                net.minecraft.util.ProblemReporter.DISCARDING, registries, tag));
        return made;
    }
}
