// Stand-in for Brigadier's CommandDispatcher: holds the command tree, parses and runs command lines and completes partial ones.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Unlike Brigadier's dispatcher, this one has no parse step returning ParseResults and no
 * redirects, forks or result consumers, and it completes input through suggest, which returns a
 * sorted list of plain strings rather than a future of Suggestions.
 */
public class CommandDispatcher<S> {
    private static final String UNKNOWN = "Unknown or incomplete command";

    private final RootCommandNode<S> root = new RootCommandNode<>();

    // Either a fully parsed path (node and its arguments) or the error of the attempt that got furthest.
    private record Parse<S>(CommandNode<S> node, Map<String, Object> arguments, CommandSyntaxException error) {
    }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Parse<S> parse = parseChildren(root, reader, source, new HashMap<>());
        if (parse.error() != null) {
            throw parse.error();
        }
        if (parse.node().getCommand() == null) {
            throw new CommandSyntaxException(UNKNOWN, input, input.length());
        }
        return parse.node().getCommand().run(new CommandContext<>(source, parse.arguments(), input));
    }

    // Reader sits at the start of the word that should match one of node's children.
    private Parse<S> parseChildren(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments) {
        int start = reader.getCursor();
        String rest = reader.getRemaining();
        int space = rest.indexOf(' ');
        String word = space < 0 ? rest : rest.substring(0, space);
        boolean anyVisible = false;
        for (CommandNode<S> child : node.getChildren()) {
            if (child.canUse(source)) {
                anyVisible = true;
                if (child instanceof LiteralCommandNode<S> && child.getName().equals(word)) {
                    reader.setCursor(start + word.length());
                    return parseAfter(child, reader, source, arguments);
                }
            }
        }
        Parse<S> best = null;
        for (CommandNode<S> child : node.getChildren()) {
            if (!(child instanceof ArgumentCommandNode<S, ?> argument) || !child.canUse(source)) {
                continue;
            }
            reader.setCursor(start);
            Parse<S> attempt;
            try {
                Object value = argument.getType().parse(reader);
                if (reader.canRead() && reader.peek() != ' ') {
                    throw reader.error("Expected whitespace to end one argument, but found trailing data");
                }
                Map<String, Object> next = new HashMap<>(arguments);
                next.put(argument.getName(), value);
                attempt = parseAfter(argument, reader, source, next);
            } catch (CommandSyntaxException e) {
                attempt = new Parse<>(null, null, e);
            }
            if (attempt.error() == null) {
                return attempt;
            }
            if (best == null || attempt.error().getCursor() > best.error().getCursor()) {
                best = attempt;
            }
        }
        if (best != null) {
            return best;
        }
        String message = anyVisible || node == root ? UNKNOWN : "Incorrect argument for command";
        return new Parse<>(null, null, new CommandSyntaxException(message, reader.getString(), start + word.length()));
    }

    // Reader sits just after node's own word: either the input ends here or a space leads to a child.
    private Parse<S> parseAfter(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments) {
        if (!reader.canRead()) {
            return new Parse<>(node, arguments, null);
        }
        reader.skip();
        return parseChildren(node, reader, source, arguments);
    }

    // Completions for the last (partial) word: matching literal names and the argument suggestions at that spot.
    public List<String> suggest(String partialInput, S source) {
        Set<String> found = new LinkedHashSet<>();
        complete(root, partialInput, 0, source, new HashMap<>(), found);
        List<String> result = new ArrayList<>(found);
        result.sort(String::compareToIgnoreCase);
        return result;
    }

    private void complete(CommandNode<S> node, String input, int start, S source, Map<String, Object> arguments,
                          Set<String> out) {
        String rest = input.substring(start);
        String restLower = rest.toLowerCase(Locale.ROOT);
        int space = rest.indexOf(' ');
        String word = space < 0 ? rest : rest.substring(0, space);
        for (CommandNode<S> child : node.getChildren()) {
            if (child instanceof LiteralCommandNode<S> && space >= 0 && child.getName().equals(word) && child.canUse(source)) {
                complete(child, input, start + space + 1, source, arguments, out);
                return;
            }
        }
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) {
                continue;
            }
            if (child instanceof LiteralCommandNode<S>) {
                if (space < 0 && child.getName().toLowerCase(Locale.ROOT).startsWith(restLower)) {
                    out.add(child.getName());
                }
                continue;
            }
            ArgumentCommandNode<S, ?> argument = (ArgumentCommandNode<S, ?>) child;
            StringReader reader = new StringReader(input);
            reader.setCursor(start);
            Object value = null;
            try {
                value = argument.getType().parse(reader);
            } catch (CommandSyntaxException ignored) {
                // a malformed or unfinished value: only its own suggestions can apply
            }
            if (value != null && reader.canRead() && reader.peek() == ' ') {
                Map<String, Object> next = new HashMap<>(arguments);
                next.put(argument.getName(), value);
                complete(argument, input, reader.getCursor() + 1, source, next, out);
            } else if ((space < 0 || value != null && !reader.canRead()) && argument.getCustomSuggestions() != null) {
                try {
                    Suggestions suggestions = argument.getCustomSuggestions()
                        .getSuggestions(new CommandContext<>(source, arguments, input), new SuggestionsBuilder(input, start))
                        .join();
                    // Provider texts are kept only if they start with the typed rest, ignoring
                    // case, while Brigadier passes a provider's suggestions through without this
                    // filter.
                    for (String text : suggestions.getList()) {
                        if (text.toLowerCase(Locale.ROOT).startsWith(restLower)) {
                            out.add(text);
                        }
                    }
                } catch (CommandSyntaxException ignored) {
                    // a failing provider offers nothing
                }
            }
        }
    }
}
