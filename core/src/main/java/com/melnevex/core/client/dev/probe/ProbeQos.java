/*
 * Switches off Windows power throttling for the running process through the Java foreign function
 * API, and can read the setting back. Both optOut and read open a confined arena, bind kernel32
 * functions in it, fill a three-int struct with Version first and call Set or
 * GetProcessInformation on the current process. The arena closes at the end of each call, so the
 * bound handles and buffers do not outlive it. Failures inside the native path come back as a
 * Result with applied false or as a null State, not as exceptions.
 */
package com.melnevex.core.client.dev.probe;

import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.StructLayout;
import java.lang.foreign.SymbolLookup;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;
import java.util.Locale;

import org.jspecify.annotations.Nullable;

/**
 * Switches off Windows power throttling for this process, both execution speed and timer
 * resolution, with one {@code SetProcessInformation} call. Does nothing on other systems.
 */
public final class ProbeQos {
    /** {@code ProcessPowerThrottling} in {@code PROCESS_INFORMATION_CLASS}. */
    static final int PROCESS_POWER_THROTTLING = 4;
    /** The {@code Version} of the throttling state struct. */
    static final int CURRENT_VERSION = 1;
    /** {@code PROCESS_POWER_THROTTLING_EXECUTION_SPEED}. */
    static final int EXECUTION_SPEED = 0x1;
    /** {@code PROCESS_POWER_THROTTLING_IGNORE_TIMER_RESOLUTION}. */
    static final int IGNORE_TIMER_RESOLUTION = 0x4;
    /**
     * Both controls in one mask.
     */
    static final int CONTROL = EXECUTION_SPEED | IGNORE_TIMER_RESOLUTION;

    /**
     * Three 4-byte ints with no padding make a 12-byte struct with fields at offsets 0, 4 and 8,
     * the offsets used by the set and get calls below.
     */
    private static final StructLayout STATE = MemoryLayout.structLayout(
            ValueLayout.JAVA_INT.withName("Version"),
            ValueLayout.JAVA_INT.withName("ControlMask"),
            ValueLayout.JAVA_INT.withName("StateMask"));

    /**
     * applied is true only when SetProcessInformation returned nonzero; detail holds the outcome
     * or the reason it was not applied.
     */
    public record Result(boolean applied, String detail) {
        /** The human-readable detail. */
        @Override public String toString() { return detail; }
    }

    /** The throttling state as read back from the process. */
    record State(int controlMask, int stateMask) {}

    static boolean windows() {
        // A missing os.name gives an empty string and so false; "Windows 11" lowercases to a
        // match.
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows");
    }

    /**
     * Asks Windows not to throttle this process, for execution speed and timer resolution both.
     */
    public static Result optOut() {
        if (!windows()) return new Result(false, "not Windows, nothing to switch off");
        // Closing the arena frees the struct and error buffers and releases the kernel32 lookup
        // tied to it.
        try (Arena arena = Arena.ofConfined()) {
            Kernel32 k = new Kernel32(arena);
            MemorySegment state = arena.allocate(STATE);
            state.set(ValueLayout.JAVA_INT, 0, CURRENT_VERSION);
            // CONTROL is 0x1 | 0x4 = 0x5, the bits this call takes charge of.
            state.set(ValueLayout.JAVA_INT, 4, CONTROL);
            state.set(ValueLayout.JAVA_INT, 8, 0); // StateMask 0: throttling off for the controlled bits
            // The linker stores GetLastError here right after the native call, before later JVM
            // work can overwrite it.
            MemorySegment error = arena.allocate(Linker.Option.captureStateLayout());
            // invokeExact needs the handle's exact types: the capture buffer goes first because of
            // captureCallState, the result is cast to int and the struct size, 12, is passed as
            // int.
            int ok = (int) k.set.invokeExact(error, (MemorySegment) k.process(),
                    PROCESS_POWER_THROTTLING, state, (int) STATE.byteSize());

            // A Win32 BOOL: any nonzero value is success.
            if (ok != 0) return new Result(true, "off (execution speed and timer resolution)");
            return new Result(false, "SetProcessInformation failed with Windows error " + lastError(error));
        } catch (Throwable failure) {
            // invokeExact declares Throwable; this also catches a kernel32 symbol that cannot be
            // found.
            return new Result(false, "could not call SetProcessInformation: " + failure);
        }
    }

    /** The current throttling state, or {@code null} when not on Windows or the call failed. */
    static @Nullable State read() {
        if (!windows()) return null;
        try (Arena arena = Arena.ofConfined()) {
            Kernel32 k = new Kernel32(arena);
            MemorySegment state = arena.allocate(STATE);
            // Only Version is set before the call; the call fills in both masks.
            state.set(ValueLayout.JAVA_INT, 0, CURRENT_VERSION);
            MemorySegment error = arena.allocate(Linker.Option.captureStateLayout());
            int ok = (int) k.get.invokeExact(error, (MemorySegment) k.process(),
                    PROCESS_POWER_THROTTLING, state, (int) STATE.byteSize());
            if (ok == 0) return null;
            // ControlMask is read back from offset 4 and StateMask from offset 8.
            return new State(state.get(ValueLayout.JAVA_INT, 4), state.get(ValueLayout.JAVA_INT, 8));
        } catch (Throwable failure) {
            return null;
        }
    }

    private static int lastError(MemorySegment error) {
        // The GetLastError offset is taken from the platform's capture-state layout rather than
        // assumed to be zero.
        return error.get(ValueLayout.JAVA_INT,
                Linker.Option.captureStateLayout().byteOffset(MemoryLayout.PathElement.groupElement("GetLastError")));
    }

    private static final class Kernel32 {
        final MethodHandle current, set, get;

        Kernel32(Arena arena) {
            Linker linker = Linker.nativeLinker();
            SymbolLookup kernel32 = SymbolLookup.libraryLookup("kernel32", arena);
            // The signature shared by both calls: int result, process handle, information class,
            // buffer address and buffer size.
            FunctionDescriptor info = FunctionDescriptor.of(ValueLayout.JAVA_INT,
                    ValueLayout.ADDRESS, ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.JAVA_INT);
            Linker.Option lastError = Linker.Option.captureCallState("GetLastError");
            current = linker.downcallHandle(kernel32.findOrThrow("GetCurrentProcess"),
                    FunctionDescriptor.of(ValueLayout.ADDRESS));
            set = linker.downcallHandle(kernel32.findOrThrow("SetProcessInformation"), info, lastError);
            get = linker.downcallHandle(kernel32.findOrThrow("GetProcessInformation"), info, lastError);
        }

        /**
         * GetCurrentProcess returns a pseudo-handle for the calling process, which needs no
         * closing.
         */
        MemorySegment process() throws Throwable { return (MemorySegment) current.invokeExact(); }
    }

    private ProbeQos() {}
}
