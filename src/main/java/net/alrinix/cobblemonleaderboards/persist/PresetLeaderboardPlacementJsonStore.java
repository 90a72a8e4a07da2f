/*
 * Writes and reads JSON files, one per preset, under the world's
 * data/cobblemon_leaderboards/preset_leaderboards folder. write deletes every .json file there,
 * groups preset-managed definitions by source preset id, or by dimension when that id is null,
 * sorts each group by lowercase key, and writes each group with its applied version. read parses
 * each .json file there in lowercase name order into a PresetFile and drops, with a warning, any
 * file that fails. Definitions read back are local preset definitions with no display entities,
 * carrying the file's preset id and version; the root "dimension" field holds the preset id.
 */
package net.alrinix.cobblemonleaderboards.persist;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.alrinix.cobblemonleaderboards.CobblemonLeaderboards;
import net.alrinix.cobblemonleaderboards.leaderboard.BoardStyle;
import net.alrinix.cobblemonleaderboards.leaderboard.LeaderboardDefinition;
import net.alrinix.cobblemonleaderboards.leaderboard.LeaderboardScope;
import net.alrinix.cobblemonleaderboards.leaderboard.LeaderboardType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

final class PresetLeaderboardPlacementJsonStore {

    /**
     * Pretty printing keeps the exported files readable and editable by hand.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private PresetLeaderboardPlacementJsonStore() {
    }

    static void write(MinecraftServer server, List<LeaderboardDefinition> leaderboards,
            Map<String, String> appliedVersions) {
        try {
            Path exportDir = exportDirectory(server);
            Files.createDirectories(exportDir);
            // Clearing first means a preset with no boards left leaves no file behind; any
            // exception is logged rather than thrown, so a failure after this point leaves only
            // the files written so far.
            clearExistingJson(exportDir);

            // Group order from groupingBy is unspecified, but each group keeps the sorted order,
            // so "beta" and "Alpha" are written as "Alpha", then "beta".
            Map<String, List<LeaderboardDefinition>> byPresetId = leaderboards.stream()
                    .filter(LeaderboardDefinition::isPresetManaged)
                    .sorted(Comparator.comparing(definition -> definition.key.toLowerCase()))
                    .collect(Collectors.groupingBy(definition -> definition.sourcePresetId != null
                            ? definition.sourcePresetId
                            : definition.dimension));

            for (Map.Entry<String, List<LeaderboardDefinition>> entry : byPresetId.entrySet()) {
                String presetId = entry.getKey();
                JsonObject root = new JsonObject();
                root.addProperty("mod", "cobblemon_leaderboards");
                root.addProperty("generatedAt", Instant.now().toString());
                // The preset id goes under "dimension", which readFile reads back as the preset
                // id.
                root.addProperty("dimension", presetId);
                // The applied version is used if known, else the first definition's version, else
                // "1".
                root.addProperty("version", appliedVersions.getOrDefault(presetId, firstVersion(entry.getValue())));
                // readFile ignores "count" and uses the array itself.
                root.addProperty("count", entry.getValue().size());

                JsonArray arr = new JsonArray();
                for (LeaderboardDefinition def : entry.getValue()) {
                    arr.add(definitionToJson(def));
                }
                root.add("leaderboards", arr);

                Path file = exportDir.resolve(fileNameForDimension(presetId));
                Files.writeString(
                        file,
                        GSON.toJson(root),
                        StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE,
                        StandardOpenOption.TRUNCATE_EXISTING,
                        StandardOpenOption.WRITE);
            }

        } catch (Exception e) {
            CobblemonLeaderboards.LOGGER.warn("Failed to write preset leaderboard JSON export", e);
        }
    }

    static List<PresetFile> read(MinecraftServer server) {
        Path importDir = exportDirectory(server);
        // A missing folder gives an empty list without an error.
        if (!Files.exists(importDir)) {
            return List.of();
        }

        List<PresetFile> imported = new ArrayList<>();
        try (Stream<Path> stream = Files.list(importDir)) {
            // Only regular files whose name ends in ".json" are read, sorted ignoring case so
            // import order is stable.
            for (Path path : stream
                    .filter(Files::isRegularFile)
                    .filter(file -> file.getFileName().toString().endsWith(".json"))
                    .sorted(Comparator.comparing(file -> file.getFileName().toString().toLowerCase()))
                    .toList()) {
                // A file that fails gives null and is skipped, so the remaining files still load;
                // if listing itself fails, the files read so far are returned.
                PresetFile presetFile = readFile(path);
                if (presetFile != null) {
                    imported.add(presetFile);
                }
            }
        } catch (Exception e) {
            CobblemonLeaderboards.LOGGER.warn("Failed to read preset leaderboard JSON files from '{}'.", importDir, e);
        }
        return imported;
    }

    private static Path exportDirectory(MinecraftServer server) {
        // The world root is taken as the parent of the player data folder.
        Path worldRoot = server.getWorldPath(LevelResource.PLAYER_DATA_DIR).getParent();
        return worldRoot.resolve("data").resolve("cobblemon_leaderboards").resolve("preset_leaderboards");
    }

    private static PresetFile readFile(Path path) {
        try {
            // A root that is not an object, or a "leaderboards" value that is not an array, throws
            // and is caught below, dropping this file.
            JsonObject root = JsonParser.parseString(Files.readString(path, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonArray array = root.getAsJsonArray("leaderboards");
            if (array == null) {
                throw new IllegalArgumentException("Expected root object with 'leaderboards' array.");
            }

            String presetId = stringValue(root, "dimension");
            String version = stringValue(root, "version");
            // Without a preset id the whole file is rejected.
            if (presetId == null || presetId.isBlank()) {
                throw new IllegalArgumentException("Preset file is missing 'dimension'.");
            }
            if (version == null || version.isBlank()) {
                // A missing or blank version becomes "1", the same default write uses.
                version = "1";
            }

            List<LeaderboardDefinition> definitions = new ArrayList<>(array.size());
            for (JsonElement element : array) {
                // Non-object entries are skipped, but one object that fails to parse throws and
                // drops the whole file.
                if (!element.isJsonObject()) {
                    continue;
                }
                definitions.add(definitionFromJson(element.getAsJsonObject(), presetId, version));
            }
            return new PresetFile(presetId, version, definitions);
        } catch (Exception e) {
            CobblemonLeaderboards.LOGGER.warn("Failed to import preset leaderboard JSON file '{}'.", path, e);
            return null;
        }
    }

    /**
     * Width and height are written, but definitionFromJson does not read them, and display entity
     * ids and scope are not written at all.
     */
    private static JsonObject definitionToJson(LeaderboardDefinition def) {
        JsonObject obj = new JsonObject();
        obj.addProperty("key", def.key);
        obj.addProperty("type", def.type.name());
        obj.addProperty("mode", def.mode.name());
        obj.addProperty("dimension", def.dimension);
        obj.addProperty("facing", def.facing.getName());
        obj.addProperty("mountedFacing", def.mountedFacing.getName());
        obj.addProperty("width", def.width());
        obj.addProperty("height", def.height());
        obj.addProperty("hologramLineCount", def.hologramLineCount);
        obj.addProperty("lastRefreshEpochMs", def.lastRefreshEpochMs);
        obj.add("min", posToJson(def.min));
        obj.add("max", posToJson(def.max));
        obj.add("boardStyle", boardStyleToJson(def.boardStyle));
        return obj;
    }

    private static LeaderboardDefinition definitionFromJson(
            JsonObject json,
            String presetId,
            String version) {
        String key = stringValue(json, "key");
        if (key == null || key.isBlank()) {
            // "id" is accepted when "key" is missing or blank.
            key = stringValue(json, "id");
        }
        if (key == null || key.isBlank()) {
            throw new IllegalArgumentException("Leaderboard is missing 'key' or 'id'.");
        }

        String dimension = stringValue(json, "dimension");
        if (dimension == null || dimension.isBlank()) {
            // A board without its own dimension takes the file's preset id.
            dimension = presetId;
        }

        String typeRaw = stringValue(json, "type");
        if (typeRaw == null || typeRaw.isBlank()) {
            throw new IllegalArgumentException("Leaderboard '" + key + "' is missing 'type'.");
        }
        String modeRaw = stringValue(json, "mode");
        // Mode is trimmed and upper-cased, defaulting to BOARD; an unknown name makes valueOf
        // throw and drops the file.
        LeaderboardDefinition.DisplayMode mode = modeRaw == null || modeRaw.isBlank()
                ? LeaderboardDefinition.DisplayMode.BOARD
                : LeaderboardDefinition.DisplayMode.valueOf(modeRaw.trim().toUpperCase());

        BlockPos min = parsePos(objectValue(json, "min"), "min");
        BlockPos max = parsePos(objectValue(json, "max"), "max");
        Direction facing = parseDirection(stringValue(json, "facing"), "facing");
        Direction mountedFacing = parseDirection(stringValue(json, "mountedFacing"), "mountedFacing");
        BoardStyle boardStyle = parseBoardStyle(objectValue(json, "boardStyle"));
        long lastRefreshEpochMs = longValue(json, "lastRefreshEpochMs", 0L);
        // Missing values default to ten hologram lines and a refresh time of zero.
        int hologramLineCount = intValue(json, "hologramLineCount", 10);

        // Key and dimension are trimmed; each imported board starts with an empty entity id list,
        // LOCAL scope and PRESET source.
        return new LeaderboardDefinition(
                key.trim(),
                dimension.trim(),
                min,
                max,
                facing,
                mountedFacing,
                LeaderboardType.parse(typeRaw),
                mode,
                hologramLineCount,
                boardStyle,
                lastRefreshEpochMs,
                new ArrayList<>(),
                LeaderboardScope.LOCAL,
                LeaderboardDefinition.SourceType.PRESET,
                presetId,
                version);
    }

    private static String firstVersion(List<LeaderboardDefinition> definitions) {
        if (definitions.isEmpty()) {
            // An empty group or a missing or blank version yields "1".
            return "1";
        }
        String version = definitions.get(0).sourcePresetVersion;
        return version == null || version.isBlank() ? "1" : version;
    }

    private static void clearExistingJson(Path exportDir) throws IOException {
        if (!Files.exists(exportDir)) {
            return;
        }
        try (Stream<Path> stream = Files.list(exportDir)) {
            // Only top-level .json files are deleted; Files.list does not descend, and other files
            // stay.
            for (Path path : stream.filter(p -> p.getFileName().toString().endsWith(".json")).toList()) {
                Files.deleteIfExists(path);
            }
        }
    }

    private static JsonObject posToJson(BlockPos pos) {
        JsonObject obj = new JsonObject();
        obj.addProperty("x", pos.getX());
        obj.addProperty("y", pos.getY());
        obj.addProperty("z", pos.getZ());
        return obj;
    }

    private static JsonObject boardStyleToJson(BoardStyle style) {
        // A null style is exported as the defaults.
        BoardStyle resolved = style == null ? BoardStyle.defaults() : style;
        JsonObject obj = new JsonObject();
        obj.addProperty("titleScale", resolved.titleScale);
        obj.addProperty("subtitleScale", resolved.subtitleScale);
        obj.addProperty("titleColor", resolved.titleColor);
        obj.addProperty("subtitleColor", resolved.subtitleColor);
        obj.addProperty("bodyColor", resolved.bodyColor);
        obj.addProperty("footerColor", resolved.footerColor);
        obj.addProperty("firstPlaceColor", resolved.firstPlaceColor);
        obj.addProperty("secondPlaceColor", resolved.secondPlaceColor);
        obj.addProperty("thirdPlaceColor", resolved.thirdPlaceColor);
        obj.addProperty("backgroundPrimaryColor", resolved.backgroundPrimaryColor);
        obj.addProperty("backgroundSecondaryColor", resolved.backgroundSecondaryColor);
        obj.addProperty("borderColor", resolved.borderColor);
        obj.addProperty("accentColor", resolved.accentColor);
        return obj;
    }

    private static String fileNameForDimension(String dimensionId) {
        // tryParse gives null for an invalid id; "minecraft:the_nether" becomes
        // "minecraft__the_nether.json", and "a:b/c" becomes "a__b_c.json".
        ResourceLocation id = ResourceLocation.tryParse(dimensionId);
        if (id == null) {
            // An unparsable id is written as the hex of its UTF-8 bytes, so each such preset gets
            // its own file and no character of it reaches the path.
            return "unknown_dimension_" + HexFormat.of().formatHex(dimensionId.getBytes(StandardCharsets.UTF_8)) + ".json";
        }
        // Slashes in the path are replaced so the name stays a single file inside the folder.
        String safePath = id.getPath().replace('/', '_').replace('\\', '_');
        return id.getNamespace() + "__" + safePath + ".json";
    }

    private static String stringValue(JsonObject json, String field) {
        JsonElement element = json.get(field);
        // Numbers and booleans come back as their text; objects, arrays and JSON null give null.
        return element != null && element.isJsonPrimitive() ? element.getAsString() : null;
    }

    private static JsonObject objectValue(JsonObject json, String field) {
        JsonElement element = json.get(field);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    private static int intValue(JsonObject json, String field, int defaultValue) {
        JsonElement element = json.get(field);
        // A primitive that is not numeric makes getAsInt throw, which drops the file.
        return element != null && element.isJsonPrimitive() ? element.getAsInt() : defaultValue;
    }

    private static long longValue(JsonObject json, String field, long defaultValue) {
        JsonElement element = json.get(field);
        return element != null && element.isJsonPrimitive() ? element.getAsLong() : defaultValue;
    }

    private static Direction parseDirection(String raw, String field) {
        // Blank means north; an unknown name, for which byName gives null, or a vertical direction
        // falls back to north with a warning.
        Direction direction = raw == null || raw.isBlank() ? Direction.NORTH : Direction.byName(raw);
        if (direction == null || !direction.getAxis().isHorizontal()) {
            CobblemonLeaderboards.LOGGER.warn(
                    "Invalid {} '{}' in preset leaderboard JSON, defaulting to north.", field, raw);
            return Direction.NORTH;
        }
        return direction;
    }

    private static BlockPos parsePos(JsonObject json, String field) {
        // A missing position object or axis throws, dropping the file.
        if (json == null || !json.has("x") || !json.has("y") || !json.has("z")) {
            throw new IllegalArgumentException("Position '" + field + "' must contain x, y and z.");
        }
        return new BlockPos(
                json.get("x").getAsInt(),
                json.get("y").getAsInt(),
                json.get("z").getAsInt());
    }

    private static BoardStyle parseBoardStyle(JsonObject json) {
        if (json == null) {
            return BoardStyle.defaults();
        }

        BoardStyle defaults = BoardStyle.defaults();
        // Each missing field falls back to its own default, so a style object giving only
        // "titleColor" keeps every other default.
        return new BoardStyle(
                floatValue(json, "titleScale", defaults.titleScale),
                floatValue(json, "subtitleScale", defaults.subtitleScale),
                intValue(json, "titleColor", defaults.titleColor),
                intValue(json, "subtitleColor", defaults.subtitleColor),
                intValue(json, "bodyColor", defaults.bodyColor),
                intValue(json, "footerColor", defaults.footerColor),
                intValue(json, "firstPlaceColor", defaults.firstPlaceColor),
                intValue(json, "secondPlaceColor", defaults.secondPlaceColor),
                intValue(json, "thirdPlaceColor", defaults.thirdPlaceColor),
                intValue(json, "backgroundPrimaryColor", defaults.backgroundPrimaryColor),
                intValue(json, "backgroundSecondaryColor", defaults.backgroundSecondaryColor),
                intValue(json, "borderColor", defaults.borderColor),
                intValue(json, "accentColor", defaults.accentColor));
    }

    private static float floatValue(JsonObject json, String field, float defaultValue) {
        JsonElement element = json.get(field);
        return element != null && element.isJsonPrimitive() ? element.getAsFloat() : defaultValue;
    }

    /**
     * One parsed file: its preset id, version and definitions.
     */
    record PresetFile(String presetId, String version, List<LeaderboardDefinition> definitions) {
    }
}
