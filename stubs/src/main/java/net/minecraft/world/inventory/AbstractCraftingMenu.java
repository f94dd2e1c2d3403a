// Stand-in for Minecraft's net.minecraft.world.inventory.AbstractCraftingMenu
package net.minecraft.world.inventory;

/** A menu with a crafting grid and its result slot. */
public abstract class AbstractCraftingMenu extends AbstractContainerMenu {
    protected final CraftingContainer craftSlots;
    protected final ResultContainer resultSlots = new ResultContainer();
    private net.minecraft.world.entity.player.@org.jspecify.annotations.Nullable Player owner;

    protected AbstractCraftingMenu(MenuType<?> menuType, int containerId, int width, int height) {
        super(menuType, containerId);
        this.craftSlots = new Grid(width, height);
    }

    /** Adds the result slot, taken from by {@code owner}. */
    protected Slot addResultSlot(net.minecraft.world.entity.player.Player owner, int x, int y) {
        this.owner = owner;
        return addSlot(new ResultSlot(owner, craftSlots, resultSlots, 0, x, y));
    }

    /** The player the menu crafts for; null before the result slot is added. */
    protected net.minecraft.world.entity.player.@org.jspecify.annotations.Nullable Player owner() {
        return owner;
    }

    /** A recipe was placed into the grid from the recipe book; nothing more by default. */
    protected void finishPlacingRecipe(net.minecraft.server.level.ServerLevel level,
            net.minecraft.world.item.crafting.RecipeHolder<net.minecraft.world.item.crafting.CraftingRecipe> recipe) {
    }

    /** A crafting grid of the menu's size; a change tells the menu. */
    private final class Grid implements CraftingContainer {
        private final int width;
        private final int height;
        private final net.minecraft.core.NonNullList<net.minecraft.world.item.ItemStack> items;

        Grid(int width, int height) {
            this.width = width;
            this.height = height;
            this.items = net.minecraft.core.NonNullList.withSize(width * height, net.minecraft.world.item.ItemStack.EMPTY);
        }

        @Override public int getWidth() { return width; }
        @Override public int getHeight() { return height; }
        @Override public int getContainerSize() { return items.size(); }
        @Override public net.minecraft.world.item.ItemStack getItem(int slot) { return items.get(slot); }
        @Override public void setItem(int slot, net.minecraft.world.item.ItemStack stack) {
            items.set(slot, stack);
            slotsChanged(this);
        }
        @Override public void setChanged() { slotsChanged(this); }
    }

    public abstract Slot getResultSlot();

    /** Adds the grid's slots, row by row from (x, y), 18 pixels apart. */
    protected void addCraftingGridSlots(int x, int y) {
        for (int row = 0; row < craftSlots.getHeight(); row++) {
            for (int col = 0; col < craftSlots.getWidth(); col++) {
                addSlot(new Slot(craftSlots, col + row * craftSlots.getWidth(), x + col * 18, y + row * 18));
            }
        }
    }

    /** The grid's slots in the menu. */
    public java.util.List<Slot> getInputGridSlots() {
        // Always empty in this stub; Minecraft's crafting table menu returns its nine grid slots.
        return java.util.List.of();
    }

    /** Which recipe book the menu shows. */
    public RecipeBookType getRecipeBookType() {
        return RecipeBookType.CRAFTING;
    }
}
