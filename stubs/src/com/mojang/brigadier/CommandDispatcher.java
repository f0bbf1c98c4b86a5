/*
 * Stand-in for Brigadier's dispatcher: registered command trees, a typed line (without its slash)
 * parsed word by word and run, and completions for the line's last word.
 */
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

@SuppressWarnings("unchecked")
public final class CommandDispatcher<S> {

    private final LiteralArgumentBuilder<S> root = new LiteralArgumentBuilder<>("");

    public void register(LiteralArgumentBuilder<S> command) {
        root.then(command);
    }

    /** Runs {@code input} and returns its command's result; throws when no command takes the line. */
    public int execute(String input, S source) {
        var arguments = new HashMap<String, Object>();
        ArgumentBuilder<S, ?> node = root;
        for (var word : input.split(" ")) {
            node = child(node, word, arguments);
            if (node == null) throw new IllegalArgumentException("Unknown command: " + input);
        }
        // Brigadier throws CommandSyntaxException for an unknown or incomplete command; this
        // version throws IllegalArgumentException.
        if (node.getCommand() == null) throw new IllegalArgumentException("Incomplete command: " + input);
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }

    /** What the last word of {@code input} may be completed to. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(String input, S source) {
        // Brigadier takes parse results here rather than a string; this version parses the line
        // itself.
        var start = input.lastIndexOf(' ') + 1;
        var arguments = new HashMap<String, Object>();
        ArgumentBuilder<S, ?> node = root;
        for (var word : input.substring(0, start).split(" ")) {
            if (!word.isEmpty()) node = child(node, word, arguments);
            if (node == null) return CompletableFuture.completedFuture(new Suggestions(List.of()));
        }
        var builder = new SuggestionsBuilder(input, start);
        for (var child : node.getChildren()) {
            if (child instanceof LiteralArgumentBuilder<?> literal) {
                if (literal.getLiteral().startsWith(builder.getRemaining())) builder.suggest(literal.getLiteral());
            } else if (child instanceof RequiredArgumentBuilder<?, ?> argument && argument.getSuggestionsProvider() != null) {
                ((RequiredArgumentBuilder<S, ?>) argument).getSuggestionsProvider().getSuggestions(new CommandContext<>(source, arguments), builder).join();
            }
        }
        return builder.buildFuture();
    }

    private ArgumentBuilder<S, ?> child(ArgumentBuilder<S, ?> node, String word, Map<String, Object> arguments) {
        for (var child : node.getChildren()) {
            if (child instanceof LiteralArgumentBuilder<?> literal && literal.getLiteral().equals(word)) return child;
        }
        for (var child : node.getChildren()) {
            if (child instanceof RequiredArgumentBuilder<?, ?> argument) {
                arguments.put(argument.getName(), argument.getType().parse(word));
                return child;
            }
        }
        return null;
    }
}
