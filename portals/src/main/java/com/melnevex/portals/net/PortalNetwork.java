/*
 * Registers every portal payload with NeoForge and keeps a Session per player holding readiness,
 * snapshot and rate-limit state. Serverbound payloads are queued onto the server thread with
 * enqueueWork and forwarded to whichever sink is set; readiness reports and snapshot
 * acknowledgements are handled here. The expected flow runs in four steps. First,
 * sendRemoteDimensions raises the player's generation, and the client answers with
 * DimensionReadyPayload. Then markRemoteSnapshotSent records a revision. Finally, a matching
 * RemoteWorldAckPayload makes isRemoteSnapshotReady true until a newer send or a
 * revokeRemoteSnapshot.
 */
package com.melnevex.portals.net;

import com.melnevex.portals.crossing.CrossingResult;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * The portal payloads and each player's session: which remote worlds the client holds ready, which
 * remote snapshots were sent and acknowledged. Incoming payloads are handed, on the server thread,
 * to the crossing, interaction and view services that register as sinks.
 */
public final class PortalNetwork {
	/** The payload protocol version; client and server must match. */
	public static final String PROTOCOL = "1";
	/** Seamless crossings one player may claim in one tick before the rest are refused. */
	static final int SEAMLESS_PER_TICK = 2;

	/** Receives crossing requests and seamless crossings. */
	public interface CrossingSink {
		Optional<Identifier> destinationOf(Identifier portalId);

		void onCrossingRequest(ServerPlayer player, CrossingRequestPayload payload);

		/**
		 * rateLimited is true once this player has handed in more than SEAMLESS_PER_TICK seamless
		 * crossings within the current server tick. The sink decides what refusing means.
		 */
		void onSeamlessCross(ServerPlayer player, SeamlessCrossPayload payload, boolean rateLimited);
	}

	/** Receives actions made through a doorway. */
	public interface InteractionSink {
		void onPortalInteract(ServerPlayer player, PortalInteractPayload payload);
	}

	/** Receives the doorways a client looks through. */
	public interface ViewSink {
		void onViewSubscribe(ServerPlayer player, PortalViewSubscribePayload payload);
	}

	/** The handshake by which a client reports the remote worlds it holds. */
	public static final class Readiness {
		private Readiness() {
		}

		/**
		 * Only acceptReadiness returns these. The registered DimensionReadyPayload handler
		 * discards the verdict.
		 */
		public enum Verdict {
			/** The report was taken. */
			ACCEPTED,
			/** The report answers descriptors older than the last ones sent. */
			STALE,
			/** The report lists more worlds than one report may. */
			TOO_MANY
		}
	}

	/** One player's state. */
	private static final class Session {
		/**
		 * Highest descriptor generation sent to this player; starts at 0. A readiness report below
		 * it is stale.
		 */
		long generation;
		final Set<Identifier> ready = new HashSet<>();
		/**
		 * Per dimension, the snapshot revision last sent. acknowledged holds the revision the
		 * client confirmed, and isRemoteSnapshotReady needs the two to be equal.
		 */
		final Map<Identifier, Integer> sent = new HashMap<>();
		final Map<Identifier, Integer> acknowledged = new HashMap<>();
		/**
		 * Highest revision ever marked sent across all dimensions; -1 until the first one is
		 * marked.
		 */
		int revision = -1;
		/**
		 * Start tick of the current seamless-crossing window. Long.MIN_VALUE can never equal an
		 * int tick count, so the first call always opens a fresh window.
		 */
		long seamlessTick = Long.MIN_VALUE;
		int seamlessCount;
	}

	/**
	 * Keyed by player UUID. The map is concurrent, and every method that changes a Session's
	 * fields first locks on that Session.
	 */
	private final Map<UUID, Session> sessions = new ConcurrentHashMap<>();
	/**
	 * Counter behind nextGeneration; it starts at 0, so the first generation handed out is 1.
	 */
	private final AtomicLong generation = new AtomicLong();
	/**
	 * Sinks start null. A payload handled before its sink is set is dropped by the null check in
	 * its handler.
	 */
	private CrossingSink crossingSink;
	private InteractionSink interactionSink;
	private ViewSink viewSink;

	public void setCrossingSink(CrossingSink sink) {
		this.crossingSink = sink;
	}

	public void setInteractionSink(InteractionSink sink) {
		this.interactionSink = sink;
	}

	public void setViewSink(ViewSink sink) {
		this.viewSink = sink;
	}

	/**
	 * Runs during the payload registration event, with the registrar versioned by PROTOCOL.
	 * Clientbound types are registered here with a codec only, no handler.
	 */
	public void register(RegisterPayloadHandlersEvent event) {
		PayloadRegistrar registrar = event.registrar(PROTOCOL);
		registrar.playToClient(CrossingResultPayload.TYPE, CrossingResultPayload.STREAM_CODEC);
		registrar.playToClient(DimensionCatalogSyncPayload.TYPE, DimensionCatalogSyncPayload.STREAM_CODEC);
		registrar.playToClient(PortalLinkSyncPayload.TYPE, PortalLinkSyncPayload.STREAM_CODEC);
		registrar.playToClient(PortalTravelBeginPayload.TYPE, PortalTravelBeginPayload.STREAM_CODEC);
		registrar.playToClient(RemoteDimensionDescriptorPayload.TYPE, RemoteDimensionDescriptorPayload.STREAM_CODEC);
		registrar.playToClient(RemoteWorldEnvironmentPayload.TYPE, RemoteWorldEnvironmentPayload.STREAM_CODEC);
		registrar.playToClient(RemoteWorldPacketPayload.TYPE, RemoteWorldPacketPayload.STREAM_CODEC);
		registrar.playToClient(RemoteWorldReadyPayload.TYPE, RemoteWorldReadyPayload.STREAM_CODEC);
		registrar.playToClient(SeamlessHandoffPayload.TYPE, SeamlessHandoffPayload.STREAM_CODEC);
		// Every serverbound handler checks that the sender is a ServerPlayer, then defers through
		// enqueueWork, so sinks and session updates run on the main server thread.
		registrar.playToServer(CrossingRequestPayload.TYPE, CrossingRequestPayload.STREAM_CODEC, (payload, ctx) -> {
			if (ctx.player() instanceof ServerPlayer player) {
				ctx.enqueueWork(() -> {
					if (crossingSink != null) crossingSink.onCrossingRequest(player, payload);
				});
			}
		});
		registrar.playToServer(SeamlessCrossPayload.TYPE, SeamlessCrossPayload.STREAM_CODEC, (payload, ctx) -> {
			if (ctx.player() instanceof ServerPlayer player) {
				ctx.enqueueWork(() -> {
					// rateLimited is evaluated inside the queued work, so the count is taken
					// against the server tick at which the crossing is actually handled.
					if (crossingSink != null) crossingSink.onSeamlessCross(player, payload, rateLimited(player));
				});
			}
		});
		registrar.playToServer(PortalInteractPayload.TYPE, PortalInteractPayload.STREAM_CODEC, (payload, ctx) -> {
			if (ctx.player() instanceof ServerPlayer player) {
				ctx.enqueueWork(() -> {
					if (interactionSink != null) interactionSink.onPortalInteract(player, payload);
				});
			}
		});
		registrar.playToServer(PortalViewSubscribePayload.TYPE, PortalViewSubscribePayload.STREAM_CODEC, (payload, ctx) -> {
			if (ctx.player() instanceof ServerPlayer player) {
				ctx.enqueueWork(() -> {
					if (viewSink != null) viewSink.onViewSubscribe(player, payload);
				});
			}
		});
		registrar.playToServer(DimensionReadyPayload.TYPE, DimensionReadyPayload.STREAM_CODEC, (payload, ctx) -> {
			if (ctx.player() instanceof ServerPlayer player) {
				// The verdict is not sent back; a stale or oversized report simply changes
				// nothing.
				ctx.enqueueWork(() -> acceptReadiness(player, payload));
			}
		});
		registrar.playToServer(RemoteWorldAckPayload.TYPE, RemoteWorldAckPayload.STREAM_CODEC, (payload, ctx) -> {
			if (ctx.player() instanceof ServerPlayer player) {
				// acknowledge looks the session up without creating one, so an ack from a player
				// with no session is ignored.
				ctx.enqueueWork(() -> acknowledge(player.getUUID(), payload));
			}
		});
	}

	private Session session(UUID player) {
		// Creates the session lazily. The query methods use sessions.get instead, so asking about
		// a player never creates a session.
		return sessions.computeIfAbsent(player, ignored -> new Session());
	}

	/** A fresh descriptor generation. */
	public long nextGeneration() {
		// The atomic increment gives each caller a distinct, rising value.
		return generation.incrementAndGet();
	}

	/** Takes a client's report of the remote worlds it holds. */
	public Readiness.Verdict acceptReadiness(ServerPlayer player, DimensionReadyPayload payload) {
		// Checked again here because the record constructor itself does not cap the list; only the
		// wire codec does.
		if (payload.dimensions().size() > DimensionReadyPayload.MAX_DIMENSIONS) {
			return Readiness.Verdict.TOO_MANY;
		}
		Session session = session(player.getUUID());
		synchronized (session) {
			// Equal generations are accepted. Example: after descriptors of generation 5 went out,
			// a report for 4 is STALE, while one for 5 or 6 is taken.
			if (payload.generation() < session.generation) {
				return Readiness.Verdict.STALE;
			}
			// ready false removes only the listed worlds; others reported earlier stay ready.
			if (payload.ready()) {
				session.ready.addAll(payload.dimensions());
			} else {
				payload.dimensions().forEach(session.ready::remove);
			}
		}
		return Readiness.Verdict.ACCEPTED;
	}

	/** Whether the player's client reported the world ready. */
	public boolean isDimensionReady(UUID player, Identifier dimension) {
		Session session = sessions.get(player);
		if (session == null) return false;
		synchronized (session) {
			return session.ready.contains(dimension);
		}
	}

	/** Notes that the whole remote snapshot of a world at {@code revision} went out to the player. */
	public void markRemoteSnapshotSent(UUID player, Identifier dimension, int revision) {
		Session session = session(player);
		synchronized (session) {
			// A new send replaces the previous revision. A late acknowledgement of the older
			// revision no longer matches and is ignored.
			session.sent.put(dimension, revision);
			// revision never falls, even when an older snapshot of another dimension is marked
			// afterwards.
			session.revision = Math.max(session.revision, revision);
		}
	}

	/** Withdraws a world's snapshot at {@code revision}: the world changed under it, so it must be sent again. */
	public void revokeRemoteSnapshot(UUID player, Identifier dimension, int revision) {
		Session session = sessions.get(player);
		if (session == null) return;
		synchronized (session) {
			// The two-argument remove drops entries only while they still hold this revision.
			// Revoking an old revision therefore cannot undo a newer send or acknowledgement.
			session.sent.remove(dimension, revision);
			session.acknowledged.remove(dimension, revision);
		}
	}

	/** Whether the player's client acknowledged the last snapshot of the world sent to it. */
	public boolean isRemoteSnapshotReady(UUID player, Identifier dimension) {
		Session session = sessions.get(player);
		if (session == null) return false;
		synchronized (session) {
			Integer sent = session.sent.get(dimension);
			// Example: sent 7 with acknowledged 7 is ready. After sent becomes 8 it is not ready
			// until an ack for 8 arrives. A dimension never sent is never ready.
			return sent != null && sent.equals(session.acknowledged.get(dimension));
		}
	}

	/** The newest snapshot revision sent to the player, or -1. */
	public int currentSnapshotRevision(UUID player) {
		Session session = sessions.get(player);
		// No session gives -1, as does a session with no snapshot marked yet.
		return session == null ? -1 : session.revision;
	}

	private void acknowledge(UUID player, RemoteWorldAckPayload payload) {
		Session session = sessions.get(player);
		if (session == null) return;
		// Acks name the dimension by level key, while the session maps are keyed by its
		// identifier.
		Identifier dimension = payload.dimension().identifier();
		synchronized (session) {
			// An ack counts only if it names the revision last sent for that dimension. Acks for
			// superseded or revoked revisions are ignored.
			if (Integer.valueOf(payload.revision()).equals(session.sent.get(dimension))) {
				session.acknowledged.put(dimension, payload.revision());
			}
		}
	}

	/** Whether this is one seamless crossing too many for the player this tick. */
	private boolean rateLimited(ServerPlayer player) {
		Session session = session(player.getUUID());
		// Uses the server's tick counter, so every seamless crossing handled in the same tick
		// shares one window.
		long tick = player.level().getServer().getTickCount();
		synchronized (session) {
			if (session.seamlessTick != tick) {
				session.seamlessTick = tick;
				session.seamlessCount = 0;
			}
			// The count rises before the comparison. With a limit of 2, the first and second calls
			// in a tick return false and the third returns true.
			return ++session.seamlessCount > SEAMLESS_PER_TICK;
		}
	}

	/** Drops everything known about a player. */
	public void forgetViewer(UUID player) {
		// Removes readiness, snapshot state and the rate-limit window together. A later session()
		// call starts again from generation 0 and revision -1.
		sessions.remove(player);
	}

	public void clearSessions() {
		sessions.clear();
	}

	public void sendCrossingResult(ServerPlayer player, CrossingResult result) {
		send(player, new CrossingResultPayload(result));
	}

	public void sendTravelBegin(ServerPlayer player, PortalTravelBeginPayload payload) {
		send(player, payload);
	}

	public void sendSeamlessHandoff(ServerPlayer player, SeamlessHandoffPayload payload) {
		send(player, payload);
	}

	/** Sends the world descriptors; the player's readiness reports must answer this generation or a later one. */
	public void sendRemoteDimensions(ServerPlayer player, RemoteDimensionDescriptorPayload payload) {
		Session session = session(player.getUUID());
		synchronized (session) {
			// Raised before sending, so a quick readiness reply for this generation is not judged
			// stale. Math.max stops an older payload sent later from lowering the threshold.
			session.generation = Math.max(session.generation, payload.generation());
		}
		send(player, payload);
	}

	public void sendRemoteEnvironment(ServerPlayer player, RemoteWorldEnvironmentPayload payload) {
		send(player, payload);
	}

	public void sendRemotePacket(ServerPlayer player, RemoteWorldPacketPayload payload) {
		send(player, payload);
	}

	public void sendRemoteReady(ServerPlayer player, RemoteWorldReadyPayload payload) {
		send(player, payload);
	}

	private static void send(ServerPlayer player, CustomPacketPayload payload) {
		// Players without a connection are skipped rather than passed to PacketDistributor.
		if (player.connection != null) {
			PacketDistributor.sendToPlayer(player, payload);
		}
	}
}
