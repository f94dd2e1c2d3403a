// Stand-in for Minecraft's net.minecraft.client.gui.screens.recipebook.RecipeBookComponent
package net.minecraft.client.gui.screens.recipebook;

import net.minecraft.world.inventory.AbstractContainerMenu;

/** The recipe book panel beside a crafting screen. */
public abstract class RecipeBookComponent<T extends AbstractContainerMenu> {
    private boolean visible;

    /**
     * Never true in this stub.
     */
    public boolean isVisible() {
        return visible;
    }

}
