// Stand-in for Minecraft's Font: measures text with the default font's advance widths and records drawn strings.
package net.minecraft.client.gui;

import net.minecraft.client.renderer.MultiBufferSource;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public class Font {
    public final int lineHeight = 9;

    /** Advance in pixels of one character: 6 for most, less for the narrow glyphs, 7 for the wide ones. */
    private static int advance(char c) {
        return switch (c) {
            case 'i', '!', '.', ',', ':', ';', '\'', '|' -> 2;
            case 'l', '`' -> 3;
            case ' ', 'I', 't', '[', ']', '(', ')', '{', '}', '"', '*' -> 4;
            case 'f', 'k', '<', '>' -> 5;
            case '@', '~' -> 7;
            default -> 6;
        };
    }

    public int width(String text) {
        if (text == null) {
            return 0;
        }
        int width = 0;
        // Every char is counted, § formatting codes too; Minecraft's Font gives those codes no
        // width.
        for (int i = 0; i < text.length(); i++) {
            width += advance(text.charAt(i));
        }
        return width;
    }

    /**
     * Records the string into the buffer source (drawn at its next endBatch()) with its corners
     * transformed by the pose; returns the x after the text, as the real font does.
     */
    public int drawInBatch(String text, float x, float y, int color, boolean shadow, Matrix4f pose,
                           MultiBufferSource bufferSource, DisplayMode displayMode, int backgroundColor, int packedLight) {
        int textWidth = width(text);
        // The string is recorded as one DrawnText, where Minecraft's Font emits glyph quads.
        if (bufferSource instanceof MultiBufferSource.BufferSource recording) {
            Vector3f origin = pose.transformPosition(x, y, 0.0f, new Vector3f());
            Vector3f end = pose.transformPosition(x + textWidth, y + lineHeight, 0.0f, new Vector3f());
            recording.addText(new MultiBufferSource.DrawnText(text, color, shadow, displayMode, backgroundColor,
                packedLight, origin, end));
        }
        return (int) x + textWidth + (shadow ? 1 : 0);
    }

    public enum DisplayMode {
        NORMAL,
        SEE_THROUGH,
        POLYGON_OFFSET
    }
}
