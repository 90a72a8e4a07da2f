// Stand-in for Minecraft's ChatFormatting: the chat colours (with RGB values) and the bold format the project uses.
package net.minecraft;

/**
 * Lacks Minecraft's other entries, such as BLACK, ITALIC and RESET.
 */
public enum ChatFormatting {
    DARK_AQUA('3', 0x00AAAA),
    GOLD('6', 0xFFAA00),
    GRAY('7', 0xAAAAAA),
    DARK_GRAY('8', 0x555555),
    BLUE('9', 0x5555FF),
    GREEN('a', 0x55FF55),
    AQUA('b', 0x55FFFF),
    RED('c', 0xFF5555),
    LIGHT_PURPLE('d', 0xFF55FF),
    YELLOW('e', 0xFFFF55),
    WHITE('f', 0xFFFFFF),
    BOLD('l', null);

    private final char code;
    private final Integer color;

    ChatFormatting(char code, Integer color) {
        this.code = code;
        this.color = color;
    }

    public boolean isColor() {
        return color != null;
    }

    /** The RGB colour, or null for a format such as BOLD. */
    public Integer getColor() {
        return color;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
