// Stand-in for Minecraft's Style: an immutable text style (colour and bold) with value equality.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

import java.util.Objects;

public final class Style {
    public static final Style EMPTY = new Style(null, null);

    private final Integer color;
    private final Boolean bold;

    private Style(Integer color, Boolean bold) {
        this.color = color;
        this.bold = bold;
    }

    boolean isEmpty() {
        return color == null && bold == null;
    }

    public Style withColor(int rgb) {
        return new Style(rgb & 0xFFFFFF, bold);
    }

    private Style withColor(ChatFormatting formatting) {
        return formatting.isColor() ? new Style(formatting.getColor(), bold) : this;
    }

    private Style withBold(Boolean bold) {
        return new Style(color, bold);
    }

    Style applyFormat(ChatFormatting formatting) {
        if (formatting == ChatFormatting.BOLD) return withBold(true);
        // Italic, underline and the other non-colour formats leave the style unchanged here, and
        // so does RESET. Minecraft's Style sets those flags, and RESET gives Style.EMPTY.
        return withColor(formatting);
    }

    Style applyFormats(ChatFormatting... formattings) {
        Style style = this;
        for (ChatFormatting formatting : formattings) {
            style = style.applyFormat(formatting);
        }
        return style;
    }

    /** This style's set values over the given parent's. */
    Style applyTo(Style parent) {
        return new Style(color != null ? color : parent.color, bold != null ? bold : parent.bold);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Style other && Objects.equals(other.color, color) && Objects.equals(other.bold, bold);
    }

    @Override
    public int hashCode() {
        return Objects.hash(color, bold);
    }

    @Override
    public String toString() {
        return "Style{color=" + (color == null ? "null" : String.format("#%06X", color)) + ", bold=" + bold + "}";
    }
}
