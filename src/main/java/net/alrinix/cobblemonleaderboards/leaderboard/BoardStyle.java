/*
 * Holds the immutable look of a leaderboard board: a title scale, a subtitle scale and eleven RGB
 * colors for text, the first-, second- and third-place rows, background, border and accent. Every
 * instance, whether it comes from defaults(), fromTag or a with* copy, is built by the single
 * constructor. That constructor clamps the scales and replaces bad colors, so the public fields
 * always hold usable values. toTag and fromTag write the style to an NBT compound under fixed keys
 * and read it back, treating any missing key as its default. Each with* method returns a new style
 * that differs in one field and leaves the original as it was.
 */
package net.alrinix.cobblemonleaderboards.leaderboard;

import net.minecraft.nbt.CompoundTag;

public final class BoardStyle {
    /**
     * These defaults are what defaults() builds, and they are the fallbacks when a stored key is
     * missing or a value is rejected. Colors are plain 0xRRGGBB with no alpha byte, which matches
     * the 24-bit mask applied in sanitizeColor.
     */
    public static final float DEFAULT_TITLE_SCALE = 1.5F;
    public static final float DEFAULT_SUBTITLE_SCALE = 1.0F;
    public static final int DEFAULT_TITLE_COLOR = 0xFFFFFF;
    public static final int DEFAULT_SUBTITLE_COLOR = 0xFFFFFF;
    public static final int DEFAULT_BODY_COLOR = 0xFFFFFF;
    public static final int DEFAULT_FOOTER_COLOR = 0xB0B0B0;
    public static final int DEFAULT_FIRST_PLACE_COLOR = 0xFFD700;
    public static final int DEFAULT_SECOND_PLACE_COLOR = 0xC0C0C0;
    public static final int DEFAULT_THIRD_PLACE_COLOR = 0xCD7F32;
    public static final int DEFAULT_BACKGROUND_PRIMARY_COLOR = 0x0E2342;
    public static final int DEFAULT_BACKGROUND_SECONDARY_COLOR = 0x193761;
    public static final int DEFAULT_BORDER_COLOR = 0xE4D6A8;
    public static final int DEFAULT_ACCENT_COLOR = 0xC9A85A;

    /**
     * toTag and fromTag share these NBT keys, so renaming one makes every previously saved style
     * load that field as its default.
     */
    private static final String TAG_TITLE_SCALE = "titleScale";
    private static final String TAG_SUBTITLE_SCALE = "subtitleScale";
    private static final String TAG_TITLE_COLOR = "titleColor";
    private static final String TAG_SUBTITLE_COLOR = "subtitleColor";
    private static final String TAG_BODY_COLOR = "bodyColor";
    private static final String TAG_FOOTER_COLOR = "footerColor";
    private static final String TAG_FIRST_PLACE_COLOR = "firstPlaceColor";
    private static final String TAG_SECOND_PLACE_COLOR = "secondPlaceColor";
    private static final String TAG_THIRD_PLACE_COLOR = "thirdPlaceColor";
    private static final String TAG_BACKGROUND_PRIMARY_COLOR = "backgroundPrimaryColor";
    private static final String TAG_BACKGROUND_SECONDARY_COLOR = "backgroundSecondaryColor";
    private static final String TAG_BORDER_COLOR = "borderColor";
    private static final String TAG_ACCENT_COLOR = "accentColor";

    /**
     * The fields are public and final so renderers can read them directly. The constructor
     * guarantees that scales stay inside their clamp ranges and that colors lie between 0x000000
     * and 0xFFFFFF.
     */
    public final float titleScale;
    public final float subtitleScale;
    public final int titleColor;
    public final int subtitleColor;
    public final int bodyColor;
    public final int footerColor;
    public final int firstPlaceColor;
    public final int secondPlaceColor;
    public final int thirdPlaceColor;
    public final int backgroundPrimaryColor;
    public final int backgroundSecondaryColor;
    public final int borderColor;
    public final int accentColor;

    public BoardStyle(
            float titleScale,
            float subtitleScale,
            int titleColor,
            int subtitleColor,
            int bodyColor,
            int footerColor,
            int firstPlaceColor,
            int secondPlaceColor,
            int thirdPlaceColor,
            int backgroundPrimaryColor,
            int backgroundSecondaryColor,
            int borderColor,
            int accentColor
    ) {
        // The title scale is clamped to 0.5..4.0 and the subtitle scale to 0.5..3.0. A title scale
        // of 6.0 becomes 4.0 and 0.2 becomes 0.5. NaN or either infinity falls back to the default
        // rather than to a bound.
        this.titleScale = clampScale(titleScale, 0.5F, 4.0F, DEFAULT_TITLE_SCALE);
        this.subtitleScale = clampScale(subtitleScale, 0.5F, 3.0F, DEFAULT_SUBTITLE_SCALE);
        // Each color keeps only its low 24 bits, and a negative int falls back to that field's
        // default. For example, 0x12FFAA00 is positive and becomes 0xFFAA00. An ARGB literal such
        // as 0xFF112233 is a negative int, so it is replaced by the default rather than masked.
        this.titleColor = sanitizeColor(titleColor, DEFAULT_TITLE_COLOR);
        this.subtitleColor = sanitizeColor(subtitleColor, DEFAULT_SUBTITLE_COLOR);
        this.bodyColor = sanitizeColor(bodyColor, DEFAULT_BODY_COLOR);
        this.footerColor = sanitizeColor(footerColor, DEFAULT_FOOTER_COLOR);
        this.firstPlaceColor = sanitizeColor(firstPlaceColor, DEFAULT_FIRST_PLACE_COLOR);
        this.secondPlaceColor = sanitizeColor(secondPlaceColor, DEFAULT_SECOND_PLACE_COLOR);
        this.thirdPlaceColor = sanitizeColor(thirdPlaceColor, DEFAULT_THIRD_PLACE_COLOR);
        this.backgroundPrimaryColor = sanitizeColor(backgroundPrimaryColor, DEFAULT_BACKGROUND_PRIMARY_COLOR);
        this.backgroundSecondaryColor = sanitizeColor(backgroundSecondaryColor, DEFAULT_BACKGROUND_SECONDARY_COLOR);
        this.borderColor = sanitizeColor(borderColor, DEFAULT_BORDER_COLOR);
        this.accentColor = sanitizeColor(accentColor, DEFAULT_ACCENT_COLOR);
    }

    /**
     * This goes through the constructor like any other style. All default values already sit
     * inside the clamp ranges and the 24-bit color range, so they pass through unchanged.
     */
    public static BoardStyle defaults() {
        return new BoardStyle(
                DEFAULT_TITLE_SCALE,
                DEFAULT_SUBTITLE_SCALE,
                DEFAULT_TITLE_COLOR,
                DEFAULT_SUBTITLE_COLOR,
                DEFAULT_BODY_COLOR,
                DEFAULT_FOOTER_COLOR,
                DEFAULT_FIRST_PLACE_COLOR,
                DEFAULT_SECOND_PLACE_COLOR,
                DEFAULT_THIRD_PLACE_COLOR,
                DEFAULT_BACKGROUND_PRIMARY_COLOR,
                DEFAULT_BACKGROUND_SECONDARY_COLOR,
                DEFAULT_BORDER_COLOR,
                DEFAULT_ACCENT_COLOR
        );
    }

    /**
     * A null or empty compound goes straight to defaults(). Otherwise each key is read on its own,
     * so a compound holding only some keys yields a style with the rest at their defaults. The
     * constructor still clamps and sanitizes whatever was read, so a hand-edited titleScale of 9.0
     * loads as 4.0.
     */
    public static BoardStyle fromTag(CompoundTag tag) {
        if (tag == null || tag.isEmpty()) {
            return defaults();
        }

        return new BoardStyle(
                tag.contains(TAG_TITLE_SCALE) ? tag.getFloat(TAG_TITLE_SCALE) : DEFAULT_TITLE_SCALE,
                tag.contains(TAG_SUBTITLE_SCALE) ? tag.getFloat(TAG_SUBTITLE_SCALE) : DEFAULT_SUBTITLE_SCALE,
                tag.contains(TAG_TITLE_COLOR) ? tag.getInt(TAG_TITLE_COLOR) : DEFAULT_TITLE_COLOR,
                tag.contains(TAG_SUBTITLE_COLOR) ? tag.getInt(TAG_SUBTITLE_COLOR) : DEFAULT_SUBTITLE_COLOR,
                tag.contains(TAG_BODY_COLOR) ? tag.getInt(TAG_BODY_COLOR) : DEFAULT_BODY_COLOR,
                tag.contains(TAG_FOOTER_COLOR) ? tag.getInt(TAG_FOOTER_COLOR) : DEFAULT_FOOTER_COLOR,
                tag.contains(TAG_FIRST_PLACE_COLOR) ? tag.getInt(TAG_FIRST_PLACE_COLOR) : DEFAULT_FIRST_PLACE_COLOR,
                tag.contains(TAG_SECOND_PLACE_COLOR) ? tag.getInt(TAG_SECOND_PLACE_COLOR) : DEFAULT_SECOND_PLACE_COLOR,
                tag.contains(TAG_THIRD_PLACE_COLOR) ? tag.getInt(TAG_THIRD_PLACE_COLOR) : DEFAULT_THIRD_PLACE_COLOR,
                tag.contains(TAG_BACKGROUND_PRIMARY_COLOR) ? tag.getInt(TAG_BACKGROUND_PRIMARY_COLOR) : DEFAULT_BACKGROUND_PRIMARY_COLOR,
                tag.contains(TAG_BACKGROUND_SECONDARY_COLOR) ? tag.getInt(TAG_BACKGROUND_SECONDARY_COLOR) : DEFAULT_BACKGROUND_SECONDARY_COLOR,
                tag.contains(TAG_BORDER_COLOR) ? tag.getInt(TAG_BORDER_COLOR) : DEFAULT_BORDER_COLOR,
                tag.contains(TAG_ACCENT_COLOR) ? tag.getInt(TAG_ACCENT_COLOR) : DEFAULT_ACCENT_COLOR
        );
    }

    /**
     * All thirteen fields are written under their keys into a fresh compound on each call. Stored
     * values are already sanitized and sanitizing again changes nothing, so fromTag(toTag()) gives
     * back the same values.
     */
    public CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();
        tag.putFloat(TAG_TITLE_SCALE, titleScale);
        tag.putFloat(TAG_SUBTITLE_SCALE, subtitleScale);
        tag.putInt(TAG_TITLE_COLOR, titleColor);
        tag.putInt(TAG_SUBTITLE_COLOR, subtitleColor);
        tag.putInt(TAG_BODY_COLOR, bodyColor);
        tag.putInt(TAG_FOOTER_COLOR, footerColor);
        tag.putInt(TAG_FIRST_PLACE_COLOR, firstPlaceColor);
        tag.putInt(TAG_SECOND_PLACE_COLOR, secondPlaceColor);
        tag.putInt(TAG_THIRD_PLACE_COLOR, thirdPlaceColor);
        tag.putInt(TAG_BACKGROUND_PRIMARY_COLOR, backgroundPrimaryColor);
        tag.putInt(TAG_BACKGROUND_SECONDARY_COLOR, backgroundSecondaryColor);
        tag.putInt(TAG_BORDER_COLOR, borderColor);
        tag.putInt(TAG_ACCENT_COLOR, accentColor);
        return tag;
    }

    /**
     * Each with* method passes the current values plus one replacement back through the
     * constructor, so the new value is clamped or sanitized as well. withTitleScale(10.0F) gives a
     * title scale of 4.0, and withBodyColor(-1) gives the default body color.
     */
    public BoardStyle withTitleScale(float value) {
        return new BoardStyle(value, subtitleScale, titleColor, subtitleColor, bodyColor, footerColor, firstPlaceColor, secondPlaceColor, thirdPlaceColor, backgroundPrimaryColor, backgroundSecondaryColor, borderColor, accentColor);
    }

    public BoardStyle withSubtitleScale(float value) {
        return new BoardStyle(titleScale, value, titleColor, subtitleColor, bodyColor, footerColor, firstPlaceColor, secondPlaceColor, thirdPlaceColor, backgroundPrimaryColor, backgroundSecondaryColor, borderColor, accentColor);
    }

    public BoardStyle withTitleColor(int value) {
        return new BoardStyle(titleScale, subtitleScale, value, subtitleColor, bodyColor, footerColor, firstPlaceColor, secondPlaceColor, thirdPlaceColor, backgroundPrimaryColor, backgroundSecondaryColor, borderColor, accentColor);
    }

    public BoardStyle withSubtitleColor(int value) {
        return new BoardStyle(titleScale, subtitleScale, titleColor, value, bodyColor, footerColor, firstPlaceColor, secondPlaceColor, thirdPlaceColor, backgroundPrimaryColor, backgroundSecondaryColor, borderColor, accentColor);
    }

    public BoardStyle withBodyColor(int value) {
        return new BoardStyle(titleScale, subtitleScale, titleColor, subtitleColor, value, footerColor, firstPlaceColor, secondPlaceColor, thirdPlaceColor, backgroundPrimaryColor, backgroundSecondaryColor, borderColor, accentColor);
    }

    public BoardStyle withFooterColor(int value) {
        return new BoardStyle(titleScale, subtitleScale, titleColor, subtitleColor, bodyColor, value, firstPlaceColor, secondPlaceColor, thirdPlaceColor, backgroundPrimaryColor, backgroundSecondaryColor, borderColor, accentColor);
    }

    public BoardStyle withFirstPlaceColor(int value) {
        return new BoardStyle(titleScale, subtitleScale, titleColor, subtitleColor, bodyColor, footerColor, value, secondPlaceColor, thirdPlaceColor, backgroundPrimaryColor, backgroundSecondaryColor, borderColor, accentColor);
    }

    public BoardStyle withSecondPlaceColor(int value) {
        return new BoardStyle(titleScale, subtitleScale, titleColor, subtitleColor, bodyColor, footerColor, firstPlaceColor, value, thirdPlaceColor, backgroundPrimaryColor, backgroundSecondaryColor, borderColor, accentColor);
    }

    public BoardStyle withThirdPlaceColor(int value) {
        return new BoardStyle(titleScale, subtitleScale, titleColor, subtitleColor, bodyColor, footerColor, firstPlaceColor, secondPlaceColor, value, backgroundPrimaryColor, backgroundSecondaryColor, borderColor, accentColor);
    }

    public BoardStyle withBackgroundPrimaryColor(int value) {
        return new BoardStyle(titleScale, subtitleScale, titleColor, subtitleColor, bodyColor, footerColor, firstPlaceColor, secondPlaceColor, thirdPlaceColor, value, backgroundSecondaryColor, borderColor, accentColor);
    }

    public BoardStyle withBackgroundSecondaryColor(int value) {
        return new BoardStyle(titleScale, subtitleScale, titleColor, subtitleColor, bodyColor, footerColor, firstPlaceColor, secondPlaceColor, thirdPlaceColor, backgroundPrimaryColor, value, borderColor, accentColor);
    }

    public BoardStyle withBorderColor(int value) {
        return new BoardStyle(titleScale, subtitleScale, titleColor, subtitleColor, bodyColor, footerColor, firstPlaceColor, secondPlaceColor, thirdPlaceColor, backgroundPrimaryColor, backgroundSecondaryColor, value, accentColor);
    }

    public BoardStyle withAccentColor(int value) {
        return new BoardStyle(titleScale, subtitleScale, titleColor, subtitleColor, bodyColor, footerColor, firstPlaceColor, secondPlaceColor, thirdPlaceColor, backgroundPrimaryColor, backgroundSecondaryColor, borderColor, value);
    }

    /**
     * Non-finite input is rejected first because Math.min and Math.max would pass NaN through
     * unchanged and would pin an infinity to a bound. Finite values are then clamped into [min,
     * max].
     */
    private static float clampScale(float value, float min, float max, float fallback) {
        if (Float.isNaN(value) || Float.isInfinite(value)) {
            return fallback;
        }
        return Math.max(min, Math.min(max, value));
    }

    /**
     * The sign check runs before the mask, so any value with bit 31 set counts as invalid. A
     * positive value keeps only its RGB bits, which silently drops anything in bits 24 to 30.
     */
    private static int sanitizeColor(int value, int fallback) {
        if (value < 0) {
            return fallback;
        }
        return value & 0x00FFFFFF;
    }
}
