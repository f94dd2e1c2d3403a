package com.melnevex.portals.client.space.sky;

import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;

import org.joml.Matrix4fc;
import org.jspecify.annotations.Nullable;

/**
 * A sky-dome effect drawn against the retained sky.
 */
public interface SkyDrawable {
	/** The effect's distance. */
	double distance();

	/** Does any work the effect needs before the frame. */
	void prepare();

	/** Sets up the effect for the pass; reports whether it has anything to draw. */
	boolean beforePass(Matrix4fc transform);

	/** Draw inside the open pass. */
	void draw(RenderPass pass, @Nullable GpuBufferSlice dynamicData, GpuBufferSlice uniforms);
}
