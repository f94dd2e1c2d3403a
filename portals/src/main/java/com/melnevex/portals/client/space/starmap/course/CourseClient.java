package com.melnevex.portals.client.space.starmap.course;

import com.melnevex.core.client.flight.FlightReadout;
import com.melnevex.core.space.system.StarSystem;
import com.melnevex.portals.client.space.ClientBodies;
import com.melnevex.portals.client.space.starmap.Course;
import com.melnevex.portals.client.space.starmap.StarMap;
import com.melnevex.portals.client.space.system.ClientSystem;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import net.neoforged.neoforge.common.NeoForge;

/// Client wiring for the star map: the key that opens it, the course marker on the HUD, and the
/// per-tick course lifecycle with its arrival line.
public final class CourseClient {

  /// The star-map key, unbound by default.
  public static final KeyMapping STAR_MAP = new KeyMapping(
      "key.melnevex_portals.star_map", KeyConflictContext.IN_GAME, InputConstants.UNKNOWN, KeyMapping.Category.GAMEPLAY);

  /**
   * One lifecycle for the whole client, so lastBody carries over from tick to tick and is reset on
   * log-out.
   */
  private static final CourseLifecycle LIFECYCLE = new CourseLifecycle();

  private CourseClient() {
  }

  /// Registers the key mapping and the marker layer, and hooks the client tick and log-out.
  ///
  /// @param modBus the client mod bus the key mapping and layer register on
  public static void init(IEventBus modBus) {
    modBus.addListener((RegisterKeyMappingsEvent event) -> event.register(STAR_MAP));
    // Drawn above the camera overlays.
    modBus.addListener((RegisterGuiLayersEvent event) ->
        event.registerAbove(VanillaGuiLayers.CAMERA_OVERLAYS, CourseMarker.ID, CourseMarker::draw));
    // The tick and log-out hooks go on the game bus, while key and layer registration go on the
    // mod bus.
    NeoForge.EVENT_BUS.addListener(CourseClient::tick);
    NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> LIFECYCLE.logout());
  }

  private static void tick(ClientTickEvent.Post event) {
    Minecraft mc = Minecraft.getInstance();
    // Drains every queued press; opening a screen makes later presses in the same tick route to
    // nothing.
    while (STAR_MAP.consumeClick()) {
      boolean inPlay = mc.player != null;
      // The map opens only in play, with no other screen open and a known system.
      if (MapRoute.starMapKey(inPlay, mc.gui.screen() != null, StarMap.available()) == MapRoute.Route.STAR_MAP) {
        // Opened with no preselected body.
        StarMap.open(null);
      }
    }
    ClientLevel level = mc.level;
    // Ticked every tick, even with no course set, so the lifecycle keeps track of the body the
    // player stands on.
    StarSystem system = ClientSystem.system();
    String target = Course.target();
    // Null when there is no level or the dimension is not a known body.
    String here = level != null ? ClientBodies.bodyOf(level.dimension()) : null;
    // The lifecycle runs even without a player, so the course is still cleared; the message needs
    // a player and the target read before the tick, since the tick has cleared it by now.
    if (LIFECYCLE.tick(here, system) == CourseLifecycle.Step.ARRIVED && mc.player != null && target != null) {
      // Announce the arrival once, on the tick the target is reached.
      FlightReadout.Text arrival = CourseText.arrived(CourseBody.name(system, target));
      // Shown as an overlay (action bar) line, not as chat.
      mc.player.sendOverlayMessage(Component.translatable(arrival.key(), arrival.args()));
    }
  }
}
