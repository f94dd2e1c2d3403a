// Stand-in for Minecraft's net.minecraft.world.item.component.SwingAnimation
package net.minecraft.world.item.component;

/** How an arm swings when the item is used: the motion and how many ticks it takes. */
public record SwingAnimation(Type type, int duration) {
    public static final SwingAnimation DEFAULT = new SwingAnimation(Type.WHACK, 6);

    /** The motion of the swing. */
    public enum Type {
        NONE,
        WHACK,
        STAB
    }
}
