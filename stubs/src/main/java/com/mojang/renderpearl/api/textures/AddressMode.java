// Stand-in for Mojang's com.mojang.renderpearl.api.textures.AddressMode
package com.mojang.renderpearl.api.textures;

/** What a texture gives outside 0..1: its edge, or itself again. */
public enum AddressMode {
    REPEAT,
    CLAMP_TO_EDGE
}
