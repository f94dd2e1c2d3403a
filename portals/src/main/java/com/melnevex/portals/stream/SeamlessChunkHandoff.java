package com.melnevex.portals.stream;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.LongPredicate;

/**
 * Chunk hand-off across a teleport, kept per sender.
 *
 * <p>A {@code Capture} is teleporting from {@link #begin} until {@link #finish}: forgets
 * are swallowed and recorded as released, and held chunks are adopted when queued.
 * After finishing, in-view held chunks stay adoptable for {@code ADOPT_MILLIS}, and the
 * sender is paced for {@code PACE_MILLIS}.</p>
 */
public final class SeamlessChunkHandoff {

    static final long PACE_MILLIS = 5_000L;
    static final long ADOPT_MILLIS = 10_000L;

    private static final Map<Object, Capture> BY_SENDER = new IdentityHashMap<>();
    private static final Map<Object, Long> PACED_UNTIL = new IdentityHashMap<>();

    private SeamlessChunkHandoff() {
    }

    /** The split of released chunks: {@code kept} are still wanted, {@code dropped} are not. */
    public record Split(List<Long> kept, List<Long> dropped) {
        public Split {
            kept = List.copyOf(kept);
            dropped = List.copyOf(dropped);
        }
    }

    /**
     * Splits the released chunks, without duplicates and in their order, by whether
     * they are wanted.
     */
    public static Split split(Collection<Long> released, Set<Long> wanted) {
        List<Long> kept = new ArrayList<>();
        List<Long> dropped = new ArrayList<>();
        // The LinkedHashSet drops repeated chunks while keeping first-seen order, e.g. released
        // [3, 5, 3] with wanted {3} gives kept [3], dropped [5].
        for (Long chunk : new LinkedHashSet<>(released)) {
            (wanted.contains(chunk) ? kept : dropped).add(chunk);
        }
        return new Split(kept, dropped);
    }

    /**
     * Opens a teleport capture for the sender, replacing any earlier one; chunks still
     * adoptable from a finished earlier capture count as released.
     */
    public static Capture begin(Object sender, Collection<Long> clientHolds, Consumer<Object> onAdopted) {
        Capture capture = new Capture(sender, clientHolds, onAdopted);
        // Identity keys: two senders that are equal but not the same object keep separate
        // captures.
        Capture previous = BY_SENDER.put(sender, capture);
        // A previous capture still teleporting is simply replaced; only a finished one in its
        // grace window hands its adoptable chunks over as released.
        if (previous != null && !previous.teleporting && System.currentTimeMillis() <= previous.adoptUntil) {
            capture.released.addAll(previous.adoptable);
        }
        return capture;
    }

    /**
     * Ends the teleport: held chunks not yet adopted that are in view become adoptable
     * for the grace window, and the sender is paced. Returns the adopted chunks plus
     * the adoptable ones.
     */
    public static Set<Long> finish(Capture capture, LongPredicate inView) {
        return finish(capture, inView, System.currentTimeMillis());
    }

    static Set<Long> finish(Capture capture, LongPredicate inView, long nowMillis) {
        // Flipping this first ends the teleport phase, so later forgets and queues are judged by
        // the grace rules.
        capture.teleporting = false;
        for (long chunk : capture.clientHolds) {
            if (!capture.adopted.contains(chunk) && inView.test(chunk)) {
                capture.adoptable.add(chunk);
            }
        }
        // With the default window, finishing at 1_000 ms keeps adoption open through 11_000 ms and
        // pacing until 6_000 ms.
        capture.adoptUntil = nowMillis + ADOPT_MILLIS;
        PACED_UNTIL.put(capture.sender, nowMillis + PACE_MILLIS);
        // Adopted chunks come first, then adoptable ones, in insertion order.
        Set<Long> promised = new LinkedHashSet<>(capture.adopted);
        promised.addAll(capture.adoptable);
        return promised;
    }

    /** Drops the capture if it is still the sender's current one. */
    public static void abandon(Capture capture) {
        // The two-argument remove leaves a newer capture for the same sender in place.
        BY_SENDER.remove(capture.sender, capture);
    }

    /**
     * While teleporting, a forget is swallowed and, unless it only removed a pending
     * one, recorded as released; during grace it stops the chunk being adoptable.
     * Returns whether the forget was swallowed.
     */
    public static boolean interceptForget(Object sender, long chunk, LongPredicate removePending) {
        return interceptForget(sender, chunk, removePending, System.currentTimeMillis());
    }

    static boolean interceptForget(Object sender, long chunk, LongPredicate removePending, long nowMillis) {
        Capture capture = active(sender, nowMillis);
        if (capture == null) {
            return false;
        }
        if (capture.teleporting) {
            // A forget that only cancelled a pending send is swallowed without being recorded,
            // since the client never held that chunk.
            if (!removePending.test(chunk)) {
                capture.released.add(chunk);
            }
            return true;
        }
        // During grace the forget is not swallowed, but the chunk can no longer be adopted.
        capture.adoptable.remove(chunk);
        return false;
    }

    /**
     * While teleporting, a held chunk is adopted on its first queue and later queues of
     * adopted chunks are swallowed; during grace an adoptable chunk is adopted.
     * Adoption runs {@code onAdopted}. Returns whether the queue was swallowed.
     */
    public static boolean interceptQueue(Object sender, long chunk, Object chunkObject) {
        return interceptQueue(sender, chunk, chunkObject, System.currentTimeMillis());
    }

    static boolean interceptQueue(Object sender, long chunk, Object chunkObject, long nowMillis) {
        Capture capture = active(sender, nowMillis);
        if (capture == null) {
            return false;
        }
        // While teleporting, adopted.add succeeds only on the first queue of a held chunk; during
        // grace a chunk is adopted at most once because remove takes it out of adoptable.
        boolean adopt = capture.teleporting
                ? capture.clientHolds.contains(chunk) && capture.adopted.add(chunk)
                : capture.adoptable.remove(chunk);
        if (!adopt) {
            // Repeat queues of an already adopted chunk are swallowed only while teleporting;
            // during grace they go through.
            return capture.teleporting && capture.adopted.contains(chunk);
        }
        if (!capture.teleporting) {
            // Grace adoptions are also recorded as adopted so adoptedChunks reports them.
            capture.adopted.add(chunk);
        }
        capture.onAdopted.accept(chunkObject);
        return true;
    }

    /** Whether the sender has a capture that is teleporting or in its grace window. */
    public static boolean capturing(Object sender) {
        return active(sender, System.currentTimeMillis()) != null;
    }

    /** Whether the sender finished a capture less than {@code PACE_MILLIS} ago. */
    public static boolean pacing(Object sender) {
        return pacing(sender, System.currentTimeMillis());
    }

    static boolean pacing(Object sender, long nowMillis) {
        // Expired entries are pruned on each query; an entry whose time equals now already counts
        // as expired.
        PACED_UNTIL.values().removeIf(until -> until <= nowMillis);
        return PACED_UNTIL.containsKey(sender);
    }

    /** Forgets all captures and pacing. */
    public static void clear() {
        BY_SENDER.clear();
        PACED_UNTIL.clear();
    }

    private static Capture active(Object sender, long nowMillis) {
        Capture capture = BY_SENDER.get(sender);
        // A teleporting capture never expires; only a finished one is checked against its
        // deadline.
        if (capture == null || capture.teleporting) {
            return capture;
        }
        // The deadline is inclusive: at exactly adoptUntil the capture is still active.
        if (nowMillis > capture.adoptUntil) {
            BY_SENDER.remove(sender);
            return null;
        }
        return capture;
    }

    /** One teleport's parked releases, the chunks adopted so far, and the live adoptable set. */
    public static final class Capture {
        private final Object sender;
        private final Set<Long> clientHolds;
        private final Consumer<Object> onAdopted;
        private final LinkedHashSet<Long> released = new LinkedHashSet<>();
        private final LinkedHashSet<Long> adopted = new LinkedHashSet<>();
        private final LinkedHashSet<Long> adoptable = new LinkedHashSet<>();
        private boolean teleporting = true;
        /**
         * Stays at the maximum until finish sets a real deadline.
         */
        private long adoptUntil = Long.MAX_VALUE;

        private Capture(Object sender, Collection<Long> clientHolds, Consumer<Object> onAdopted) {
            this.sender = sender;
            // Copied so later changes to the caller's collection do not affect adoption.
            this.clientHolds = Set.copyOf(clientHolds);
            this.onAdopted = onAdopted;
        }

        public Set<Long> releasedChunks() {
            return Set.copyOf(released);
        }

        public Set<Long> adoptedChunks() {
            return Set.copyOf(adopted);
        }

        public Set<Long> adoptableChunks() {
            return Set.copyOf(adoptable);
        }
    }
}
