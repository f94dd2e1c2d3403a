/*
 * A plain item that adds no behaviour of its own to Item; its constructor only passes the
 * properties through.
 */
package com.melnevex.environment.dive;

import net.minecraft.world.item.Item;

/** The scuba tank, worn on the chest; its gas rides on the stack as a breathing-gas component. */
public class ScubaTankItem extends Item {
    public ScubaTankItem(Properties properties) {
        super(properties);
    }
}
