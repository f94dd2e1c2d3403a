// Stand-in for NeoForge's net.neoforged.neoforge.fluids.FluidType
package net.neoforged.neoforge.fluids;

import net.minecraft.network.chat.Component;

/** What a fluid is like, beyond its blocks: here only its name. */
public class FluidType {
    private final String descriptionId;

    public FluidType(String descriptionId) {
        this.descriptionId = descriptionId;
    }

    /** A fluid type made from its properties. */
    public FluidType(Properties properties) {
        // Only the description id is kept in this stub, unlike NeoForge, whose FluidType also
        // keeps density, viscosity, temperature and the other properties for its getters.
        this(properties.descriptionId);
    }

    /** What a fluid type is made from; the stand-in keeps its name and physical values. */
    public static final class Properties {
        private String descriptionId = "fluid_type.unnamed";
        private int density = 1000;
        private int viscosity = 1000;
        private int temperature = 300;
        private boolean canSwim = true;
        private boolean canDrown = true;
        private boolean canExtinguish = false;
        private boolean canPushEntity = true;

        private Properties() {
        }

        public static Properties create() {
            return new Properties();
        }

        public Properties descriptionId(String descriptionId) { this.descriptionId = descriptionId; return this; }
        public Properties density(int density) { this.density = density; return this; }
        public Properties viscosity(int viscosity) { this.viscosity = viscosity; return this; }
        public Properties temperature(int temperature) { this.temperature = temperature; return this; }
        public Properties canSwim(boolean canSwim) { this.canSwim = canSwim; return this; }
        public Properties canDrown(boolean canDrown) { this.canDrown = canDrown; return this; }
        public Properties canExtinguish(boolean canExtinguish) { this.canExtinguish = canExtinguish; return this; }
        public Properties canPushEntity(boolean canPushEntity) { this.canPushEntity = canPushEntity; return this; }
    }

    public Component getDescription() {
        return Component.translatable(descriptionId);
    }
}
