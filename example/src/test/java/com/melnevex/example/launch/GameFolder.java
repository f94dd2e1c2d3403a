/*
 * Sets the gameDir system property to a new temporary directory before a test class runs, unless
 * one is already set, so the game started afterwards keeps its files there.
 */
package com.melnevex.example.launch;

import java.nio.file.Files;

import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * Gives each test class (each its own JVM, one start of the game) a fresh game folder, as a new install has: the
 * configs and the world it saves stay its own.
 */
public final class GameFolder implements BeforeAllCallback {
    @Override
    public void beforeAll(ExtensionContext context) throws Exception {
        // An existing value wins, so within one JVM only the first class to get here creates a
        // folder.
        if (System.getProperty("gameDir") == null) {
            System.setProperty("gameDir", Files.createTempDirectory("melnevex-game").toString());
        }
    }
}
