// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.BlockSetType
package net.minecraft.world.level.block.state.properties;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A set of doors, trapdoors and the like of one material, and whether a hand can open them. */
public record BlockSetType(String name, boolean canOpenByHand) {
    private static final Map<String, BlockSetType> TYPES = new ConcurrentHashMap<>();

    public static final BlockSetType IRON = register(new BlockSetType("iron", false));
    public static final BlockSetType OAK = register(new BlockSetType("oak", true));

    public BlockSetType(String name) {
        this(name, true);
    }

    public static BlockSetType register(BlockSetType type) {
        TYPES.put(type.name(), type);
        return type;
    }
}
