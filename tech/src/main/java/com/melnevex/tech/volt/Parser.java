/*
 * Parses a whole Volt source string into a list of statements by pulling tokens from the lexer
 * through one cursor, with one token of lookahead. The only two-token lookahead tells a named
 * function declaration apart. The line numbers of tokens decide where postfix chains and bare
 * returns stop. The methods share two pieces of state: the read position and a nesting counter.
 * Each recursive entry that calls enter() lowers the counter again once its nested work returns.
 * Every error is a VoltException tagged with a line number.
 */
package com.melnevex.tech.volt;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns Volt source into a {@link Ast} tree, by recursive descent.
 * <p>
 * The precedence ladder, loosest binding first:
 * <pre>
 *   or  and  not  ==   +   *   unary  calls/fields/index  primary
 * </pre>
 * Two layout rules: a call's {@code (} and an index's {@code [} must
 * follow their subject on the same line — that is what stops a newline
 * ending one statement and opening the next from being welded into a call.
 */
final class Parser {

    /**
     * How deeply blocks, parentheses, brackets and unary chains may nest
     * before the parser refuses. The parser is recursive descent, so
     * without this a hostile input could blow the Java stack instead of
     * raising a clean error.
     */
    static final int MAX_NESTING = 200;

    /**
     * The parser relies on this list ending with an EOF token. advance() stops there and atEnd()
     * tests for it, so peek() stays in bounds.
     */
    private final List<Lexer.Token> tokens;
    /**
     * Index of the next unread token; it only ever moves forward, because the parser never
     * backtracks.
     */
    private int pos;
    /**
     * Current recursion depth as counted by enter(). A thrown error leaves it raised, which does
     * no harm because each parse() call builds a new Parser.
     */
    private int nesting;

    private Parser(List<Lexer.Token> tokens) {
        this.tokens = tokens;
    }

    /**
     * If the lexer yields only EOF, the loop never runs and the result is an empty list.
     */
    static List<Ast.Stmt> parse(String source) {
        Parser p = new Parser(Lexer.tokenize(source));
        List<Ast.Stmt> out = new java.util.ArrayList<>();
        while (!p.atEnd()) {
            out.add(p.statement());
        }
        return out;
    }

    // === Token plumbing ===

    private Lexer.Token peek() {
        return tokens.get(pos);
    }

    private Lexer.Token previous() {
        // Only valid once at least one token has been consumed; postfix() calls it right after
        // primary() has taken one.
        return tokens.get(pos - 1);
    }

    private boolean atEnd() {
        return peek().kind() == Lexer.Kind.EOF;
    }

    /**
     * At EOF this returns the EOF token without moving, so repeated calls cannot run off the list.
     * Loops that must end check atEnd() themselves, as block() does.
     */
    private Lexer.Token advance() {
        Lexer.Token t = peek();
        if (!atEnd()) {
            pos++;
        }
        return t;
    }

    private boolean check(String s) {
        return peek().is(s);
    }

    private boolean match(String s) {
        if (!check(s)) {
            return false;
        }
        advance();
        return true;
    }

    /**
     * For example, parsing "(1 2" with expect(")", "to close the parenthesis") fails with
     * "expected ')' to close the parenthesis, found" followed by the token 2.
     */
    private Lexer.Token expect(String s, String context) {
        if (check(s)) {
            return advance();
        }
        throw error("expected '" + s + "' " + context + ", found " + peek());
    }

    /**
     * Keywords get their own message, so "let if = 1" reports a reserved word instead of a generic
     * missing name.
     */
    private String identifier(String context) {
        Lexer.Token t = peek();
        if (t.kind() != Lexer.Kind.IDENT) {
            if (t.kind() == Lexer.Kind.KEYWORD) {
                throw error("'" + t.text() + "' is a reserved word and cannot be used as a name");
            }
            throw error("expected a name " + context + ", found " + t);
        }
        advance();
        return t.text();
    }

    /**
     * Uses the line of the token where parsing stopped, which can be later than the line where the
     * statement began.
     */
    private VoltException error(String message) {
        return new VoltException(message, peek().line());
    }

    // === Statements ===

    private Ast.Stmt statement() {
        // Counting statements lets nested blocks use up the MAX_NESTING budget; the nesting-- at
        // the end pairs with this call.
        enter();
        Lexer.Token start = peek();
        int line = start.line();

        Ast.Stmt stmt;
        if (match("let")) {
            String name = identifier("after let");
            // "let x" with no initializer is the same as "let x = null", with the null placed on
            // the let's line.
            Ast.Expr init = match("=") ? expression() : new Ast.Null(line);
            stmt = new Ast.Let(name, init, line);
        } else if (check("fn") && tokens.get(pos + 1).kind() == Lexer.Kind.IDENT) {
            advance();
            String name = identifier("after fn");
            stmt = new Ast.FnDecl(name, function(name, line), line);
        } else if (match("if")) {
            stmt = ifRest(line);
        } else if (match("while")) {
            Ast.Expr cond = expression();
            stmt = new Ast.While(cond, block("after the while condition"), line);
        } else if (match("for")) {
            stmt = forRest(line);
        } else if (match("return")) {
            // A return carries a value only when one starts on the same
            // line — otherwise "return" alone followed by the next
            // statement would swallow it.
            Ast.Expr value = null;
            // For example, in "return" followed by "x = 1" on the next line, the value stays null
            // and "x = 1" becomes its own statement. The "}" test lets "{ return }" close its
            // block.
            if (!check("}") && !check(";") && !atEnd()
                    && peek().line() == line) {
                value = expression();
            }
            stmt = new Ast.Return(value, line);
        } else if (match("break")) {
            stmt = new Ast.Break(line);
        } else if (match("continue")) {
            stmt = new Ast.Continue(line);
        } else if (match("try")) {
            List<Ast.Stmt> body = block("after try");
            expect("catch", "after the try block");
            // Binding the error is optional: "catch" alone is allowed.
            String name = peek().kind() == Lexer.Kind.IDENT ? identifier("after catch") : null;
            stmt = new Ast.Try(body, name, block("after catch"), line);
        } else if (match("throw")) {
            stmt = new Ast.Throw(expression(), line);
        } else if (check("{")) {
            stmt = new Ast.Block(block(""), line);
        } else {
            // The left side is parsed as an ordinary expression first. Compound operators are
            // stored as their arithmetic operator, so "x += 2" becomes Assign(x, "+", 2).
            Ast.Expr expr = expression();
            String op = null;
            if (match("=")) {
                op = "=";
            } else if (match("+=")) {
                op = "+";
            } else if (match("-=")) {
                op = "-";
            } else if (match("*=")) {
                op = "*";
            } else if (match("/=")) {
                op = "/";
            } else if (match("%=")) {
                op = "%";
            }
            if (op != null) {
                // Only names, x[i] items and x.name fields are accepted as targets. "f() = 1" and
                // "a.b() = 1" parse their left side and are then refused here, at the statement's
                // first line.
                if (!(expr instanceof Ast.Name) && !(expr instanceof Ast.Index)
                        && !(expr instanceof Ast.Field)) {
                    throw new VoltException("can only assign to a name, an item x[i], or a field x.name", line);
                }
                stmt = new Ast.Assign(expr, op, expression(), line);
            } else {
                stmt = new Ast.ExprStmt(expr, line);
            }
        }
        // Statements may be separated by a semicolon, but never need one —
        // an explicit one is always accepted (and is what makes "return;"
        // parse, whatever the next statement's first token happens to be).
        match(";");
        // Reached only when the statement parsed without error.
        nesting--;
        return stmt;
    }

    // Everything after "if": condition, block, optional else-if/else.
    private Ast.Stmt ifRest(int line) {
        Ast.Expr cond = expression();
        List<Ast.Stmt> then = block("after the if condition");
        List<Ast.Stmt> otherwise = null;
        if (match("else")) {
            // "else if" becomes an else list holding a single nested If. The extra enter() makes
            // each link of a long chain count toward MAX_NESTING, since each link recurses one
            // level deeper in Java.
            if (check("if")) {
                int elseIfLine = advance().line();
                enter();
                otherwise = List.of(ifRest(elseIfLine));
                nesting--;
            } else {
                otherwise = block("after else");
            }
        }
        return new Ast.If(cond, then, otherwise, line);
    }

    // Everything after "for": either a numeric range (for i = 0, 10) or
    // a collection loop (for x in xs), with an optional second name to
    // get the index or the map key.
    private Ast.Stmt forRest(int line) {
        // The token after the first name picks the form: "=" means a numeric range, while "," or
        // "in" means a collection loop.
        String first = identifier("after for");
        if (match("=")) {
            Ast.Expr start = expression();
            expect(",", "between the start and end of a for range (for i = 0, 10)");
            Ast.Expr end = expression();
            // The end expression is parsed on its own; no step value is accepted in this form.
            return new Ast.ForRange(first, start, end, block("after the for range"), line);
        }
        String second = null;
        if (match(",")) {
            second = identifier("after the comma in for");
        }
        expect("in", "in a for loop (for x in list)");
        Ast.Expr iterable = expression();
        List<Ast.Stmt> body = block("after the for loop header");
        // Without a comma the first name is the element (value loop);
        // "for k, v in m" names the key first.
        return second == null
                ? new Ast.ForIn(null, first, iterable, body, line)
                : new Ast.ForIn(first, second, iterable, body, line);
    }

    /**
     * An empty context falls back to the generic "to start a block" wording.
     */
    private List<Ast.Stmt> block(String context) {
        expect("{", context.isEmpty() ? "to start a block" : context);
        List<Ast.Stmt> body = new java.util.ArrayList<>();
        while (!check("}")) {
            // Checked before each statement, so an unclosed block gets the specific missing-brace
            // error rather than an expression error at EOF.
            if (atEnd()) {
                throw error("missing '}' - a block was never closed");
            }
            body.add(statement());
        }
        // Consumes the closing "}".
        advance();
        return body;
    }

    private Ast.FnExpr function(String name, int line) {
        expect("(", "to start the parameter list");
        List<String> params = new java.util.ArrayList<>();
        if (!check(")")) {
            // Unlike arguments(), a trailing comma is refused here: "fn f(a,)" fails because
            // identifier() then meets ")". Repeated parameter names are kept as given.
            do {
                params.add(identifier("in the parameter list"));
            } while (match(","));
        }
        expect(")", "to end the parameter list");
        return new Ast.FnExpr(name, params, block("to start the function body"), line);
    }

    // === Expressions ===

    private void enter() {
        // Pre-increment with ">" allows a depth of exactly MAX_NESTING (200) and refuses 201.
        if (++nesting > MAX_NESTING) {
            throw error("too much nesting (more than " + MAX_NESTING
                    + " levels of blocks, brackets or operators)");
        }
    }

    /**
     * Parentheses, list items, indexes and call arguments all come back through here, so each
     * bracket level counts once.
     */
    private Ast.Expr expression() {
        enter();
        Ast.Expr e = or();
        nesting--;
        return e;
    }

    /**
     * Left-associative; "or" and "||" build the same node, and the false flag marks or where and()
     * passes true.
     */
    private Ast.Expr or() {
        Ast.Expr left = and();
        while (check("or") || check("||")) {
            int line = advance().line();
            left = new Ast.Logical(false, left, and(), line);
        }
        return left;
    }

    private Ast.Expr and() {
        Ast.Expr left = not();
        while (check("and") || check("&&")) {
            int line = advance().line();
            left = new Ast.Logical(true, left, not(), line);
        }
        return left;
    }

    /**
     * "not" sits above comparison, so "not a == b" means not (a == b). The "!" in unary() binds
     * tighter, so "!a == b" means (!a) == b. "not not x" nests two Unary nodes.
     */
    private Ast.Expr not() {
        if (check("not")) {
            int line = advance().line();
            enter();
            Ast.Expr operand = not();
            nesting--;
            return new Ast.Unary("!", operand, line);
        }
        return comparison();
    }

    /**
     * Left-associative with no chaining rule, so "a < b < c" parses as (a < b) < c.
     */
    private Ast.Expr comparison() {
        Ast.Expr left = additive();
        while (check("==") || check("!=") || check("<") || check("<=") || check(">") || check(">=")) {
            Lexer.Token op = advance();
            left = new Ast.Binary(op.text(), left, additive(), op.line());
        }
        return left;
    }

    /**
     * Left-associative: "1 - 2 - 3" builds (1 - 2) - 3, which evaluates to -4.
     */
    private Ast.Expr additive() {
        Ast.Expr left = multiplicative();
        while (check("+") || check("-")) {
            Lexer.Token op = advance();
            left = new Ast.Binary(op.text(), left, multiplicative(), op.line());
        }
        return left;
    }

    private Ast.Expr multiplicative() {
        Ast.Expr left = unary();
        while (check("*") || check("/") || check("%")) {
            Lexer.Token op = advance();
            left = new Ast.Binary(op.text(), left, unary(), op.line());
        }
        return left;
    }

    /**
     * Recursion handles stacked prefixes such as "- -x", each counted by enter(). "-2 * 3" parses
     * as (-2) * 3.
     */
    private Ast.Expr unary() {
        if (check("-") || check("!")) {
            Lexer.Token op = advance();
            enter();
            Ast.Expr operand = unary();
            nesting--;
            return new Ast.Unary(op.text(), operand, op.line());
        }
        return postfix();
    }

    // Calls, item access and field access all bind tighter than any
    // operator, and chain to the left: user.name[0](x).
    private Ast.Expr postfix() {
        Ast.Expr expr = primary();
        while (true) {
            // The line of the last consumed token, which is the end of the subject so far. For
            // example, "f" on one line followed by "(x)" on the next leaves f alone, and "(x)"
            // starts a new statement.
            int lastLine = previous().line();
            if (check("(") && peek().line() == lastLine) {
                int line = advance().line();
                expr = new Ast.Call(expr, arguments(), line);
            } else if (check("[") && peek().line() == lastLine) {
                int line = advance().line();
                Ast.Expr index = expression();
                expect("]", "to close the index");
                expr = new Ast.Index(expr, index, line);
            } else if (check(".")) {
                int line = advance().line();
                // A keyword token right after "." is taken verbatim as the member name, so a field
                // may be spelled like a reserved word.
                String name = peek().kind() == Lexer.Kind.KEYWORD ? advance().text() : identifier("after '.'");
                // Here previous() is the member name, so a method call needs its "(" on the name's
                // line; otherwise the access is a plain field.
                if (check("(") && peek().line() == previous().line()) {
                    advance();
                    expr = new Ast.Method(expr, name, arguments(), line);
                } else {
                    expr = new Ast.Field(expr, name, line);
                }
            } else {
                return expr;
            }
        }
    }

    // Comma-separated arguments up to the closing paren. A trailing comma
    // is accepted.
    private List<Ast.Expr> arguments() {
        List<Ast.Expr> args = new java.util.ArrayList<>();
        if (!check(")")) {
            do {
                // Lets "f(1,)" end after one argument. "f(,)" still fails, because the first item
                // is parsed as an expression.
                if (check(")")) {
                    break; // trailing comma
                }
                args.add(expression());
            } while (match(","));
        }
        expect(")", "to close the argument list");
        return args;
    }

    private Ast.Expr primary() {
        Lexer.Token t = peek();
        int line = t.line();
        // Numbers, strings and names are decided by token kind. Keywords and punctuation fall to
        // the default branch, which tries each literal form in turn.
        return switch (t.kind()) {
            case NUMBER -> {
                advance();
                yield new Ast.Num(t.number(), line);
            }
            case STRING -> {
                advance();
                yield new Ast.Str(t.text(), line);
            }
            case IDENT -> {
                advance();
                yield new Ast.Name(t.text(), line);
            }
            case EOF -> throw error("the program ended in the middle of an expression");
            default -> {
                if (match("true")) {
                    yield new Ast.Bool(true, line);
                }
                if (match("false")) {
                    yield new Ast.Bool(false, line);
                }
                if (match("null")) {
                    yield new Ast.Null(line);
                }
                if (match("fn")) {
                    yield function(null, line);
                }
                // Returns the inner expression with no grouping node; the grouping survives only
                // in the shape of the tree.
                if (match("(")) {
                    Ast.Expr inner = expression();
                    expect(")", "to close the parenthesis");
                    yield inner;
                }
                // A trailing comma is allowed: in "[1, 2,]" the loop meets "]" after the comma and
                // stops. "[1 2]" breaks out after 1 and then fails at expect("]").
                if (match("[")) {
                    List<Ast.Expr> items = new java.util.ArrayList<>();
                    while (!check("]")) {
                        items.add(expression());
                        if (!match(",")) {
                            break;
                        }
                    }
                    expect("]", "to close the list");
                    yield new Ast.ListLit(items, line);
                }
                if (match("{")) {
                    List<Ast.Expr> keys = new java.util.ArrayList<>();
                    List<Ast.Expr> values = new java.util.ArrayList<>();
                    while (!check("}")) {
                        Lexer.Token key = peek();
                        if (key.kind() == Lexer.Kind.IDENT || key.kind() == Lexer.Kind.KEYWORD) {
                            // A bare name (or keyword spelled like one) is
                            // a literal key, not a variable reference —
                            // {name: 1} and {else: 0} never collide with
                            // scope.
                            advance();
                            keys.add(new Ast.Str(key.text(), key.line()));
                        } else if (key.kind() == Lexer.Kind.STRING) {
                            advance();
                            keys.add(new Ast.Str(key.text(), key.line()));
                        } else if (key.kind() == Lexer.Kind.NUMBER) {
                            advance();
                            // Numeric keys stay numbers, so the key in {1: x} is the number 1, not
                            // the text "1".
                            keys.add(new Ast.Num(key.number(), key.line()));
                        } else if (match("[")) {
                            keys.add(expression());
                            expect("]", "to close the computed key");
                        } else {
                            throw error("expected a key in the map, found " + key);
                        }
                        expect(":", "after a map key");
                        values.add(expression());
                        if (!match(",")) {
                            break;
                        }
                    }
                    expect("}", "to close the map");
                    yield new Ast.MapLit(keys, values, line);
                }
                // Any other token reaches this error, e.g. ")" or "=" at the start of an
                // expression.
                throw error("expected a value, found " + t);
            }
        };
    }
}
