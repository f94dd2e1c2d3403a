// Stand-in for Mojang's com.mojang.blaze3d.ProjectionType
package com.mojang.blaze3d;

/** How a projection maps depth: with perspective, or flat for GUI and orthographic passes. */
public enum ProjectionType {
    PERSPECTIVE,
    ORTHOGRAPHIC
}
