// Stand-in for the Pokemon mod's Mark: a mark a Pokemon can hold, known by its identifier.
package com.cobblemon.mod.common.api.mark;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

public class Mark {
    private final ResourceLocation identifier;

    public Mark(ResourceLocation identifier) {
        this.identifier = identifier;
    }

    public ResourceLocation getIdentifier() {
        return identifier;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Mark mark && Objects.equals(identifier, mark.identifier);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(identifier);
    }
}
