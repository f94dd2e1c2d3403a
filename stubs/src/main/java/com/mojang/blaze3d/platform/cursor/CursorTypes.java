// Stand-in for Mojang's com.mojang.blaze3d.platform.cursor.CursorTypes
package com.mojang.blaze3d.platform.cursor;

public final class CursorTypes {
    public static final CursorType POINTING_HAND = new CursorType("pointing_hand");
    public static final CursorType RESIZE_ALL = new CursorType("resize_all");
    public static final CursorType RESIZE_NS = new CursorType("resize_ns");
    public static final CursorType RESIZE_EW = new CursorType("resize_ew");

    private CursorTypes() {}
}
