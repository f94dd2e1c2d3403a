/*
 * Compiles one source chunk into a tree of Proto objects. compile parses the text with Parser, and
 * stmt and expr walk the tree, appending integer opcodes and their operands to a flat code list,
 * with a parallel lines list holding the source line of every word. Names resolve to a local slot
 * first, then to an upvalue captured through the parent chain, and otherwise to a global name
 * constant. Each function literal gets its own Compiler whose parent is the enclosing one, and
 * finish turns the lists into arrays. Jumps are emitted with a -1 placeholder and patched once
 * their target is known. Break and continue jumps are collected on a stack of Loop records.
 */
package com.melnevex.tech.volt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Compiles the parsed AST into bytecode.
 *
 * Variables resolve to local slots, then to upvalues in enclosing
 * functions, then to globals. Top-level lets in the REPL are globals
 * too — each chunk gets a fresh Compiler, so locals from one input
 * cannot leak into the next.
 */
final class Compiler {
    /** Bindings within one function, plus captures from enclosing ones. */
    private record Upval(boolean fromLocal, int index, String name) { }
    /**
     * depth is the block depth at which the name was declared, and end() uses it to drop the
     * entry. slot is the frame slot the value lives in. Slots are reused once their block ends.
     */
    private record Local(String name, int depth, int slot) { }

    /**
     * One loop that break and continue may leave. breaks and continues hold the code positions of
     * jump operands that closeLoop patches. tryDepth is the try depth when the loop began.
     * extraStack counts values the loop keeps on the operand stack for its whole run.
     */
    private static final class Loop {
        final List<Integer> breaks = new ArrayList<>();
        final List<Integer> continues = new ArrayList<>();
        final int tryDepth;
        final int extraStack;
        /**
         * Stays -1 for range loops, whose step code is only emitted after the body, so their
         * continues are recorded and patched later.
         */
        int continueTarget = -1;   // absolute target when known up front

        Loop(int tryDepth, int extraStack) {
            this.tryDepth = tryDepth;
            this.extraStack = extraStack;
        }
    }

    private final Compiler parent;
    private final String name;
    private final String chunk;
    private final boolean repl;

    /**
     * Opcodes and operands are interleaved here. lines must stay the same length, one entry per
     * word, which is why the for-in case appends its extra operand to both lists.
     */
    private final List<Integer> code = new ArrayList<>();
    private final List<Integer> lines = new ArrayList<>();
    private final List<Object> constants = new ArrayList<>();
    /**
     * Maps a constant to its table index so equal values, such as the same name used twice, share
     * one slot, by equals and hashCode.
     */
    private final Map<Object, Integer> constantIndex = new HashMap<>();
    private final List<Local> locals = new ArrayList<>();
    private final List<Upval> upvalues = new ArrayList<>();
    private final List<Loop> loops = new ArrayList<>();

    /**
     * Block depth: 0 at the top of a chunk. A function body starts at 1.
     */
    private int depth;
    private int nextSlot;
    /**
     * The frame-size high-water mark. nextSlot drops when a block ends, but this never does.
     */
    private int maxSlots;
    /**
     * The number of try bodies currently being compiled. jumpOut compares it with the loop's
     * recorded value.
     */
    private int tryDepth;
    private int line = 1;
    /**
     * The current statement-plus-expression recursion depth, checked against MAX_DEPTH by enter().
     */
    private int nesting;
    static final int MAX_DEPTH = 500;

    private Compiler(Compiler parent, String name, String chunk, boolean repl) {
        this.parent = parent;
        this.name = name;
        this.chunk = chunk;
        this.repl = repl;
    }

    /** Parse and compile a chunk into a top-level function. */
    static Proto compile(String source, String chunk, boolean repl) {
        // Only a StackOverflowError is translated. VoltExceptions from parsing or compiling pass
        // through with their chunk name already attached.
        Proto root;
        try {
            root = compileTree(source, chunk, repl);
        } catch (StackOverflowError e) {
            // extreme nesting can overflow the host stack
            // before the depth limit triggers; never leak a host error
            throw new VoltException("too much nesting", 0, chunk, "too much nesting");
        }
        Unit.of(root, source, chunk, repl);
        return root;
    }

    /** Counts one more level of statement or expression nesting. */
    private void enter() {
        // The counter is pre-incremented, so level 501 is the first to throw. stmt and expr
        // decrement it only on normal exit, which is harmless because a throw abandons the whole
        // compile.
        if (++nesting > MAX_DEPTH) {
            throw new VoltException("too much nesting (an expression or block more than 500 levels deep)", line);
        }
    }

    /**
     * Builds the main function. In REPL mode, the last statement, if it is an expression, becomes
     * the result. Otherwise the chunk returns a map of its exported locals.
     */
    private static Proto compileTree(String source, String chunk, boolean repl) {
        List<Ast.Stmt> program;
        try {
            program = Parser.parse(source);
        } catch (VoltException e) {
            // Parser errors keep their own line but gain the chunk name.
            throw e.at(chunk, e.line());
        }
        Compiler c = new Compiler(null, "main", chunk, repl);
        try {
            if (repl) {
                for (int i = 0; i < program.size(); i++) {
                    Ast.Stmt s = program.get(i);

                    // Only the final statement is treated this way. Earlier expression statements
                    // go through stmt, which discards their value with 4. For example, input "1;
                    // 2" yields 2.
                    if (i == program.size() - 1 && s instanceof Ast.ExprStmt es) {
                        // trailing expression: its value is the result
                        c.line = es.line();
                        c.expr(es.expr());
                        // 37 is the same opcode a return statement ends with, so the expression's
                        // value is returned.
                        c.emit(37);
                        return c.finish(0);
                    }

                    c.stmt(s);
                }
                // 1 is what a null literal emits, so a REPL chunk ending in a statement returns
                // null.
                c.emit(1);   // ends in a non-expression: no value
                c.emit(37);
            } else {
                for (Ast.Stmt s : program) {
                    c.stmt(s);
                }
                // Every top-level local not starting with "_" or "(" is
                // exported. Collect them into one map and return the map.
                int exported = 0;
                // Each export pushes its name constant and then the local's value with 7, the
                // opcode load uses for locals. The 39 that follows, which map literals also emit,
                // takes the pair count. For example, "let a = 1; let _b = 2" exports only a, with
                // a count of 1.
                for (Local local : c.locals) {
                    if (local.depth() == 0 && !local.name().startsWith("_")
                            && !local.name().startsWith("(")) {   // "(compiler temporaries)"
                        c.emitConst(local.name());
                        c.emit(7, local.slot());
                        exported++;
                    }
                }
                c.emit(39, exported);
                c.emit(37);
            }
        } catch (VoltException e) {
            // Compile errors are tagged with the chunk name and the line of the statement or
            // expression being compiled when they were thrown.
            throw e.at(chunk, c.line);
        }
        return c.finish(0);
    }

    /**
     * params is the parameter count. The frame size is never below it. The upvalue records are
     * split into two parallel arrays in capture order, which is the order addUpvalue assigned
     * their indices.
     */
    private Proto finish(int params) {
        int[] codeArray = new int[code.size()];
        int[] lineArray = new int[lines.size()];
        for (int i = 0; i < codeArray.length; i++) {
            codeArray[i] = code.get(i);
            lineArray[i] = lines.get(i);
        }
        boolean[] fromLocal = new boolean[upvalues.size()];
        int[] index = new int[upvalues.size()];
        for (int i = 0; i < upvalues.size(); i++) {
            fromLocal[i] = upvalues.get(i).fromLocal();
            index[i] = upvalues.get(i).index();
        }
        return new Proto(name, chunk, params, Math.max(maxSlots, params),
                codeArray, lineArray, constants.toArray(), fromLocal, index);
    }

    // ---- emission ----

    private int emit(int op, int... operands) {
        // Returns the code offset of the opcode itself. Every operand is given the same current
        // line.
        int at = code.size();
        code.add(op);
        lines.add(line);
        for (int operand : operands) {
            code.add(operand);
            lines.add(line);
        }
        return at;
    }

    private int constant(Object value) {
        // Proto instances have identity: never dedupe them
        Object key = (value instanceof Proto) ? new Object() : value;
        // Other values dedupe through equals. For example, calling constant("x") twice returns one
        // index.
        Integer existing = constantIndex.get(key);
        if (existing != null) {
            return existing;
        }
        constants.add(value);
        constantIndex.put(key, constants.size() - 1);
        return constants.size() - 1;
    }

    private void emitConst(Object value) {
        emit(0, constant(value));
    }

    /** Emits a jump with a placeholder target; returns the operand index. */
    private int emitJump(int op) {
        // -1 is a placeholder. The returned position is the operand word, not the opcode, and
        // patch overwrites exactly that word.
        emit(op, -1);
        return code.size() - 1;
    }

    private void patch(int operandAt) {
        // Points the jump at the next instruction to be emitted, as an absolute code offset.
        code.set(operandAt, code.size());
    }

    private int here() {
        return code.size();
    }

    // ---- scopes and variables ----

    private void begin() {
        depth++;
    }

    /**
     * Pops every local deeper than the new depth. It then restarts nextSlot just past the last
     * surviving slot, so sibling blocks reuse the same slots. For example, a block holding a in
     * slot 0 and b in slot 1 with no outer locals leaves nextSlot at 0.
     */
    private void end() {
        depth--;
        while (!locals.isEmpty() && locals.getLast().depth() > depth) {
            locals.removeLast();
        }
        nextSlot = locals.isEmpty() ? 0 : locals.getLast().slot() + 1;
    }

    /**
     * There is no duplicate check. A second let of the same name gets a new slot, and
     * resolveLocal's backward search makes the newer one win.
     */
    private int declare(String localName) {
        int slot = nextSlot++;
        maxSlots = Math.max(maxSlots, nextSlot);
        locals.add(new Local(localName, depth, slot));
        return slot;
    }

    /**
     * Only the REPL's main compiler at depth 0 qualifies. Function compilers always have a parent.
     */
    private boolean topLevelGlobal() {
        return repl && parent == null && depth == 0;
    }

    private int resolveLocal(String n) {
        // The search runs from the newest entry, so inner and later bindings shadow outer ones.
        for (int i = locals.size() - 1; i >= 0; i--) {
            if (locals.get(i).name().equals(n)) {
                return locals.get(i).slot();
            }
        }
        return -1;
    }

    /**
     * Returns the upvalue index of {@code n} in this function,
     * capturing it from enclosing functions as needed; -1 if it is
     * global.
     */
    private int resolveUpvalue(String n) {
        // The main function has nothing to capture from, so a name that is not local there is
        // global.
        if (parent == null) {
            return -1;
        }
        // Capturing a local two functions out adds an entry at every level on the way. The middle
        // function records fromLocal=true with the slot, and the inner one records fromLocal=false
        // with the middle function's upvalue index.
        int local = parent.resolveLocal(n);
        if (local >= 0) {
            return addUpvalue(true, local, n);
        }
        int up = parent.resolveUpvalue(n);
        if (up >= 0) {
            return addUpvalue(false, up, n);
        }
        return -1;
    }

    /**
     * Entries are deduplicated by source kind and index, not by name, so repeated references to
     * one variable share an upvalue.
     */
    private int addUpvalue(boolean fromLocal, int index, String n) {
        for (int i = 0; i < upvalues.size(); i++) {
            Upval u = upvalues.get(i);
            if (u.fromLocal() == fromLocal && u.index() == index) {
                return i;
            }
        }
        upvalues.add(new Upval(fromLocal, index, n));
        return upvalues.size() - 1;
    }

    private void block(List<Ast.Stmt> body) {
        begin();
        for (Ast.Stmt s : body) {
            stmt(s);
        }
        end();
    }

    // ---- statements ----

    private void stmt(Ast.Stmt s) {
        line = s.line();
        // enter on the way in, leave on the way out, so {@code nesting}
        // tracks the current depth
        enter();
        switch (s) {
            case Ast.Let let -> {
                expr(let.init());
                // The initializer is compiled before the name is declared, so inside it the name
                // still refers to any outer binding. The new value is stored with 6 into a fresh
                // slot, or with 13 under the name constant for REPL globals.
                if (topLevelGlobal()) {
                    emit(13, constant(let.name()));
                } else {
                    emit(6, declare(let.name()));
                }
            }
            case Ast.FnDecl decl -> {
                if (topLevelGlobal()) {
                    function(decl.fn());
                    emit(13, constant(decl.name()));
                } else {
                    // declare first so the body can refer to itself
                    // (recursion)
                    emit(1);
                    int slot = declare(decl.name());
                    emit(6, slot);
                    function(decl.fn());
                    emit(8, slot);
                }
            }
            case Ast.Assign assign -> assign(assign);
            case Ast.ExprStmt e -> {
                expr(e.expr());
                emit(4);
            }
            case Ast.If iff -> {
                expr(iff.cond());
                // The target is patched to the start of the else block, or to after the statement
                // when there is no else.
                int toElse = emitJump(32);
                block(iff.then());
                if (iff.otherwise() == null) {
                    patch(toElse);
                } else {
                    // The then branch jumps past the else block.
                    int toEnd = emitJump(31);
                    patch(toElse);
                    block(iff.otherwise());
                    patch(toEnd);
                }
            }
            case Ast.While wh -> {
                // top comes before the condition, so both the back edge and a continue re-test the
                // condition. Because top is known up front, continues jump there directly.
                int top = here();
                expr(wh.cond());
                int exit = emitJump(32);
                Loop loop = new Loop(tryDepth, 0);
                loop.continueTarget = top;
                loops.add(loop);
                block(wh.body());
                loops.removeLast();
                emit(31, top);
                patch(exit);
                // Breaks land after the loop's exit point.
                closeLoop(loop, top);
            }
            case Ast.ForIn fi -> {
                expr(fi.iterable());
                // The value produced from the iterable stays on the stack for the whole loop,
                // hence extraStack 1.
                emit(41);
                int top = here();
                boolean pair = (fi.first() != null);
                // This jump carries two operands: the exit target and the binding count. emitJump
                // writes only the first, so the count is appended by hand.
                int exit = emitJump(42);
                code.add(pair ? 2 : 1);   // second operand: binding count
                lines.add(line);
                Loop loop = new Loop(tryDepth, 1);   // break must pop the iterator
                loop.continueTarget = top;
                loops.add(loop);
                begin();
                // The value name is declared before the key name, so it takes the lower slot, and
                // it is stored first.
                int valueSlot = declare(fi.second());
                if (pair) {
                    int keySlot = declare(fi.first());
                    emit(6, valueSlot);
                    emit(6, keySlot);
                } else {
                    emit(6, valueSlot);
                }
                // The body statements are compiled in the loop variables' own scope rather than a
                // nested block.
                for (Ast.Stmt b : fi.body()) {
                    stmt(b);
                }
                end();
                loops.removeLast();
                emit(31, top);
                patch(exit);
                closeLoop(loop, top);
            }
            case Ast.ForRange fr -> {
                // An outer scope holds two hidden locals. Their names start with "(", so source
                // identifiers cannot name them. The start and end expressions are each evaluated
                // once.
                begin();
                expr(fr.start());
                int counter = declare("(i)");
                emit(6, counter);
                expr(fr.end());
                int limit = declare("(end)");
                emit(6, limit);
                int top = here();
                emit(7, counter);
                emit(7, limit);
                // 27 is what "<" compiles to, so the end bound is exclusive. For example, a range
                // from 0 to 3 binds 0, 1 and 2.
                emit(27);
                int exit = emitJump(32);
                Loop loop = new Loop(tryDepth, 0);
                loops.add(loop);
                begin();   // fresh binding per iteration
                emit(7, counter);
                emit(6, declare(fr.name()));
                for (Ast.Stmt b : fr.body()) {
                    stmt(b);
                }
                end();
                loops.removeLast();
                // Continue targets this increment, not top, so the counter still advances. Because
                // the position is only known here, continues are recorded and patched by
                // closeLoop.
                int step = here();   // continue lands here
                emit(7, counter);
                // The counter is incremented by adding 1.0 with 18, which is "+" in arithmetic,
                // and written back with 8.
                emitConst(1.0);
                emit(18);
                emit(8, counter);
                emit(31, top);
                patch(exit);
                closeLoop(loop, step);
                // Ends the outer scope, releasing the counter and limit slots.
                end();
            }
            case Ast.Return ret -> {
                if (ret.value() == null) {
                    emit(1);
                } else {
                    expr(ret.value());
                }
                emit(37);
            }
            case Ast.Break br -> jumpOut(true);
            case Ast.Continue co -> jumpOut(false);
            case Ast.Block b -> block(b.body());
            case Ast.Try t -> {
                // 43 carries the handler's position as a placeholder. After the body, 44 is
                // emitted and a jump skips the handler. The handler block receives one value,
                // which is either bound to the given name or popped.
                int handler = emitJump(43);
                tryDepth++;
                block(t.body());
                tryDepth--;
                emit(44);
                int toEnd = emitJump(31);
                patch(handler);
                begin();
                if (t.name() != null) {
                    emit(6, declare(t.name()));
                } else {
                    emit(4);   // discard the error value
                }
                for (Ast.Stmt b : t.handler()) {
                    stmt(b);
                }
                end();
                patch(toEnd);
            }
            case Ast.Throw th -> {
                expr(th.value());
                emit(45);
            }
        }
        // This is reached only on normal completion.
        nesting--;
    }

    /**
     * Breaks go to the current end of code, and recorded continues go to the given target.
     */
    private void closeLoop(Loop loop, int continueTarget) {
        for (int at : loop.breaks) {
            code.set(at, here());
        }
        for (int at : loop.continues) {
            code.set(at, continueTarget);
        }
    }

    private void jumpOut(boolean isBreak) {
        if (loops.isEmpty()) {
            throw new VoltException((isBreak ? "break" : "continue")
                    + " is only allowed inside a loop", line);
        }
        Loop loop = loops.getLast();
        // close error regions opened since the loop, so the jump does not
        // leave them armed (which would swallow later errors)
        for (int i = loop.tryDepth; i < tryDepth; i++) {
            emit(44);
        }
        if (isBreak) {
            // Only break pops the loop's extra stack values. Continue returns to top, where the
            // for-in iterator is still needed.
            for (int i = 0; i < loop.extraStack; i++) {
                emit(4);   // discard for-in iterators still on the stack
            }
            loop.breaks.add(emitJump(31));
        } else if (loop.continueTarget >= 0) {
            emit(31, loop.continueTarget);
        } else {
            loop.continues.add(emitJump(31));
        }
    }

    /**
     * For any operator other than "=", the current value is read, combined with the right-hand
     * side through arithmetic, and written back. arithmetic throws for operator strings it does
     * not know.
     */
    private void assign(Ast.Assign a) {
        String op = a.op();
        switch (a.target()) {
            case Ast.Name n -> {
                if (!op.equals("=")) {
                    load(n.name());
                    expr(a.value());
                    arithmetic(op);
                } else {
                    expr(a.value());
                }
                store(n.name());
            }
            case Ast.Index ix -> {
                // The target and index expressions are compiled once each. The compound form emits
                // 46 before the index read 14, and the final write is 15.
                expr(ix.target());
                expr(ix.index());
                if (!op.equals("=")) {
                    emit(46);
                    emit(14);
                    expr(a.value());
                    arithmetic(op);
                } else {
                    expr(a.value());
                }
                emit(15);
            }
            case Ast.Field f -> {
                expr(f.target());
                if (!op.equals("=")) {
                    // The target is compiled once. The compound form emits 5 before the field read
                    // 16, and the write uses 17 with the same name constant.
                    emit(5);
                    emit(16, constant(f.name()));
                    expr(a.value());
                    arithmetic(op);
                } else {
                    expr(a.value());
                }
                emit(17, constant(f.name()));
            }
            default -> throw new VoltException("cannot assign to that", line);
        }
    }

    /**
     * Resolving may add upvalue entries as a side effect. An unresolved name becomes a global read
     * by name constant.
     */
    private void load(String n) {
        int slot = resolveLocal(n);
        if (slot >= 0) {
            emit(7, slot);
            return;
        }
        int up = resolveUpvalue(n);
        if (up >= 0) {
            emit(9, up);
            return;
        }
        emit(11, constant(n));
    }

    /**
     * This mirrors load with the write opcodes 8, 10 and 12. Assigning a name that is neither
     * local nor captured writes a global, even inside a function.
     */
    private void store(String n) {
        int slot = resolveLocal(n);
        if (slot >= 0) {
            emit(8, slot);
            return;
        }
        int up = resolveUpvalue(n);
        if (up >= 0) {
            emit(10, up);
            return;
        }
        emit(12, constant(n));
    }

    /**
     * Shared by compound assignment and binary expressions. Comparisons map here too, while and/or
     * are handled by logical.
     */
    private void arithmetic(String op) {
        int i;
        switch (op) {
            case "+" -> i = 18;
            case "-" -> i = 19;
            case "*" -> i = 20;
            case "/" -> i = 21;
            case "%" -> i = 22;
            case "==" -> i = 25;
            case "!=" -> i = 26;
            case "<" -> i = 27;
            case "<=" -> i = 28;
            case ">" -> i = 29;
            case ">=" -> i = 30;
            default -> throw new VoltException("unknown operator " + op, line);
        }
        emit(i);
    }

    // ---- expressions ----

    private void expr(Ast.Expr e) {
        // The caller's line is restored on normal exit, so anything emitted after this expression
        // is attributed to the caller's line.
        int saved = line;
        line = e.line();
        // Every expression counts towards the nesting limit too, so very
        // deep nesting becomes a compile error instead of overflowing the
        // Java stack.
        enter();
        switch (e) {
            case Ast.Num n -> emitConst(n.value());
            case Ast.Str s -> emitConst(s.value());
            case Ast.Bool b -> emit(b.value() ? 2 : 3);
            case Ast.Null n -> emit(1);
            case Ast.Name n -> load(n.name());
            case Ast.ListLit l -> {
                // List literals are capped at 16384 items. Map literals have no such check here.
                if (l.items().size() > 16384) {
                    throw new VoltException("list literal is too long", line);
                }
                for (Ast.Expr item : l.items()) {
                    expr(item);
                }
                // All items are pushed in order, and the operand gives their count.
                emit(38, l.items().size());
            }
            case Ast.MapLit m -> {
                for (int i = 0; i < m.keys().size(); i++) {
                    expr(m.keys().get(i));
                    expr(m.values().get(i));
                }
                // Keys and values are pushed alternately, and the operand is the pair count, not
                // the word count.
                emit(39, m.keys().size());
            }
            case Ast.Unary u -> {
                expr(u.operand());
                // Only "-" maps to 23. Every other unary operator emits 24.
                emit(u.op().equals("-") ? 23 : 24);
            }
            case Ast.Binary b -> binary(b);
            case Ast.Logical l -> logical(l);
            case Ast.Call c -> {
                expr(c.callee());
                for (Ast.Expr arg : c.args()) {
                    expr(arg);
                }
                line = c.line();
                emit(35, c.args().size());
            }
            case Ast.Method m -> {
                expr(m.receiver());
                for (Ast.Expr arg : m.args()) {
                    expr(arg);
                }
                line = m.line();
                // The two operands are the method name constant and the argument count.
                emit(36, constant(m.name()), m.args().size());
            }
            case Ast.Index ix -> {
                expr(ix.target());
                expr(ix.index());
                line = ix.line();
                emit(14);
            }
            case Ast.Field f -> {
                expr(f.target());
                line = f.line();
                emit(16, constant(f.name()));
            }
            case Ast.FnExpr fn -> function(fn);
        }
        nesting--;
        line = saved;
    }

    /**
     * Only the left spine is collected. For example, (1 + 2) * 3 gives chain [*, +] and leaf 1,
     * which is emitted as 1, 2, "+", 3, "*". The inner spine nodes skip enter(), so long chains do
     * not count against MAX_DEPTH, but right operands still recurse.
     */
    private void binary(Ast.Binary top) {
        // left-fold chains iteratively: "1 + 2 + 3 + ..." would otherwise
        // recurse once per link
        List<Ast.Binary> chain = new ArrayList<>();
        Ast.Expr e = top;
        while (e instanceof Ast.Binary b) {
            chain.add(b);
            e = b.left();
        }
        expr(e);
        for (int i = chain.size() - 1; i >= 0; i--) {
            Ast.Binary b = chain.get(i);
            expr(b.right());
            line = b.line();
            arithmetic(b.op());
        }
    }

    private void logical(Ast.Logical top) {
        // and/or chains fold iteratively for the same reason
        List<Ast.Logical> chain = new ArrayList<>();
        Ast.Expr e = top;
        while (e instanceof Ast.Logical l) {
            chain.add(l);
            e = l.left();
        }
        expr(e);
        for (int i = chain.size() - 1; i >= 0; i--) {
            Ast.Logical l = chain.get(i);
            line = l.line();
            // 33 for and, 34 for or. The jump sits after the left operand and skips the right one,
            // landing just past it.
            int skip = emitJump(l.and() ? 33 : 34);
            expr(l.right());
            patch(skip);
        }
    }

    /**
     * The new compiler starts at depth 1, so lets in the body are locals and are neither globals
     * nor exports. Parameters take slots 0 to n-1 in order, and a repeated name is rejected.
     */
    private void function(Ast.FnExpr fn) {
        String fnName = fn.name() == null ? "anonymous" : fn.name();
        Compiler inner = new Compiler(this, fnName, chunk, false);
        inner.line = fn.line();
        inner.depth = 1;
        // The inner count is not copied back, because the outer nesting is unchanged once the
        // inner compiler returns.
        inner.nesting = nesting;   // a closure is not a fresh stack
        for (String param : fn.params()) {
            if (inner.resolveLocal(param) >= 0) {
                throw new VoltException("parameter '" + param + "' is listed twice", fn.line());
            }
            inner.declare(param);
        }
        for (Ast.Stmt s : fn.body()) {
            inner.stmt(s);
        }
        // Falling off the end of a body returns null, just as a bare return does.
        inner.emit(1);   // implicit return value
        inner.emit(37);
        Proto proto = inner.finish(fn.params().size());
        // Each function literal gets its own constant slot, because constant never shares a Proto,
        // and 40 takes that index.
        emit(40, constant(proto));
    }
}
