// Stand-in for Minecraft's Registry: used only as a type (the key of a registry, e.g. the dimension registry).
package net.minecraft.core;

public interface Registry<T> {
}
