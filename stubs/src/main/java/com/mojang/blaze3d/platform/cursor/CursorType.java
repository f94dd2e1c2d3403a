// Stand-in for Mojang's com.mojang.blaze3d.platform.cursor.CursorType
package com.mojang.blaze3d.platform.cursor;

/** A pointer shape. */
public record CursorType(String name) {
}
