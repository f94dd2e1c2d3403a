// Stand-in for NeoForge's net.neoforged.neoforge.common.NeoForgeMod
package net.neoforged.neoforge.common;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;

/** NeoForge's own content: the attributes it adds to players. */
public final class NeoForgeMod {
    /** Multiplier on swimming speed. */
    public static final Holder<Attribute> SWIM_SPEED = attribute("swim_speed", 1.0, 0.0, 1024.0);
    /** Above zero, the player can glide as with an elytra. */
    public static final Holder<Attribute> GLIDING_FLIGHT = attribute("gliding_flight", 0.0, 0.0, 1.0);

    /** The fluid types of vanilla's fluids. */
    public static final Holder<net.neoforged.neoforge.fluids.FluidType> WATER_TYPE =
            Holder.direct(new net.neoforged.neoforge.fluids.FluidType("block.minecraft.water"));
    /**
     * Direct holders that sit in no registry, unlike NeoForge's fluid types, which are registered.
     */
    public static final Holder<net.neoforged.neoforge.fluids.FluidType> LAVA_TYPE =
            Holder.direct(new net.neoforged.neoforge.fluids.FluidType("block.minecraft.lava"));

    private NeoForgeMod() {
    }

    private static Holder<Attribute> attribute(String name, double defaultValue, double min, double max) {
        Attribute attribute = new RangedAttribute("neoforge." + name, defaultValue, min, max).setSyncable(true);
        // Registered straight into the vanilla registry at class load; NeoForge registers these
        // through a deferred register.
        Registry.register(BuiltInRegistries.ATTRIBUTE, Identifier.fromNamespaceAndPath("neoforge", name), attribute);
        return BuiltInRegistries.ATTRIBUTE.wrapAsHolder(attribute);
    }
}
