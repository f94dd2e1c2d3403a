package com.melnevex.core.client.condition;

import java.util.function.Consumer;

import net.minecraft.client.player.LocalPlayer;

/**
 * Client-side source of condition views for the local player.
 */
@FunctionalInterface
public interface ClientConditionProvider {
    void collect(LocalPlayer player, long gameTime, Consumer<ConditionView> out);
}
