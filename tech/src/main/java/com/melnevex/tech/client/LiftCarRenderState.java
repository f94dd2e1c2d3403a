package com.melnevex.tech.client;

import com.melnevex.tech.travel.lift.LiftKind;

import net.minecraft.client.renderer.block.BlockModelRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;

/**
 * Render facts filled in by {@code LiftCarRenderer.extractRenderState}: three block-model
 * slots for the car parts, and the rope with one light value per block of its length.
 */
public final class LiftCarRenderState extends EntityRenderState {

    /**
     * Defaults to PLATFORM until the first extraction sets it.
     */
    public LiftKind kind = LiftKind.PLATFORM;
    /**
     * Base, upper and top are reused every frame; which ones are filled depends on the kind, and
     * top is used only by CAGE.
     */
    public final BlockModelRenderState base = new BlockModelRenderState();
    public final BlockModelRenderState upper = new BlockModelRenderState();
    public final BlockModelRenderState top = new BlockModelRenderState();

    /**
     * Rope span in blocks above the car's y, already clipped around the camera; nothing is drawn
     * unless ropeTo is greater than ropeFrom.
     */
    public double ropeFrom;
    public double ropeTo;
    /**
     * One packed block and sky light value per rope block, starting at ropeFrom; reallocated only
     * when the count changes.
     */
    public int[] ropeLight = new int[0];
    /**
     * True for kinds without hands, which draw the thicker cable texture.
     */
    public boolean cable;
}
