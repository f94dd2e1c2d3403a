// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.BooleanProperty
package net.minecraft.world.level.block.state.properties;

import java.util.List;

public final class BooleanProperty extends Property<Boolean> {
    private static final List<Boolean> VALUES = List.of(false, true);

    private BooleanProperty(String name) {
        super(name, Boolean.class);
    }

    public static BooleanProperty create(String name) {
        return new BooleanProperty(name);
    }

    @Override
    public List<Boolean> getPossibleValues() {
        // The game's BooleanProperty lists true before false, so code here that takes the first
        // value as a default gets false where the game would get true.
        return VALUES;
    }
}
