/*
 * A bytecode interpreter for one script task. It keeps a growable value stack and a fixed array of
 * call frames, and runs the current frame's code in a switch until the instruction budget is
 * spent, a call or return changes frame, or the status leaves RUNNING. The host drives it with
 * run, with resume or resumeWithError after a native suspends, and with continueRun after a fence
 * stops it before a native call. Errors raised during a step are unwound into the nearest try
 * handler, or else end the task as FAILED. Memory growth is reported to an optional heap, and the
 * whole state can be written to an image and rebuilt from it.
 */
package com.melnevex.tech.volt;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import org.jspecify.annotations.Nullable;

public final class Vm {

    /**
     * run does work only in RUNNING; SUSPENDED waits for resume or resumeWithError; DONE sets
     * result and FAILED sets failure, and kill leaves both of these as they are.
     */
    public enum Status { RUNNING, SUSPENDED, DONE, FAILED }

    /**
     * Hard cap on stack slots: ensure throws "out of memory (stack)" above it, and load also uses
     * it to bound counts read from an image.
     */
    private static final int MAX_STACK = 16_384;
    /**
     * Size of the fixed frames array; enter refuses any call that would need one more frame.
     */
    private static final int MAX_FRAMES = 256;
    /** The largest text value the script can build (64k characters). */
    static final int MAX_STRING = 65_536;

    /**
     * Looked up only when a name is absent from globals; opcode 12 refuses to assign to these
     * names.
     */
    private final Map<String, Object> builtins;
    /**
     * Script-defined names; a key holding null still counts as defined, because lookups check
     * containsKey.
     */
    private final Map<String, Object> globals;

    /**
     * Each frame's locals start at its base, with temporaries above them; sp is the next free
     * slot, and ensure doubles the array on demand.
     */
    private Object[] stack = new Object[256];
    private int sp;
    /**
     * Frame objects are created lazily and then reused by later calls at the same depth; fp is the
     * current frame's index, or -1 when none is active.
     */
    private final Frame[] frames = new Frame[MAX_FRAMES];
    private int fp = -1;

    private Status status = Status.RUNNING;
    private Object suspendReason;
    private Object result;
    private VoltException failure;
    /**
     * Running total of instructions, settled by finishRun at the end of each stretch of running.
     */
    private long executed;
    /**
     * Instructions left in the current run; it can go below zero when a step charges extra, which
     * ends the loop.
     */
    private long budget;
    /**
     * Charges made while no run is active are held in pendingCharge and taken off the next run's
     * starting budget.
     */
    private boolean inRun;
    private long pendingCharge;

    public Object host;
    /** Charged for modelled memory; null means memory is not limited. */
    public Heap heap;
    public VoltRandom random;

    /**
     * Receives the callback of a returning frame that carried one, together with the value it
     * returned.
     */
    public BiConsumer<Object, Object> onReturn;

    /** One call frame. */
    private static final class Frame {
        /**
         * Set to null when the frame returns or is unwound, so a reused frame does not keep the
         * closure alive.
         */
        Closure closure;
        /**
         * Index into closure.proto.code of the next word to read; operands follow their opcode.
         */
        int ip;
        /**
         * First stack slot of the frame's locals; the callee sits at base - 1, which doReturn
         * overwrites with the return value.
         */
        int base;
        int[] handlers = new int[8];   // pairs: [catchTarget, stackDepthAtCatch]
        /**
         * Number of handler pairs in use; handlers doubles in length when full.
         */
        int handlerCount;
        Object then;                   // callback to receive the return value, if any
    }

    /** Iteration state for a loop - keys are only snapshotted for maps; the rest walk by index. */
    private static final class Iter {
        /**
         * The value being looped over; keys is null for every source except a map.
         */
        final Object source;
        final List<?> keys;
        /**
         * Position of the next item; next advances it and size bounds it.
         */
        int index;

        Iter(Object source, List<?> keys) {
            this.source = source;
            this.keys = keys;
        }

        /**
         * Lists, ranges and text use their live size, while maps use the snapshot count, so keys
         * added to a map during a loop are not visited.
         */
        int size() {
            return switch (source) {
                case VList l -> l.size();
                case VRange r -> r.size();
                case String s -> s.length();
                default -> keys.size();
            };
        }
    }

    /**
     * main is pushed as its own callee slot, so enter gives its frame base 1 and doReturn's base -
     * 1 lands on slot 0; main receives no arguments.
     */
    public Vm(Closure main, Map<String, Object> builtins, Map<String, Object> globals) {
        this.builtins = builtins;
        this.globals = globals;
        push(main);
        enter(main, 1, 0);
    }

    /**
     * Used only by load, which sets every other field from the image.
     */
    private Vm(Map<String, Object> builtins, Map<String, Object> globals) {
        this.builtins = builtins;
        this.globals = globals;
    }

    /**
     * A native returns one of these to pause the task; handleNative stores the reason and sets
     * SUSPENDED.
     */
    public record Suspend(Object reason) {}

    /**
     * Asks the VM to call {@code fn(args)}; when {@code fn} is a closure, its return value is handed
     * to {@code then} via {@link #onReturn}.
     */
    public record CallRequest(Object fn, Object[] args, Object then) {}

    /** The completion tag of an import: the module at {@code path} finished loading. */
    public record Import(String path) {}

    public static Suspend suspend(Object reason) {
        return new Suspend(reason);
    }

    public Status status() {
        return status;
    }

    public Object suspendReason() {
        return suspendReason;
    }

    public Object result() {
        return result;
    }

    public VoltException failure() {
        return failure;
    }

    public long executed() {
        return executed;
    }

    public Map<String, Object> globals() {
        return globals;
    }

    /** Charges the heap, if there is one, for {@code bytes} of modelled memory. */
    public void allocate(long bytes) {
        if (heap != null) {
            heap.allocate(this, bytes);
        }
    }

    Map<String, Object> builtins() {
        return builtins;
    }

    /** Modelled bytes of the value stack, the call frames and the globals. */
    long frameBytes() {
        // Eight bytes per live slot, 32 per frame and 24 per global: with sp = 10, two frames and
        // three globals it gives 80 + 64 + 72 = 216.
        return 8L * sp + 32L * (fp + 1) + 24L * globals.size();
    }

    /** The VM's own roots, pushed into the collector's worklist. */
    void roots(ArrayDeque<Object> todo) {
        for (int i = 0; i < sp; i++) {
            if (stack[i] != null) {
                todo.push(stack[i]);
            }
        }
        for (int i = 0; i <= fp; i++) {
            if (frames[i] != null && frames[i].closure != null) {
                todo.push(frames[i].closure);
            }
        }
        for (Object v : globals.values()) {
            if (v != null) {
                todo.push(v);
            }
        }
        if (result != null) {
            todo.push(result);
        }
        if (suspendReason != null) {
            todo.push(suspendReason);
        }
    }

    /** An iterator is a VM type, so it weighs and traces here where the VM lives. */
    static long iterBytes(Object o, ArrayDeque<Object> todo) {
        if (!(o instanceof Iter it)) {
            return 16;
        }
        if (it.source != null) {
            todo.push(it.source);
        }
        return 16 + (it.keys == null ? 0 : 8L * it.keys.size());
    }

    /** The bytes a value is charged for. */
    static long shallowBytes(Object v) {
        return switch (v) {
            case String s -> 16 + s.length();
            case VList l -> 16L + 8L * l.size();
            case VMap m -> 32L + 24L * m.size();
            case null, default -> 0;                  // other values are not charged here
        };
    }

    /**
     * Read before and after a mutation to measure growth; anything that is not a list or map reads
     * 0 and so never charges.
     */
    private static int sizeOf(Object target) {
        return target instanceof VList l ? l.size()
                : target instanceof VMap m ? m.size() : 0;
    }

    /**
     * During a run the charge comes straight off the budget, so the loop stops once the budget
     * reaches zero or below; outside a run it is deferred to the next run. Zero or negative
     * amounts are ignored.
     */
    public void charge(int instructions) {
        if (instructions <= 0) {
            return;
        }
        if (inRun) {
            budget -= instructions;
        } else {
            pendingCharge += instructions;
        }
    }

    /** The task's stream, seeded deterministically on first use. */
    public VoltRandom random() {
        if (random == null) {
            random = new VoltRandom(0);
        }
        return random;
    }

    /**
     * The suspending native already removed its callee and arguments without pushing a result, so
     * the pushed value takes the place of that call's result.
     */
    public void resume(Object value) {
        if (status != Status.SUSPENDED) {
            return;
        }
        status = Status.RUNNING;
        suspendReason = null;
        push(value);
    }

    /** Resumes a suspended task by raising an error at its suspend point. */
    public void resumeWithError(String message) {
        if (status != Status.SUSPENDED) {
            return;
        }
        status = Status.RUNNING;
        suspendReason = null;
        // No line is carried, so unwind reports the line of the current frame; a try handler in
        // any active frame can catch the error.
        unwind(new VoltException(message, 0));
    }

    /** Stops a task immediately. */
    public void kill(String reason) {
        // Cleared before the status check, so a pending fenced call is dropped even for a task
        // that has already finished.
        fencedCall = -1;  // a pending fenced call is dropped with the task
        if (status == Status.DONE || status == Status.FAILED) {
            return;
        }
        status = Status.FAILED;
        failure = new VoltException(reason, 0);
        fp = -1;
        sp = 0;
    }

    /**
     * Runs until the instruction budget is spent or the status changes. Returns the number of
     * instructions executed. Some steps (growing text, collections, comparisons of text) charge
     * extra on top of their 1, and the run ends on that overdraft.
     */
    public int run(int instructionBudget) {
        // A task stopped at a fence must go through continueRun; calling run then does nothing.
        if (status != Status.RUNNING || fencedCall >= 0) {
            return 0;
        }
        // Pending charges reduce this run: with a budget of 1000 and 30 pending, the loop starts
        // at 970, and because finishRun measures against 1000, those 30 are counted as executed.
        budget = instructionBudget - pendingCharge;
        pendingCharge = 0;
        // Kept until the stretch finishes, so a run that stops at a fence and then continues is
        // settled against its first budget.
        fencedRunBudget = instructionBudget;
        inRun = true;
        try {
            runLoop();
        } finally {
            inRun = false;
        }
        return finishRun();
    }

    // -- fences: a run stops before a call the fence accepts ---------------------------------------

    private static final class Fence extends RuntimeException {
        Fence() {
            // Stateless and stackless - thrown to abandon a run in progress.
            super(null, null, false, false);
        }
    }

    /** Thrown when a call is fenced; the callee and its arguments stay on the stack. */
    private static final Fence FENCE = new Fence();

    /**
     * Every call to a native this predicate accepts stops the run before the native runs; the
     * callee and its arguments stay on the stack until {@link #continueRun} makes the call.
     */
    public @Nullable Predicate<NativeFn> fence;

    /**
     * Argument count of the call stopped at the fence, or -1 when none is pending; the callee sits
     * at stack[sp - argc - 1].
     */
    private int fencedCall = -1;
    /**
     * Budget left at the moment of the fence; continueRun restarts from it.
     */
    private long fencedBudget;
    private int fencedRunBudget;

    /** True while a fenced call waits for {@link #continueRun}. */
    public boolean fenced() {
        return fencedCall >= 0;
    }

    /**
     * Makes the fenced call and carries on with the budget that was left when the run stopped.
     * A no-op when there is nothing to continue.
     */
    public int continueRun() {
        // Example: run(1000) stops at a fence after 400 instructions and returns 0, keeping 600;
        // continueRun then spends 200 more and returns 600 for the whole stretch.
        if (fencedCall < 0) {
            return 0;
        }
        int argc = fencedCall;
        fencedCall = -1;
        budget = fencedBudget;
        inRun = true;
        try {
            // The call goes through guarded so an error from the native unwinds like any other; if
            // the call stops at a fence again, guarded returns false and the loop is skipped.
            if (guarded(() -> call(stack[sp - argc - 1], argc))) {
                runLoop();
            }
        } finally {
            inRun = false;
        }
        return finishRun();
    }

    /** Settles a stretch of running into the executed count, or keeps the budget for the fence. */
    private int finishRun() {
        // Returning 0 here means the instructions are reported only once, when the stretch finally
        // ends.
        if (fencedCall >= 0) {
            fencedBudget = budget;   // the remaining budget waits for continueRun
            return 0;
        }
        // Overdrafts can make used exceed the starting budget; the result is clamped to the range
        // from 0 to Integer.MAX_VALUE.
        long used = fencedRunBudget - budget;
        executed += Math.max(0, used);
        return (int) Math.max(0, Math.min((long) Integer.MAX_VALUE, used));
    }

    /** Runs under the interpreter's error umbrella, treating the fence as a clean stop. */
    private boolean guarded(Runnable step) {
        // Mirrors runLoop's handlers for the single step continueRun makes outside the loop; it
        // returns false only when a fence is thrown.
        try {
            step.run();
        } catch (Fence f) {
            return false;
        } catch (VoltException e) {
            unwind(e);
        } catch (StackOverflowError e) {
            unwind(new VoltException("too much nesting", 0));   // deep script recursion, not a host bug
        } catch (RuntimeException e) {
            unwind(new VoltException("internal error: " + e.getClass().getSimpleName() + (e.getMessage() == null ? "" : ": " + e.getMessage()), 0));
        }
        return true;
    }

    /**
     * loop returns after every call or return so the new frame can be reloaded; catching inside
     * the while lets unwind jump to a handler and keep running in the same run.
     */
    private void runLoop() {
        while (budget > 0 && status == Status.RUNNING) {
            try {
                loop();
            } catch (Fence f) {
                return;   // the fenced call is recorded, but not charged - it has not run yet
            } catch (VoltException e) {
                unwind(e);
            } catch (StackOverflowError e) {
                unwind(new VoltException("too much nesting", 0));   // deep script recursion, not a host bug
            } catch (RuntimeException e) {
                // Any host failure the interpreter reaches must fail this task rather than escape.
                unwind(new VoltException("internal error: " + e.getClass().getSimpleName() + (e.getMessage() == null ? "" : ": " + e.getMessage()), 0));
            }
        }
    }

    /** The hot path: runs the current frame until a call, return, or budget exhaustion. */
    private void loop() {
        // The frame, code and constants are cached, so they stay valid only while this frame is
        // current; every opcode that changes frame returns from loop straight after.
        Frame f = frames[fp];
        int[] code = f.closure.proto.code;
        Object[] k = f.closure.proto.constants;
        while (budget > 0) {
            // One unit per instruction, taken before decoding; extra charges below can drive
            // budget under zero and end the loop.
            budget--;
            int op = code[f.ip++];
            // opcodes are numbered as the compiler emits them
            switch (op) {
                // The operand is an index into the constants of the running function.
                case 0 -> push(k[code[f.ip++]]);
                case 1 -> push(null);
                case 2 -> push(Boolean.TRUE);
                case 3 -> push(Boolean.FALSE);
                case 4 -> sp--;
                case 5 -> push(stack[sp - 1]);

                // Locals are kept boxed in a Cell so a closure can share the same variable; eight
                // bytes are charged for the box.
                case 6 -> {
                    stack[f.base + code[f.ip++]] = new Cell(pop());
                    allocate(8);
                }
                // A slot that does not yet hold a Cell reads as null.
                case 7 -> push(stack[f.base + code[f.ip++]] instanceof Cell c ? c.value : null);
                // Writing into the existing Cell keeps any closure that captured it in step with
                // the new value.
                case 8 -> {
                    Object v = pop();
                    int slot = f.base + code[f.ip++];
                    if (stack[slot] instanceof Cell c) {
                        c.value = v;
                    } else {
                        stack[slot] = new Cell(v);   // no cell in the slot yet: make one
                    }
                }
                case 9 -> push(f.closure.upvalues[code[f.ip++]].value);
                case 10 -> f.closure.upvalues[code[f.ip++]].value = pop();

                // Global read: falls back to builtins, and fails if the name is in neither.
                case 11 -> push(global((String) k[code[f.ip++]]));
                // Plain assignment: only a name already in globals may be assigned, and a builtin
                // name gets its own message.
                case 12 -> {
                    String name = (String) k[code[f.ip++]];
                    if (!globals.containsKey(name)) {
                        if (builtins.containsKey(name)) {
                            throw new VoltException("'" + name + "' is built in and cannot be changed; use let to make your own", 0);
                        }
                        throw new VoltException("'" + name + "' is not defined - write let " + name + " = ... first", 0);
                    }
                    globals.put(name, pop());
                }
                // Definition: creates or overwrites the global without checks.
                case 13 -> {
                    String name = (String) k[code[f.ip++]];
                    globals.put(name, pop());
                }

                // The index is on top and the target below it.
                case 14 -> {
                    Object index = pop();
                    push(getIndex(pop(), index));
                }
                // Growth is measured with sizeOf: writing at index == size appends one item and
                // charges 8; a new map key charges 24, while replacing an item charges nothing.
                case 15 -> {
                    Object value = pop();
                    Object index = pop();
                    Object target = pop();
                    int before = sizeOf(target);
                    setIndex(target, index, value);
                    int grew = sizeOf(target) - before;
                    if (grew > 0) {
                        allocate(grew * (target instanceof VMap ? 24L : 8L));
                    }
                }
                case 16 -> push(getField(pop(), (String) k[code[f.ip++]]));
                case 17 -> {
                    Object value = pop();
                    Object target = pop();
                    String name = (String) k[code[f.ip++]];
                    // checkGrow runs before put, so a map at its limit is not grown; a newly added
                    // key charges 24.
                    if (target instanceof VMap map) {
                        map.checkGrow(name);   // checked before a new key is added
                        if (map.put(name, value) == null) allocate(24);
                    } else {
                        throw new VoltException("cannot set ." + name + " on " + Values.describe(target) + " - only maps have fields", 0);
                    }
                }

                // b is popped first so that a stays the left operand; numeric sums are not
                // charged.
                case 18 -> {
                    Object b = pop();
                    Object sum = add(pop(), b);
                    // text and list sums are charged by their size
                    if (!(sum instanceof Double)) allocate(shallowBytes(sum));
                    if (sum instanceof VList l) budget -= Cost.items(l.size());
                    else if (sum instanceof String s) budget -= Cost.concat(s.length());
                    push(sum);
                }
                // Subtraction; both operands must be numbers, and Values.num names the operator in
                // its error.
                case 19 -> {
                    Object b = pop();
                    push(Values.num(pop(), "-") - Values.num(b, "-"));
                }
                case 20 -> {
                    Object b = pop();
                    Object product = multiply(pop(), b);
                    if (product instanceof String s) {
                        allocate(shallowBytes(s));  // repeated text is charged by its size
                        budget -= Cost.text(s.length());
                    }
                    push(product);
                }
                // The divisor is popped first; dividing by zero raises an error instead of giving
                // an infinity.
                case 21 -> {
                    double b = Values.num(pop(), "/");
                    double a = Values.num(pop(), "/");
                    if (b == 0) {
                        throw new VoltException("division by zero", 0);
                    }
                    push(a / b);
                }
                // Floored remainder, for example a = -7 and b = 3: -7 - 3 * floor(-2.33) = -7 - 3
                // * -3 = 2.
                case 22 -> {
                    double b = Values.num(pop(), "%");
                    double a = Values.num(pop(), "%");
                    if (b == 0) {
                        throw new VoltException("division by zero (in %)", 0);
                    }
                    push(a - b * Math.floor(a / b));   // floored: the result takes the sign of the divisor
                }
                case 23 -> push(-Values.num(pop(), "-"));
                case 24 -> push(!Values.truthy(pop()));
                // Each comparison also charges extra for two text operands, in proportion to the
                // shorter one.
                case 25 -> {
                    Object b = pop();
                    Object a = pop();
                    budget -= textCost(a, b);
                    push(Values.equal(a, b));
                }
                case 26 -> {
                    Object b = pop();
                    Object a = pop();
                    budget -= textCost(a, b);
                    push(!Values.equal(a, b));
                }
                case 27 -> {
                    Object b = pop();
                    Object a = pop();
                    budget -= textCost(a, b);
                    push(Values.compare(a, b, "<") < 0);
                }
                case 28 -> {
                    Object b = pop();
                    Object a = pop();
                    budget -= textCost(a, b);
                    push(Values.compare(a, b, "<=") <= 0);
                }
                case 29 -> {
                    Object b = pop();
                    Object a = pop();
                    budget -= textCost(a, b);
                    push(Values.compare(a, b, ">") > 0);
                }
                case 30 -> {
                    Object b = pop();
                    Object a = pop();
                    budget -= textCost(a, b);
                    push(Values.compare(a, b, ">=") >= 0);
                }

                // Jump targets are absolute positions in this function's code.
                case 31 -> f.ip = code[f.ip];
                // Conditional jump: consumes the condition and jumps when it is falsy.
                case 32 -> {
                    int target = code[f.ip++];
                    if (!Values.truthy(pop())) {
                        f.ip = target;
                    }
                }
                // Short-circuit and: a falsy value stays on the stack as the result when jumping;
                // otherwise it is popped so the right operand replaces it.
                case 33 -> {
                    int target = code[f.ip++];
                    if (!Values.truthy(stack[sp - 1])) {
                        f.ip = target;
                    } else {
                        sp--;
                    }
                }
                // Short-circuit or: the same shape as opcode 33, but it keeps and jumps on a
                // truthy value.
                case 34 -> {
                    int target = code[f.ip++];
                    if (Values.truthy(stack[sp - 1])) {
                        f.ip = target;
                    } else {
                        sp--;
                    }
                }

                // The callee sits below its argc arguments.
                case 35 -> {
                    int argc = code[f.ip++];
                    call(stack[sp - argc - 1], argc);
                    return;
                }
                // Method call: the name constant and the argument count are both operands.
                case 36 -> {
                    String name = (String) k[code[f.ip++]];
                    int argc = code[f.ip++];
                    invoke(name, argc);
                    return;   // frame may have changed
                }
                case 37 -> {
                    doReturn(pop());
                    return;
                }
                // Builds a list from the top n values in stack order: with [..., a, b, c] and n =
                // 3 it pushes [a, b, c].
                case 38 -> {
                    int n = code[f.ip++];
                    VList list = new VList();
                    for (int i = sp - n; i < sp; i++) {
                        list.add(stack[i]);
                    }
                    sp -= n;
                    push(list);
                    allocate(shallowBytes(list));
                }
                // Builds a map from n key and value pairs, keys normalized by Values.key; a
                // repeated key keeps the later value.
                case 39 -> {
                    int n = code[f.ip++];
                    VMap map = new VMap();
                    for (int i = sp - 2 * n; i < sp; i += 2) {
                        map.put(Values.key(stack[i]), stack[i + 1]);
                    }
                    sp -= 2 * n;
                    push(map);
                    allocate(shallowBytes(map));
                }
                // Each upvalue either captures a local of this frame, boxing it in place if it is
                // not yet a Cell, or shares a Cell from the enclosing closure; two cells charge 16
                // + 16 = 32 bytes.
                case 40 -> {
                    Proto proto = (Proto) k[code[f.ip++]];
                    Cell[] cells = new Cell[proto.upvalueIndex.length];
                    for (int i = 0; i < cells.length; i++) {
                        if (proto.upvalueFromLocal[i]) {
                            Object slot = stack[f.base + proto.upvalueIndex[i]];
                            Cell cell;
                            if (slot instanceof Cell existing) {
                                cell = existing;
                            } else {
                                cell = new Cell(slot);   // box the local so the closure shares it
                                stack[f.base + proto.upvalueIndex[i]] = cell;
                            }
                            cells[i] = cell;
                        } else {
                            cells[i] = f.closure.upvalues[proto.upvalueIndex[i]];
                        }
                    }
                    push(new Closure(proto, cells));
                    allocate((long) 16 + 8L * cells.length);
                }

                // Maps snapshot their keys, so a map of four keys charges 16 + 32 = 48 bytes plus
                // the item cost of walking them.
                case 41 -> {
                    Iter it = iterator(pop());
                    push(it);
                    allocate((long) 16 + (it.keys == null ? 0 : 8L * it.keys.size()));
                    if (it.keys != null) budget -= Cost.items(it.keys.size());   // snapshotting the keys walks them
                }
                // Loop step: the operands are the exit target and how many values to push (1 or
                // 2). The iterator stays on top of the stack while looping and is popped on exit.
                case 42 -> {
                    int target = code[f.ip++];
                    int count = code[f.ip++];
                    Iter it = (Iter) stack[sp - 1];
                    if (it.index >= it.size()) {
                        sp--;
                        f.ip = target;
                    } else {
                        next(it, count);
                    }
                }

                // Try entry: records the catch target and the current stack depth, which unwind
                // restores before jumping there.
                case 43 -> {
                    int target = code[f.ip++];
                    if (f.handlerCount * 2 + 2 > f.handlers.length) {
                        f.handlers = Arrays.copyOf(f.handlers, f.handlers.length * 2);
                    }
                    f.handlers[f.handlerCount * 2] = target;
                    f.handlers[f.handlerCount * 2 + 1] = sp;
                    f.handlerCount++;
                }
                // Try exit: removes the innermost handler of this frame; an exit with none left is
                // ignored.
                case 44 -> {
                    if (f.handlerCount > 0) {
                        f.handlerCount--;
                    }
                }
                // The thrown value travels with the exception, so a catch receives it unchanged;
                // the message is its text form.
                case 45 -> {
                    Object value = pop();
                    throw new VoltException(Values.str(value), 0, null, value);
                }
                // Duplicates the top two values: [a, b] becomes [a, b, a, b].
                case 46 -> {
                    Object a = stack[sp - 2];
                    Object b = stack[sp - 1];
                    push(a);
                    push(b);
                }

                default -> throw new VoltException("bad instruction " + op, 0);
            }
        }
    }

    /**
     * A closure's frame starts at its first argument, so the callee stays at base - 1. A native
     * gets a copy of its arguments, and the callee and arguments are removed before it runs.
     */
    private void call(Object callee, int argc) {
        if (callee instanceof Closure c) {
            enter(c, sp - argc, argc);
            return;
        }
        if (callee instanceof NativeFn n) {
            // The fence is thrown before anything changes, so the stack still holds the call; the
            // budget unit for the call opcode has already been spent.
            if (fence != null && fence.test(n)) {
                fencedCall = argc;   // args untouched on the stack for the continuation
                throw FENCE;
            }
            Object[] args = new Object[argc];
            System.arraycopy(stack, sp - argc, args, 0, argc);
            sp -= argc + 1;
            handleNative(n.impl.call(this, args));
            return;
        }
        throw new VoltException("cannot call " + Values.describe(callee) + " - it is not a function", 0);
    }

    /** Method dispatch: a field that holds a function wins; otherwise the native method table. */
    private void invoke(String name, int argc) {
        // Any key present on a map receiver takes the first path, even one holding something that
        // is not callable, which then fails in call.
        Object receiver = stack[sp - argc - 1];
        if (receiver instanceof VMap map && map.containsKey(name)) {
            Object fn = map.get(name);
            stack[sp - argc - 1] = fn;   // slide to the CALL shape
            call(fn, argc);
            return;
        }
        Object[] args = new Object[argc];
        System.arraycopy(stack, sp - argc, args, 0, argc);
        sp -= argc + 1;
        int before = sizeOf(receiver);
        Object out = Methods.invoke(this, receiver, name, args);
        // Growth of a list or map receiver is charged like an index write: 8 bytes per list item
        // and 24 per map entry.
        int grew = sizeOf(receiver) - before;   // mutating methods may grow the receiver
        if (grew > 0) {
            allocate(grew * (receiver instanceof VMap ? 24L : 8L));
        }
        handleNative(out);
    }

    /**
     * A native has three outcomes: it suspends the task, asks for a call, or returns a plain
     * value, which is pushed and charged.
     */
    private void handleNative(Object out) {
        if (out instanceof Suspend s) {
            status = Status.SUSPENDED;
            suspendReason = s.reason();
        } else if (out instanceof CallRequest req) {
            // The request is laid out exactly like a script call, with the callee below its
            // arguments.
            push(req.fn());
            for (Object arg : req.args()) {
                push(arg);
            }
            if (req.fn() instanceof Closure c) {
                enter(c, sp - req.args().length, req.args().length);
                // The callback is tied to the new frame, so doReturn hands the closure's result to
                // onReturn and also pushes it as this native call's result.
                frames[fp].then = req.then();
            } else {
                // A non-closure is called directly, and then is not used in this case.
                call(req.fn(), req.args().length);
            }
        } else {
            push(out);
            allocate(shallowBytes(out));   // the native's result is charged too
        }
    }

    /** Prepares a fresh frame above {@code base} with {@code argc} supplied arguments. */
    private void enter(Closure c, int base, int argc) {
        // Checked before anything changes, so the caller's frame is intact when unwind handles the
        // error.
        if (fp + 1 >= MAX_FRAMES) {
            throw new VoltException("too much recursion (more than " + MAX_FRAMES + " calls deep)", 0);
        }
        Proto p = c.proto;
        // Reserves the frame's slots plus 16 for temporaries; push grows the stack further if
        // needed.
        ensure(base + p.slots + 16);
        // The parameters are the frame's first locals, born boxed so a closure can capture them.
        for (int i = 0; i < p.params; i++) {
            // Missing arguments become null, and arguments beyond params are cleared by the next
            // loop or dropped by sp: with params 2, argc 3 and slots 4, slots 0 and 1 hold boxed
            // arguments and slots 2 and 3 are null.
            stack[base + i] = new Cell(i < argc ? stack[base + i] : null);
        }
        allocate(8L * p.slots);   // the frame's slots
        for (int i = p.params; i < p.slots; i++) {
            stack[base + i] = null;
        }
        // Temporaries start right after the locals.
        sp = base + p.slots;
        Frame frame = frames[++fp];
        if (frame == null) {
            frame = frames[fp] = new Frame();
        }
        frame.closure = c;
        frame.ip = 0;
        frame.base = base;
        frame.handlerCount = 0;
        frame.then = null;
    }

    private void doReturn(Object value) {
        Frame f = frames[fp];
        int oldSp = sp;
        // base - 1 is the callee slot, so the pushed return value replaces the callee and its
        // arguments.
        sp = f.base - 1;
        // Clear the dead slots so the GC can reclaim them.
        for (int i = sp; i < oldSp; i++) {
            stack[i] = null;
        }
        Object then = f.then;
        f.then = null;   // the frame outlives doReturn; drop the callback and its captures with it
        f.closure = null;
        fp--;
        // onReturn runs after the frame is popped but before the value is pushed or the task is
        // marked done.
        if (then != null && onReturn != null) {
            onReturn.accept(then, value);
        }
        // When the outermost frame returns, the task is DONE and the value becomes its result.
        if (fp < 0) {
            status = Status.DONE;
            result = value;
            sp = 0;
            return;
        }
        push(value);
    }

    private void unwind(VoltException e) {
        // The line, chunk and function name come from the frame where the error surfaced, before
        // any frames are popped.
        int line = currentLine();
        String chunk = fp >= 0 && frames[fp].closure != null ? frames[fp].closure.proto.chunk : null;
        String where = fp >= 0 && frames[fp].closure != null ? frames[fp].closure.proto.name : null;
        while (fp >= 0) {
            Frame f = frames[fp];
            // The innermost frame with a handler catches the error: the stack is cut back to the
            // depth recorded at try entry and the handler is used up.
            if (f.handlerCount > 0) {
                f.handlerCount--;
                int target = f.handlers[f.handlerCount * 2];
                sp = f.handlers[f.handlerCount * 2 + 1];
                // The catch receives the thrown value if there is one, otherwise the error's
                // message text.
                push(e.value() == null ? e.getMessage() : e.value());
                f.ip = target;
                status = Status.RUNNING;
                return;
            }
            f.closure = null;   // the frame outlives its call - release the closure it pins
            fp--;
        }
        String message = e.getMessage();
        // The function name is added only outside main, and only when the error carried no line of
        // its own.
        if (where != null && !where.equals("main") && e.line() <= 0) {
            message += " (in " + where + ")";
        }
        failure = new VoltException(message, e.line() > 0 ? e.line() : line, e.chunk() != null ? e.chunk() : chunk, e.value());
        status = Status.FAILED;
        sp = 0;
    }

    /** The source line of the instruction that ran most recently in the current frame. */
    private int currentLine() {
        // ip has already moved past the opcode, so ip - 1 is used, clamped to the bounds of the
        // lines table; an empty table gives 0.
        if (fp >= 0 && frames[fp].closure != null) {
            Frame f = frames[fp];
            int at = Math.max(0, Math.min(f.ip - 1, f.closure.proto.lines.length - 1));
            return f.closure.proto.lines.length == 0 ? 0 : f.closure.proto.lines[at];
        }
        return 0;
    }

    private void push(Object v) {
        if (sp >= stack.length) {
            ensure(sp + 1);
        }
        stack[sp++] = v;
    }

    private Object pop() {
        return stack[--sp];
    }

    private void ensure(int size) {
        // Doubles the array, capped at MAX_STACK: a 256-slot stack that needs 300 grows to 512.
        if (size <= stack.length) {
            return;
        }
        if (size > MAX_STACK) {
            throw new VoltException("out of memory (stack)", 0);
        }
        stack = Arrays.copyOf(stack, Math.min(MAX_STACK, Math.max(size, stack.length * 2)));
    }

    private Object global(String name) {
        Object v = globals.get(name);
        // A name mapped to null still counts as defined; containsKey separates that case from an
        // absent name, in globals and in builtins.
        if (v == null && !globals.containsKey(name)) {
            v = builtins.get(name);
            if (v == null && !builtins.containsKey(name)) {
                throw new VoltException("'" + name + "' is not defined", 0);
            }
        }
        return v;
    }

    /**
     * Two numbers add; if either operand is text, both are converted with Values.str and joined;
     * two lists give a new list; anything else fails.
     */
    static Object add(Object a, Object b) {
        if (a instanceof Double x && b instanceof Double y) {
            return x + y;
        }
        if (a instanceof String || b instanceof String) {
            String sa = Values.str(a);
            String sb = Values.str(b);
            // Check before concatenating so one expression cannot build an oversized text.
            if ((long) sa.length() + sb.length() > MAX_STRING) {
                throw new VoltException("text is too long (limit " + MAX_STRING + " characters)", 0);
            }
            return sa + sb;
        }
        if (a instanceof VList left && b instanceof VList right) {
            VList out = new VList(left);
            out.checkGrow(right.size());   // checked before the items are added
            out.addAll(right);
            return out;
        }
        throw new VoltException("cannot add " + Values.describe(a) + " and " + Values.describe(b), 0);
    }

    /** The length-scaled extra a text comparison costs: compareTo walks at most the shorter one. */
    private static int textCost(Object a, Object b) {
        return a instanceof String x && b instanceof String y
                ? Cost.text(Math.min(x.length(), y.length())) : 0;
    }

    /**
     * Text repetition works with the count on either side.
     */
    private static Object multiply(Object a, Object b) {
        if (a instanceof Double x && b instanceof Double y) return x * y;
        if (a instanceof String s && b instanceof Double n) return Methods.repeat(s, n);
        if (a instanceof Double n && b instanceof String s) return Methods.repeat(s, n);
        throw new VoltException("cannot multiply " + Values.describe(a) + " and " + Values.describe(b), 0);
    }

    // -- indexing, fields, iteration ------------------------------------------------------------

    static Object getIndex(Object target, Object index) {
        // Reads outside the range give null instead of an error; a fractional index is floored, so
        // 1.7 reads item 1, and -1 reads the last item.
        switch (target) {
            case VList list -> {
                int i = listIndex(index, list.size());
                return i < 0 || i >= list.size() ? null : list.get(i);
            }
            case VRange range -> {
                int i = listIndex(index, range.size());
                return i < 0 || i >= range.size() ? null : Double.valueOf(range.get(i));
            }
            case String s -> {
                int i = listIndex(index, s.length());
                return i < 0 || i >= s.length() ? null : String.valueOf(s.charAt(i));
            }
            case VMap map -> {
                return map.get(Values.key(index));
            }
            default -> throw new VoltException("cannot index " + Values.describe(target), 0);
        }
    }

    /**
     * An index equal to the size appends, so setting index 3 on a three-item list adds a fourth;
     * beyond that is an error, and negative indexes count from the end.
     */
    private static void setIndex(Object target, Object index, Object value) {
        switch (target) {
            case VList list -> {
                int i = listIndex(index, list.size());
                if (i == list.size()) {
                    list.checkGrow(1);
                    list.add(value);
                } else if (i < 0 || i >= list.size()) {
                    throw new VoltException("index " + Values.str(index) + " is outside the list (it has " + list.size() + " items)", 0);
                } else {
                    list.set(i, value);
                }
            }
            case VMap map -> {
                Object key = Values.key(index);
                map.checkGrow(key);
                map.put(key, value);
            }
            default -> throw new VoltException("cannot set an item in " + Values.describe(target), 0);
        }
    }

    /**
     * Negative indexes are shifted only once: with size 3, -1 becomes 2 and -4 becomes -1, which
     * callers treat as out of range. Huge values saturate to the int range and so also land
     * outside.
     */
    private static int listIndex(Object index, int size) {
        if (!(index instanceof Double d)) {
            throw new VoltException("a list index must be a number, not " + Values.describe(index), 0);
        }
        int i = (int) Math.floor(d);
        return i < 0 ? size + i : i;   // negative counts from the end
    }

    private static Object getField(Object target, String name) {
        if (target instanceof VMap map) {
            return map.get(name);
        }
        throw new VoltException("cannot read ." + name + " of " + Values.describe(target) + " - only maps have fields", 0);
    }

    /**
     * Map keys are copied into a fixed list, so changing the map during the loop does not change
     * which keys are visited.
     */
    private static Iter iterator(Object source) {
        return switch (source) {
            case VList l -> new Iter(l, null);
            case VRange r -> new Iter(r, null);
            case String s -> new Iter(s, null);
            case VMap m -> new Iter(m, List.copyOf(m.keySet()));
            default -> throw new VoltException("cannot loop over " + Values.describe(source), 0);
        };
    }

    /**
     * Lists, ranges and text give their position, as a number, for the key; maps give the
     * snapshotted key and read its value live. With one value requested, maps push the key and the
     * others push the item.
     */
    private void next(Iter it, int count) {
        int i = it.index++;
        Object key;
        Object value;
        switch (it.source) {
            case VList l -> {
                key = (double) i;
                value = l.get(i);
            }
            case VRange r -> {
                key = (double) i;
                value = r.get(i);
            }
            case String s -> {
                key = (double) i;
                value = String.valueOf(s.charAt(i));
            }
            case VMap m -> {
                key = it.keys.get(i);
                value = m.get(key);
            }
            default -> throw new VoltException("bad iterator", 0);
        }
        if (count == 2) {
            push(key);
            push(value);
        } else {
            push(it.source instanceof VMap ? key : value);
        }
    }

    // -- image serialization ----------------------------------------------------------------------

    void save(VoltImage.Writer w) throws IOException {
        // The fenced call count and its budget are not part of the image, so saving at a fence is
        // refused.
        if (fencedCall >= 0) {
            throw new IllegalStateException("a program stopped at a fence is saved only once its run is finished");
        }
        w.value(globals);
        w.writeByte(status.ordinal());
        w.writeInt(sp);                                   // slots past sp are dead
        for (int i = 0; i < sp; i++) {
            w.value(stack[i]);
        }
        w.writeInt(fp);
        for (int i = 0; i <= fp; i++) {
            Frame f = frames[i];
            w.value(f.closure);
            w.writeInt(f.ip);
            w.writeInt(f.base);
            w.writeInt(f.handlerCount);
            for (int j = 0; j < f.handlerCount * 2; j++) {
                w.writeInt(f.handlers[j]);
            }
            w.value(f.then);
        }
        w.value(suspendReason);
        w.value(result);
        w.writeBoolean(failure != null);
        if (failure != null) {
            w.string(failure.getMessage());
            w.writeInt(failure.line());
            w.string(failure.chunk());
            w.value(failure.value());
        }
        w.writeLong(executed);
        w.writeLong(pendingCharge);
    }

    static Vm load(VoltImage.Reader r, Map<String, Object> builtins, Map<String, Object> globalsInto)
            throws IOException {
        // With globalsInto given, the image's globals are filled into that map; otherwise they are
        // read back as a value.
        Vm vm = new Vm(builtins, globalsInto != null ? r.fill(globalsInto) : (Map<String, Object>) r.value());
        vm.status = Status.values()[r.readByte()];
        vm.sp = r.readInt();
        if (vm.sp < 0 || vm.sp > MAX_STACK) {
            throw new VoltImage.ImageException("bad stack size " + vm.sp);
        }
        // Sized to a power of two at least 256: sp = 300 gives highestOneBit 256 times 2, which is
        // 512.
        vm.stack = new Object[Math.min(MAX_STACK, Math.max(256, Integer.highestOneBit(Math.max(1, vm.sp)) * 2))];
        for (int i = 0; i < vm.sp; i++) {
            vm.stack[i] = r.value();
        }
        vm.fp = r.readInt();
        if (vm.fp >= MAX_FRAMES) {
            throw new VoltImage.ImageException("bad call depth " + vm.fp);
        }
        for (int i = 0; i <= vm.fp; i++) {
            // Every live frame is rebuilt as a new Frame; frames above fp stay null until enter
            // creates them.
            Frame f = vm.frames[i] = new Frame();
            f.closure = (Closure) r.value();
            f.ip = r.readInt();
            f.base = r.readInt();
            f.handlerCount = r.readInt();
            // bound the count before it sizes an array
            if (f.handlerCount < 0 || f.handlerCount > MAX_STACK) {
                throw new VoltImage.ImageException("bad handler count " + f.handlerCount);
            }
            if (f.handlerCount * 2 > f.handlers.length) {
                // Rounded up to a power of two: five handlers need 10 ints, which gives 8 * 2 =
                // 16.
                f.handlers = new int[Integer.highestOneBit(f.handlerCount * 2) * 2];
            }
            for (int j = 0; j < f.handlerCount * 2; j++) {
                f.handlers[j] = r.readInt();
            }
            f.then = r.value();
        }
        vm.suspendReason = r.value();
        vm.result = r.value();
        if (r.readBoolean()) {
            String message = r.string();
            int line = r.readInt();
            String chunk = r.string();
            vm.failure = new VoltException(message, line, chunk, r.value());
        }
        vm.executed = r.readLong();
        vm.pendingCharge = r.readLong();
        return vm;
    }

    /**
     * Lets the image code recognize an iterator sitting on the stack and route it to writeIter and
     * readIter.
     */
    static boolean isIter(Object o) {
        return o instanceof Iter;
    }

    static void writeIter(Object o, VoltImage.Writer w) throws IOException {
        Iter it = (Iter) o;
        w.value(it.source);
        // A count of -1 marks an iterator without snapshotted keys, meaning any source other than
        // a map.
        w.writeInt(it.keys == null ? -1 : it.keys.size());
        if (it.keys != null) {
            for (Object k : it.keys) {
                w.value(k);
            }
        }
        w.writeInt(it.index);
    }

    static Object readIter(VoltImage.Reader r) throws IOException {
        Object source = r.value();
        int n = r.readInt();
        if (n > MAX_STACK) {
            throw new VoltImage.ImageException("bad loop over " + n + " keys");
        }
        List<Object> keys = null;
        // Restored keys are wrapped as unmodifiable, and index picks up where the saved loop
        // stopped.
        if (n >= 0) {
            keys = new ArrayList<>(n);
            for (int i = 0; i < n; i++) {
                keys.add(r.value());
            }
            keys = Collections.unmodifiableList(keys);
        }
        Iter it = new Iter(source, keys);
        it.index = r.readInt();
        return it;
    }
}
