// Stand-in for Brigadier's CommandContext: the source, the raw input and the arguments parsed along the chosen path.
package com.mojang.brigadier.context;

import java.util.Map;

public class CommandContext<S> {
    private final S source;
    private final Map<String, Object> arguments;
    private final String input;

    public CommandContext(S source, Map<String, Object> arguments, String input) {
        this.source = source;
        this.arguments = Map.copyOf(arguments);
        this.input = input;
    }

    public S getSource() {
        return source;
    }

    public String getInput() {
        return input;
    }

    public <V> V getArgument(String name, Class<V> clazz) {
        Object value = arguments.get(name);
        if (value == null) {
            throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        }
        // A primitive class such as int.class always fails this check, while Brigadier maps it to
        // its wrapper first.
        if (!clazz.isInstance(value)) {
            throw new IllegalArgumentException("Argument '" + name + "' is defined as " + value.getClass().getSimpleName()
                + ", not " + clazz.getSimpleName());
        }
        return clazz.cast(value);
    }
}
