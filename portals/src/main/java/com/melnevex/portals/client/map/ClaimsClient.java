package com.melnevex.portals.client.map;

import com.melnevex.portals.map.MapClaims;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jspecify.annotations.Nullable;

/**
 * Client half of the claims overlay: asks the server for claims around the map's
 * viewport and keeps the latest view per dimension.
 */
@EventBusSubscriber(modid = "melnevex_portals", value = Dist.CLIENT)
public final class ClaimsClient {
    private ClaimsClient() {}

    /** Re-ask interval while the viewport stays put. */
    private static final long EVERY_MS = 2000L;
    /** Shortest gap between two requests. */
    private static final long LEAST_MS = 500L;

    /**
     * One view per dimension; a newer delivery for that dimension replaces the older.
     */
    private static final Map<Identifier, MapClaims.View> VIEWS = new HashMap<>();
    private static long askedAt;
    private static int askedX;
    private static int askedZ;
    /**
     * -1 is below any asked radius, so the first call always counts as moved.
     */
    private static int askedRadius = -1;
    private static @Nullable Identifier askedFor;
    private static int version;

    @SubscribeEvent
    static void register(RegisterClientPayloadHandlersEvent event) {
        event.register(MapClaims.View.TYPE, ClaimsClient::receive);
    }

    @SubscribeEvent
    static void leave(ClientPlayerNetworkEvent.LoggingOut event) {
        VIEWS.clear();
        // Nulling the dimension forces a fresh request after rejoining.
        askedFor = null;
        askedRadius = -1;
    }

    /** Keeps claims asked after the map's viewport; cheap to call every frame. */
    public static void want(Identifier dimension, double x, double z, double radius) {
        int cx = (int) Math.floor(x / 16.0);
        int cz = (int) Math.floor(z / 16.0);
        // Radius in chunks plus one for margin, capped at 1024: a radius of 100 blocks asks for 8
        // chunks.
        int r = (int) Math.min(1024.0, Math.ceil(radius / 16.0) + 1.0);
        long now = System.currentTimeMillis();
        // A new request is due on another dimension, a shift past a third of the
        // asked radius, or a wider radius than last asked.
        boolean moved = !dimension.equals(askedFor)
                || Math.max(Math.abs(cx - askedX), Math.abs(cz - askedZ)) > Math.max(2, askedRadius / 3)
                || r > askedRadius;
        // LEAST_MS holds even when moved; otherwise requests repeat every EVERY_MS.
        if (now - askedAt < LEAST_MS || (!moved && now - askedAt < EVERY_MS)) {
            return;
        }
        // Checked after the timing test but before the state update, so a missing connection
        // retries on the next call.
        if (Minecraft.getInstance().getConnection() == null) {
            return;
        }
        askedAt = now;
        askedFor = dimension;
        askedX = cx;
        askedZ = cz;
        askedRadius = r;
        ClientPacketDistributor.sendToServer(new MapClaims.Request(cx, cz, r));
    }

    public static MapClaims.@Nullable View view(Identifier dimension) {
        return VIEWS.get(dimension);
    }

    /** Bumps on every delivered view. */
    public static int version() {
        return version;
    }

    /** Applies a view as if it had arrived from the server. */
    public static void show(MapClaims.View view) {
        // Shares the version bump with receive so views shown locally also trigger repaints.
        VIEWS.put(view.dimension(), view);
        version++;
    }

    private static void receive(MapClaims.View payload, IPayloadContext context) {
        VIEWS.put(payload.dimension(), payload);
        version++;
    }
}
