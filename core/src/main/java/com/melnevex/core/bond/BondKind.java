package com.melnevex.core.bond;

import net.minecraft.resources.Identifier;

/**
 * A kind of bond between a creature and its master.
 *
 * @param standing where the creature stands with its master
 * @param summon   whether a creature so bound is a summon: called into being, leaving no spoils,
 *                 and orphaned when its master leaves
 */
public record BondKind(Identifier id, Standing standing, boolean summon) {
}
