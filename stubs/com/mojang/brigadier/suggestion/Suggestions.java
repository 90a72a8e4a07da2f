// Stand-in for Brigadier's Suggestions: the list of completion texts a provider produced.
package com.mojang.brigadier.suggestion;

import java.util.List;

/**
 * Holds plain strings, where Brigadier keeps Suggestion objects with ranges.
 */
public class Suggestions {
    private final List<String> list;

    public Suggestions(List<String> list) {
        this.list = List.copyOf(list);
    }

    public List<String> getList() {
        return list;
    }
}
