/*
 * Covers the rules behind leaderboard types, scopes, definitions and board styles: parsing by
 * alias or id, which types support event or global boards, locale-independent value formatting,
 * and NBT and SNBT round trips. It also shows how missing, malformed or out-of-range stored fields
 * fall back to defaults or clamps. A LeaderboardHost is built only for the species registry that
 * the Pokedex denominator reads.
 */
package net.alrinix.cobblemonleaderboards.leaderboard;

import static net.alrinix.cobblemonleaderboards.leaderboard.LeaderboardType.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigInteger;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import leaderboardhost.LeaderboardHost;
import net.alrinix.cobblemonleaderboards.leaderboard.LeaderboardDefinition.DisplayMode;
import net.alrinix.cobblemonleaderboards.leaderboard.LeaderboardDefinition.SourceType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;

class LeaderboardRulesTest {
    /**
     * Prints the tag as SNBT and parses it back, so that quoting and escaping are exercised as
     * they would be in a saved file.
     */
    private static CompoundTag viaSnbt(CompoundTag tag) throws Exception {
        return TagParser.parseTag(tag.toString());
    }

    /**
     * Collects the enum constants that pass the rule into a set.
     */
    private static Set<LeaderboardType> typesWhere(Predicate<LeaderboardType> rule) {
        return Arrays.stream(values()).filter(rule).collect(Collectors.toSet());
    }

    /**
     * Wraps the long in a BigInteger because formatValue takes that type.
     */
    private static String format(LeaderboardType type, long value) {
        return type.formatValue(BigInteger.valueOf(value));
    }

    @Test
    void typeParsingAcceptsAliasesAndCommandIdsAndRefusesUnknownIds() {
        // Aliases match whatever their case, as "DEX" and "streak" show.
        assertEquals(POKEDEX_COMPLETION, parse("DEX"));
        assertEquals(BEST_WIN_STREAK, parse("streak"));
        assertEquals(COBBLEDOLLARS_BALANCE_CURRENT, parse("money"));
        assertEquals(COBBLEDOLLARS_BALANCE_MAX_ALL_TIME, parse("money_peak"));
        // Every constant parses from both its command id and its enum name.
        for (LeaderboardType type : values()) {
            assertEquals(type, parse(type.commandId()), type.name());
            assertEquals(type, parse(type.name()), type.name());
        }
        // A command id need not follow the enum name.
        assertEquals("money_all_time", COBBLEDOLLARS_BALANCE_ALL_TIME_PEAK.commandId());
        assertEquals("Type is null", assertThrows(IllegalArgumentException.class, () -> parse(null)).getMessage());
        assertEquals("Unknown type: nope", assertThrows(IllegalArgumentException.class, () -> parse("nope")).getMessage());
    }

    @Test
    void typeCapabilitiesSplitEventGlobalPollingAndCobbleDollars() {
        // 18 types support event boards and 17 support global ones; removing the global set leaves
        // only BEST_WIN_STREAK, so all 17 global types also support events.
        Set<LeaderboardType> event = typesWhere(LeaderboardType::supportsEventLeaderboards);
        Set<LeaderboardType> global = typesWhere(LeaderboardType::supportsGlobalLeaderboards);
        assertEquals(18, event.size());
        event.removeAll(global);
        assertEquals(Set.of(BEST_WIN_STREAK), event);
        assertEquals(17, global.size());
        // Exactly two types need event polling.
        assertEquals(Set.of(TOTAL_POKEMON_CAPTURED, SHINY_CAPTURED), typesWhere(LeaderboardType::requiresEventPolling));
    }

    @Test
    void valuesFormatByTypeWhateverTheDefaultLocale(@TempDir Path dir) {
        // The host registers its 8 species, which the Pokedex denominator follows.
        new LeaderboardHost(dir, false, 0, line -> {});
        // The default locale is JVM-wide, so it is saved here and restored in the finally block.
        Locale saved = Locale.getDefault();
        try {
            // Turkish lowercases I to a dotless i and writes decimals with a comma.
            Locale.setDefault(Locale.forLanguageTag("tr-TR"));
            // A case mapping that depended on the default locale would produce a dotless i here,
            // so these two checks pass only if the lookup and the id ignore the Turkish locale.
            assertEquals(SHINY_CAPTURED, parse("SHINY"));
            assertEquals("shiny_captured", SHINY_CAPTURED.commandId());
            assertEquals("3/8", format(POKEDEX_COMPLETION, 3));
            // A null value counts as zero, and the Pokedex type keeps its denominator of 8.
            assertEquals("0/8", POKEDEX_COMPLETION.formatValue(null));
            assertEquals("0", BATTLES_WON.formatValue(null));
            // Grouping uses commas rather than the Turkish dots.
            assertEquals("1,234,567", format(COBBLEDOLLARS_BALANCE_CURRENT, 1234567));
            // The average is stored in hundredths: 15550 gives 155.50, and 7 gives 0.07 with its
            // leading zero and both decimals.
            assertEquals("155.50", format(HIGHEST_IV_AVERAGE_POKEMON_OWNED, 15550));
            assertEquals("0.07", format(HIGHEST_IV_AVERAGE_POKEMON_OWNED, 7));
        } finally {
            Locale.setDefault(saved);
        }
    }

    @Test
    void scopeParsingDefaultsToLocal() {
        // Null, empty, blank and an unknown word such as "world" all fall back to LOCAL.
        for (String raw : new String[] {null, "", "  ", "world"}) {
            assertEquals(LeaderboardScope.LOCAL, LeaderboardScope.parse(raw), String.valueOf(raw));
        }
        // Input is trimmed and matched regardless of case, and "network" is accepted as well as
        // GLOBAL's own command id.
        assertEquals(LeaderboardScope.GLOBAL, LeaderboardScope.parse(" Network "));
        assertEquals(LeaderboardScope.GLOBAL, LeaderboardScope.parse(LeaderboardScope.GLOBAL.commandId()));
    }

    @Test
    void definitionRoundTripsThroughTagAndSnbt() throws Exception {
        BoardStyle style = BoardStyle.defaults().withTitleScale(2.3F).withSubtitleScale(0.77F).withTitleColor(1)
                .withFirstPlaceColor(0xABCDEF).withBackgroundSecondaryColor(4).withAccentColor(0x123456);
        List<UUID> ids = new ArrayList<>(List.of(new UUID(1, 2), UUID.randomUUID()));
        // The key contains both an apostrophe and double quotes to test SNBT escaping, and y
        // ranges from -64 to 319, the build limits of the Nether.
        LeaderboardDefinition def = new LeaderboardDefinition("it's \"main\"", "minecraft:the_nether",
                new BlockPos(-30000, -64, 12), new BlockPos(-30000, 319, 16), Direction.WEST, Direction.EAST,
                COBBLEDOLLARS_BALANCE_MAX_ALL_TIME, DisplayMode.BOARD, 7, style, 1_700_000_000_123L, ids,
                LeaderboardScope.GLOBAL, SourceType.PRESET, "pack", "1.2");
        CompoundTag tag = def.toTag();
        LeaderboardDefinition back = LeaderboardDefinition.fromTag(viaSnbt(tag));
        // The full tag comparison covers every field, including the style colours and the preset
        // source fields.
        assertEquals(tag, back.toTag());
        assertEquals("it's \"main\"", back.key);
        assertEquals(new BlockPos(-30000, -64, 12), back.min);
        assertEquals(Direction.EAST, back.mountedFacing);
        assertEquals(ids, back.displayEntityIds);
        assertEquals(2.3F, back.boardStyle.titleScale);
        assertEquals(0xABCDEF, back.boardStyle.firstPlaceColor);
        // Both corners share x = -30000 and z runs from 12 to 16 inclusive, so the width is 5
        // blocks.
        assertEquals(5, back.width());
        // From -64 to 319 inclusive is 319 + 64 + 1 = 384 blocks.
        assertEquals(384, back.height());
    }

    @Test
    void definitionReadsMissingOrBadFieldsAsDefaults() throws Exception {
        CompoundTag tag = new CompoundTag();
        tag.putString("type", "BATTLES_WON");
        // A tag holding only a type loads with facing NORTH, HOLOGRAM mode and 10 lines.
        LeaderboardDefinition plain = LeaderboardDefinition.fromTag(tag);
        assertEquals(Direction.NORTH, plain.mountedFacing);
        assertEquals(DisplayMode.HOLOGRAM, plain.mode);
        assertEquals(10, plain.hologramLineCount);

        // Lowercase "south" is accepted, the unknown mode BILLBOARD becomes HOLOGRAM, and 50 lines
        // are clamped to 20. A style stored as a string gives the defaults, "network" gives
        // GLOBAL, and the unknown source type becomes MANUAL. The entry with no uuid is skipped,
        // and the int array decodes with Minecraft's four-int UUID layout: 0 and 3 give the high
        // half 3, and 0 and 4 give the low half 4.
        LeaderboardDefinition odd = LeaderboardDefinition.fromTag(TagParser.parseTag("{type:\"BATTLES_WON\",facing:\"south\","
                + "mode:\"BILLBOARD\",hologramLineCount:50,boardStyle:\"red\",scope:\"network\",sourceType:\"IMPORTED\","
                + "displayEntityIds:[{},{uuid:[I;0,3,0,4]}]}"));
        assertEquals(Direction.SOUTH, odd.mountedFacing);
        assertEquals(DisplayMode.HOLOGRAM, odd.mode);
        assertEquals(20, odd.hologramLineCount);
        assertEquals(BoardStyle.defaults().toTag(), odd.boardStyle.toTag());
        assertEquals(LeaderboardScope.GLOBAL, odd.scope);
        assertEquals(SourceType.MANUAL, odd.sourceType);
        assertEquals(List.of(new UUID(3, 4)), odd.displayEntityIds);

        // Blank preset fields are not written, so they load back as null.
        LeaderboardDefinition blank = LeaderboardDefinition.fromTag(plain.withPresetSource(" ", "").toTag());
        assertEquals(SourceType.PRESET, blank.sourceType);
        assertNull(blank.sourcePresetId);
        assertNull(blank.sourcePresetVersion);

        tag.putString("type", "NOT_A_TYPE");
        // Unlike the other fields, an unknown type is not replaced with a default; reading fails
        // instead.
        assertThrows(IllegalArgumentException.class, () -> LeaderboardDefinition.fromTag(tag));
        // Together with the 50 that was cut to 20 above, this shows a line count range of 3 to 20.
        assertEquals(3, LeaderboardDefinition.clampHologramLineCount(2));
        assertEquals(20, LeaderboardDefinition.clampHologramLineCount(20));
    }

    @Test
    void styleClampsScalesAndSanitizesColours() throws Exception {
        BoardStyle d = BoardStyle.defaults();
        // The title scale is held between 0.5 and 4.0, and NaN gives 1.5 instead of propagating.
        assertEquals(4.0F, d.withTitleScale(9F).titleScale);
        assertEquals(0.5F, d.withTitleScale(0.1F).titleScale);
        assertEquals(1.5F, d.withTitleScale(Float.NaN).titleScale);
        // The subtitle scale tops out at 3.0.
        assertEquals(3.0F, d.withSubtitleScale(3.5F).subtitleScale);
        // A positive colour keeps its low 24 bits: 0x01FFFFFF becomes 0xFFFFFF. A negative int
        // such as 0xFF00FF00, like the -1 loaded below, falls back to the default colour.
        assertEquals(0xFFFFFF, d.withBodyColor(0x01FFFFFF).bodyColor);
        assertEquals(BoardStyle.DEFAULT_FOOTER_COLOR, d.withFooterColor(0xFF00FF00).footerColor);

        // Stored values pass the same rules on load; missing keys keep their defaults.
        CompoundTag partial = new CompoundTag();
        partial.putFloat("titleScale", 12F);
        partial.putInt("bodyColor", -1);
        partial.putInt("accentColor", 0x00AA00);
        // The tag goes through SNBT text before loading, so float and int types must survive
        // printing.
        BoardStyle loaded = BoardStyle.fromTag(viaSnbt(partial));
        assertEquals(4.0F, loaded.titleScale);
        assertEquals(BoardStyle.DEFAULT_BODY_COLOR, loaded.bodyColor);
        // An in-range colour loads unchanged.
        assertEquals(0x00AA00, loaded.accentColor);
    }
}
