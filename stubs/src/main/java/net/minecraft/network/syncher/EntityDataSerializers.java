// Stand-in for Minecraft's net.minecraft.network.syncher.EntityDataSerializers
package net.minecraft.network.syncher;

/** The kinds of synced entity values. */
public final class EntityDataSerializers {
    /**
     * These are empty markers, while Minecraft's each wrap a stream codec and are registered under
     * a network id.
     */
    public static final EntityDataSerializer<Byte> BYTE = new EntityDataSerializer<>() { };
    public static final EntityDataSerializer<Integer> INT = new EntityDataSerializer<>() { };
    public static final EntityDataSerializer<Float> FLOAT = new EntityDataSerializer<>() { };
    public static final EntityDataSerializer<Boolean> BOOLEAN = new EntityDataSerializer<>() { };
    public static final EntityDataSerializer<String> STRING = new EntityDataSerializer<>() { };
    public static final EntityDataSerializer<Long> LONG = new EntityDataSerializer<>() { };
    public static final EntityDataSerializer<org.joml.Vector3fc> VECTOR3 = new EntityDataSerializer<>() { };
    public static final EntityDataSerializer<net.minecraft.core.BlockPos> BLOCK_POS = new EntityDataSerializer<>() { };
    public static final EntityDataSerializer<org.joml.Quaternionfc> QUATERNION = new EntityDataSerializer<>() { };
    public static final EntityDataSerializer<net.minecraft.world.entity.Pose> POSE = new EntityDataSerializer<>() { };
    public static final EntityDataSerializer<java.util.Optional<net.minecraft.core.BlockPos>> OPTIONAL_BLOCK_POS = new EntityDataSerializer<>() { };

    private EntityDataSerializers() {
    }
}
