// Stand-in for NeoForge's net.neoforged.neoforge.client.event.AddSectionGeometryEvent
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;

/** Fired when a section is about to be meshed: mods may add renderers that draw extra geometry into it. */
public class AddSectionGeometryEvent extends Event {
    /** Extra geometry drawn into one section's mesh. */
    @FunctionalInterface
    public interface AdditionalSectionRenderer {
        void render(SectionRenderingContext context);
    }

    /** What an extra renderer draws with; the stand-in draws nothing. */
    public interface SectionRenderingContext {
    }

    private final List<AdditionalSectionRenderer> renderers = new ArrayList<>();
    private final BlockPos sectionOrigin;
    private final Level level;

    public AddSectionGeometryEvent(BlockPos sectionOrigin, Level level) {
        this.sectionOrigin = sectionOrigin;
        this.level = level;
    }
}
