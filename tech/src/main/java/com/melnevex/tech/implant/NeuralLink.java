package com.melnevex.tech.implant;

import com.melnevex.core.implant.Implants;
import com.melnevex.tech.computer.TerminalBlockEntity;
import com.melnevex.tech.computer.TerminalMenu;
import com.melnevex.tech.computer.bus.Device;
import com.melnevex.tech.computer.bus.DeviceException;
import com.melnevex.tech.computer.bus.DeviceInfo;
import com.melnevex.tech.computer.bus.OpSpec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/** The Neural Link: the implanted player bound to a Terminal. While the
 *  implant is in and the player is in that Terminal's world, the link is a
 *  Device on its bus — vitals, say, jolt — and the player can open the
 *  Terminal from afar. The jolt is half a heart, at most every ten seconds. */
public final class NeuralLink {

    /* ===================================================================
     * Numbers
     * ===================================================================
     */

    /** Ticks between jolts. */
    public static final int JOLT_TICKS = 200;

    /** The jolt: half a heart of magic damage. */
    public static final float JOLT_DAMAGE = 1.0F;

    /** Longest line the say op will carry. */
    public static final int SAY_MAX = 120;

    /* ===================================================================
     * State
     * ===================================================================
     */

    /** Game time of each player's last jolt; cleared when the server stops. */
    private static final Map<UUID, Long> LAST_JOLT = new HashMap<>();

    /**
     * Static holder only; it is never instantiated.
     */
    private NeuralLink() {
    }

    static void install() {
        // LAST_JOLT is static, so without this clear it would carry game times from one server
        // into the next, and on a world whose game time starts lower it could block jolts.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> LAST_JOLT.clear());
    }

    /** Set the link target. */
    public static void bind(Player player, ServerLevel level, BlockPos pos) {
        // The position is stored immutable so that a mutable BlockPos passed by the caller cannot
        // shift the target later.
        player.setData(ImplantContent.LINK_TARGET,
                Optional.of(GlobalPos.of(level.dimension(), pos.immutable())));
    }

    /** Where the player's link points, if anywhere. */
    public static Optional<GlobalPos> target(Player player) {
        return player.getData(ImplantContent.LINK_TARGET);
    }

    /** True when this player has the implant and the link reaches this
     *  Terminal. */
    public static boolean linkedTo(Player player, TerminalBlockEntity terminal) {
        // Without the implant the link never counts, whatever target is stored. A terminal that
        // has no level cannot match anything.
        if (!Implants.has(player, Implants.NEURAL_LINK) || terminal.getLevel() == null) {
            return false;
        }
        return target(player)
                .map(t -> t.dimension().equals(terminal.getLevel().dimension())
                        && t.pos().equals(terminal.getBlockPos()))
                .orElse(false);
    }

    /** Open the target Terminal, or tell the player why it cannot be reached. */
    public static void open(ServerPlayer player) {
        if (!Implants.has(player, Implants.NEURAL_LINK)) {
            player.sendOverlayMessage(Component.translatable("message.melnevex_tech.neural_link.none"));
            return;
        }
        // The checks run in a fixed order, each with its own message: no implant, no target, wrong
        // dimension, not loaded or no longer a Terminal.
        GlobalPos to = target(player).orElse(null);
        if (to == null) {
            player.sendOverlayMessage(Component.translatable("message.melnevex_tech.neural_link.unbound"));
            return;
        }
        if (!to.dimension().equals(player.level().dimension())) {
            player.sendOverlayMessage(Component.translatable("message.melnevex_tech.neural_link.other_world"));
            return;
        }
        ServerLevel level = player.level();
        // Checking isLoaded first keeps getBlockEntity from loading a chunk just to check it.
        if (!level.isLoaded(to.pos())
                || !(level.getBlockEntity(to.pos()) instanceof TerminalBlockEntity terminal)) {
            player.sendOverlayMessage(Component.translatable("message.melnevex_tech.neural_link.lost"));
            return;
        }
        BlockPos pos = to.pos();
        player.openMenu(terminal,
                (Consumer<RegistryFriendlyByteBuf>) buffer -> TerminalMenu.writeOpening(buffer, pos, terminal, ""));
    }

    /* ===================================================================
     * The Device
     * ===================================================================
     */

    /** What a Terminal on this position has plugged in: the player's link,
     *  when the implant is in and the target is here. */
    public static List<Device> devices(ServerLevel level, BlockPos pos) {
        // Lists one device for each player in this level whose implant is in and whose target is
        // exactly this dimension and position; several players can share a single Terminal.
        List<Device> out = new ArrayList<>();
        for (ServerPlayer player : level.players()) {
            if (!Implants.has(player, Implants.NEURAL_LINK)) {
                continue;
            }

            Optional<GlobalPos> to = target(player);
            if (to.isEmpty()
                    || !to.get().dimension().equals(level.dimension())
                    || !to.get().pos().equals(pos)) {
                continue;
            }

            // The device keeps the UUID rather than the player object, so a player who relogs or
            // respawns is looked up again on each call.
            out.add(new LinkDevice(level.getServer(), player.getUUID(), player.getGameProfile().name()));
        }
        return out;
    }

    /** The owner, found afresh on every call. The UUID keys the cooldown. */
    record LinkDevice(MinecraftServer server, UUID player, String name) implements Device {

        @Override
        public DeviceInfo info() {
            // The id uses the first 8 characters of the UUID's string form (its first hex group),
            // so two links on one bus could only share an id if those groups matched.
            return new DeviceInfo("neural-link-" + player.toString().substring(0, 8),
                    "implant", name + "'s Neural Link");
        }

        @Override
        public List<OpSpec> ops() {
            return List.of(
                    OpSpec.of("vitals", "health, food and where they are: {health, food, x, y, z, dimension}"),
                    OpSpec.of("say", "shows text above their hotbar", "text"),
                    OpSpec.of("jolt", "half a heart of damage; at most every ten seconds"));
        }

        @Override
        public Object call(String op, List<Object> args) {
            // The implant is checked again on every call, because it may have been removed after
            // the device list was built.
            ServerPlayer p = server.getPlayerList().getPlayer(player);
            if (p == null || !Implants.has(p, Implants.NEURAL_LINK)) {
                throw new DeviceException("the link is not answering");
            }

            return switch (op) {
                case "vitals" -> {
                    Map<String, Object> v = new LinkedHashMap<>();
                    v.put("health", (double) p.getHealth());
                    v.put("food", (double) p.getFoodData().getFoodLevel());
                    v.put("x", p.getX());
                    v.put("y", p.getY());
                    v.put("z", p.getZ());
                    v.put("dimension", p.level().dimension().identifier().toString());
                    yield v;
                }
                case "say" -> {
                    // A missing or null argument gives an empty line, and any other value is shown
                    // through String.valueOf.
                    String text = !args.isEmpty() && args.get(0) != null
                            ? String.valueOf(args.get(0)) : "";
                    // Text is cut to 120 characters; longer lines are trimmed rather than
                    // rejected.
                    if (text.length() > SAY_MAX) {
                        text = text.substring(0, SAY_MAX);
                    }
                    p.sendOverlayMessage(Component.literal(text));
                    yield true;
                }
                case "jolt" -> {
                    long now = p.level().getGameTime();
                    Long last = LAST_JOLT.get(player);
                    // The cooldown uses the game time of the player's current level and is keyed
                    // by UUID, so it is shared by every Terminal and device object that player
                    // has.
                    if (last != null && now - last < JOLT_TICKS) {
                        throw new DeviceException("the link is still recovering");
                    }
                    // The time is recorded before the damage, so a jolt still starts the cooldown
                    // even if the damage is cancelled.
                    LAST_JOLT.put(player, now);
                    p.hurtServer(p.level(), p.damageSources().magic(), JOLT_DAMAGE);
                    yield true;
                }
                default -> throw new DeviceException("no such op: " + op);
            };
        }
    }
}
