/*
 * Builds the collar as amulet-kind gear with an empty list, a false flag and Power.NONE, leaving
 * everything it does to its name.
 */
package com.melnevex.adventure.gear;

import java.util.List;

/**
 * The pet collar: worn in the amulet slot, it gives no bonus of its own. Its name (see
 * {@link PetCollar}) is shown over the wearer's head instead of the player's own.
 */
public class PetCollarItem extends GearItem {

    public PetCollarItem(Properties properties) {
        super(Kind.AMULET, List.of(), false, Power.NONE, properties);
    }
}
