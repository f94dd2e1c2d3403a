// Stand-in for NeoForge's net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent
package net.neoforged.neoforge.client.renderstate;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Fired on the mod bus for mods to add to entities' render states. */
public class RegisterRenderStateModifiersEvent extends Event implements IModBusEvent {
    private final List<AvatarRenderStateModifier> avatarModifiers = new ArrayList<>();

    public void registerAvatarEntityModifier(AvatarRenderStateModifier modifier) {
        avatarModifiers.add(modifier);
    }

    /** Everything registered for avatars, in order. */
    public List<AvatarRenderStateModifier> avatarModifiers() {
        return avatarModifiers;
    }
}
