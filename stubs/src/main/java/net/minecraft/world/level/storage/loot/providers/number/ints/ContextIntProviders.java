// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.providers.number.ints.ContextIntProviders
package net.minecraft.world.level.storage.loot.providers.number.ints;

/** The shared burn times, in ticks, of the wooden fuels. */
public final class ContextIntProviders {
    public static final ContextIntProvider COOKING_TIME_COAL = new ResolvableInt.Constant(1600);
    public static final ContextIntProvider COOKING_TIME_WOOD_BLOCKS = new ResolvableInt.Constant(300);
    public static final ContextIntProvider COOKING_TIME_WOOD_SLABS = new ResolvableInt.Constant(150);
    public static final ContextIntProvider COOKING_TIME_WOOD_ITEMS_LARGE = new ResolvableInt.Constant(200);
    public static final ContextIntProvider COOKING_TIME_HANGING_SIGNS = new ResolvableInt.Constant(800);

    private ContextIntProviders() {
    }
}
