// Stand-in for Mojang's com.mojang.renderpearl.api.pipeline.BlendFunction
package com.mojang.renderpearl.api.pipeline;

/** How drawn colour blends with what is there. */
public enum BlendFunction {
    TRANSLUCENT, ADDITIVE, OPAQUE, TRANSLUCENT_PREMULTIPLIED_ALPHA
}
