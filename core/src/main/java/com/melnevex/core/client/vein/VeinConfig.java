/*
 * Builds a client config spec with an on/off flag, a shape, a sneak flag and, per shape, a reach
 * entry and sometimes a width entry, then registers it as its own toml. Getters read the spec only
 * once it has loaded and return defaults before that. Setters write only when loaded and then
 * save. Reach is clamped against the local player's reach scale on both read and write, and width
 * through the shape's own clamp. current() gathers every getter into one VeinSettings.
 */
package com.melnevex.core.client.vein;

import com.melnevex.core.vein.VeinRules;
import com.melnevex.core.vein.VeinSettings;
import com.melnevex.core.vein.VeinShape;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

// Client-side Vein Miner settings, kept in their own toml.
public final class VeinConfig {
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();
    private static final ModConfigSpec.BooleanValue ENABLED = BUILDER
            .comment("Whether the Vein Miner is on. Toggle it on the H wheel or with its key (unbound by default).")
            .translation("melnevex_core.vein.config.enabled")
            .define("veinMiner.enabled", false);
    private static final ModConfigSpec.EnumValue<VeinShape> SHAPE = BUILDER
            .comment("The shape a swing takes. Right-click the Vein Miner on the H wheel to choose.")
            .translation("melnevex_core.vein.config.shape")
            .defineEnum("veinMiner.shape", VeinShape.SHAPELESS);
    private static final ModConfigSpec.BooleanValue SNEAK = BUILDER
            .comment("Sneaking mines just the one block, even with the Vein Miner on.")
            .translation("melnevex_core.vein.config.sneak")
            .define("veinMiner.sneakMinesOne", true);
    /**
     * Shapes with no reach have no key here, and only shapes with widths have a key in WIDTH, so a
     * lookup can return null; the getters and setters handle that case.
     */
    private static final Map<VeinShape, ModConfigSpec.IntValue> REACH = new EnumMap<>(VeinShape.class);
    private static final Map<VeinShape, ModConfigSpec.IntValue> WIDTH = new EnumMap<>(VeinShape.class);
    static final ModConfigSpec SPEC;

    static {
        for (VeinShape shape : VeinShape.values()) {
            // A shape with Reach.NONE gets no reach entry, so reach() always returns its
            // defaultReach.
            if (shape.reach == VeinShape.Reach.NONE) continue;
            REACH.put(shape, BUILDER
                    .comment(shape.reach == VeinShape.Reach.COUNT ? "Most blocks one shapeless swing takes."
                            : "How far the " + shape.id() + " shape reaches, in blocks.")
                    .defineInRange("veinMiner.reach." + shape.id(), shape.defaultReach, shape.minReach,
                            shape.maxReach(4.0))); // widest bound; reach() clamps to the player's own scale
            // The range also admits 2, so a hand-edited file can hold it; every read and write
            // passes the value through clampWidth.
            if (shape.widths)
                WIDTH.put(shape, BUILDER
                        .comment("Width of the " + shape.id() + " shape: 1 or 3.")
                        .defineInRange("veinMiner.width." + shape.id(), 1, 1, 3));
        }
        // The spec is built only after every entry above is defined, because it holds just what
        // the builder had defined at that point.
        SPEC = BUILDER.build();
    }

    private VeinConfig() {}

    static void register(ModContainer container) {
        container.registerConfig(ModConfig.Type.CLIENT, SPEC, "melnevex_core-vein.toml");
    }

    public static VeinSettings current() {
        // The shape is read once, so the reach and width in the result belong to the same shape.
        VeinShape shape = shape();
        return new VeinSettings(enabled(), shape, reach(shape), width(shape), sneakMinesOne());
    }

    public static boolean enabled() { return loaded() && ENABLED.getAsBoolean(); }
    public static VeinShape shape() { return loaded() ? SHAPE.get() : VeinShape.SHAPELESS; }
    public static boolean sneakMinesOne() { return !loaded() || SNEAK.getAsBoolean(); }
    public static int reach(VeinShape shape) {
        ModConfigSpec.IntValue v = REACH.get(shape);
        // The clamp runs on each read with the current scale, so a stored reach larger than the
        // player's scale allows reads lower without the file changing.
        return v == null || !loaded() ? shape.defaultReach : shape.clampReach(v.getAsInt(), reachScale());
    }
    // The local player's reach scale; 1.0 when there is no player.
    static double reachScale() {
        LocalPlayer player = Minecraft.getInstance().player;
        return player == null ? 1.0 : VeinRules.reachScale(player);
    }
    public static int width(VeinShape shape) {
        ModConfigSpec.IntValue v = WIDTH.get(shape);
        return v == null || !loaded() ? 1 : shape.clampWidth(v.getAsInt());
    }

    static void setEnabled(boolean v) { if (loaded()) ENABLED.set(v); save(); }
    static void setShape(VeinShape v) { if (loaded()) SHAPE.set(v); save(); }
    static void setSneakMinesOne(boolean v) { if (loaded()) SNEAK.set(v); save(); }
    static void setReach(VeinShape shape, int v) {
        ModConfigSpec.IntValue iv = REACH.get(shape);
        // save() sits outside the if, but it checks loaded() itself, so before loading this call
        // does nothing at all.
        if (iv != null && loaded()) iv.set(shape.clampReach(v, reachScale())); save();
    }
    static void setWidth(VeinShape shape, int v) {
        ModConfigSpec.IntValue iv = WIDTH.get(shape);
        if (iv != null && loaded()) iv.set(shape.clampWidth(v)); save();
    }

    // Before the config loads, reads fall back to the defaults.
    private static boolean loaded() {
        // isLoaded can throw IllegalStateException, and that case is treated as not loaded.
        try { return SPEC.isLoaded(); } catch (IllegalStateException e) { return false; }
    }
    private static void save() { if (loaded()) SPEC.save(); }
}
