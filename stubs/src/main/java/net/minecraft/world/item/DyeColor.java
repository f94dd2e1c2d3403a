// Stand-in for Minecraft's net.minecraft.world.item.DyeColor
package net.minecraft.world.item;

import com.mojang.serialization.Codec;

import net.minecraft.world.level.Level;

/** The sixteen dye colours, with a numeric id and a texture tint. */
public enum DyeColor implements net.minecraft.util.StringRepresentable {
    WHITE(0xF9FFFE), ORANGE(0xF9801D), MAGENTA(0xC74EBD), LIGHT_BLUE(0x3AB3DA),
    YELLOW(0xFED83D), LIME(0x80C71F), PINK(0xF38BAA), GRAY(0x474F52),
    LIGHT_GRAY(0x9D9D97), CYAN(0x169C9C), PURPLE(0x8932B8), BLUE(0x3C44AA),
    BROWN(0x835432), GREEN(0x5E7C16), RED(0xB02E26), BLACK(0x1D1D21);

    private static final DyeColor[] BY_ID = values();

    /** Saved as the numeric id. */
    public static final Codec<DyeColor> LEGACY_ID_CODEC = Codec.INT.xmap(DyeColor::byId, DyeColor::getId);

    private final int textureDiffuseColor;

    DyeColor(int rgb) {
        this.textureDiffuseColor = 0xFF000000 | rgb;
    }

    public int getId() { return ordinal(); }

    /** The colour's name in data: white, light_blue ... */
    @Override
    public String getSerializedName() { return name().toLowerCase(java.util.Locale.ROOT); }

    /** The tint, opaque ARGB. */
    public int getTextureDiffuseColor() { return textureDiffuseColor; }

    /** The colour with this id; out-of-range ids give white. */
    public static DyeColor byId(int id) {
        return id >= 0 && id < BY_ID.length ? BY_ID[id] : WHITE;
    }

    /** A young one's colour from its parents': one of the two, picked by the level's random. */
    public static DyeColor getMixedColor(Level level, DyeColor first, DyeColor second) {
        // This stub always picks one parent. Minecraft first tries crafting the two dyes together
        // and uses any dye that results, falling back to a random parent only when none does.
        return level.getRandom().nextBoolean() ? first : second;
    }
}
