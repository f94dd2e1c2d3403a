// Stand-in for Mojang's com.mojang.renderpearl.api.textures.FilterMode
package com.mojang.renderpearl.api.textures;

/** How a texture is sampled between texels. */
public enum FilterMode {
    NEAREST,
    LINEAR
}
