/*
 * Declares the tree nodes of Volt programs as records under two sealed interfaces, so a switch
 * over Stmt or Expr can cover every kind. Each record holds only its children and its line. Lists
 * of statements stand for bodies, and some fields are null to mean an absent part, as each record
 * notes.
 */
package com.melnevex.tech.volt;

import java.util.List;

/**
 * The syntax tree the {@link Parser} builds and the {@link Compiler} walks. Every node carries the
 * source line it started on, for error messages and the line table.
 */
final class Ast {
    private Ast() {
    }

    /** A statement. */
    sealed interface Stmt permits Let, FnDecl, Assign, ExprStmt, If, While, ForIn, ForRange, Return,
            Break, Continue, Block, Try, Throw {
        int line();
    }

    /** An expression. */
    sealed interface Expr permits Num, Str, Bool, Null, Name, ListLit, MapLit, Unary, Binary, Logical,
            Call, Method, Index, Field, FnExpr {
        int line();
    }

    // === Statements ===

    /** {@code let name = init}; a missing initializer is a {@link Null}. */
    record Let(String name, Expr init, int line) implements Stmt { }

    /** {@code fn name(params) { body }}. */
    record FnDecl(String name, FnExpr fn, int line) implements Stmt { }

    /** {@code target = value}, or a compound form whose bare operator is {@code op} ("+" for +=). */
    record Assign(Expr target, String op, Expr value, int line) implements Stmt { }

    /**
     * An expression standing alone as a statement, such as a call.
     */
    record ExprStmt(Expr expr, int line) implements Stmt { }

    /** {@code otherwise} is null when there is no else branch. */
    record If(Expr cond, List<Stmt> then, List<Stmt> otherwise, int line) implements Stmt { }

    /**
     * A loop that repeats body while cond holds.
     */
    record While(Expr cond, List<Stmt> body, int line) implements Stmt { }

    /** {@code for second in iterable}, or {@code for first, second in iterable}; first may be null. */
    record ForIn(String first, String second, Expr iterable, List<Stmt> body, int line) implements Stmt { }

    /** {@code for name = start, end}. */
    record ForRange(String name, Expr start, Expr end, List<Stmt> body, int line) implements Stmt { }

    /** {@code value} is null for a bare return. */
    record Return(Expr value, int line) implements Stmt { }

    record Break(int line) implements Stmt { }

    record Continue(int line) implements Stmt { }

    /**
     * A statement list nested as one statement.
     */
    record Block(List<Stmt> body, int line) implements Stmt { }

    /** {@code name} is null when the catch binds nothing. */
    record Try(List<Stmt> body, String name, List<Stmt> handler, int line) implements Stmt { }

    /**
     * Raises value as an error, which a Try's handler can catch.
     */
    record Throw(Expr value, int line) implements Stmt { }

    // === Expressions ===

    record Num(double value, int line) implements Expr { }

    record Str(String value, int line) implements Expr { }

    record Bool(boolean value, int line) implements Expr { }

    /**
     * The null literal; a let without an initializer also holds one.
     */
    record Null(int line) implements Expr { }

    /**
     * A reference to a variable or function by its name.
     */
    record Name(String name, int line) implements Expr { }

    record ListLit(List<Expr> items, int line) implements Expr { }

    /** Keys and values pair up by position. */
    record MapLit(List<Expr> keys, List<Expr> values, int line) implements Expr { }

    /** {@code op} is "-" or "!". */
    record Unary(String op, Expr operand, int line) implements Expr { }

    /**
     * op holds the operator's text, such as "+" or "<="; and/or go to Logical instead.
     */
    record Binary(String op, Expr left, Expr right, int line) implements Expr { }

    /** {@code and} is true for and/&&, false for or/||. */
    record Logical(boolean and, Expr left, Expr right, int line) implements Expr { }

    /**
     * callee can be any expression, so calls of calls or of indexed values fit.
     */
    record Call(Expr callee, List<Expr> args, int line) implements Expr { }

    /**
     * A call written receiver.name(args), kept apart from a Call whose callee is a Field.
     */
    record Method(Expr receiver, String name, List<Expr> args, int line) implements Expr { }

    /**
     * An access written target[index].
     */
    record Index(Expr target, Expr index, int line) implements Expr { }

    /**
     * An access written target.name, without a call.
     */
    record Field(Expr target, String name, int line) implements Expr { }

    /** {@code name} is null for an anonymous function. */
    record FnExpr(String name, List<String> params, List<Stmt> body, int line) implements Expr { }
}
