// Stand-in for Minecraft's net.minecraft.client.gui.GuiGraphicsExtractor
package net.minecraft.client.gui;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2fStack;

/** Collects what a GUI frame draws over the window's GUI-scaled size: drawing is a no-op here, but the text drawn is kept; the pose stack works. */
public class GuiGraphicsExtractor {
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final java.util.List<String> texts = new java.util.ArrayList<>();

    public Matrix3x2fStack pose() {
        return pose;
    }

    public int guiWidth() {
        return net.minecraft.client.Minecraft.getInstance().getWindow().getGuiScaledWidth();
    }

    public int guiHeight() {
        return net.minecraft.client.Minecraft.getInstance().getWindow().getGuiScaledHeight();
    }

    /** The text drawn so far in this frame, in order. */
    public java.util.List<String> texts() {
        return texts;
    }

    public void fill(int x0, int y0, int x1, int y1, int color) {
    }

    public void fillGradient(int x0, int y0, int x1, int y1, int top, int bottom) {
    }

    /**
     * Only the string is recorded, and font, position, colour and shadow are ignored, whereas
     * Minecraft draws the glyphs at that spot.
     */
    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        texts.add(text);
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        texts.add(text.getString());
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        StringBuilder s = new StringBuilder();
        text.accept((index, style, cp) -> s.appendCodePoint(cp) != null);
        texts.add(s.toString());
    }

    public void centeredText(Font font, Component text, int cx, int y, int color) {
        text(font, text, cx - font.width(text) / 2, y, color, true);
    }

    public void centeredText(Font font, String text, int cx, int y, int color) {
        text(font, text, cx - font.width(text) / 2, y, color, true);
    }

    /** A one-pixel frame around the box. */
    public void outline(int x, int y, int w, int h, int color) {
        fill(x, y, x + w, y + 1, color);
        fill(x, y + h - 1, x + w, y + h, color);
        fill(x, y + 1, x + 1, y + h - 1, color);
        fill(x + w - 1, y + 1, x + w, y + h - 1, color);
    }

    /** Asks for the pointer shape for this frame. */
    public void requestCursor(com.mojang.blaze3d.platform.cursor.CursorType cursor) {
    }

    public void tooltip(Font font, java.util.List<net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent> lines,
                        int x, int y, net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipPositioner positioner,
                        @org.jspecify.annotations.Nullable Identifier background, boolean focused, ItemStack stack) {
    }

    public void enableScissor(int x0, int y0, int x1, int y1) {
    }

    public void disableScissor() {
    }

    public void blurBeforeThisStratum() {
    }

    public void nextStratum() {
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int w, int h,
                     int texW, int texH, int color) {
    }

    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int w, int h) {
    }

    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int w, int h, int color) {
    }

    /** Draws what was deferred to the end of the frame (tooltips). */
    public void extractDeferredElements(int mouseX, int mouseY, float partialTick) {
    }

    /** A texture stretched over the box, sampling [u0, u1] x [v0, v1]. */
    public void blit(Identifier texture, int x0, int y0, int x1, int y1, float u0, float u1, float v0, float v1) {
    }

    /** A GPU texture stretched over the box with the given sampler, sampling [u0, u1] x [v0, v1]. */
    public void blit(com.mojang.renderpearl.api.textures.GpuTextureView texture,
            com.mojang.renderpearl.api.textures.GpuSampler sampler, int x0, int y0, int x1, int y1,
            float u0, float u1, float v0, float v1) {
    }

    public void item(ItemStack stack, int x, int y) {
    }

    public void fakeItem(ItemStack stack, int x, int y) {
    }

    /**
     * Draws an entity render state inside the box (x0, y0)-(x1, y1), scaled and turned; the
     * stand-in draws nothing.
     */
    public void entity(net.minecraft.client.renderer.entity.state.EntityRenderState state, float scale,
            org.joml.Vector3f translation, org.joml.Quaternionf rotation,
            org.joml.@org.jspecify.annotations.Nullable Quaternionf cameraOrientation, int x0, int y0, int x1, int y1) {
    }

    /** Queues a tooltip of {@code lines} at the mouse, drawn over everything at the end of the frame; the stand-in draws nothing. */
    public void setTooltipForNextFrame(Font font, java.util.List<FormattedCharSequence> lines, int mouseX, int mouseY) {
    }

}
