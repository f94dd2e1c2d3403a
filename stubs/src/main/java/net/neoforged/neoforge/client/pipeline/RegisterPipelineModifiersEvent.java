// Stand-in for NeoForge's net.neoforged.neoforge.client.pipeline.RegisterPipelineModifiersEvent
package net.neoforged.neoforge.client.pipeline;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.UnaryOperator;

import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Mod-bus event to register named modifiers that may swap the pipeline a draw uses. */
public class RegisterPipelineModifiersEvent extends Event implements IModBusEvent {
    private final Map<Identifier, UnaryOperator<RenderPipeline>> modifiers = new LinkedHashMap<>();

    /**
     * Modifiers are only stored here; unlike NeoForge, nothing in this stub applies them to any
     * pipeline.
     */
    public void register(Identifier id, UnaryOperator<RenderPipeline> modifier) {
        modifiers.put(id, modifier);
    }

}
