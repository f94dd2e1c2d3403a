// Stand-in for Mojang's com.mojang.blaze3d.vertex.DefaultVertexFormat
package com.mojang.blaze3d.vertex;

public final class DefaultVertexFormat {
    public static final VertexFormat POSITION_COLOR = new VertexFormat("position_color", 16);
    public static final VertexFormat PARTICLE = new VertexFormat("particle", 28);

    private DefaultVertexFormat() {
    }
}
