/*
 * An event with no cancel support, carrying the target, the ailment id, its zero-based level and
 * the check result. It is for listeners that react to resistance checks. Its fields are final and
 * it has no setters, so listeners cannot change the outcome through it.
 */
package com.melnevex.core.resist;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.Event;

/**
 * Posted on the game bus each time a resistance is checked against an incoming ailment (a
 * condition or a mob effect), on the server.
 */
public class ResistedEvent extends Event {
    private final LivingEntity target;
    private final Identifier ailment;
    private final int level;
    private final Resisted result;

    /**
     * @param level zero-based: an effect's amplifier, or a condition's stage minus one
     */
    public ResistedEvent(LivingEntity target, Identifier ailment, int level, Resisted result) {
        this.target = target;
        this.ailment = ailment;
        this.level = level;
        this.result = result;
    }

    public LivingEntity getTarget() {
        return target;
    }

    /** The condition kind or mob effect id. */
    public Identifier getAilment() {
        return ailment;
    }

    public int getLevel() {
        return level;
    }

    public Resisted getResult() {
        return result;
    }
}
