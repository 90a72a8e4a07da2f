// Stand-in for Minecraft's CommandBuildContext: the registry context handed to command registration.
package net.minecraft.commands;

public interface CommandBuildContext {
    /** A context for the host to hand to command registration; no command here looks anything up in it. */
    static CommandBuildContext simple() {
        return new CommandBuildContext() {
        };
    }
}
