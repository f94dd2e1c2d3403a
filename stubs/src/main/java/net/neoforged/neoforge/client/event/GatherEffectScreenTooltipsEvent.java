// Stand-in for NeoForge's net.neoforged.neoforge.client.event.GatherEffectScreenTooltipsEvent
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffectInstance;
import net.neoforged.bus.api.Event;

/** The tooltip lines of an effect in an inventory's effect list; listeners may add lines. */
public class GatherEffectScreenTooltipsEvent extends Event {
    private final MobEffectInstance effectInstance;
    private final List<Component> tooltip;

    public GatherEffectScreenTooltipsEvent(MobEffectInstance effectInstance, List<Component> tooltip) {
        this.effectInstance = effectInstance;
        this.tooltip = new ArrayList<>(tooltip);
    }

    public MobEffectInstance getEffectInstance() {
        return effectInstance;
    }

    public List<Component> getTooltip() {
        return tooltip;
    }
}
