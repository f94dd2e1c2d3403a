/*
 * Both entry points compile the source and wrap the result in a Closure with an empty cell array,
 * since a top-level chunk captures nothing. The two differ only in the REPL flag passed to the
 * compiler.
 */
package com.melnevex.tech.volt;

/** The front door: compiles Volt source into a closure ready for a {@link Vm}. */
public final class Volt {
    private Volt() {
    }

    /** Compiles a program; its top-level locals become the exported map it returns. */
    public static Closure compile(String source, String chunk) {
        return new Closure(Compiler.compile(source, chunk, false), new Cell[0]);
    }

    /** Compiles REPL input: top-level lets are globals and a trailing expression is the result. */
    public static Closure compileRepl(String source, String chunk) {
        return new Closure(Compiler.compile(source, chunk, true), new Cell[0]);
    }
}
