// Stand-in for Minecraft's Component: chat text (literal or translated) with a style and appended siblings.
package net.minecraft.network.chat;

public interface Component {
    static MutableComponent literal(String text) {
        return MutableComponent.ofLiteral(text);
    }

    static MutableComponent empty() {
        return MutableComponent.ofLiteral("");
    }

    static MutableComponent translatable(String key, Object... args) {
        return MutableComponent.ofTranslatable(key, args);
    }

    /** The plain text of this component followed by its siblings', translations resolved, styles dropped. */
    String getString();

    MutableComponent copy();
}
