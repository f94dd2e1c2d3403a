/*
 * Registers the hull renderer and a HUD layer on the mod bus, and three listeners on the game bus
 * that share four static fields. Each movement update stores the helm keys in keys while the helm
 * is locked, and each client tick sends them to the server while the local player is pilot. An
 * attack click on a hull block arms breaking, and later ticks accumulate breakProgress until a
 * break payload goes out. Clicks are routed to the hull only when the ray cast in aim finds a
 * vessel block no farther than the vanilla hit. beforeSendPosition reports footing in the vessel's
 * local frame; its caller decides when it runs.
 */
package com.melnevex.tech.vessel.client;

import com.melnevex.core.client.ui.Ui;
import com.melnevex.tech.vessel.Footing;
import com.melnevex.tech.vessel.VesselCollision;
import com.melnevex.tech.vessel.VesselContent;
import com.melnevex.tech.vessel.VesselControlPayload;
import com.melnevex.tech.vessel.VesselControls;
import com.melnevex.tech.vessel.VesselEntity;
import com.melnevex.tech.vessel.VesselFootingPayload;
import com.melnevex.tech.vessel.VesselPose;
import com.melnevex.tech.vessel.VesselUsePayload;
import com.melnevex.tech.vessel.Vessels;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;

import org.jspecify.annotations.Nullable;

/**
 * Client half of the vessels: sends the helm keys to the server, routes clicks at the hull under the
 * crosshair, reports the player's footing on a vessel and draws the drive HUD above the crosshair.
 */
@Mod(value = "melnevex_tech", dist = Dist.CLIENT)
public final class VesselClient {

    /** The client's aim: one block of one vessel. */
    public record Aim(VesselEntity vessel, BlockPos local, BlockHitResult hitLocal, double distance) {
    }

    /** The vessel keys read from the last movement input. */
    private static VesselControls keys = VesselControls.NONE;

    /** Whether a footing claim was sent last time, so leaving the vessel is reported once. */
    private static boolean claimed;

    // Held-attack progress, mirroring the vanilla break loop: one server hit per finished block, never per tick.
    private static @Nullable Aim breaking;
    /**
     * Sum of per-tick destroy progress for the block in breaking; reaching 1 sends the break, and
     * any change of target or release of the key resets it to 0.
     */
    private static float breakProgress;

    public VesselClient(IEventBus modBus) {
        modBus.addListener((EntityRenderersEvent.RegisterRenderers e) ->
                e.registerEntityRenderer(VesselContent.VESSEL.get(), VesselRenderer::new));
        modBus.addListener((RegisterGuiLayersEvent e) -> e.registerAbove(VanillaGuiLayers.CROSSHAIR,
                Identifier.fromNamespaceAndPath("melnevex_tech", "vessel_helm"), VesselClient::hud));

        NeoForge.EVENT_BUS.addListener(VesselClient::input);
        NeoForge.EVENT_BUS.addListener(VesselClient::click);
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Pre e) -> tick());
    }

    /** The vessel the local player stands on, but only while the helm is locked and they are its pilot. */
    static @Nullable VesselEntity piloting(LocalPlayer player) {
        Footing.Hold h = Footing.of(player);
        // The pilot is matched by entity id, so a player standing on a locked helm they do not
        // pilot gets null, and with it no control packets and no HUD.
        return h != null && h.locked && h.vessel.pilotId() == player.getId() ? h.vessel : null;
    }

    // While the helm is locked the movement keys steer the vessel instead of the player; only sneak passes through.
    private static void input(MovementInputUpdateEvent event) {
        if (!(event.getEntity() instanceof LocalPlayer player)) {
            return;
        }
        Footing.Hold h = Footing.of(player);
        // Resetting here keeps a key set from outliving the lock.
        if (h == null || !h.locked) {
            keys = VesselControls.NONE;
            return;
        }
        Input in = event.getInput().keyPresses;
        // The keys are read before keyPresses is replaced below, so the server still sees all six
        // even though the player no longer moves from them.
        keys = new VesselControls(in.forward(), in.backward(), in.left(), in.right(), in.jump(), in.sprint());
        // Only shift survives, so sneaking still reaches the player while the other keys drive
        // just the vessel.
        event.getInput().keyPresses = new Input(false, false, false, false, false, in.shift(), false);
    }

    private static void tick() {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || mc.level == null) {
            return;
        }

        VesselEntity v = piloting(player);
        if (v != null) {
            // Sent every tick while piloting, whether or not a key changed.
            ClientPacketDistributor.sendToServer(new VesselControlPayload(v.getId(), keys.bits()));
        }

        if (breaking != null) {
            Aim now = aim(mc);
            // Any of these ends the hold with no packet: key released, crosshair off every hull,
            // or aimed at another vessel or another block; progress is dropped, not carried over.
            if (!mc.options.keyAttack.isDown() || now == null
                    || now.vessel() != breaking.vessel()
                    || !now.local().equals(breaking.local())) {
                breaking = null;
                breakProgress = 0;
                return;
            }
            BlockState state = now.vessel().shape().getOrAir(now.local());
            // Creative adds 1, so the block goes on the first tick after the click; otherwise the
            // vanilla destroy progress is computed against the hull's own grid and local position,
            // not the world.
            breakProgress += player.isCreative()
                    ? 1
                    : state.getDestroyProgress(player, new VesselCollision.Getter(now.vessel().shape()), now.local());
            // Example: at 0.3 per tick the sum runs 0.3, 0.6, 0.9, 1.2, so the break is sent on
            // the fourth tick.
            if (breakProgress >= 1) {
                send(now, 1, false); // Action 1: break.
                breaking = null;
                breakProgress = 0;
            }
        }
    }

    private static void click(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            return;
        }
        Aim aim = aim(mc);
        if (aim == null) {
            return;
        }
        HitResult vanilla = mc.hitResult;
        // The test is strict, so at equal distance the hull wins; comparing with aim.distance
        // holds because that local distance equals the world distance.
        if (vanilla != null && vanilla.getType() != HitResult.Type.MISS
                && vanilla.getLocation().distanceTo(mc.player.getEyePosition()) < aim.distance()) {
            return; // A nearer hit in the world takes precedence over the hull.
        }
        // Use is sent at once, while attack only arms the break loop in tick; both cancel vanilla
        // handling but keep the arm swing.
        if (event.isUseItem()) {
            event.setCanceled(true);
            event.setSwingHand(true);
            send(aim, 0, event.getHand() == InteractionHand.OFF_HAND); // Action 0: use.
        } else if (event.isAttack()) {
            event.setCanceled(true);
            event.setSwingHand(true);
            // A repeated trigger on the same block keeps the progress already made; only a new
            // target starts from 0.
            if (breaking == null || breaking.vessel() != aim.vessel() || !breaking.local().equals(aim.local())) {
                breaking = aim;
                breakProgress = 0;
            }
        }
    }

    private static void send(Aim aim, int action, boolean offhand) {
        // Face and hit location come from the local-frame clip, so the server receives them in
        // hull coordinates.
        ClientPacketDistributor.sendToServer(new VesselUsePayload(aim.vessel().getId(), aim.local(),
                aim.hitLocal().getDirection(), aim.hitLocal().getLocation(), offhand, action));
    }

    /** The nearest vessel block under the crosshair within reach, or null. */
    public static @Nullable Aim aim(Minecraft mc) {
        LocalPlayer player = mc.player;
        if (player == null || mc.level == null) {
            return null;
        }
        double reach = player.blockInteractionRange();
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getViewVector(1).scale(reach));
        // The ray's box, padded by a block, is a coarse filter on each vessel's reach box before
        // the per-cell test.
        List<VesselEntity> near = Vessels.near(mc.level, new AABB(eye, end).inflate(1));

        Aim best = null;
        for (VesselEntity v : near) {
            VesselPose pose = v.pose();
            // Both ray ends move into the vessel's frame, so its blocks can be clipped as an
            // axis-aligned grid.
            Vec3 a = pose.toLocal(eye);
            Vec3 b = pose.toLocal(end);
            AABB span = new AABB(a, b).inflate(1); // Local-frame cells the ray may cross, with a block of margin.
            VesselCollision.Getter getter = new VesselCollision.Getter(v.shape());
            BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
            // Every integer cell in span is visited; a ray of 4.5 along one axis covers roughly 7
            // by 3 by 3 cells.
            for (int x = (int) Math.floor(span.minX); x <= Math.floor(span.maxX); x++) {
                for (int y = (int) Math.floor(span.minY); y <= Math.floor(span.maxY); y++) {
                    for (int z = (int) Math.floor(span.minZ); z <= Math.floor(span.maxZ); z++) {
                        BlockState state = v.shape().get(x, y, z);
                        // Cells the hull does not hold are skipped.
                        if (state == null) {
                            continue;
                        }
                        p.set(x, y, z);
                        VoxelShape shape = state.getShape(getter, p, CollisionContext.empty());
                        // The clip uses the block's outline shape, placed at p, between the local
                        // ends; a miss gives null.
                        BlockHitResult hit = shape.clip(a, b, p);
                        if (hit != null) {
                            double d = hit.getLocation().distanceTo(a); // Local distance == world distance.
                            // The nearest hit over all vessels and cells wins; on a tie the first
                            // one found stays.
                            if (best == null || d < best.distance()) {
                                best = new Aim(v, p.immutable(), hit, d);
                            }
                        }
                    }
                }
            }
        }
        return best;
    }

    /**
     * Sends the player's footing on a vessel, in the vessel's local frame, before the position update; once
     * the player has no footing, that is reported a single time.
     */
    public static void beforeSendPosition(LocalPlayer player) {
        Footing.Hold h = Footing.of(player);
        if (h != null) {
            // Sent on every call while the player has footing, with the position converted into
            // the vessel's frame.
            ClientPacketDistributor.sendToServer(new VesselFootingPayload(h.vessel.getId(),
                    h.vessel.pose().toLocal(player.position()), h.locked));
            claimed = true;
        } else if (claimed) {
            // Id -1 with a zero position and no lock is the leave message; claimed makes it go out
            // once per departure.
            ClientPacketDistributor.sendToServer(new VesselFootingPayload(-1, Vec3.ZERO, false));
            claimed = false;
        }
    }

    private static void hud(GuiGraphicsExtractor g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // The panel is skipped while any screen is open or the HUD is hidden.
        if (player == null || mc.gui.screen() != null || mc.gui.hud.isHidden()) {
            return;
        }
        VesselEntity v = piloting(player);
        if (v == null) {
            return;
        }

        List<Component> rows = new ArrayList<>();
        rows.add(Component.translatable("hud.melnevex_tech.vessel.drive",
                String.format(Locale.ROOT, "%.1f", Math.abs(v.speedMs())),
                String.format(Locale.ROOT, "%+.0f", v.throttle() * 100)));
        if (!v.status().isEmpty()) {
            // The status string is appended to the key; an empty status adds no row.
            rows.add(Component.translatable("hud.melnevex_tech.vessel.status." + v.status()));
        }
        rows.add(Component.translatable("hud.melnevex_tech.vessel.keys"));

        int w = 0;
        for (Component c : rows) {
            w = Math.max(w, mc.font.width(c));
        }
        // Width is the widest row plus 5 px each side; height is 10 px a row plus 4 px above and
        // below, so three rows give 38 px with the top edge 98 px above the bottom of the GUI.
        w += 10;
        int h = rows.size() * 10 + 8;
        int x = (g.guiWidth() - w) / 2;
        int y = g.guiHeight() - 60 - h;
        // The outer fill, one pixel larger on each side, shows as a border around the inner body.
        g.fill(x - 1, y - 1, x + w + 1, y + h + 1, Ui.alpha(-15856630, 0.9f));
        g.fill(x, y, x + w, y + h, Ui.alpha(-14475493, 0.92f));
        y += 5;
        for (int i = 0; i < rows.size(); i++) {
            // The last row, the key hint, takes its own colour.
            g.text(mc.font, rows.get(i), x + 5, y, i == rows.size() - 1 ? -3293275 : -923952, false);
            y += 10;
        }
    }
}
