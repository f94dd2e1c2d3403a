/*
 * Rebuilds a remote world packet from the fragments RemoteWorldPacketPayload.fragment produced,
 * keyed by dimension and message id. A one-fragment message passes straight through. Other
 * messages are buffered until all count fragments are in, then joined in index order. The class
 * holds no lock, so one instance serves one caller at a time.
 */
package com.melnevex.portals.net;

import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * Joins the fragments of remote world packets. Fragments of one message arrive in order on one
 * connection; a message that goes stale behind newer ones is dropped.
 */
public final class RemotePacketAssembler {
	/** The most messages kept half-assembled at once. */
	static final int MAX_OPEN = 64;

	private record Key(ResourceKey<Level> dimension, long messageId) {
	}

	private static final class Partial {
		final byte[][] parts;
		int received;

		Partial(int count) {
			this.parts = new byte[count][];
		}
	}

	/**
	 * Insertion order matters: once MAX_OPEN messages are open, the first key in iteration is the
	 * one opened earliest, and that one is evicted.
	 */
	private final Map<Key, Partial> open = new LinkedHashMap<>();

	/** The whole packet once its last fragment has arrived; empty until then or for a bad fragment. */
	public Optional<byte[]> accept(RemoteWorldPacketPayload fragment) {
		if (fragment.count() == 1) {
			// Returned without touching open, so a complete one-fragment message never evicts a
			// partial one.
			return Optional.of(fragment.bytes());
		}
		Key key = new Key(fragment.dimension(), fragment.messageId());
		Partial partial = open.get(key);
		if (partial == null) {
			if (open.size() >= MAX_OPEN) {
				// The oldest message is given up on.
				open.remove(open.keySet().iterator().next());
			}
			partial = new Partial(fragment.count());
			open.put(key, partial);
		}
		// A count that disagrees with the first fragment seen, or a repeated index, discards the
		// whole message. Any of its fragments still to come start a fresh partial.
		if (partial.parts.length != fragment.count() || partial.parts[fragment.index()] != null) {
			open.remove(key);
			return Optional.empty();
		}
		partial.parts[fragment.index()] = fragment.bytes();
		// Example: with count 3 and indexes 0, 1, 2, the first two calls return empty and the
		// third returns the joined bytes. Duplicates are refused above, so received equals the
		// number of filled slots.
		if (++partial.received < partial.parts.length) {
			return Optional.empty();
		}
		// Removed before joining so the key is free for reuse.
		open.remove(key);
		ByteArrayOutputStream whole = new ByteArrayOutputStream();
		for (byte[] part : partial.parts) {
			whole.writeBytes(part);
		}
		return Optional.of(whole.toByteArray());
	}

	public void clear() {
		open.clear();
	}
}
