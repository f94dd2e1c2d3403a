// Stand-in for Minecraft's net.minecraft.world.attribute.BedRule
package net.minecraft.world.attribute;

import java.util.Optional;

import net.minecraft.network.chat.Component;

/** When a bed can be slept in and set as spawn, whether it is destroyed, and what it says when refused. */
public record BedRule(Rule canSleep, Rule canSetSpawn, boolean destroyOnUse, boolean destroyOnLeave,
                      Optional<Component> errorMessage) {
    public enum Rule {
        ALWAYS,
        WHEN_DARK,
        NEVER
    }
}
