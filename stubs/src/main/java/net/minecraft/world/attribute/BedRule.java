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

    /** Whether a bed under this rule may be slept in now: always, never, or while the level is dark. */
    public boolean canSleep(net.minecraft.world.level.Level level) {
        return holds(canSleep, level);
    }

    /** Whether a bed under this rule may be set as the sleeper's respawn point now. */
    public boolean canSetSpawn(net.minecraft.world.level.Level level) {
        return holds(canSetSpawn, level);
    }

    private static boolean holds(Rule rule, net.minecraft.world.level.Level level) {
        return switch (rule) {
            case ALWAYS -> true;
            case WHEN_DARK -> level.isDarkOutside();
            case NEVER -> false;
        };
    }
}
