package com.melnevex.core.client.ui;

/**
 * Marks a container screen that keeps its layout to itself: no side panel is hung beside it and
 * the window manager does not take it over.
 */
public interface NoSidePanels {
}
