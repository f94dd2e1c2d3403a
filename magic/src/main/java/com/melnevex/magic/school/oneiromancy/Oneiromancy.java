package com.melnevex.magic.school.oneiromancy;

import com.melnevex.magic.cast.SpellCaster;
import com.melnevex.magic.spell.Spell;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;

/**
 * The School of Oneiromancy: registers its content, conditions, dreamer state, network payloads and handlers.
 *
 * <ul>
 *   <li>{@link OneiroGlyphs}: the <em>Thread</em> form and the <em>send</em>, <em>lull</em> and <em>ward</em>
 *       effects.</li>
 *   <li>{@link DreamConditions}: the school's conditions.</li>
 *   <li>{@link Dreams}, {@link Whispers}, {@link Drowsy}: the dream, sending and drowse handlers.</li>
 * </ul>
 */
public final class Oneiromancy {
    private Oneiromancy() {}

    public static void register(IEventBus modBus) {
        // Content, conditions and dreamer state go on the mod bus before the other handlers, which
        // refer to them.
        OneiroContent.register(modBus);
        DreamConditions.register(modBus);
        DreamerState.register(modBus);
        modBus.addListener(OneiroNetwork::register);
        Dreams.register();
        Residue.register();
        Whispers.register();
        Drowsy.register();
        // refuse thread spells whose effects the caster's rank cannot carry.
        SpellCaster.hook(new SpellCaster.Hook() {
            @Override
            public Component refuse(ServerPlayer caster, Spell spell) {
                // Returns null, meaning no refusal, for spells on any other form and for creative
                // casters.
                return OneiroGlyphs.whyNotCarried(caster, spell);
            }
        });
        DreamGameTests.install(modBus);
    }
}
