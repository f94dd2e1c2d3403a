package com.melnevex.tech.gametest;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;

/**
 * Shared helpers for bounding the host tests.
 */
public final class TestLimits {
    private TestLimits() {
    }

    /**
     * Fail the current test with the given message and return the matching assertion
     * exception, for the caller to throw.
     */
    public static RuntimeException fail(GameTestHelper helper, String message) {
        // Marks the test as failed before the exception is built, so the failure is recorded even
        // where the caller's throw is caught by the sequence.
        helper.testInfo.fail(Component.literal(message));
        return helper.assertionException(Component.literal(message));
    }
}
