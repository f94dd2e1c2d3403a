// Stand-in for brigadier's com.mojang.brigadier.CommandDispatcher
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Holds the command tree; parses a line against it and runs the command it reaches. */
public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new LinkedHashMap<>();
        Command<S> command = walk(root, reader, source, arguments);
        return command.execute(new CommandContext<>(source, input, arguments));
    }

    /** Depth first: the first branch that reads the whole line and ends on a command wins. */
    private Command<S> walk(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments)
            throws CommandSyntaxException {
        if (!reader.canRead()) {
            if (node.getCommand() == null) throw CommandSyntaxException.at(reader, "Unknown or incomplete command");
            return node.getCommand();
        }
        if (node != root) {
            if (reader.peek() != ' ') throw CommandSyntaxException.at(reader, "Expected whitespace");
            reader.skip();
        }
        List<CommandNode<S>> order = new ArrayList<>();
        node.getChildren().stream().filter(c -> c instanceof LiteralCommandNode).forEach(order::add);
        // Arguments are still tried after a literal that matched the word and then failed; real
        // brigadier considers only that literal once one matches.
        node.getChildren().stream().filter(c -> !(c instanceof LiteralCommandNode)).forEach(order::add);
        int start = reader.getCursor();
        CommandSyntaxException failure = null;
        for (CommandNode<S> child : order) {
            if (!child.canUse(source)) continue;
            Map<String, Object> branch = new LinkedHashMap<>(arguments);
            try {
                child.parse(reader, branch);
                Command<S> found = walk(child, reader, source, branch);
                arguments.putAll(branch);
                return found;
            } catch (CommandSyntaxException e) {
                if (failure == null || e.getCursor() > failure.getCursor()) failure = e;
                reader.setCursor(start);
            }
        }
        throw failure != null ? failure : CommandSyntaxException.at(reader, "Unknown or incomplete command");
    }
}
