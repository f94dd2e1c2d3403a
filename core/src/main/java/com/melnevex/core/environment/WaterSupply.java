package com.melnevex.core.environment;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Hooks for finite water: withdrawing, depositing, surveying, reshaping and moving it.
 *
 * <p>Each hook is optional; with none installed the calls answer 0 or false.
 */
public final class WaterSupply {
    @FunctionalInterface
    public interface Provider {
        /** Takes up to {@code maxMb} of water at {@code pos} and says how much was taken. */
        int withdraw(ServerLevel level, BlockPos pos, int maxMb);
    }

    @FunctionalInterface
    public interface Survey {
        /** How much water stands at {@code pos}. */
        int stored(ServerLevel level, BlockPos pos);
    }

    /**
     * Moves water from one reservoir to another and says how much moved.
     */
    @FunctionalInterface
    public interface Mover {
        /** Up to {@code maxMb} from the reservoir at {@code from} into the one at {@code to}; how much moved. */
        int transfer(ServerLevel level, BlockPos from, BlockPos to, int maxMb);
    }

    @FunctionalInterface
    public interface Reshaper {
        /** Rewrites the block at {@code pos}, true when the water it carries survived. */
        boolean reshape(ServerLevel level, BlockPos pos, BlockState next);
    }

    @FunctionalInterface
    public interface Depositor {
        /**
         * Offers {@code mb} at {@code pos} and says how much was accepted.
         */
        int deposit(ServerLevel level, BlockPos pos, int mb);
    }

    @FunctionalInterface
    public interface Room {
        /** Space left for water at {@code pos}. */
        int room(ServerLevel level, BlockPos pos);
    }

    /**
     * The installed hooks are volatile, so every thread sees the latest install; each call copies
     * the field into a local once before using it.
     */
    private static volatile Provider provider;

    private static volatile Depositor depositor;

    private static volatile Survey survey;

    private static volatile Reshaper reshaper;

    private static volatile Mover mover;

    private static volatile Room room;

    /**
     * The provider scoped to the current thread; when set it takes precedence over the installed one.
     */
    private static final ThreadLocal<Provider> scoped = new ThreadLocal<>();

    /** Installs the water provider for this thread alone, until the scope closes. */
    public static Scope scoped(Provider value) {
        // The previous value is captured so that nested scopes unwind in order, as long as each is
        // closed in reverse.
        Provider previous = scoped.get();
        scoped.set(Objects.requireNonNull(value));
        Thread owner = Thread.currentThread();
        return () -> {
            // A thread-local scope can only be restored on the thread that opened it.
            if (Thread.currentThread() != owner) {
                throw new IllegalStateException("water scope closed on another thread");
            }
            if (previous == null) {
                // When there was no previous value the thread-local is removed rather than set to
                // null, so nothing lingers on pooled threads.
                scoped.remove();
            } else {
                scoped.set(previous);
            }
        };
    }

    /** The provider for this thread: the scoped one or the installed one. */
    private static Provider current() {
        // The scoped provider hides the global one only on this thread, so other threads keep
        // seeing the installed one.
        Provider p = scoped.get();
        return p == null ? provider : p;
    }

    private WaterSupply() {
    }

    /**
     * An {@code AutoCloseable} scope, so try-with-resources restores the previous provider.
     */
    public interface Scope extends AutoCloseable {
        @Override
        void close();
    }

    public static void install(Provider p) {
        provider = Objects.requireNonNull(p);
    }

    public static void installDeposit(Depositor d) {
        depositor = Objects.requireNonNull(d);
    }

    public static void installSurvey(Survey s) {
        survey = Objects.requireNonNull(s);
    }

    public static void installReshape(Reshaper r) {
        reshaper = Objects.requireNonNull(r);
    }

    public static void installTransfer(Mover m) {
        mover = Objects.requireNonNull(m);
    }

    public static void installRoom(Room r) {
        room = Objects.requireNonNull(r);
    }

    /**
     * True when a provider answers for this thread, so water is finite.
     */
    public static boolean finite() {
        // This checks only the provider, which may be scoped; deposit and the other hooks are
        // tracked on their own.
        return current() != null;
    }

    /** Takes up to {@code maxMb} of water at {@code pos}; 0 if nothing is installed or {@code maxMb} is not positive. */
    public static int withdraw(ServerLevel level, BlockPos pos, int maxMb) {
        Provider p = current();
        // A zero or negative request never reaches the provider.
        return p != null && maxMb > 0 ? p.withdraw(level, pos, maxMb) : 0;
    }

    /** Offers {@code mb} at {@code pos} and says how much was accepted. */
    public static int deposit(ServerLevel level, BlockPos pos, int mb) {
        Depositor d = depositor;
        // A zero or negative amount is not offered and counts as nothing accepted.
        return d != null && mb > 0 ? d.deposit(level, pos, mb) : 0;
    }

    /** How much water stands at {@code pos}; 0 if nothing is installed. */
    public static int stored(ServerLevel level, BlockPos pos) {
        Survey s = survey;
        return s == null ? 0 : s.stored(level, pos);
    }

    /**
     * Rewrites the block at {@code pos}, true when the water it carries survived; false also when
     * nothing is installed.
     */
    public static boolean reshape(ServerLevel level, BlockPos pos, BlockState next) {
        Reshaper r = reshaper;
        // With no reshaper installed the answer is false, the same as water that did not survive.
        return r != null && r.reshape(level, pos, next);
    }

    /** Moves up to {@code maxMb} from the reservoir at {@code from} into the one at {@code to}; how much moved. */
    public static int transfer(ServerLevel level, BlockPos from, BlockPos to, int maxMb) {
        Mover m = mover;
        return m != null && maxMb > 0 ? m.transfer(level, from, to, maxMb) : 0;
    }

    /** Space left for water at {@code pos}; 0 when nothing is installed. */
    public static int room(ServerLevel level, BlockPos pos) {
        Room r = room;
        return r == null ? 0 : r.room(level, pos);
    }
}
