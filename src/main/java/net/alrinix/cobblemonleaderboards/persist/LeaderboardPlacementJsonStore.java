/*
 * Saves manually placed leaderboard definitions as JSON under the world's data folder and loads
 * them back. write groups the definitions by dimension and, after deleting every .json already in
 * the directory, writes one pretty-printed file per dimension, so the directory reflects only the
 * list passed in. read lists the .json files in case-insensitive name order and concatenates what
 * readFile returns for each. A file that fails contributes nothing while the others still load.
 * Loaded entries are rebuilt as MANUAL definitions with no preset id or version.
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
import java.util.List;
import java.util.Map;
import java.util.UUID;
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

final class LeaderboardPlacementJsonStore {
	/**
	 * Pretty printing keeps the exported files readable and editable by hand.
	 */
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

	private LeaderboardPlacementJsonStore() {
	}

	/**
	 * Every failure is logged and swallowed, so callers never see an exception from saving.
	 */
	static void write(MinecraftServer server, List<LeaderboardDefinition> leaderboards) {
		try {
			Path exportDir = exportDirectory(server);
			Files.createDirectories(exportDir);
			// Clearing first removes the file of any dimension that no longer has boards. For
			// example, when the last nether board is removed, its file is not left behind to be
			// imported again.
			clearExistingJson(exportDir);

			// Sorting before groupingBy keeps each dimension's list in key order, because the
			// grouped lists collect elements in encounter order.
			Map<String, List<LeaderboardDefinition>> byDimension = leaderboards.stream()
				.sorted(Comparator.comparing(def -> def.key.toLowerCase()))
				.collect(Collectors.groupingBy(def -> def.dimension));

			for (Map.Entry<String, List<LeaderboardDefinition>> entry : byDimension.entrySet()) {
				JsonObject root = new JsonObject();
				root.addProperty("mod", "cobblemon_leaderboards");
				// "mod", "generatedAt", "count", "width" and "height" are written for readers of
				// the file only. definitionFromJson never reads them back.
				root.addProperty("generatedAt", Instant.now().toString());
				root.addProperty("dimension", entry.getKey());
				root.addProperty("count", entry.getValue().size());

				JsonArray arr = new JsonArray();
				for (LeaderboardDefinition def : entry.getValue()) {
					JsonObject obj = new JsonObject();
					obj.addProperty("key", def.key);
					obj.addProperty("type", def.type.name());
					obj.addProperty("mode", def.mode.name());
					obj.addProperty("scope", def.scope.name());
					obj.addProperty("dimension", def.dimension);
					obj.addProperty("facing", def.facing.getName());
					// getName gives the lower-case name that parseDirection later passes to
					// Direction.byName.
					obj.addProperty("mountedFacing", def.mountedFacing.getName());
					obj.addProperty("width", def.width());
					obj.addProperty("height", def.height());
					obj.addProperty("hologramLineCount", def.hologramLineCount);
					obj.addProperty("lastRefreshEpochMs", def.lastRefreshEpochMs);
					obj.add("min", posToJson(def.min));
					obj.add("max", posToJson(def.max));
					obj.add("boardStyle", boardStyleToJson(def.boardStyle));

					JsonArray entities = new JsonArray();
					def.displayEntityIds.forEach(uuid -> entities.add(uuid.toString()));
					obj.add("displayEntityIds", entities);
					arr.add(obj);
				}
				root.add("leaderboards", arr);

				// CREATE with TRUNCATE_EXISTING replaces a file of the same name completely
				// instead of appending.
				Path file = exportDir.resolve(fileNameForDimension(entry.getKey()));
				Files.writeString(
					file,
					GSON.toJson(root),
					StandardCharsets.UTF_8,
					StandardOpenOption.CREATE,
					StandardOpenOption.TRUNCATE_EXISTING,
					StandardOpenOption.WRITE
				);
			}
		} catch (Exception ex) {
			CobblemonLeaderboards.LOGGER.warn("Failed to write leaderboard placement JSON export", ex);
		}
	}

	/**
	 * Returns an empty list when the directory does not exist. An exception while listing is
	 * logged, and the files read so far are kept.
	 */
	static List<LeaderboardDefinition> read(MinecraftServer server) {
		Path importDir = exportDirectory(server);
		if (!Files.exists(importDir)) {
			return List.of();
		}

		List<LeaderboardDefinition> imported = new ArrayList<>();
		try (Stream<Path> stream = Files.list(importDir)) {
			List<Path> files = stream
				.filter(Files::isRegularFile)
				.filter(file -> file.getFileName().toString().endsWith(".json"))
				.sorted(Comparator.comparing(file -> file.getFileName().toString().toLowerCase()))
				.toList();

			for (Path file : files) {
				imported.addAll(readFile(file));
			}
		} catch (Exception ex) {
			CobblemonLeaderboards.LOGGER.warn("Failed to read leaderboard placement JSON files from '{}'.", importDir, ex);
		}
		return imported;
	}

	private static JsonObject posToJson(BlockPos pos) {
		JsonObject obj = new JsonObject();
		obj.addProperty("x", pos.getX());
		obj.addProperty("y", pos.getY());
		obj.addProperty("z", pos.getZ());
		return obj;
	}

	/**
	 * A null style is written out as the defaults, so each exported board always has a complete
	 * boardStyle object.
	 */
	private static JsonObject boardStyleToJson(BoardStyle style) {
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

	private static Path exportDirectory(MinecraftServer server) {
		// The world root is found as the parent of the player data directory. Exports therefore
		// sit beside the world's save data.
		Path worldRoot = server.getWorldPath(LevelResource.PLAYER_DATA_DIR).getParent();
		return worldRoot.resolve("data").resolve("cobblemon_leaderboards").resolve("placed_leaderboards");
	}

	/**
	 * The root may be either a bare array or an object with a "leaderboards" array. Unlike the
	 * preset loader, a non-object entry fails the whole file. Any failure yields an empty list for
	 * this file only.
	 */
	private static List<LeaderboardDefinition> readFile(Path path) {
		try {
			JsonElement rootElement = JsonParser.parseString(Files.readString(path, StandardCharsets.UTF_8));
			JsonArray array;
			if (rootElement.isJsonArray()) {
				array = rootElement.getAsJsonArray();
			} else if (rootElement.isJsonObject()) {
				JsonObject root = rootElement.getAsJsonObject();
				JsonElement leaderboards = root.get("leaderboards");
				if (leaderboards == null || !leaderboards.isJsonArray()) {
					throw new IllegalArgumentException("Expected a JSON array or an object containing 'leaderboards'.");
				}
				array = leaderboards.getAsJsonArray();
			} else {
				throw new IllegalArgumentException("Unsupported JSON root type.");
			}

			List<LeaderboardDefinition> definitions = new ArrayList<>(array.size());
			for (JsonElement element : array) {
				if (!element.isJsonObject()) {
					throw new IllegalArgumentException("Each leaderboard entry must be a JSON object.");
				}
				definitions.add(definitionFromJson(element.getAsJsonObject()));
			}
			return definitions;
		} catch (Exception ex) {
			CobblemonLeaderboards.LOGGER.warn("Failed to import leaderboard placement JSON file '{}'.", path, ex);
			return List.of();
		}
	}

	/**
	 * Unlike the preset loader, each entry must name its own dimension, because no file-level
	 * fallback exists. If "displayEntityIds" is absent the list is empty, but a value that is not
	 * an array fails the cast inside getAsJsonArray and rejects the file.
	 */
	private static LeaderboardDefinition definitionFromJson(JsonObject json) {
		String key = stringValue(json, "key");
		if (key == null || key.isBlank()) {
			key = stringValue(json, "id");
		}
		if (key == null || key.isBlank()) {
			throw new IllegalArgumentException("Leaderboard is missing 'key' or 'id'.");
		}

		String dimension = stringValue(json, "dimension");
		if (dimension == null || dimension.isBlank()) {
			throw new IllegalArgumentException("Leaderboard '" + key + "' is missing 'dimension'.");
		}

		String type = stringValue(json, "type");
		if (type == null || type.isBlank()) {
			throw new IllegalArgumentException("Leaderboard '" + key + "' is missing 'type'.");
		}

		String modeValue = stringValue(json, "mode");
		LeaderboardDefinition.DisplayMode mode = modeValue == null || modeValue.isBlank()
			? LeaderboardDefinition.DisplayMode.BOARD
			: LeaderboardDefinition.DisplayMode.valueOf(modeValue.trim().toUpperCase());

		BlockPos min = parsePos(objectValue(json, "min"), "min");
		BlockPos max = parsePos(objectValue(json, "max"), "max");
		Direction facing = parseDirection(stringValue(json, "facing"), "facing");
		Direction mountedFacing = parseDirection(stringValue(json, "mountedFacing"), "mountedFacing");
		BoardStyle boardStyle = parseBoardStyle(objectValue(json, "boardStyle"));
		// Older or hand-written files without this field load with 0.
		long lastRefreshEpochMs = longValue(json, "lastRefreshEpochMs", 0L);

		// Placed boards are manual, so source type and preset fields are not in the file; a
		// missing scope reads as LOCAL.
		return new LeaderboardDefinition(
			key.trim(),
			dimension.trim(),
			min,
			max,
			facing,
			mountedFacing,
			LeaderboardType.parse(type),
			mode,
			intValue(json, "hologramLineCount", 10),
			boardStyle,
			lastRefreshEpochMs,
			parseDisplayEntityIds(json.getAsJsonArray("displayEntityIds")),
			LeaderboardScope.parse(stringValue(json, "scope")),
			LeaderboardDefinition.SourceType.MANUAL,
			null,
			null
		);
	}

	/**
	 * Deletes only top-level .json files, so other files and subdirectories stay. A missing
	 * directory is a no-op.
	 */
	private static void clearExistingJson(Path exportDir) throws IOException {
		if (!Files.exists(exportDir)) {
			return;
		}

		try (Stream<Path> stream = Files.list(exportDir)) {
			for (Path path : stream.filter(path -> path.getFileName().toString().endsWith(".json")).toList()) {
				Files.deleteIfExists(path);
			}
		}
	}

	/**
	 * For example "minecraft:the_nether" becomes "minecraft__the_nether.json", and "mymod:sky/one"
	 * becomes "mymod__sky_one.json". Path separators are replaced so the file stays directly in
	 * the export directory. Any id that tryParse rejects maps to "unknown_dimension.json".
	 */
	private static String fileNameForDimension(String dimensionId) {
		ResourceLocation id = ResourceLocation.tryParse(dimensionId);
		if (id == null) {
			return "unknown_dimension.json";
		}
		String safePath = id.getPath().replace('/', '_').replace('\\', '_');
		return id.getNamespace() + "__" + safePath + ".json";
	}

	/**
	 * Any primitive is returned as text. A missing field, JSON null, an array or an object gives
	 * null.
	 */
	private static String stringValue(JsonObject json, String field) {
		JsonElement element = json.get(field);
		return element != null && element.isJsonPrimitive() ? element.getAsString() : null;
	}

	private static JsonObject objectValue(JsonObject json, String field) {
		JsonElement element = json.get(field);
		return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
	}

	/**
	 * A primitive that cannot be read as an int, such as "red", throws and rejects the whole file.
	 */
	private static int intValue(JsonObject json, String field, int defaultValue) {
		JsonElement element = json.get(field);
		return element != null && element.isJsonPrimitive() ? element.getAsInt() : defaultValue;
	}

	private static long longValue(JsonObject json, String field, long defaultValue) {
		JsonElement element = json.get(field);
		return element != null && element.isJsonPrimitive() ? element.getAsLong() : defaultValue;
	}

	/**
	 * Unknown names and vertical directions get separate warnings, but both fall back to north, as
	 * a blank value does.
	 */
	private static Direction parseDirection(String raw, String field) {
		Direction direction = raw == null || raw.isBlank() ? Direction.NORTH : Direction.byName(raw);
		if (direction == null) {
			CobblemonLeaderboards.LOGGER.warn("Invalid {} '{}' in leaderboard placement JSON, defaulting to north.", field, raw);
			return Direction.NORTH;
		}
		if (!direction.getAxis().isHorizontal()) {
			CobblemonLeaderboards.LOGGER.warn("Non-horizontal {} '{}' in leaderboard placement JSON, defaulting to north.", field, raw);
			return Direction.NORTH;
		}
		return direction;
	}

	/**
	 * A missing object or coordinate throws. The caller treats this as a failure of the entire
	 * file.
	 */
	private static BlockPos parsePos(JsonObject json, String field) {
		if (json == null || !json.has("x") || !json.has("y") || !json.has("z")) {
			throw new IllegalArgumentException("Position '" + field + "' must contain x, y and z.");
		}
		return new BlockPos(
			json.get("x").getAsInt(),
			json.get("y").getAsInt(),
			json.get("z").getAsInt()
		);
	}

	/**
	 * Each absent field falls back to its own default. For example, {"titleScale": 2} keeps 2 as
	 * the title scale and the default for every colour.
	 */
	private static BoardStyle parseBoardStyle(JsonObject json) {
		if (json == null) {
			return BoardStyle.defaults();
		}

		BoardStyle defaults = BoardStyle.defaults();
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
			intValue(json, "accentColor", defaults.accentColor)
		);
	}

	/**
	 * A primitive that cannot be read as a number throws and rejects the whole file.
	 */
	private static float floatValue(JsonObject json, String field, float defaultValue) {
		JsonElement element = json.get(field);
		return element != null && element.isJsonPrimitive() ? element.getAsFloat() : defaultValue;
	}

	/**
	 * Bad entries are dropped one at a time instead of failing the file, and the valid ids keep
	 * their order. The result is always a new mutable list, even when the field is absent.
	 */
	private static List<UUID> parseDisplayEntityIds(JsonArray array) {
		if (array == null) {
			return new ArrayList<>();
		}
		List<UUID> result = new ArrayList<>(array.size());
		for (JsonElement element : array) {
			if (!element.isJsonPrimitive()) {
				continue;
			}
			try {
				result.add(UUID.fromString(element.getAsString()));
			} catch (Exception ignored) {
				// ignore invalid ids
			}
		}
		return result;
	}

}
