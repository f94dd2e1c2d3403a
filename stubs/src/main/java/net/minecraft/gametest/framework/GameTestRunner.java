// Stand-in for Minecraft's net.minecraft.gametest.framework.GameTestRunner
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.List;

/** Runs a batch of tests; the stand-in only holds the tests it was given. */
public class GameTestRunner {
}
