// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.InventoryScreen
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.InventoryMenu;

/** The survival inventory, with its 2x2 crafting grid and the effect list beside it. */
public class InventoryScreen extends AbstractRecipeBookScreen<InventoryMenu> {
    public InventoryScreen(InventoryMenu menu, Inventory inventory) {
        super(menu, inventory, Component.translatable("container.crafting"));
    }

    @Override
    public boolean showsActiveEffects() {
        return true;
    }

    /**
     * Draws {@code entity} in the box (x0, y0)-(x1, y1), turned to look toward the mouse, as the
     * inventory shows the player.
     */
    public static void extractEntityInInventoryFollowsMouse(net.minecraft.client.gui.GuiGraphicsExtractor graphics,
            int x0, int y0, int x1, int y1, int size, float offsetY, float mouseX, float mouseY,
            net.minecraft.world.entity.LivingEntity entity) {
        float cx = (x0 + x1) / 2.0F;
        float cy = (y0 + y1) / 2.0F;
        float yaw = (float) Math.atan((cx - mouseX) / 40.0F);
        float pitch = (float) Math.atan((cy - mouseY) / 40.0F);
        org.joml.Quaternionf rotation = new org.joml.Quaternionf().rotateZ((float) Math.PI);
        org.joml.Quaternionf tilt = new org.joml.Quaternionf().rotateX(pitch * 20.0F * ((float) Math.PI / 180.0F));
        rotation.mul(tilt);
        var state = net.minecraft.client.Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(entity)
                .createRenderState(entity, 1.0F);
        if (state instanceof net.minecraft.client.renderer.entity.state.LivingEntityRenderState living) {
            living.bodyRot = 180.0F + yaw * 20.0F;
            living.yRot = yaw * 20.0F;
            living.xRot = -pitch * 20.0F;
        }
        org.joml.Vector3f translation = new org.joml.Vector3f(0.0F, state.boundingBoxHeight / 2.0F + offsetY, 0.0F);
        graphics.entity(state, size, translation, rotation, tilt, x0, y0, x1, y1);
    }
}
