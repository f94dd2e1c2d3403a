package com.melnevex.portals.map;

import com.melnevex.core.claim.ChunkClaim;
import com.melnevex.core.claim.ClaimData;
import com.melnevex.core.claim.ClaimMath;
import com.melnevex.core.claim.Claims;
import com.melnevex.core.claim.Party;
import com.melnevex.core.team.Outbox;
import com.melnevex.core.team.Teams;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Chunk claims around a point, sent to the world map on request: who holds each chunk, who contends
 *  it, and how far each side has got. */
@EventBusSubscriber(modid = "melnevex_portals")
public final class MapClaims {
    private MapClaims() {}

    /**
     * The registrar version string; client and server must agree on it for these payloads to be
     * accepted.
     */
    private static final String PAYLOADS = "1";

    /** Chunks on the wire, nearest first. */
    public static final int MAX_CHUNKS = 4096;
    /**
     * Party indices travel as one byte, and 0xFF is kept to mean no contender, so at most 255
     * parties (0 to 254).
     */
    public static final int MAX_PARTIES = 255;
    public static final int MAX_RADIUS = 1024;

    /** The smallest gap between two answered requests of the same player, in server ticks. */
    private static final int COOLDOWN_TICKS = 10;

    /** Holder bit flags, one byte per party. */
    public static final int MINE = 1, TEAM = 2, AWAY = 4;

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_portals", path);
    }

    /** Which chunks the sender wants: those within {@code radius} chunks of the given chunk. */
    public record Request(int chunkX, int chunkZ, int radius) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Request> TYPE =
                new CustomPacketPayload.Type<>(id("world_map_claims_request"));

        public static final StreamCodec<ByteBuf, Request> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Request::chunkX,
                ByteBufCodecs.VAR_INT, Request::chunkZ,
                ByteBufCodecs.VAR_INT, Request::radius,
                Request::new);

        @Override public CustomPacketPayload.Type<Request> type() { return TYPE; }
    }

    /** A claimant, by name and colour. {@link #flags} is {@link #MINE} | {@link #TEAM} | {@link #AWAY}. */
    public record Holder(String name, int color, int flags) {
        public boolean mine() { return (flags & MINE) != 0; }
        public boolean team() { return (flags & TEAM) != 0; }
        public boolean away() { return (flags & AWAY) != 0; }
    }

    /** One chunk. {@code holder} and {@code contender} index {@link View#parties}; {@code contender} is
     *  {@code -1} for an unchallenged one. Percentages are whole per cent. */
    public record Cell(int x, int z, int holder, int percent, int contender, int contenderPct, boolean contested) {}

    public record View(Identifier dimension, List<Holder> parties, List<Cell> cells)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<View> TYPE = new CustomPacketPayload.Type<>(id("world_map_claims"));

        public static final StreamCodec<FriendlyByteBuf, View> STREAM_CODEC =
                StreamCodec.of(MapClaims.View::write, MapClaims.View::read);

        private static void write(FriendlyByteBuf buf, View view) {
            buf.writeIdentifier(view.dimension);
            // Parties beyond the cap are not written; view() stops adding cells once index()
            // returns -1, so cells never refer to a dropped party.
            buf.writeVarInt(Math.min(view.parties.size(), MAX_PARTIES));
            for (int i = 0; i < Math.min(view.parties.size(), MAX_PARTIES); i++) {
                Holder h = view.parties.get(i);
                buf.writeUtf(h.name(), 64);
                buf.writeInt(h.color());
                buf.writeByte(h.flags());
            }
            int n = Math.min(view.cells.size(), MAX_CHUNKS);
            buf.writeVarInt(n);
            for (int i = 0; i < n; i++) {
                Cell c = view.cells.get(i);
                buf.writeVarInt(c.x());
                buf.writeVarInt(c.z());
                buf.writeByte(c.holder());
                // The contested flag rides in the high bit of the holder's percentage.
                buf.writeByte(c.percent() | (c.contested() ? 0x80 : 0));
                buf.writeByte(c.contender() < 0 ? 0xFF : c.contender());
                buf.writeByte(c.contenderPct());
            }
        }

        private static View read(FriendlyByteBuf buf) {
            Identifier dimension = buf.readIdentifier();
            int parties = buf.readVarInt();
            // The counts are checked before allocating, so a bad count cannot request a huge list.
            if (parties < 0 || parties > MAX_PARTIES) throw new IllegalArgumentException("too many claim parties: " + parties);
            List<Holder> holders = new ArrayList<>(parties);
            for (int i = 0; i < parties; i++) {
                holders.add(new Holder(buf.readUtf(64), buf.readInt(), buf.readUnsignedByte()));
            }
            int n = buf.readVarInt();
            if (n < 0 || n > MAX_CHUNKS) throw new IllegalArgumentException("too many claimed chunks: " + n);
            List<Cell> cells = new ArrayList<>(n);
            for (int i = 0; i < n; i++) {
                int x = buf.readVarInt();
                int z = buf.readVarInt();
                int holder = buf.readUnsignedByte();
                int pct = buf.readUnsignedByte();
                int contender = buf.readUnsignedByte();
                int cpct = buf.readUnsignedByte();
                // Each index must name a party already read; 0xFF alone stands for no contender.
                if (holder >= parties || (contender != 0xFF && contender >= parties)) {
                    throw new IllegalArgumentException("claim party out of range");
                }
                // High bit is the contested flag; percentages are capped at 100.
                cells.add(new Cell(x, z, holder, Math.min(100, pct & 0x7F),
                        contender == 0xFF ? -1 : contender, Math.min(100, cpct), (pct & 0x80) != 0));
            }
            return new View(dimension, holders, cells);
        }

        @Override public CustomPacketPayload.Type<View> type() { return TYPE; }
    }

    @SubscribeEvent
    static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar(PAYLOADS);
        registrar.playToClient(View.TYPE, View.STREAM_CODEC);
        registrar.playToServer(Request.TYPE, Request.STREAM_CODEC, MapClaims::onRequest);
    }

    /** Forgets the cooldown of a player who left. */
    @SubscribeEvent
    static void loggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        LAST.remove(event.getEntity().getUUID());
    }

    /**
     * Only touched from enqueued work on the server thread, so a plain HashMap is used.
     */
    private static final Map<UUID, Long> LAST = new HashMap<>();

    private static void onRequest(Request request, IPayloadContext context) {
        // Only requests from a server player are answered; anything else is ignored.
        if (!(context.player() instanceof ServerPlayer player)) return;
        context.enqueueWork(() -> {
            long now = player.level().getGameTime();
            Long last = LAST.get(player.getUUID());
            // Within the cooldown the request is dropped, not answered.
            if (last != null && now >= last && now - last < COOLDOWN_TICKS) return;
            LAST.put(player.getUUID(), now);
            Outbox.LIVE.send(player, MapClaims.view(player.level(), player.getUUID(),
                    request.chunkX(), request.chunkZ(), request.radius()));
        });
    }

    /** Reads out a view centred on {@code (chunkX, chunkZ)}. Chunks with no holder are absent. */
    public static View view(ServerLevel level, UUID viewer, int chunkX, int chunkZ, int radius) {
        Identifier dimension = level.dimension().identifier();
        ClaimData data = Claims.data(level);
        if (data == null) return new View(dimension, List.of(), List.of());

        // Wrap widths of the dimension per axis, 0 along an open axis.
        int[] wrap = Claims.wrap(level);
        List<Long> keys = select(data, chunkX, chunkZ,
                Math.clamp(radius, 0, MAX_RADIUS), wrap[0], wrap[1], MAX_CHUNKS);

        MinecraftServer server = level.getServer();
        int full = Claims.fullSeconds(level);
        Map<Party, Integer> index = new HashMap<>();
        List<Holder> parties = new ArrayList<>();
        List<Cell> cells = new ArrayList<>(keys.size());

        for (long key : keys) {
            ChunkClaim claim = data.get(key);
            if (claim == null || claim.holder() == null) continue;
            int h = index(server, data, viewer, claim.holder(), index, parties);
            // Stopping at the first unindexable holder loses every farther chunk too, but keeps
            // the nearest ones intact.
            if (h < 0) break; // the party cap is reached
            Party contender = claim.contender();
            // An unindexable contender gives -1, so the chunk shows as unchallenged with 0 per
            // cent.
            int c = contender == null ? -1 : index(server, data, viewer, contender, index, parties);
            cells.add(new Cell(ClaimMath.chunkX(key), ClaimMath.chunkZ(key), h,
                    pct(claim.seconds(claim.holder()), full),
                    c,
                    c < 0 ? 0 : pct(claim.seconds(contender), full),
                    claim.contested()));
        }
        return new View(dimension, parties, cells);
    }

    /** The held chunks within {@code radius} of {@code (chunkX, chunkZ)}, nearest first, at most
     *  {@code max}. {@code wrapX}/{@code wrapZ} measure distance round the dimension's circumference
     *  (0 = open along that axis). */
    static List<Long> select(ClaimData data, int chunkX, int chunkZ, int radius, int wrapX, int wrapZ, int max) {
        record CellSel(long key, int d) {}
        List<CellSel> near = new ArrayList<>();
        data.forEach((k, claim) -> {
            if (claim.holder() == null) return;
            int dx = Math.abs(offset(ClaimMath.chunkX(k) - chunkX, wrapX));
            int dz = Math.abs(offset(ClaimMath.chunkZ(k) - chunkZ, wrapZ));
            // Chebyshev distance gives a square of side 2·radius+1, e.g. radius 2 covers 5×5
            // chunks.
            int d = Math.max(dx, dz); // Chebyshev — the square the panel asked for
            if (d <= radius) near.add(new CellSel(k, d));
        });
        // Ties in distance are broken by key, so which chunks survive the limit is stable between
        // requests.
        near.sort(Comparator.comparingInt(CellSel::d).thenComparingLong(CellSel::key));
        return near.stream().limit(max).map(CellSel::key).toList();
    }

    /** {@code d} carried onto the shorter way round the ring, when the axis is a ring (else unchanged). */
    private static int offset(int d, int wrap) {
        if (wrap <= 0) return d;
        int m = Math.floorMod(d, wrap);
        // With wrap 10, a difference of 7 becomes -3 and 5 stays 5, so the result lies in
        // (-wrap/2, wrap/2].
        return m > wrap / 2 ? m - wrap : m;
    }

    private static int index(MinecraftServer server, ClaimData data, UUID viewer,
                             Party party,
                             Map<Party, Integer> index, List<Holder> parties) {
        Integer known = index.get(party);
        if (known != null) return known;
        if (parties.size() >= MAX_PARTIES) return -1;
        // A team party is "mine" when the viewer is a member of the team.
        boolean mine = party.isTeam()
                ? Teams.get(server).team(party.team()).map(t -> t.has(viewer)).orElse(false)
                : viewer.equals(party.player());
        // Away means the party still counts as alive but is not online.
        boolean away = Claims.alive(server, party)
                && !Claims.online(server, party);
        int flags = (mine ? MINE : 0) | (party.isTeam() ? TEAM : 0) | (away ? AWAY : 0);
        String name = Claims.name(server, data, party);
        // Clamped here: the codec writes names of at most 64 characters.
        parties.add(new Holder(name.length() > 64 ? name.substring(0, 64) : name,
                Claims.color(server, party), flags));
        index.put(party, parties.size() - 1);
        return parties.size() - 1;
    }

    /** A claim share in whole per cent, rounded. */
    private static int pct(int seconds, int full) {
        // Rounds to the nearest whole per cent, e.g. a share of 0.336 gives 34.
        return (int) Math.round(ClaimMath.percent(seconds, full) * 100.0);
    }
}
