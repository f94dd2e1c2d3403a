/*
 * Defines the ids of the two Nerve condition kinds and registers both as beneficial ward
 * conditions. Each gets an accent colour and an icon item from the vanilla namespace. The caller
 * must pass register a RegisterEvent. The lambda only runs when that event's registry is the
 * condition kind registry, so the same method can safely be handed every RegisterEvent pass.
 */
package com.melnevex.core.nerve;

import com.melnevex.core.condition.ConditionKind;
import com.melnevex.core.condition.ConditionKinds;
import com.melnevex.core.condition.Family;
import com.melnevex.core.condition.Polarity;

import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * The Nerve conditions: Clear-Eyed wards the mind against every attack on it; Found Footing
 * follows a break, pausing the darkness while it lasts.
 */
public final class NerveKinds {

    /**
     * Public so other code can look these conditions up by id; both sit in the melnevex_core
     * namespace.
     */
    public static final Identifier CLEAR_EYED = Identifier.fromNamespaceAndPath("melnevex_core", "clear_eyed");
    public static final Identifier FOUND_FOOTING = Identifier.fromNamespaceAndPath("melnevex_core", "found_footing");

    /** Registers both kinds into the condition kind registry. */
    static void register(RegisterEvent event) {
        event.register(ConditionKinds.KEY, helper -> {
            helper.register(CLEAR_EYED, ConditionKind.builder(Polarity.BOON, Family.WARD)
                    .accent(0xFF5ED0B4)
                    .item(Identifier.withDefaultNamespace("spyglass"))
                    .build());
            helper.register(FOUND_FOOTING, ConditionKind.builder(Polarity.BOON, Family.WARD)
                    .accent(0xFF9BE34A)
                    .item(Identifier.withDefaultNamespace("campfire"))
                    .build());
        });
    }

    private NerveKinds() {}
}
