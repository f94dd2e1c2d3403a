// Stand-in for NeoForge's net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent
package net.neoforged.neoforge.client.event;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Mod-bus event to have pipelines compiled with the game's. */
public class RegisterRenderPipelinesEvent extends Event implements IModBusEvent {
    private final List<RenderPipeline> optional = new ArrayList<>();

    /** A pipeline whose compile failure is tolerated. */
    public void registerOptionalPipeline(RenderPipeline pipeline) {
        optional.add(pipeline);
    }

    public List<RenderPipeline> optionalPipelines() {
        return optional;
    }
}
