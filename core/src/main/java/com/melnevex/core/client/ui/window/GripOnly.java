package com.melnevex.core.client.ui.window;

/**
 * Marker interface.
 */
public interface GripOnly {
}
