// Stand-in for Minecraft's net.minecraft.client.renderer.item.ItemStackRenderState
package net.minecraft.client.renderer.item;

/** How a held or worn stack is to be drawn this frame; the stand-in draws none. */
public class ItemStackRenderState {
    private boolean empty = true;

    public void clear() { empty = true; }
}
