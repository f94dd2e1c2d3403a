// Stand-in for Minecraft's net.minecraft.world.level.block.SoundType
package net.minecraft.world.level.block;

/** The sounds a block makes; in the stand-in every type answers the same ones. */
public class SoundType {
    public static final SoundType AMETHYST = new SoundType(1.0F, 1.0F);
    public static final SoundType ANVIL = new SoundType(1.0F, 1.0F);
    public static final SoundType BAMBOO_WOOD = new SoundType(1.0F, 1.0F);
    public static final SoundType BONE_BLOCK = new SoundType(1.0F, 1.0F);
    public static final SoundType CALCITE = new SoundType(1.0F, 1.0F);
    public static final SoundType CHAIN = new SoundType(1.0F, 1.0F);
    public static final SoundType CHERRY_WOOD = new SoundType(1.0F, 1.0F);
    public static final SoundType COPPER = new SoundType(1.0F, 1.0F);
    public static final SoundType DEEPSLATE = new SoundType(1.0F, 1.0F);
    public static final SoundType DEEPSLATE_BRICKS = new SoundType(1.0F, 1.0F);
    public static final SoundType GLASS = new SoundType(1.0F, 1.0F);
    public static final SoundType GRAVEL = new SoundType(1.0F, 1.0F);
    public static final SoundType GRASS = new SoundType(1.0F, 1.0F);
    public static final SoundType HANGING_SIGN = new SoundType(1.0F, 1.0F);
    public static final SoundType LADDER = new SoundType(1.0F, 1.0F);
    public static final SoundType LANTERN = new SoundType(1.0F, 1.0F);
    public static final SoundType LODESTONE = new SoundType(1.0F, 1.0F);
    public static final SoundType METAL = new SoundType(1.0F, 1.0F);
    public static final SoundType NETHER_WOOD = new SoundType(1.0F, 1.0F);
    public static final SoundType POLISHED_DEEPSLATE = new SoundType(1.0F, 1.0F);
    public static final SoundType STONE = new SoundType(1.0F, 1.0F);
    public static final SoundType TUFF = new SoundType(1.0F, 1.0F);
    public static final SoundType WOOD = new SoundType(1.0F, 1.0F);
    public static final SoundType WOOL = new SoundType(1.0F, 1.0F);

    /**
     * Volume and pitch are ignored and nothing is kept. Minecraft's SoundType stores them along
     * with its own break, step, place, hit and fall sounds, so its getters give different sounds
     * for each type.
     */
    public SoundType(float volume, float pitch) {
    }

    /** Sounds are not heard in the stand-in: every block type answers with the one place sound. */
    public net.minecraft.sounds.SoundEvent getPlaceSound() {
        return net.minecraft.sounds.SoundEvents.STONE_PLACE;
    }

    /** Sounds are not heard in the stand-in: every block type answers with the one hit sound. */
    public net.minecraft.sounds.SoundEvent getHitSound() {
        return net.minecraft.sounds.SoundEvents.STONE_HIT;
    }
}
